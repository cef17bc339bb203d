/*
 * Shows one conference session, found by sessionId in App.getSessionList(), as a list: a header
 * with title, subtitle, address, info, category colour, favourite, calendar and questions
 * controls, the speakers as rows, and a footer with the website and, when the session is in
 * feedback and feedback is loaded, a rating bar. Only sessionId survives recreation; session and
 * panelist are rebuilt from the app's shared lists on each onCreateView. Favourite toggles and
 * rating changes are posted through WebServiceClient, and their callbacks update SessionFactory or
 * the rating state before touching the view. The callbacks check getActivity() before UI work that
 * needs the activity. rateInProgress keeps one rating post in flight, and lastValueRate is the
 * value the bar returns to on error.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * SessionActivity as the detail pane: one session with its speakers (a tap opens the profile),
 * favourite and calendar buttons, website, questions and, while the session takes feedback, its
 * rating.
 */
public class SessionFragment extends SherlockFragment {

	/**
	 * Id looked up in onCreateView; it stays 0 when the no-argument constructor runs without saved
	 * state, and then no session matches and the bare layout is shown.
	 */
	private int sessionId;
	private Session session;
	/**
	 * Final list handed to the adapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private final List<Person> panelist = new ArrayList<Person>();
	private TextView addFavouritesBtn;
	private ImageView isFavouriteImg;
	private RatingBar rating;
	private Rate rate;
	/**
	 * The rate last treated as accepted: taken from the rate panel in initRates and after each
	 * successful response, and restored to the bar in onError.
	 */
	private int lastValueRate = 0;
	/**
	 * Set by sendRate and cleared in both RatesCallback paths; while it is true, further sendRate
	 * calls return at once.
	 */
	private boolean rateInProgress = false;
	private ProgressDialog progressDialog;

	public SessionFragment() {
	}

	/**
	 * The platform recreates fragments through the no-argument constructor, so this id is also
	 * written to the saved state and read back in onCreate.
	 */
	public SessionFragment(int sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The constructor's value is the default when the key is absent.
			sessionId = savedInstanceState.getInt("sessionId", sessionId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notification_template_part_time, container, false);
		// onCreateView can run again on the same instance, for example when the view is rebuilt
		// from the back stack; without the clear the speakers would be added twice.
		panelist.clear();
		// The loop does not stop at the first match: if several sessions share the id, the last
		// one becomes session and the speakers of all of them are added. Speaker ids with no entry
		// in the person map are skipped.
		for (Session ses : App.getSessionList()) {
			if (ses.getId() == sessionId) {
				session = ses;
				for (Integer speakerId : ses.getSpeakersIds()) {
					Person p = App.getPersonMap().get(speakerId);
					if (p != null) {
						panelist.add(p);
					}
				}
			}
		}
		// With no matching session none of the init code runs, so the handlers below never see a
		// null session.
		if (session == null) {
			return v;
		}
		ListView listView = (ListView) v.findViewById(R.id.SRC_OUT);
		View mTop = inflater.inflate(R.layout.people, listView, false);
		// Header and footer go in before setAdapter, which older platform versions require;
		// passing false makes them non-selectable, so only speaker rows reach the click listener.
		listView.addHeaderView(mTop, null, false);
		View mBottom = inflater.inflate(R.layout.page, listView, false);
		listView.addFooterView(mBottom, null, false);
		listView.setAdapter(new UsersListAdapter(getActivity(), panelist));
		// The position counts the header row, and getItemAtPosition resolves it through the list's
		// header-aware adapter, so it yields the tapped Person.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("ID", ((Person) parent.getItemAtPosition(position)).getId());
				startActivity(intent);
			}
		});

		// the header line in the event colour at alpha 0x3E
		String color = Customization.getActionbarBackground().replaceAll("#", "");
		// Keeps the last six hex digits and puts alpha 3E in front: "#FF123456" becomes
		// "FF123456", then "123456", giving "#3E123456"; "#123456" gives "#3E123456" directly.
		if (color.length() > 6) {
			color = color.substring(color.length() - 6);
		}
		mTop.findViewById(R.id.feedback_question_closed_ratingbar_ll).setBackgroundColor(Color.parseColor("#3E" + color));
		// With no speakers this header part is hidden, as is the speakers label in initHeader.
		if (panelist.size() == 0) {
			mTop.findViewById(R.id.layout_answer).setVisibility(View.GONE);
		}
		initHeader(mTop);
		initWww(mBottom);
		// Both conditions are needed because initRates reads App.getFeedback(); otherwise the
		// footer's feedback section is hidden.
		if (session.isInFeedback() && App.getFeedback() != null) {
			initRates(v);
		} else {
			mBottom.findViewById(R.id.feedback_additional_layout).setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * Precondition: text must not be null, since equalsIgnoreCase is called on it; an empty string
	 * hides the view.
	 */
	private void setOrHide(TextView view, String text) {
		if (text.equalsIgnoreCase("")) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
		}
	}

	private void initHeader(View mTop) {
		((TextView) mTop.findViewById(R.id.feedback_question_open_et_ll)).setText(session.getTitle());
		setOrHide((TextView) mTop.findViewById(R.id.feedback_rate_text_rl), session.getSubtitle());
		setOrHide((TextView) mTop.findViewById(R.id.feedback_rate_ratingbar), session.getAddress());
		setOrHide((TextView) mTop.findViewById(R.id.feedback_rates_list), session.getInfo());

		TextView category = (TextView) mTop.findViewById(R.id.feedback_question_open_et);
		ImageView categoryColor = (ImageView) mTop.findViewById(R.id.feedback_question_closed_ratingbar);
		View categoryDot = mTop.findViewById(R.id.feedback_question_open_text);
		// A negative category id means no category; the three views go INVISIBLE, not GONE, so
		// they keep their space.
		if (session.getCategoryId() >= 0) {
			ColorCategory cc = ActionBarUtil.getColorCategory(session.getCategoryId());
			category.setText(Html.fromHtml(cc.getName()));
			categoryColor.setBackgroundColor(cc.getColor());
			((GradientDrawable) categoryDot.getBackground()).setColor(cc.getColor());
		} else {
			category.setVisibility(View.INVISIBLE);
			categoryColor.setVisibility(View.INVISIBLE);
			categoryDot.setVisibility(View.INVISIBLE);
		}

		TextView panelistText = (TextView) mTop.findViewById(R.id.votes);
		panelistText.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		panelistText.setText(StringManager.getString(getActivity(), "panelists"));
		if (panelist.size() == 0) {
			panelistText.setVisibility(View.GONE);
		}

		// questions to the speakers, while the session takes feedback
		TextView btnRate = (TextView) mTop.findViewById(R.id.bg);
		TextView commentsCount = (TextView) mTop.findViewById(R.id.votes_layout);
		// The question count and the tap that opens the questions screen, with the session id and
		// title as extras, exist only while the session is in feedback.
		if (session.isInFeedback()) {
			commentsCount.setText(Integer.toString(session.getQuestions()));
			btnRate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), SessionQuestionsActivity.class);
					intent.putExtra("id", sessionId);
					intent.putExtra("name", session.getTitle());
					startActivity(intent);
				}
			});
		} else {
			btnRate.setVisibility(View.GONE);
			commentsCount.setVisibility(View.GONE);
			mTop.findViewById(R.id.progress).setVisibility(View.GONE);
		}

		addFavouritesBtn = (TextView) mTop.findViewById(R.id.feedback_rate_text2);
		isFavouriteImg = (ImageView) mTop.findViewById(R.id.feedback_questions_list);
		// Sets the icon and button text from the stored favourite state before any toggle can
		// happen.
		checkSessionFavourite();
		addFavouritesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The POST toggles the favourite; the response tells the new state.
				if (Util.isLogged()) {
					String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/favourite";
					WebServiceClient.doPost(url, new HashMap<String, String>(), new FavouriteCallback());
				} else {
					WarningDialog.initLoginDialog(getActivity());
				}
			}
		});
		// Builds an insert-event intent for the calendar; endTime is added only when the session
		// has an end date. The resolveActivity check shows a toast instead, since startActivity
		// would throw if no app handles the intent.
		mTop.findViewById(R.id.feedback_rate_ratingbar_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", session.getStartDate().getTime());
				intent.putExtra("allDay", false);
				intent.putExtra("eventLocation", session.getAddress());
				if (session.getEndDate() != null) {
					intent.putExtra("endTime", session.getEndDate().getTime());
				}
				intent.putExtra("title", session.getTitle());
				intent.putExtra("description", session.getSubtitle());
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getString(R.string.new_password), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void initWww(View mBottom) {
		LinearLayout wwwBtn = (LinearLayout) mBottom.findViewById(R.id.feedback_additional);
		((TextView) mBottom.findViewById(R.id.feedback_question_closed_rl))
				.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		// An empty website hides the button and returns before any listener is set.
		if (session.getWww().equalsIgnoreCase("")) {
			wwwBtn.setVisibility(View.GONE);
			return;
		}
		((TextView) mBottom.findViewById(R.id.feedback_question_closed_text)).setText(session.getWww());
		// The button background changes when the session has at least one speaker.
		if (session.getSpeakersIds().size() > 0) {
			wwwBtn.setBackgroundResource(R.drawable.notification_bar_white);
		}
		wwwBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = session.getWww();
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	/**
	 * Reads the favourite flag from SessionFactory; runs at header setup and again after each
	 * favourite response.
	 */
	private void checkSessionFavourite() {
		if (SessionFactory.isSessionFavourite(session)) {
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getString(R.string.artist_title));
		} else {
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getString(R.string.appointments));
		}
	}

	/** This session's rate panel of the feedback; every change of the bar is posted. */
	private void initRates(View v) {
		// Rate panels are matched to this session by id; the first match is used.
		for (Rate r : App.getFeedback().getRatePanels()) {
			if (session.getId() == r.getId()) {
				rate = r;
				break;
			}
		}
		// Precondition: the feedback has a panel for this session, or rate stays null here.
		lastValueRate = rate.getRate();
		((TextView) v.findViewById(R.id.element_directions_row_btn)).setText(getString(R.string.push_beacon_nearby2));
		v.findViewById(R.id.new_place_title).setVisibility(View.GONE);
		rating = (RatingBar) v.findViewById(R.id.footer_check);
		// The stored value is set before the listener is attached, so this initial setRating posts
		// nothing.
		rating.setRating(rate.getRate());
		rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float ratingValue, boolean fromUser) {
				// The listener ignores fromUser, so it also runs for setRating calls in code. The
				// float is truncated: 3.5 becomes 3.
				rate.setRate((int) ratingValue);
				sendRate();
			}
		});
	}

	/** One post at a time; a change made meanwhile goes with the next one. */
	private void sendRate() {
		// rate already holds the new value, so the next post carries whatever the bar shows when
		// it is built.
		if (rateInProgress) {
			return;
		}
		rateInProgress = true;
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.send));
		try {
			JSONObject data = new JSONObject();
			// Timestamp of the device clock in the default time zone.
			data.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
			// The post carries no survey answers, only this session's rate panel.
			data.put("answers", new JSONArray());
			JSONObject jRate = new JSONObject();
			jRate.put("session_id", rate.getId());
			jRate.put("question_rate", rate.getRate());
			data.put("rate_panels", new JSONArray().put(jRate));
			WebServiceClient.doPost(NetworkUtils.FEEDBACK_SERVICE, data, new RatesCallback());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class RatesCallback implements WebServiceClient.IWebserviceCallback {
		@Override
		public void onResponseReceived(byte[] response) {
			// Success marks the value now in rate as accepted.
			rateInProgress = false;
			lastValueRate = rate.getRate();
			JSonParser parser = new JSonParser();
			// Only a response that passes isValid is handed to getFeedback.
			if (parser.isValid(response)) {
				parser.getFeedback(response);
			}
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			// back to the last value the server accepted
			rating.setRating(lastValueRate);
			rateInProgress = false;
			progressDialog.dismiss();
			// The error dialog needs an activity, so it is skipped when the fragment is detached.
			if (getActivity() == null) {
				return;
			}
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, false);
			dialog.show();
			dialog.setTitle(getString(R.string.done));
			dialog.setInfoText(getString(R.string.good));
			dialog.setOkButtonText(getString(R.string.no_people));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	private class FavouriteCallback implements WebServiceClient.IWebserviceCallback {
		@Override
		public void onResponseReceived(byte[] response) {
			// The stored flag is updated even when the fragment is detached; a response value of 1
			// means favourite and any other value means not.
			SessionFactory.setSessionFavourite(session, new JSonParser().getFavouriteResponse(response) == 1);
			// The pane may show another screen by now.
			if (getActivity() == null) {
				return;
			}
			checkSessionFavourite();
		}

		@Override
		public void onError(Exception exception) {
			// Nothing is shown when detached, because the toast needs the activity.
			if (getActivity() == null) {
				return;
			}
			Toast.makeText(getActivity(), getString(R.string.good), Toast.LENGTH_SHORT).show();
		}
	}
}
