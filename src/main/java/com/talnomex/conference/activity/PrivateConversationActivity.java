/*
 * Shows a private chat with one recipient. Older messages are fetched from a web service ten at a
 * time as the user scrolls up, newer ones are appended when a broadcast for this recipient
 * arrives, outgoing text is posted, and relative timestamps are refreshed every minute. loadData
 * and loadNewerData build a URL and pass a WebServiceCallback to WebServiceClient. Its response
 * handler merges the parsed messages into the shared messages list and inserts one inflated row
 * per message into customMessages, so that rows stay in the same order as the list. The flags
 * loading and isScrollable and the cursor lastMessageId stop requests from overlapping and mark
 * the end of paging. If a request fails, a cached messages.json is shown when one exists, and
 * broadcasts about other things show a banner that hides itself after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ScrollViewListener so that scrolling near the top of the conversation can request the
 * next older page.
 */
public class PrivateConversationActivity extends SherlockActivity implements ScrollViewListener {

	EditText messageText;
	ImageButton send;
	ViewGroup customMessages;
	ObservableScrollView messageScroll;

	/**
	 * Created again in each onResume; run reposts itself on it and onPause removes it, so run must
	 * never be posted before onResume.
	 */
	Handler updateHandler;

	private Bitmap placeholder;

	private ProgressDialog progressDialog;

	String recipientName;
	int recipientId;
	/**
	 * Page size sent as the limit parameter; an older page with fewer rows than this marks the
	 * start of the history and stops further paging.
	 */
	final int limit = 10;
	int recipientImageTimestamp = 0;
	boolean chatEnabledWith;

	private boolean loading;
	/**
	 * Messages in display order, oldest first; entry i belongs to child i of customMessages, or
	 * child i + 1 while the loading footer occupies index 0.
	 */
	List<Message> messages = new ArrayList<Message>();
	/**
	 * Set when rows are inserted above existing ones and cleared by the layout listener after it
	 * restores the scroll position.
	 */
	boolean scrollMessages = false;
	boolean setScrollHeight = false;
	/**
	 * Id of the oldest loaded message, sent as older_than; -1 means no page has loaded yet, which
	 * also selects the progress dialog and the scroll to the bottom.
	 */
	int lastMessageId = -1;
	int firstMessageId = -1;
	/**
	 * Height of the scroll content after the previous insertion; the layout listener compares it
	 * with the new height to keep the view steady.
	 */
	int lastScrollHeight = 0;
	boolean fromList = true;
	/**
	 * A value of 1 makes leaving the screen reopen MainActivity; -1 when the extra is absent.
	 */
	int fromNotification;
	public int offset = 0;
	/**
	 * Cleared after a short page or after the offline cache is shown; while false, loadData does
	 * nothing but reset loading.
	 */
	boolean isScrollable = true;
	LayoutInflater inflater;
	private Resources res;
	int userId = -1;
	int userImageTimestamp = 0;
	int page = 1;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;
	/**
	 * True while the loading row sits at index 0 of customMessages; removeLoadingFooter and
	 * updateMessages rely on it to find the message rows.
	 */
	boolean footerAdded = false;
	int discussionId;
	List<Person> attendees;
	/**
	 * Recipient details filled in by WebServicePersonCallback; the profile menu item does nothing
	 * while it is null.
	 */
	private Person person;

	/**
	 * Must run before any request completes, because the callbacks call showNoData and hideNoData
	 * on these views.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);

	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * Also called from onCreate with the launch intent, so that image_timestamp and the
	 * MSG_EXCLAMATION reset are handled in one place. It only updates fields; loaded rows are left
	 * as they are.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
			recipientName = extras.getString("name");
			// -1 when the extra is missing, which then becomes part of every request URL.
			recipientId = extras.getInt("id", -1);
			recipientImageTimestamp = extras.getInt("image_timestamp", 0);
			fromNotification = extras.getInt("NOTIFICATION", -1);
		}
	}

	/**
	 * Inserted at index 0 so the loading row appears above the oldest message; the flag stops a
	 * second row from being added while a request is pending.
	 */
	private void addLoadingFooter() {
		if (!footerAdded) {
			View view = LayoutInflater.from(this).inflate(R.layout.feedback_rate_row, null);
			System.err.println("addloadingfooter");
			view.setVisibility(View.VISIBLE);
			customMessages.addView(view, 0);
			footerAdded = true;
		}
	}

	/**
	 * Assumes child 0 is the footer, which holds while footerAdded is true, because rows are only
	 * inserted at index 0 after this has run.
	 */
	private void removeLoadingFooter() {
		if (footerAdded && customMessages.getChildCount() > 0) {
			customMessages.removeViewAt(0);
			footerAdded = false;
		}
	}

	/**
	 * Requests the next older page. For example, with recipient 42 and oldest id 17 the URL ends
	 * in 42/?limit=10&older_than=17. Only the first page, which has no cursor, shows a progress
	 * dialog. The loading flag stays set until a callback clears it.
	 */
	public void loadData() {
		if (!loading) {
			loading = true;
			if (isScrollable) {
				addLoadingFooter();
				String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + limit;
				if (lastMessageId >= 0) {
					url += "&older_than=" + lastMessageId;
				} else {
					progressDialog = new ProgressDialog(this);
					progressDialog.show();
					progressDialog.setMessage(getString(R.string.first_name));
				}
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			} else {
				loading = false;
			}
		}
	}

	/**
	 * Fetches the latest page without a cursor; the callback, with isNew set, keeps only the
	 * messages after the last one already shown.
	 */
	public void loadNewerData() {
		if (!loading) {
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}

	/**
	 * Empty text shows a toast and sends nothing. The callback reads messageText again when the
	 * reply arrives, so the posted text is also what is rendered.
	 */
	public void sendData() {
		if (messageText.getText().toString().length() > 0) {
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.search_hint));
			final String url = NetworkUtils.MESSAGES_SERVICE + recipientId;
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", messageText.getText().toString());
			WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
		} else {
			Toast.makeText(this, R.string.sponsors, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dates are refreshed at once and then every 60 s by run until onPause removes it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateMessages();
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
		updateHandler = new Handler();
		// periodically update messages date
		updateHandler.postDelayed(run, 60000);
	}

	/**
	 * The theme and requestWindowFeature must come before super.onCreate and setContentView for
	 * the window to take them. Extra-large screens get a dialog theme with no title, and all other
	 * screens get a portrait action bar.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(com.facebook.R.layout.messenger_button_send_white_large);

		recipientName = getIntent().getStringExtra("name");
		recipientId = getIntent().getIntExtra("id", -1);
		fromList = getIntent().getBooleanExtra("from_list", true);
		chatEnabledWith = getIntent().getBooleanExtra("enabled", true);
		fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);

		if (!Util.isIfXlarge()) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			ActionBarUtil.initActionBar(getSupportActionBar());

			getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
			getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		} else {
			// On extra-large screens there is no action bar, so the layout's own close button and
			// name label take its place; either may be absent, hence the null checks.
			ImageButton exit = (ImageButton) findViewById(R.id.always);
			if (exit != null) {
				exit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			TextView name = (TextView) findViewById(R.id.XOR);
			if (name != null)
				name.setText(recipientName);
		}

		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		// Reads the image timestamp and the notification flag, and clears MSG_EXCLAMATION, from
		// the same launch intent.
		onNewIntent(getIntent());

		if (!Util.isIfXlarge())
			getSupportActionBar().setTitle(recipientName);

		res = getResources();
		// One rounded placeholder is shared by every avatar while ImageManager loads the real
		// images.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.splash_background));

		userId = PreferencesUtil.getInt("USER_ID");

		initNoData();
		initGui();
		// From API 33, receivers registered at runtime must declare whether they are exported;
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Older versions instead
		// require senders to hold the package's C2D_MESSAGE permission. The receiver is
		// unregistered in onDestroy.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private conversation view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period is counted as one analytics
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Binds the views, installs the scroll and layout listeners, sets the keyboard state, and only
	 * then starts the first page request and the recipient lookup, because both callbacks use
	 * these views and fields.
	 */
	private void initGui() {
		messageText = (EditText) findViewById(R.id.ratingBarLayout4);
		send = (ImageButton) findViewById(R.id.feedback_stars4);
		customMessages = (ViewGroup) findViewById(R.id.feedback_stars3);
		messageScroll = (ObservableScrollView) findViewById(R.id.ratingBar2);
		messageScroll.setScrollViewListener(this);

		RelativeLayout msgLayout = (RelativeLayout) findViewById(R.id.send_question_send_btn);
		// When chat with this recipient is disabled, the input area is hidden and only the history
		// is shown.
		if (!chatEnabledWith) {
			msgLayout.setVisibility(View.GONE);
		}

		// Listens on the scroll view's content child, so it runs after every layout pass that
		// follows inserted rows.
		final ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int height = messageScroll.getChildAt(0).getMeasuredHeight();
				if (scrollMessages) {
					// Keeps the previously visible content in place after older rows are
					// prepended. For example, if the old height was 1000, the new height is 1600
					// and 48 dp is 144 px at density 3.0, the view scrolls to 456. On the first
					// load lastScrollHeight is 0, so only the height is recorded.
					if (lastScrollHeight > 0) {
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
								.getDisplayMetrics());
						System.err.println("scrollmessages scroll to " + (height - lastScrollHeight - px));
						messageScroll.scrollTo(0, height - lastScrollHeight - px);
					}
					lastScrollHeight = height;
					scrollMessages = false;
				}
				if (setScrollHeight) {
					lastScrollHeight = height;
					setScrollHeight = false;
				}
			}
		});
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendData();
			}
		});

		inflater = LayoutInflater.from(this);

		// Opened from a list, the keyboard stays hidden; opened any other way, the input field
		// takes focus and the keyboard is forced open.
		if (fromList) {
			// do not show keyboard
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			messageText.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
		}
		System.err.println("load data initgui");
		// Both requests are asynchronous and independent, so their callbacks may arrive in either
		// order.
		loadData();
		loadPerson(recipientId);
	}

	// Refresh message dates every 60s
	Runnable run = new Runnable() {

		@Override
		public void run() {
			updateMessages();
			updateHandler.postDelayed(run, 60 * 1000);

		}
	};

	@Override
	protected void onPause() {
		// Removes the pending refresh so it does not run while the screen is paused; onResume
		// schedules it again.
		updateHandler.removeCallbacks(run);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * When the screen was opened from a notification, MainActivity is brought up first. CLEAR_TOP
	 * with SINGLE_TOP reuses an existing instance instead of stacking a new one.
	 */
	private void runHomeOrFinish() {
		if (fromNotification == 1) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		runHomeOrFinish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_message, menu);
		return true;
	}

	/**
	 * Two item ids simply close the screen. The third opens the profile by handing person to
	 * ProfileActivityMeeting through its static field, and does so only once the recipient details
	 * have loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			runHomeOrFinish();
			break;
		case R.id.action_menu_divider:
			runHomeOrFinish();
			break;
		case R.id.layout_answers:
			if (person != null) {
				Intent intent = new Intent(this, ProfileActivityMeeting.class);
				intent.putExtra("ID", -5);
				intent.putExtra("close_activity", true);
				ProfileActivityMeeting.attendee = person;
				startActivity(intent);
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Handles both older-page and newer-message responses, chosen by isNew, and keeps the URL so
	 * that the error dialog can retry the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		boolean isNew = false;

		public WebServiceCallback(final String url) {
			this.url = url;
		}

		public WebServiceCallback(final String url, boolean isNew) {
			this.url = url;
			this.isNew = isNew;
		}

		@Override
		public void onResponseReceived(final byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			List<Message> respMessages = parser.getMessages(response);
			// A null result means the response could not be parsed; only the footer is removed and
			// loading is released below.
			if (respMessages != null) {
				List<Message> newMessages = new ArrayList<Message>();
				if (isNew) {
					List<Message> onlyNewMsg = new ArrayList<Message>();
					// With nothing loaded there is no last id to compare against, so the newer
					// fetch is dropped; loading must be cleared here because the return skips the
					// reset at the end.
					if (messages.size() == 0) {
						loading = false;
						return;
					}
					System.err.println("last message: " + messages.get(messages.size() - 1).getMessage());
					// Walks from the newest entry back to the last known id, inserting at the
					// front so onlyNewMsg stays oldest first. For example, with last known id 7
					// and response ids 3 to 9, it collects 8 and 9. If id 7 is absent, the whole
					// response is appended.
					for (int i = respMessages.size() - 1; i >= 0; i--) {
						Message msg = respMessages.get(i);
						System.err.println(msg.getMessage());
						if (msg.getId() == messages.get(messages.size() - 1).getId()) {
							break;
						}
						onlyNewMsg.add(0, msg);
					}
					newMessages.addAll(messages);
					newMessages.addAll(onlyNewMsg);
					respMessages = onlyNewMsg;
					System.err.println("respmessages: " + respMessages.size());
				} else {
					// An older page goes in front of the loaded messages to keep the list oldest
					// first.
					newMessages.addAll(respMessages);
					newMessages.addAll(messages);
				}
				messages = newMessages;
				if (messages.size() > 0) {
					hideNoData();
				} else {
					showNoData(getResources().getString(R.string.no), false);
				}

				int iterator = 0;
				// The footer is removed before rows are inserted at index iterator, so the first
				// new row lands at index 0.
				removeLoadingFooter();
				Calendar now = Calendar.getInstance();
				for (Message message : respMessages) {
					System.err.println("added to view: " + message.getMessage());
					View view = new View(PrivateConversationActivity.this);
					// isToMe picks the incoming or the outgoing layout; outgoing rows take their
					// background from the customised action bar colour.
					if (message.isToMe()) {
						view = inflater.inflate(R.layout.element_calendar_appointment, null);

					} else {
						view = inflater.inflate(R.layout.element_calendar_interval, null);
						View msgBgColor = view.findViewById(com.facebook.R.id.progress_bar);
						msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
					}
					ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
					TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
					TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
					// The avatar URL encodes its size in pixels; 50 dp at density 2.0 gives 100,
					// so the URL ends in /100x100.jpg.
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
							.getDisplayMetrics());
					if (message.isToMe()) {
						String url = Customization.STATIC_USER + recipientId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, url, recipientImageTimestamp, placeholder, true);
					} else {
						if (Customization.getThemeType() == 0)
							text.setTextColor(App.getContext().getResources().getColor(R.color.grey_shadow));
						else
							text.setTextColor(App.getContext().getResources().getColor(R.color.grey_shadow));
						String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, url, userImageTimestamp, placeholder, true);
					}

					// The message age in whole seconds is turned into display text; the same
					// formula is repeated every minute by updateMessages.
					date.setText(Calculation.changeSecondsToDate(
							(int) ((now.getTime().getTime() - message.getWhen().getTime()) / 1000), PrivateConversationActivity.this));

					text.setText(Html.fromHtml(message.getMessage()));
					// Newer rows are appended and scrolled into view. Older rows are inserted at
					// increasing indexes from 0, so they keep their order above the existing rows,
					// and scrollMessages asks the layout listener to restore the position.
					if (isNew) {
						customMessages.addView(view, customMessages.getChildCount());
						messageScroll.post(new Runnable() {
							@Override
							public void run() {
								messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
					} else {
						scrollMessages = true;
						customMessages.addView(view, iterator);
					}
					iterator++;
				}

				// A short older page means the history start was reached; newer fetches never end
				// paging.
				if (!isNew && respMessages.size() < limit) {
					isScrollable = false;
				}
				// lastMessageId is still -1 only after the first page, which is the only time the
				// view jumps to the newest message.
				if (lastMessageId < 0) {
					messageScroll.post(new Runnable() {
						@Override
						public void run() {
							messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
				// The first entry of an older page is its oldest message and becomes the next
				// older_than cursor; newer fetches leave the cursor unchanged.
				if (!isNew && respMessages.size() > 0)
					lastMessageId = respMessages.get(0).getId();

			} else {
				removeLoadingFooter();
			}
			loading = false;
			System.err.println("loading false");
		}

		/**
		 * Resets loading and the footer first, then tries the cached file. Only if that fails does
		 * it show the empty state and a retry dialog that repeats the same URL and mode, reusing
		 * the existing progress dialog.
		 */
		@Override
		public void onError(final Exception exception) {
			loading = false;
			removeLoadingFooter();
			progressDialog.dismiss();
			if (!readOfflineState()) {
				showNoData(getResources().getString(R.string.no), false);
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(PrivateConversationActivity.this, "Error", true, true);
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
								WebServiceClient.doGet(url, new WebServiceCallback(url, isNew));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * On a valid reply, builds the outgoing row locally from the text still in messageText and the
	 * id returned by the server, instead of fetching the conversation again.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackSend(final String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(final byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// When the reply is not valid, the dialog is dismissed and the typed text stays in the
			// field.
			if (parser.isValid(response)) {
				int id = parser.getSentMessageId(response);

				View view = new View(PrivateConversationActivity.this);
				view = inflater.inflate(R.layout.element_calendar_interval, null);
				View msgBgColor = view.findViewById(com.facebook.R.id.progress_bar);
				msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
				ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
				TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
				TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
				if (Customization.getThemeType() == 0) {
					text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
				} else {
					text.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_very_dark_font));
				}
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
				ImageManager.getInstance().getImage(img, url, userImageTimestamp, placeholder, true);

				// A freshly sent message is zero seconds old.
				date.setText(Calculation.changeSecondsToDate(0, PrivateConversationActivity.this));

				text.setText(Html.fromHtml(messageText.getText().toString()));

				Message message = new Message();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setToMe(false);
				message.setWhen(Calendar.getInstance().getTime());

				// Appending keeps the list aligned with the row appended below, which
				// updateMessages depends on.
				messages.add(message);
				if (messages.size() > 0) {
					hideNoData();
				} else {
					showNoData(getResources().getString(R.string.no), false);
				}
				customMessages.addView(view);

				// Cleared only after the row and the Message have both read the text.
				messageText.setText("");
				messageScroll.post(new Runnable() {
					@Override
					public void run() {
						messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		}

		@Override
		public void onError(final Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(PrivateConversationActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				// The retry posts whatever messageText holds when it is tapped, not necessarily
				// the text that failed.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", messageText.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
						dialog.dismiss();
					}
				});
			}
		}

	}

	/**
	 * The most recent banner handler; a new banner cancels its pending hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Constructing one cancels the previous handler's pending hide, so each new banner stays
	 * visible for its own full delay; handleMessage hides the banner view.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollChanged(final ObservableScrollView scrollView, final int x, final int y, final int oldx, final int oldy) {
		System.err.println("y:" + y + " oldy:" + oldy);
		// load older messages when scrolled close to the top
		if (y < 10 && oldy >= 10) {
			if (!loading) {
				System.err.println("load data onscrollchanged");
				loadData();
			}
		}
	}

	@SuppressWarnings({ "resource", "unchecked" })
	private boolean readOfflineState() {
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/messages.json";
		File file = new File(filename);
		if (file.exists()) {

			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Reads 1024-byte chunks until read returns -1; an IOException partway through
					// leaves the bytes read so far to be parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				} finally {
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				List<Message> offlineMessages = parser.getMessages(bytes);
				if (offlineMessages == null) {
					return false;
				}
				messages = offlineMessages;
				if (messages.size() > 0) {
					hideNoData();
				} else {
					showNoData(getResources().getString(R.string.no), false);
				}
				// onError has already removed the footer, so clearing every child here leaves
				// footerAdded false, matching the rows.
				customMessages.removeAllViews();
				int iterator = 0;

				Calendar now = Calendar.getInstance();
				for (Message message : messages) {
					View view = new View(PrivateConversationActivity.this);
					if (message.isToMe()) {
						view = inflater.inflate(R.layout.element_calendar_appointment, null);

					} else {
						view = inflater.inflate(R.layout.element_calendar_interval, null);
						View msgBgColor = view.findViewById(com.facebook.R.id.progress_bar);
						msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
					}
					ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
					TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
					TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
							.getDisplayMetrics());
					if (message.isToMe()) {
						String url = Customization.STATIC_USER + recipientId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, url, recipientImageTimestamp, placeholder, true);
					} else {
						if (Customization.getThemeType() == 0)
							text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
						else
							text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
						String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, url, userImageTimestamp, placeholder, true);
					}

					date.setText(Calculation.changeSecondsToDate(
							(int) ((now.getTime().getTime() - message.getWhen().getTime()) / 1000), PrivateConversationActivity.this));

					text.setText(Html.fromHtml(message.getMessage()));
					scrollMessages = true;
					// Rows are inserted in list order, so child i matches messages entry i.
					customMessages.addView(view, iterator);

					iterator++;
				}
				isScrollable = false;
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Type 1 is a chat message: for this recipient it fetches newer messages, and for anyone else
	 * it shows a banner linking to that chat. Types 3, 4, 5 and 6 show banners for news, an
	 * appointment or the calendar. Any other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			System.err.println("mhandlemessagereceiver");
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				if (personId != recipientId) {
					String msgBody = intent.getExtras().getString("body");
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

					final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);

					final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
					notificationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Extra-large screens route through MainActivity with the sender's id;
							// other screens open a conversation with the sender directly and hide
							// the banner.
							if (Util.isIfXlarge()) {
								Intent intent = new Intent(context, MainActivity.class);
								intent.putExtra("id_notification", personId);
								intent.putExtra("type_notification", 1);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								Intent intent = new Intent(context, PrivateConversationActivity.class);
								intent.putExtra("id", personId);
								intent.putExtra("name", personName);
								intent.putExtra("image_timestamp", imageTimestamp);
								notificationBtn.setVisibility(View.GONE);
								startActivity(intent);
							}
						}
					});
					notifTitle.setText(newMessage);
					notifBody.setText(msgBody);
					notificationBtn.setVisibility(View.VISIBLE);

					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
					// The banner hides itself after 5000 ms unless a newer banner replaces its
					// handler first.
					new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);

				} else {
					// The message belongs to the open conversation, so the unread flag is cleared
					// and the new messages are fetched instead of shown as a banner.
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					loadNewerData();
				}
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);

			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent when the banner is
						// tapped.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);

			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);

			}

		}
	};

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; that exception is ignored
		// so onDestroy still reaches super.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Rewrites the relative date on each message row. Row i sits one position lower while the
	 * footer is at index 0; for example, with the footer present, message 0 is child 1.
	 */
	public void updateMessages() {
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < messages.size(); i++) {
			Message msg = messages.get(i);
			TextView date = (TextView) customMessages.getChildAt(i + (footerAdded ? 1 : 0)).findViewById(com.facebook.R.id.com_facebook_body_frame);
			date.setText(Calculation.changeSecondsToDate((int) ((now.getTime().getTime() - msg.getWhen().getTime()) / 1000),
					PrivateConversationActivity.this));

		}

	}

	/**
	 * The parameter shadows the userId field; initGui passes the recipient's id, not the current
	 * user's.
	 */
	public void loadPerson(int userId) {
		String url = NetworkUtils.PEOPLE_SERVICE + "/details/" + userId;
		WebServiceClient.doGet(url, new WebServicePersonCallback(url));
	}

	/**
	 * Stores the parsed details for the profile menu. Errors are only logged, which leaves person
	 * null, so the menu item stays inactive.
	 */
	private class WebServicePersonCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServicePersonCallback(final String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(final byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				person = parser.getPersonDetails(response);
			}
		}

		@Override
		public void onError(final Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
		}

	}
}
