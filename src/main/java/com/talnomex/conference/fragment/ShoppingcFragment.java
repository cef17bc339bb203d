/*
 * Shows a grouped list of sponsor entries taken from App.getEventInfo().getShoppingc(), optionally
 * filtered to one group. Creating the fragment shows a progress dialog and requests event info
 * from the web service; a parsed reply builds the list. A failed request or unparsable reply falls
 * back to a cached eventinfo.json, and a warning dialog offers a retry only when that cache also
 * fails. A broadcast receiver shows a notification banner inside the layout, which a
 * NotificationHandler hides after five seconds. The loading flag, progressDialog and the inflated
 * main view are shared by these paths.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShoppingcFragment extends SherlockFragment {

	View main;
	TextView text;

	private Resources res;
	private Bitmap placeholder;
	private ProgressDialog progressDialog;

	String title;
	/**
	 * Negative means no filter, so initGui keeps every entry; zero or more keeps only entries
	 * whose getGroupParam() equals it.
	 */
	int groupId = -1;
	/**
	 * Set by setSponsorsList and setExhibitorsList.
	 */
	boolean sponsorsList = true;

	public void setTitle(String title) {
		this.title = title;

	}
	


	public String getTitle() {
		return title;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	LayoutInflater inflater;
	ViewGroup leadList, coList;

	public void setSponsorsList() {
		sponsorsList = true;
	}

	public void setExhibitorsList() {
		sponsorsList = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stores the inflated layout in main, which initGui and the receiver search for views, so
		// they need this method to have run first.
		main = inflater
				.inflate(R.layout.element_survey_answer, container, false);
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate.
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		// The dialog is shown before loadData starts the request; the callback and the error path
		// dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.fill_out_your_profile2));
		res = getResources();
		// Placeholder bitmap that ImageManager shows in sponsor avatars while their real images
		// load.
		placeholder = BitmapFactory.decodeResource(res,
				com.facebook.R.drawable.messenger_button_send_round_shadow);
		title = getString(R.string.sign_up);
		loadData();
		

		

	}

	private void loadData() {

		int eventInfoVer = 1;
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT) {
			PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		// The version is appended as a query parameter, for example NetworkUtils.EVENT_SERVICE +
		// "?list_version=1".
		String url = NetworkUtils.EVENT_SERVICE + "?list_version="
				+ eventInfoVer;

		// Marks a request in flight; the retry button checks this flag before sending again.
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));

	}

	private void initGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		ListView listView = (ListView) main.findViewById(R.id.underline);

		listView.setDivider(null);
		listView.setDividerHeight(0);
		// From here on the name main refers to the activity, shadowing the field; a non-null
		// contentDetails selects the large-screen adapter mode.
		MainActivity main = (MainActivity) getActivity();
		SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(),
				false, metrics, main.contentDetails != null, false);
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		adapter.setMainActivity((MainActivity) getActivity());
		listView.setAdapter(adapter);
		// Copies each outer group and keeps its entries that pass the groupId filter. For example,
		// groups [[A(g2), B(g3)], [C(g3)]] with groupId 3 give [[B], [C]], and with groupId 2 give
		// [[A]]; groups left empty are dropped.
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();
		for (int i = 0; i < App.getEventInfo().getShoppingc().size(); i++) {
			List<Sponsor> l = new ArrayList<Sponsor>();
			for (int j = 0; j < App.getEventInfo().getShoppingc().get(i).size(); j++) {
				if (groupId >= 0) {
					if (App.getEventInfo().getShoppingc().get(i).get(j)
							.getGroupParam() == groupId) {
						Log.d("SPONSOR", groupId + " add "
								+ App.getEventInfo().getShoppingc().get(i).get(j).getId());
						l.add(App.getEventInfo().getShoppingc().get(i).get(j));
					}
				} else {
					l.add(App.getEventInfo().getShoppingc().get(i).get(j));
					Log.d("SPONSOR", groupId + " add "
							+ App.getEventInfo().getShoppingc().get(i).get(j).getId());

				}
			}
			if (l.size() > 0)
				list.add(l);
		}
		adapter.setItems(list);

		inflater = LayoutInflater.from(getActivity());
		if (getActivity() instanceof MainActivity
				&& main.contentDetails != null) {
			// On the large layout the details of the adapter's first entry open in R.id.SRC and
			// are added to the back stack, so the panel is filled without a tap.
			if (App.getEventInfo() != null && adapter.getCount() > 0) {
				main.getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.SRC,
								new EventInfoSponsorDetailsFragment(adapter
										.getFirst().getId()))
						.addToBackStack("SponsorDetails").commit();
			}
		}

	}

	private void initSessionGui() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// Clears earlier rows so a repeated call does not append duplicates.
		leadList.removeAllViews();

	

		for (List<Sponsor> sponsorList : App.getEventInfo().getShoppingc()) {
			if (sponsorList.size() < 0) {
				break;
			}

			// One header per group, labelled with the group name of the group's first sponsor.
			View sponsorHeader = inflater.inflate(R.layout.reset_password,
					null);
			TextView sponsorHeaderTv = (TextView) sponsorHeader
					.findViewById(R.id.line2);
			sponsorHeaderTv.setText(sponsorList.get(0)
					.getGroupName());
			leadList.addView(sponsorHeader);
			for (Sponsor sponsor : sponsorList) {

				View view = inflater.inflate(R.layout.element_forum_topic_row,
						null);

				ImageView avatar = (ImageView) view
						.findViewById(R.id.directions_info_www);
				ViewTreeObserver vto = avatar.getViewTreeObserver();
				// The image URL needs the avatar's measured size, which is known only after
				// layout, so loading waits for the first global layout pass. A 120 by 80 avatar
				// requests STATIC_SPONSOR + id + "/120x80.jpg".
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						String url = Customization.STATIC_SPONSOR
								+ sponsor.getId()
								+ "/"
								+ avatar.getWidth()
								+ "x"
								+ avatar.getHeight() + ".jpg";
						ImageManager.getInstance().getImage(avatar, url, 1,
								placeholder);
						// The listener removes itself so later layout passes do not request the
						// image again.
						if (vto.isAlive()) {
							vto.removeGlobalOnLayoutListener(this);
						}
					}
				});
				leadList.addView(view);

			}
		}

	}

	/**
	 * True while a request is outstanding; reset only in onError.
	 */
	boolean loading = false;

	/**
	 * Reads the cached eventinfo.json. Returns true whenever the file exists, opens and is read,
	 * even if parsing gives null. Returns false if it is missing or cannot be opened or read.
	 */
	private boolean readOfflineState() {
		String contentDir = SDCardUtil.getContentDir(App.getContext()).getPath();
		String filename = contentDir + "/" + "eventinfo.json";

		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					// Copies in 1024-byte chunks until read() returns -1. An IOException mid-read
					// makes the method return false.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						// Writes len bytes from the specified byte array
						// starting at offset off to this byte array output
						// stream.
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
					return false;
				} finally {
					// Errors while closing are ignored so they do not change the result.
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				byte[] bytes = bos.toByteArray();

				// Only a non-null parse result builds the list; initGui reads App.getEventInfo()
				// rather than this local object.
				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(bytes);
				if (eventInfo != null) {
					initGui();
				}
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Keeps the request URL so a retry sends the same request with a fresh callback.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			EventInfo eventInfo = parser.getEventInfo(response);
			// A parsed result builds the list and closes the progress dialog; otherwise the
			// error path runs.
			if (eventInfo != null) {
				initGui();
				progressDialog.dismiss();
			} else {
				// An unparsable reply is handled the same way as a network failure.
				onError(new Exception("Invalid event info"));
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onError(final Exception exception) {
			// Clears the flag before anything else so the retry button can start a new request.
			loading = false;
			progressDialog.dismiss();

			// The cached file is tried first; the warning dialog appears only when it is missing
			// or cannot be read.
			if (!readOfflineState()) {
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
							// The flag blocks repeated taps from sending parallel requests; the
							// dialog closes only when a retry actually starts.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url,
										new WebServiceCallback(url));

								dialog.dismiss();
							}

						}

					});
				}

			}

		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(final Context context, Intent intent) {

			// Type 1 is a private message and type 3 is a news item; any other type shows nothing.
			final int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				// Both branches reuse the same banner views from main: a container, a title text
				// and a body text.
				final LinearLayout back = (LinearLayout) main
						.findViewById(R.id.sign_in_text);
				final TextView backTextView = (TextView) main
						.findViewById(R.id.scrollView1);
				final TextView bodyTextView = (TextView) main
						.findViewById(R.id.event_info_about_title);
				// Tapping the banner hides it and opens the conversation with the sender's id,
				// name and image timestamp.
				back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								PrivateConversationActivity.class);
						notificationIntent.putExtra("id", id);
						notificationIntent.putExtra("name", name);
						notificationIntent.putExtra("image_timestamp",
								imageTimestamp);
						back.setVisibility(View.GONE);

						startActivity(notificationIntent);

					}
				});
				backTextView.setText(newMessage);
				bodyTextView.setText(msgBody);

				back.setVisibility(View.VISIBLE);
				back.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in));
				// Creating the handler cancels the previous banner's pending hide, so the banner
				// stays for the full 5000 ms after the latest message.
				NotificationHandler handler = new NotificationHandler(back);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			} else	if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout back = (LinearLayout) main
						.findViewById(R.id.sign_in_text);
				final TextView backTextView = (TextView) main
						.findViewById(R.id.scrollView1);
				final TextView bodyTextView = (TextView) main
						.findViewById(R.id.event_info_about_title);
				// News banners open NewsActivity without extras.
				back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
				
						back.setVisibility(View.GONE);

						startActivity(notificationIntent);

					}
				});
				// The title is a fixed string resource, and the message text goes in the body.
				backTextView.setText(context.getResources().getString(
						R.string.minutes_ago));
				bodyTextView.setText(newMessage);

				back.setVisibility(View.VISIBLE);
				back.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(back);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
				
			}
		}

	};

	/**
	 * The most recent NotificationHandler, kept so a newer banner can cancel the older pending
	 * hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Hides one banner view when its delayed message arrives.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Drops the previous handler's queued hide; for broadcasts three seconds apart, the
			// banner hides five seconds after the second one, not after the first.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);

		}

	}
}
