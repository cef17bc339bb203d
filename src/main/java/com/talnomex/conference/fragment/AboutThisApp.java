/*
 * Loads the event's sponsor or exhibitor data and lists the sponsors whose group parameter is 3.
 * onCreate shows a progress dialog and issues a GET to the event service; a parsed response builds
 * the list through initGui and dismisses the dialog, while a failed or unparseable one falls back
 * to a cached eventinfo.json and, if that file is absent or cannot be opened, shows a dialog whose
 * OK button repeats the same request. The loading flag keeps retries from overlapping. A broadcast
 * receiver separately shows a banner for private-message and news notifications, hidden again
 * after five seconds by NotificationHandler.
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

public class AboutThisApp extends SherlockFragment {

	/**
	 * Root from onCreateView; initGui and the receiver look up their views inside it, so they need
	 * it to be inflated.
	 */
	View main;
	
	TextView text;
	LayoutInflater inflater;
	ViewGroup leadList;
	ViewGroup coList; 
	
	String title;
	int groupId = -1;
	
	/**
	 * true selects sponsors and false exhibitors in getSponsorsOrExhibitors; it has to be set
	 * before initGui runs for the choice to apply.
	 */
	boolean sponsorsList = true;
	
	private Resources res;
	private Bitmap placeholder;
	
	private ProgressDialog progressDialog;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.element_survey_answer, container, false);
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		
		// Shown before any data is requested and dismissed on success in onResponseReceived or at
		// the start of onError.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
		
		res = getResources();
		// Decoded once and reused as the placeholder for every sponsor image.
		placeholder = BitmapFactory.decodeResource(res, com.facebook.R.drawable.messenger_button_send_round_shadow);
		
		title = getString(R.string.sign_up);
		
		loadData();
	}
	
	private void loadData() {
		int ver = -1;
		if(PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT)
			ver = PreferencesUtil.getInt("EVENT_INFO_VERSION");
		// The stored version is read, but version 1 is always requested
		ver = 1;
		// With ver forced to 1 the request is always EVENT_SERVICE + "?list_version=1".
		String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + ver;
		// Set before the request so the retry button in onError can tell one is already running;
		// onError clears it.
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	
	private void initGui() {
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);  
		
		ListView listView = (ListView) main.findViewById(R.id.underline);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		MainActivity mainActivity = (MainActivity)getActivity();
		
		SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(), false, displayMetrics, mainActivity.contentDetails != null, false);
		if(mainActivity.contentDetails != null)
			adapter.xlarge = true;
		adapter.setMainActivity((MainActivity) getActivity());
		listView.setAdapter(adapter);
		// Example: groups [[a(3), b(1)], [c(1)]] give [[a]]; groups with no matching sponsor are
		// dropped, so the adapter never receives an empty group.
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();
		
		// Keep only the sponsors whose group parameter is 3
		for(int i=0; i<App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).size(); i++) {
			List<Sponsor> l= new ArrayList<Sponsor>();
			for(int j=0; j<App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).size(); j++) {
				if(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getGroupParam() == 3)
					l.add(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j));
			}
			if(l.size() > 0)
				list.add(l);
		}
		
		adapter.setItems(list);
		
		inflater = LayoutInflater.from(getActivity());
		
		// When MainActivity has contentDetails and the filtered list is not empty, the details
		// fragment for the adapter's first sponsor replaces R.id.SRC under back-stack name
		// "SponsorDetails".
		if(getActivity() instanceof MainActivity) {
			MainActivity currentActivity = (MainActivity)getActivity();
			if(currentActivity.contentDetails != null && App.getEventInfo() != null) {
				if(adapter.getCount() > 0)
					currentActivity.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, new EventInfoSponsorDetailsFragment(adapter.getFirst().getId())).addToBackStack("SponsorDetails").commit();
			}
		}
	}
	
	/**
	 * Rebuilds leadList from scratch: for each group a header carrying its first sponsor's group
	 * name, then one row per sponsor.
	 */
	private void initSessionGui() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);   
		
		leadList.removeAllViews();
		
		for(List<Sponsor> sponsorList: App.getEventInfo().getSponsorsOrExhibitors(sponsorsList)) {
			if(sponsorList.size() < 0)
				break;
			
			View sponsorHeader = inflater.inflate(R.layout.reset_password, null);
			TextView sponsorHeaderTv = (TextView) sponsorHeader.findViewById(R.id.line2);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sponsorHeader);
			
			for(final Sponsor sponsor: sponsorList) {
				View child = inflater.inflate(R.layout.element_forum_topic_row, null);
				final ImageView avatar = (ImageView) child.findViewById(R.id.directions_info_www);
				final ViewTreeObserver vto = avatar.getViewTreeObserver();
				// The image is requested from a layout listener so the URL can carry the measured
				// size, e.g. a 200x100 view asks for STATIC_SPONSOR + id + "/200x100.jpg"; the
				// listener removes itself so this happens once per row, and isAlive is checked
				// because removing from a dead observer throws IllegalStateException.
				vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				    public void onGlobalLayout() {
				    	String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/"+ avatar.getWidth() + "x"+ avatar.getHeight() +".jpg";
						ImageManager.getInstance().getImage(avatar, url, 1, placeholder);
						
						if(vto.isAlive()) {
							vto.removeGlobalOnLayoutListener(this);
						}
				    }
				});
				
				leadList.addView(child);
			}
		}
	}
	
	/**
	 * Only the newest handler is kept: constructing one cancels the previous handler's pending
	 * messages, so an older five-second timer cannot hide a newer banner early.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler
	{
		View view;
		
		public NotificationHandler(View view)
		{
			this.view = view;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		
	    @Override
	    public void handleMessage(Message msg) {
	    	view.setVisibility(View.GONE);
	    }
	}
	
	boolean loading = false;
	
	/**
	 * Reads type from the intent extras: 1 shows a banner whose tap opens
	 * PrivateConversationActivity with the sender's id, name and image_timestamp, 3 shows a banner
	 * whose tap opens NewsActivity, and any other type is ignored. Both paths reuse the same
	 * banner views in main.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			
			int type = intent.getExtras().getInt("type");
			if(type == 1) {
				String title = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String body = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(context, PrivateConversationActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("name", name);
						intent.putExtra("image_timestamp", imageTimestamp);
						
						notificationBtn.setVisibility(View.GONE);
						
						startActivity(intent);
					}
				});
				
				notifTitle.setText(title);
				
				notifBody.setText(body);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				
				// The message carries no data; handleMessage only hides the banner, 5000 ms after
				// it was shown.
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			} else if(type == 3) {
				String title = intent.getExtras().getString("message");
				
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
						
					}
				});
				
				// Here the title comes from a string resource and the broadcast's message goes in
				// the body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(title);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			}
		}
	};
	
	/**
	 * Reads the whole cached file into memory in 1024-byte chunks (a 2500-byte file takes reads of
	 * 1024, 1024 and 452) and parses it, calling initGui only when parsing returns a value. The
	 * result is true whenever the file exists and opens, even if parsing gives null; false lets
	 * onError go on to its dialog.
	 */
	private boolean readOfflineState() {
		
		boolean fileLoaded = false;
		
		File f = null;
		String file = SDCardUtil.getContentDir(App.getContext())+"/eventinfo.json";
		f = new File(file);
		
		if(f.exists()) {
		    
		    FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        byte[] b = new byte[1024];
		        int readNum;
		        // An IOException mid-read ends the loop silently and whatever was read so far is
		        // parsed.
		        try {
					while ((readNum = fis .read(b)) != -1) {
					    bos.write(b, 0, readNum);
					    System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException e) {}
		        byte [] buf = bos.toByteArray();
		        
		        JSonParser loginParser = new JSonParser();
				final EventInfo eventInfo = loginParser.getEventInfo(buf);
				if(eventInfo != null) {
					// initGui reads App.getEventInfo(), not the eventInfo parsed here.
					initGui();
				}
		        fileLoaded = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException e) {}
				}
			}
		}
		
		return fileLoaded;
	}
	
	/**
	 * Keeps the request URL so a retry repeats exactly the same request with a fresh callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url = null;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] result) {
			JSonParser loginParser = new JSonParser();
			final EventInfo eventInfo = loginParser.getEventInfo(result);
			if(eventInfo != null) {
				initGui();
				progressDialog.dismiss();
			} else {
				// Parse failures go through onError too, so they get the same offline fallback and
				// retry dialog as network errors.
				onError(new Exception("Event info could not be parsed"));
			}
		}

		@Override
		public void onError(Exception result) {
			// Cleared first so the retry button below can start a new request.
			loading = false;
			progressDialog.dismiss();
			if(!readOfflineState()) {
				if (result instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
						dialog.show();
						dialog.setTitle(getString(R.string.done));
						dialog.setInfoText(getString(R.string.good));
						dialog.setOkButtonText(getString(R.string.question_count_one));
						dialog.setCancelButtonText(getString(R.string.attendee));
						dialog.setOkButtonOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {	
								// Repeated taps start at most one request while loading is true;
								// the dialog closes only when a request is started.
								if(!loading) {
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
	
}
