/*
 * Shows the event's sponsors or exhibitors as a grouped list, fetched from the event service as
 * soon as the fragment is created. onCreate shows a progress dialog and starts the GET. The
 * callback builds the list through initGui; on failure it falls back to a cached eventinfo.json
 * and, only if that file is absent, offers a retry dialog. initGui reads the groups from
 * App.getEventInfo() and child views from main, so onCreateView must have run first, and
 * setGroupId, setSponsorsList or setExhibitorsList must be called before the response arrives. A
 * broadcast receiver shows short-lived private-message and news banners over the list.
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

public class SponsorsFragment2 extends SherlockFragment {
	
	private Resources res;
	private Bitmap placeholder;
	ViewGroup leadList;
	ViewGroup coList;
	LayoutInflater inflater;
	TextView text;
	private ProgressDialog progressDialog;
	String title;
	/**
	 * A value of -1 means no filtering; any value of 0 or more keeps only sponsors whose
	 * getGroupParam() equals it.
	 */
	int groupId = -1;
	/**
	 * Passed to getSponsorsOrExhibitors on every lookup: true selects the sponsor groups and false
	 * selects the exhibitor groups.
	 */
	boolean sponsorsList = true;
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public void setSponsorsList() {
		sponsorsList = true;
	}
	
	public void setExhibitorsList() {
		sponsorsList = false;
	}
	/**
	 * Root view set in onCreateView; the receiver and initGui look up their child views in it, so
	 * neither can run before onCreateView.
	 */
	View main;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	    main = inflater.inflate(R.layout.element_survey_answer, container, false);

		return main;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		// Stays visible until a web service callback dismisses it, on success or on error.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.fill_out_your_profile2));

		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				com.facebook.R.drawable.messenger_button_send_round_shadow);
		// A title set through setTitle before onCreate is kept; otherwise this string becomes the
		// default.
		if (title == null)
			title = getString(R.string.downloading_file_);
		
		loadData();

	}
	/**
	 * Set when a request starts and cleared in onError; the retry button checks it, so repeated
	 * taps send only one new request.
	 */
	boolean loading = false;
	private void loadData(){
		int eventInfoVer = 0;
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT) {
			eventInfoVer = PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		eventInfoVer = 1;
		String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + eventInfoVer + "";
		// WebServiceCallback keeps the URL so the retry dialog can repeat the same request.
		loading = true;
		 WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	
	private NotificationHandler hideHandler;

	/**
	 * Each new instance cancels the pending messages of the previous one and replaces it in
	 * hideHandler, so only the newest banner's timer hides its view; handleMessage hides the view
	 * given to the constructor. The no-argument Handler constructor ties it to the looper of the
	 * thread that creates it.
	 */
	public class NotificationHandler extends Handler{
		View v;
		
		public NotificationHandler(View v){
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
	
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Type 1 builds a private-message banner and type 3 a news banner; any other type is
			// ignored.
			int type = intent.getExtras().getInt("type");
			if(type == 1){// private message
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				// The listener captures this message's id, name and timestamp, so tapping opens
				// the conversation for the latest sender and hides the banner.
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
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
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				// Hides the banner 5000 ms later, unless a newer banner has cancelled this timer
				// first.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}else if(type == 3){// news
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				// News banners use a fixed string resource as their title and put the broadcast
				// message in the body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	
	private void initGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		ListView list = (ListView) main.findViewById(R.id.underline);
		list.setDivider(null);
		list.setDividerHeight(0);
		// This local main shadows the view field: from here on main is the activity, while the
		// list lookup above still used the root view.
		MainActivity main = ((MainActivity) getActivity());
		// The adapter is told whether the activity has a details pane (contentDetails non-null),
		// and xlarge is set in the same case.
		SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(),
				false, metrics,main.contentDetails != null,  false);
		if(main.contentDetails != null){
			adapter.xlarge = true;
		}
		
		
		adapter.setMainActivity((MainActivity) getActivity());
		list.setAdapter(adapter);

		// keep only the sponsors of the selected group, if any
		List<List<Sponsor>> list2 = new ArrayList();
		// Copies each group and keeps only the matching sponsors. For example, with groups
		// [[A(param 2), B(param 3)], [C(param 3)]], groupId 3 gives [[B], [C]], groupId 2 gives
		// [[A]], and groupId -1 keeps both groups whole.
		for (int i = 0; i < App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).size(); i++) {
			List<Sponsor> l = new ArrayList();
			for (int j = 0; j < App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).size(); j++) {
				if(groupId >= 0){
					if(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getGroupParam() == groupId){
						Log.d("SPONSOR", groupId+" add "+App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getId());
						l.add(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j));
					}
				}else{
					l.add(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j));
					Log.d("SPONSOR", groupId+" add "+App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getId());

				}
			}
			// A group with no matching sponsors is dropped, so the adapter never receives an empty
			// group.
			if (l.size() > 0)
				list2.add(l);
		}

		adapter.setItems(list2);

		inflater = LayoutInflater.from(getActivity());
		
		// In the two-pane layout, the first sponsor's details replace the content of R.id.SRC and
		// are pushed on the back stack as "SponsorDetails". Nothing is opened when the filtered
		// list is empty.
		if(getActivity() instanceof MainActivity && main.contentDetails != null){
			if (App.getEventInfo() != null && adapter.getCount() > 0) {
				main.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.SRC,
								new EventInfoSponsorDetailsFragment(adapter.getFirst().getId())).addToBackStack("SponsorDetails")
						.commit();
			}
		}
	}

	private void initSessionGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		leadList.removeAllViews();
		List<Sponsor> sponsorList = null;
		for (int i = 0; i < App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).size(); i++) {
			sponsorList = App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i);
			if (sponsorList.size() < 0)
				break;
			View sponsorHeader = inflater.inflate(R.layout.reset_password, null);
			TextView sponsorHeaderTv = (TextView) sponsorHeader.findViewById(R.id.line2);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sponsorHeader);
			for (int j = 0; j < sponsorList.size(); j++) {
				final Sponsor sponsor = sponsorList.get(j);
				final View view = inflater.inflate(R.layout.element_forum_topic_row, null);
				final ImageView avatar = (ImageView) view.findViewById(R.id.directions_info_www);
				
				
				ViewTreeObserver vto = avatar.getViewTreeObserver();
				final ViewTreeObserver vto2 = vto;
				// load the logo once the view has been measured
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						String url = Customization.STATIC_SPONSOR
								+ sponsor.getId() + "/" + avatar.getWidth()
								+ "x" + avatar.getHeight() + ".jpg";
						
						ImageManager.getInstance().getImage(
								avatar, url,
								1, placeholder);

						if (vto2.isAlive()) {
							vto2.removeGlobalOnLayoutListener(this);
						}
					}
				});				

				leadList.addView(view);

			}
		}

	}
		
	/**
	 * Handles the event info GET. On success it builds the list; on a failed parse or a network
	 * error it tries the cached file and then offers a retry.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		public WebServiceCallback(String url){
			this.url = url;
		}
		@Override
		public void onResponseReceived(byte[] response) {

			 JSonParser parser = new JSonParser();
	         // The parsed object is only checked for null; initGui takes its data from
	         // App.getEventInfo(), not from this variable.
	         EventInfo eventInfo = parser.getEventInfo(response);
	            if(eventInfo != null)
	            {
	            	initGui();
	            	progressDialog.dismiss();
					
	            }
	            else
	            {
	            	onError(new Exception("Unparseable event info"));
	            }
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();
			// The cached file takes precedence over the error dialog. When it exists, no dialog is
			// shown, even if its contents cannot be parsed.
			if(!readOfflineState()){
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							getActivity(), "Error", true, true);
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
								// A new callback is made with the same URL. The dialog closes only
								// when a request was actually started.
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
	 * Reads eventinfo.json from the SD card content directory, parses it, and builds the list if
	 * parsing succeeds. Returns false only when the file is missing or cannot be opened.
	 */
	private boolean readOfflineState() {
		try {
			String messagesContentDir = SDCardUtil.getContentDir(App
					.getContext()) + "/" + "eventinfo.json";
			
			File file = new File(messagesContentDir);
			if (file.exists()) {
				FileInputStream fis;
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Reads in 1024-byte chunks until read returns -1. An IOException stops the
					// loop silently, so whatever was read so far is still parsed.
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
				EventInfo eventInfo = parser.getEventInfo(bytes);
	            if(eventInfo != null)
	            {
	            	initGui();
	            }
	            // Returns true whenever the file exists, whether or not parsing produced an
	            // EventInfo.
	            return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}
}
