/*
 * Lists conference attendees to pick a private-message recipient, fetching them page by page from
 * the people service and filtering them with a text search. Each edit of the search box sends a
 * search request, and its reply is applied only if its URL still equals lastSearchUrl. Clearing
 * the box shows the gathered attendees list again. Paging runs through loadPeople and
 * PeopleWebServiceCallback, which append results, advance page and clear loading so the list's
 * load-more trigger can fire again. A broadcast receiver shows a short-lived banner for incoming
 * messages, which NotificationHandler hides after five seconds.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PrivateMessageRecipientFragment extends SherlockFragment {

	LoadMoreListView list;
	EditText search;
	ImageButton cancel;
	PersonSearchListAdapter adapter;

	/**
	 * Page size sent with both requests; a page that returns fewer items than this marks the end
	 * of the attendee list.
	 */
	int limit = 10;
	/**
	 * One-based number of the next page to request. It advances only after a valid response, so a
	 * failed page is requested again.
	 */
	int page = 1;

	/**
	 * Blocks overlapping page requests; loadPeople sets it and every outcome in
	 * PeopleWebServiceCallback clears it.
	 */
	boolean loading = false;
	/**
	 * Remembers that a short page arrived, so clearing a search can restore the list's end-of-data
	 * state.
	 */
	boolean allLoaded = false;
	/**
	 * Set after the first valid page, so a recreated view does not fetch page one again in
	 * initGui.
	 */
	boolean firstLoaded = false;

	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;

	/**
	 * Every page loaded so far, in arrival order; search results are never added here.
	 */
	List<Person> attendees = new ArrayList<Person>();

	/**
	 * URL of the newest search, or null when the box is empty; search callbacks compare against it
	 * to drop stale replies.
	 */
	String lastSearchUrl;

	View main;

	private ProgressDialog progressDialog;

	private void initNoData() {

		noDataLL = (LinearLayout) main
				.findViewById(R.id.element_user_company_text);
		noDataImg = main.findViewById(R.id.mail_layout);
		noDataText = (TextView) main.findViewById(R.id.mail_place);

	}

	public void showNoData(String text, boolean showImg) {

		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);

	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		main = inflater.inflate(
				com.facebook.R.layout.messenger_button_send_blue_round,
				container, false);
		// Both init steps read views from main, and the no-data views are bound first because
		// callbacks started by initGui can call showNoData.
		initNoData();
		initGui();

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	private void initGui() {

		list = (LoadMoreListView) main.findViewById(R.id.SRC_OUT);

		search = (EditText) main.findViewById(com.facebook.R.id.unknown);

		cancel = (ImageButton) main.findViewById(R.id.ratingBarLayout1);
		cancel.setVisibility(View.GONE);

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

				// Runs after every edit, so each keystroke sends its own request; empty text takes
				// the restore path instead.
				searchPeople(editable.toString());

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which hides this button and shows the
				// full attendee list.
				search.setText("");
			}

		});

		adapter = new PersonSearchListAdapter(getActivity(), true);
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				System.err.println("onLoadMore");
				// Skips the call while a page is in flight; page only advances on a response, so a
				// second call would request the same page twice.
				if (!loading)
					loadPeople();
			}
		});

		if (!firstLoaded)
			loadPeople();

	}

	@Override
	public void onPause() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		super.onPause();
	}

	private void searchPeople(String search) {

		// Non-empty text searches the server; empty text shows the locally held attendees.
		if (search.length() > 0) {

			cancel.setVisibility(View.VISIBLE);

			String searchText = search;

			// If encoding fails, the raw text goes into the URL unchanged.
			try {
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// For input "ann lee" and limit 10 this gives the service URL plus
			// "?text=ann+lee&limit=10", since URLEncoder turns spaces into '+'.
			String url = NetworkUtils.PEOPLE_SEARCH_SERVICE
					+ "?text="
					+ searchText
					+ "&limit=" + limit;

			// Stored before the request is sent, so replies to older, still pending searches are
			// discarded when they arrive.
			lastSearchUrl = url;
			WebServiceClient.doGet(url, new WebServiceCallback(url));

		} else {
			lastSearchUrl = null;
			cancel.setVisibility(View.GONE);

			// Gives the list back the end-of-data state reached by paging, which searches do not
			// change.
			if (!allLoaded) {
				list.setAllLoaded(false);
			} else {
				list.setAllLoaded(true);
			}

			adapter.setItems(attendees);
			adapter.notifyDataSetInvalidated();

			if (attendees.size() > 0) {
				hideNoData();
			} else {
				showNoData(getSherlockActivity().getString(
						R.string.no_attendees), false);

			}
		}

	}

	private void loadPeople() {

		System.err.println("loadPeople");

		loading = true;

		// With page 1 and limit 10 the query is "?page=1&limit=10&person_type=attendee".
		String url = NetworkUtils.PEOPLE_SERVICE
				+ "?page=" + page
				+ "&limit=" + limit + "&person_type=attendee";

		WebServiceClient.doGet(url, new PeopleWebServiceCallback(url));

	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// Type 1 shows the sender and message and opens their conversation; type 3 opens
			// NewsActivity; other types do nothing.
			int type = intent.getExtras().getInt("type");
			if (type == 1) { // private message

				final String msg = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main
						.findViewById(R.id.event_info_about_title);

				// The click passes the sender's id, name and image timestamp on to the
				// conversation screen and hides the banner.
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								PrivateConversationActivity.class);
						intent.putExtra("id", personId);
						intent.putExtra("name", personName);
						intent.putExtra("image_timestamp", imageTimestamp);

						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});
				notifTitle.setText(msg);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn
						.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.abc_fade_in));
				// Creating the handler cancels the previous banner's pending hide, so the newest
				// banner stays visible for the full 5000 ms.
				NotificationHandler notH = new NotificationHandler(
						notificationBtn);
				notH.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {

				final String msg = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main
						.findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(msg);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn
						.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.abc_fade_in));
				NotificationHandler notH = new NotificationHandler(
						notificationBtn);
				notH.sendMessageDelayed(new Message(), 5000);

			}

		}
	};

	/**
	 * Most recently created NotificationHandler, kept so the next one can cancel its pending hide.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// A null token removes every pending message of the old handler, not just one.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}

	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			// Example: typing "a" then "an" makes lastSearchUrl the "an" URL, so a late reply for
			// "a" is ignored here.
			if (!url.equals(lastSearchUrl))
				return;

			JSonParser parser = new JSonParser();

			if (parser.isValid(response)) {

				List<Person> resultList = parser.getPeopleSearch(response,
						false, "/attendees.json");

				// Search results replace the adapter contents only; attendees stays intact for
				// when the box is cleared.
				adapter.setItems(resultList);
				adapter.notifyDataSetInvalidated();
				// The fragment may no longer be attached when the reply arrives, so the activity
				// is checked before use.
				if (getSherlockActivity() != null)
					getSherlockActivity().invalidateOptionsMenu();

				if (resultList.size() > 0) {
					hideNoData();
				} else {
					showNoData("No People", false);
				}

			} else {
				ConnectionError error = parser.getError(response);

				Toast.makeText(getActivity(), error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(Exception exception) {

			// The OK button resends the same URL, and that reply still passes the lastSearchUrl
			// check before it is shown.
			showNoData("No People", false);

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}

		}
	}

	private class PeopleWebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public PeopleWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();

			if (parser.isValid(response)) {

				List<Person> resultList = parser.getPeopleSearch(response,
						false, "/attendees.json");

				// Appends whether or not a search is showing, so paging keeps building the full
				// list in the background.
				attendees.addAll(resultList);

				// While search text is present, the search results stay on screen and the new page
				// is only stored.
				if (search.getText().length() == 0) {
					adapter.setItems(attendees);

					if (attendees.size() > 0) {
						hideNoData();
					} else {
						showNoData("No People", false);
					}
				}
				list.onLoadMoreComplete();

				// With limit 10, a page of 7 ends paging; a page of exactly 10 triggers one more
				// request, which may return 0 and end it then.
				if (resultList.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}

				// Advanced only on a valid response, so the next load-more asks for the following
				// page.
				page++;
				loading = false;

				if (!firstLoaded) {
					firstLoaded = true;
				}

			} else {
				// An invalid response leaves page unchanged, so the next load-more repeats the
				// same page.
				loading = false;
				list.onLoadMoreComplete();
				ConnectionError error = parser.getError(response);

				Toast.makeText(getActivity(), error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(Exception exception) {

			// the failed request is over, so a retry must be allowed
			loading = false;

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stops repeated taps from starting several requests; loading is set
						// before the request goes out.
						if (!loading) {
							loading = true;
							WebServiceClient
									.doGet(url, new PeopleWebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}

		}
	}

}
