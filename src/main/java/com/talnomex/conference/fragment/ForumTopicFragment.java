package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ForumTopicActivity as the detail pane: the posts of one topic, older pages loading as the user
 * scrolls to the top, and a box to post. Topic id 0 starts a new topic, whose title is asked for.
 */
public class ForumTopicFragment extends SherlockFragment implements ScrollViewListener {

	final int limit = 10;
	String topicName;
	int topicId;
	boolean fromList;
	int topicImageTimestamp;
	int fromNotification;
	boolean chatEnabledWith;

	EditText messageText;
	EditText newTopicEditText;
	TextView newTopicText;
	ViewGroup customMessages;
	ObservableScrollView messageScroll;
	LayoutInflater inflater;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;
	private ProgressDialog progressDialog;
	private Bitmap placeholder;

	List<ForumMessage> messages = new ArrayList<ForumMessage>();
	boolean scrollMessages = false;
	int lastMessageId = -1;
	int lastScrollHeight = 0;
	boolean isScrollable = true;
	boolean footerAdded = false;
	private boolean loading;
	int userId = -1;
	int userImageTimestamp = 0;
	Person me;

	public ForumTopicFragment() {
	}

	public ForumTopicFragment(String name, int id, boolean fromList, int imageTimestamp, int fromNotification, boolean enabled) {
		this.topicName = name;
		this.topicId = id;
		this.fromList = fromList;
		this.topicImageTimestamp = imageTimestamp;
		this.fromNotification = fromNotification;
		this.chatEnabledWith = enabled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			topicId = savedInstanceState.getInt("topicId", topicId);
			fromList = savedInstanceState.getBoolean("fromList", fromList);
			chatEnabledWith = savedInstanceState.getBoolean("chatEnabledWith", chatEnabledWith);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("topicId", topicId);
		outState.putBoolean("fromList", fromList);
		outState.putBoolean("chatEnabledWith", chatEnabledWith);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.messenger_button_send_white_large, container, false);
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
		userId = PreferencesUtil.getInt("USER_ID");
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		me = new Person(userId, getString(R.string.logging_out_), "", "", "", "", 0, "", "", userImageTimestamp);
		placeholder = ImageUtil.getRoundedSquareBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.splash_background));

		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
		messageText = (EditText) v.findViewById(R.id.ratingBarLayout4);
		newTopicEditText = (EditText) v.findViewById(R.id.textView3);
		newTopicText = (TextView) v.findViewById(R.id.ratingBarLayout3);
		customMessages = (ViewGroup) v.findViewById(R.id.feedback_stars3);
		messageScroll = (ObservableScrollView) v.findViewById(R.id.ratingBar2);
		messageScroll.setScrollViewListener(this);
		if (!chatEnabledWith) {
			v.findViewById(R.id.send_question_send_btn).setVisibility(View.GONE);
		}
		// After older posts are inserted above, keep the post that was at the top in view.
		messageScroll.getChildAt(0).getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int height = messageScroll.getChildAt(0).getMeasuredHeight();
						if (scrollMessages) {
							if (lastScrollHeight > 0) {
								int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
										getResources().getDisplayMetrics());
								messageScroll.scrollTo(0, height - lastScrollHeight - px);
							}
							lastScrollHeight = height;
							scrollMessages = false;
						}
					}
				});
		v.findViewById(R.id.feedback_stars4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendData();
			}
		});
		if (!fromList) {
			messageText.requestFocus();
		}

		if (topicId > 0) {
			loadData();
		} else {
			// a new topic: its title comes with the first post
			showNoData(getString(R.string.messages_menu));
			newTopicEditText.setVisibility(View.VISIBLE);
			newTopicText.setVisibility(View.VISIBLE);
		}
		return v;
	}

	private void showNoData(String text) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(View.GONE);
		noDataText.setText(text);
	}

	private void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	public void loadData() {
		if (!loading && isScrollable) {
			loading = true;
			if (!footerAdded) {
				customMessages.addView(inflater.inflate(R.layout.feedback_rate_row, null), 0);
				footerAdded = true;
			}
			String url = NetworkUtils.FORUM_SERVICE + topicId + "/?limit=" + limit;
			if (lastMessageId >= 0) {
				url += "&older_than=" + lastMessageId;
			} else {
				showProgress(R.string.first_name);
			}
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	}

	private void removeLoadingFooter() {
		if (footerAdded && customMessages.getChildCount() > 0) {
			customMessages.removeViewAt(0);
			footerAdded = false;
		}
	}

	private void showProgress(int message) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(message));
	}

	public void sendData() {
		if (messageText.getText().toString().length() == 0) {
			Toast.makeText(getActivity(), getString(R.string.starpin_title), Toast.LENGTH_SHORT).show();
		} else if (topicId == 0 && newTopicEditText.getText().toString().length() == 0) {
			Toast.makeText(getActivity(), getString(R.string.terms_text), Toast.LENGTH_SHORT).show();
		} else {
			showProgress(R.string.seconds_ago);
			WebServiceClient.doPost(NetworkUtils.FORUM_SERVICE, sendParams(), new WebServiceCallbackSend());
		}
	}

	private Map<String, String> sendParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", messageText.getText().toString());
		params.put("thread_id", "" + topicId);
		if (topicId == 0) {
			params.put("title", newTopicEditText.getText().toString());
		}
		return params;
	}

	/** A post row; index -1 appends it at the bottom. */
	private void addRow(ForumMessage message, int index) {
		View view = inflater.inflate(R.layout.directions_info, null);
		ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
		TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
		TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
		TextView author = (TextView) view.findViewById(com.facebook.R.id.com_facebook_login_activity_progress_bar);
		Person p = message.getAuthor().getId() != userId ? message.getAuthor() : me;
		author.setText(p.getFirstName() + " " + p.getLastName());
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		String url = Customization.STATIC_USER + message.getAuthor().getId() + "/" + px + "x" + px + ".jpg";
		ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp(), placeholder, true);
		date.setText(Calculation.changeSecondsToDate((int) message.getSecondsAgo(), getActivity()));
		text.setText(Html.fromHtml(message.getMessage()));
		if (index < 0) {
			customMessages.addView(view);
		} else {
			customMessages.addView(view, index);
		}
	}

	private void scrollToBottom() {
		messageScroll.post(new Runnable() {
			@Override
			public void run() {
				messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (y < 10 && oldy >= 10 && !loading) {
			loadData();
		}
	}

	@Override
	public void onPause() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
		super.onPause();
	}

	/** A page of older posts, inserted above the ones shown. */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			removeLoadingFooter();
			List<ForumMessage> respMessages = new JSonParser().getForumMessages(response);
			if (respMessages != null) {
				List<ForumMessage> newMessages = new ArrayList<ForumMessage>(respMessages);
				newMessages.addAll(messages);
				messages = newMessages;
				if (messages.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no));
				}
				for (int i = 0; i < respMessages.size(); i++) {
					addRow(respMessages.get(i), i);
				}
				scrollMessages = true;
				// a page shorter than the limit is the oldest one
				if (respMessages.size() < limit) {
					isScrollable = false;
				}
				if (lastMessageId < 0) {
					scrollToBottom();
				}
				if (respMessages.size() > 0) {
					lastMessageId = respMessages.get(0).getId();
				}
			}
			loading = false;
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			removeLoadingFooter();
			progressDialog.dismiss();
			showNoData(getString(R.string.no));
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.done));
			dialog.setInfoText(getString(R.string.good));
			dialog.setOkButtonText(getString(R.string.question_count_one));
			dialog.setCancelButtonText(getString(R.string.attendee));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!loading) {
						loading = true;
						progressDialog.show();
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
				}
			});
		}
	}

	/** The sent post is added at the bottom once the server accepts it. */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				if (topicId == 0) {
					newTopicEditText.setVisibility(View.GONE);
					newTopicText.setVisibility(View.GONE);
					topicId = parser.getSentThreadId(response);
				}
				ForumMessage message = new ForumMessage(parser.getSentMessageId(response), 0, me,
						messageText.getText().toString());
				messages.add(message);
				hideNoData();
				addRow(message, -1);
				messageText.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
				scrollToBottom();
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.done));
			dialog.setInfoText(getString(R.string.good));
			dialog.setOkButtonText(getString(R.string.question_count_one));
			dialog.setCancelButtonText(getString(R.string.attendee));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.show();
					WebServiceClient.doPost(NetworkUtils.FORUM_SERVICE, sendParams(), new WebServiceCallbackSend());
					dialog.dismiss();
				}
			});
		}
	}
}
