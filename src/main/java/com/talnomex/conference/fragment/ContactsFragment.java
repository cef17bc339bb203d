/*
 * Fetches event info from the event service when the view is created and fills a list with one row
 * per contact, showing avatar, name, optional description and email and phone buttons. A progress
 * dialog opens in onCreate and closes when the request succeeds or fails. On failure, or when the
 * response does not parse, a cached eventinfo.json is read instead; only if that file is missing
 * does a warning dialog offer a retry of the same URL. Separately, a broadcast receiver shows a
 * tappable banner for incoming messages, and a NotificationHandler hides it after five seconds.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactsFragment extends SherlockFragment {

	/**
	 * Set in initGui and reused for every contact row.
	 */
	LayoutInflater inflater;
	View main;

	ViewGroup placeList;
	private Bitmap placeholder;

	TextView text;

	private ProgressDialog progressDialog;

	private Resources res;

	/**
	 * The intent's "type" extra selects the banner: 1 fills it from the message and body extras
	 * and opens PrivateConversationActivity for the sender's id, name and image timestamp; 3 uses
	 * a fixed string as title and opens NewsActivity; any other type is ignored. getExtras() must
	 * be non-null.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);

				// The listener is replaced on every broadcast, so tapping opens the latest sender;
				// the banner is hidden before the activity starts.
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

				// Each new NotificationHandler cancels the previous one's pending hide, so only
				// the latest timer counts; e.g. two messages 3 s apart keep the banner visible
				// until 5 s after the second, 8 s after the first.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// For type 3 the title comes from a resource string and the intent's message
				// becomes the body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	public void onResume() {
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.element_speaker_session, container, false);

		// main must be assigned before the request starts, because the callback's initGui looks up
		// views inside it.
		loadData();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// The dialog is shown here, before onCreateView sends the request, and its message is set
		// after show().
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
	}

	/**
	 * Set true when a request is sent and cleared only in onError; the retry button fires only
	 * while it is false, so repeated taps send one request.
	 */
	boolean loading = false;

	private void initGui() {
		text = (TextView) main.findViewById(R.id.edit_profile_new_password);
		placeList = (ViewGroup) main.findViewById(R.id.edit_profile_save_password);

		inflater = LayoutInflater.from(getActivity());

		initSessionGui();
	}

	private void initSessionGui() {
		// Clearing first keeps a rebuild, after a retry or an offline read, from duplicating rows.
		placeList.removeAllViews();

		// Rows come from App.getEventInfo(), not from the parsed object; the parse result only
		// decides whether to rebuild.
		for (final Contact contact : App.getEventInfo().getContacts()) {

			View view = inflater.inflate(R.layout.design_navigation_menu, null);

			final Button email = (Button) view.findViewById(R.id.search_clear_button);
			final Button phone = (Button) view.findViewById(R.id.textView_title);

			TextView txt = (TextView) view.findViewById(R.id.viewPager);

			FrameLayout layout = (FrameLayout) view.findViewById(R.id.message_layout);
			final ImageView avatar = (ImageView) view.findViewById(R.id.line);

			TextView desc = (TextView) view.findViewById(R.id.search_edit_text);

			// The avatar is requested at the screen's pixel size for 50dp; e.g. at density 2.0, px
			// is 100 and the URL ends in "/100x100.jpg". The contact timestamp is passed along
			// with it.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			String url = Customization.STATIC_CONTACT + contact.getId() + "/" + px + "x" + px + ".jpg";

			ImageManager.getInstance().getImage(avatar, url, contact.getTimestamp(), placeholder, true);

			txt.setText(contact.getName());
			if (TextUtils.isEmpty(contact.getDescription()))
				desc.setVisibility(View.GONE);
			else {
				desc.setVisibility(View.VISIBLE);
				desc.setText(contact.getDescription());
			}
			boolean isEmail = false;
			boolean isPhone = false;
			// getEmail() and getPhone() must be non-null; an empty string hides the matching
			// button.
			if (contact.getEmail().length() > 0) {
				isEmail = true;
			}
			if (contact.getPhone().length() > 0) {
				isPhone = true;
			}
			// When only one of email and phone exists, that button gets the notification_bar_white
			// background; with both, neither background changes.
			if (isEmail && !isPhone)
				email.setBackgroundResource(R.drawable.notification_bar_white);
			if (!isEmail && isPhone)
				phone.setBackgroundResource(R.drawable.notification_bar_white);

			if (isEmail) {
				email.setVisibility(View.VISIBLE);
				email.setText(contact.getEmail());
			} else {
				email.setVisibility(View.GONE);
			}

			if (isPhone) {
				phone.setText(contact.getPhone());
				phone.setVisibility(View.VISIBLE);
			} else {
				phone.setVisibility(View.GONE);
			}

			email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// The recipient is prefilled in a plain-text ACTION_SEND; any exception,
						// such as no app handling it, is logged instead of crashing.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});

			phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// keep only the digits and a leading plus of the phone number for dialing
						String number = "";
						// For example, "+48 (12) 345-67" becomes "+481234567". A leading plus sign
						// is kept and any separators are dropped.
						for (int i = 0; i < contact.getPhone().length(); i++) {
							// A plus found after any digit is dropped; e.g. "12+3" dials "123".
							if (Character.isDigit(contact.getPhone().charAt(i))
									|| (number.length() == 0 && contact.getPhone().charAt(i) == '+'))
								number += contact.getPhone().charAt(i);
						}
						System.err.println(number);
						// ACTION_DIAL only opens the dialer with the number filled in and places
						// no call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});

			// Padding is applied after the background change, because setting a background
			// resource can reset a view's padding.
			email.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
			phone.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);

			placeList.addView(view);
		}
	}

	private void loadData() {

		String url = "";

		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT) {
			PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		int version = 1;

		// The URL is the event service plus a list_version query; the callback stores the same URL
		// for retries.
		url = NetworkUtils.EVENT_SERVICE + "?list_version=" + version;

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Reads the cached eventinfo.json fully into memory in 1 KB chunks. It returns true whenever
	 * the file opens, even if parsing yields null. A read error stops reading, and whatever bytes
	 * were read are still parsed.
	 */
	private boolean readOfflineState() {
		boolean result = false;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo.json";
		File file = new File(filename);
		if (file.exists()) {

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(bytes);

				if (eventInfo != null) {
					initGui();
				}

				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

		}
		return result;
	}

	/**
	 * Keeps the request URL so the retry button can resend it unchanged.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] result) {

			JSonParser parser = new JSonParser();
			EventInfo eventInfo = parser.getEventInfo(result);

			if (eventInfo != null) {
				initGui();
				progressDialog.dismiss();
			} else {
				// Routing a null parse through onError means bad responses get the same offline
				// fallback and retry dialog as network failures.
				onError(new IOException("Unparseable event info response"));
			}

		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();
			// The warning appears only when no cached file could be opened.
			if (readOfflineState() == false) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));

					// Retrying shows the progress dialog again and sends the same URL with a fresh
					// callback before closing the warning.
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (loading == false) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			}

		}
	}

	/**
	 * The most recent NotificationHandler, whose pending hide the next banner cancels.
	 */
	private NotificationHandler hideHandler;

	/**
	 * A no-argument Handler uses the Looper of the thread that builds it, here the thread running
	 * onReceive.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Passing null removes every pending message of the previous handler, so its older
			// hide cannot close the new banner early.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {

			this.v.setVisibility(View.GONE);

		}

	}
}
