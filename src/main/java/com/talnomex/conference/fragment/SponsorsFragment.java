/*
 * Fetches event info from a web service, then lists sponsors or exhibitors as groups in a
 * ListView, optionally filtered to one group. onCreate shows a progress dialog and calls loadData.
 * Its WebServiceCallback parses the reply with JSonParser and, on success, runs initGui and closes
 * the dialog. On failure, a cached eventinfo.json in the content directory is tried before a retry
 * dialog appears. initGui reads App.getEventInfo() rather than the parsed object. A broadcast
 * receiver field shows a short in-layout banner for private messages or news, which
 * NotificationHandler hides after five seconds.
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

public class SponsorsFragment extends SherlockFragment {
	TextView text;
	ViewGroup leadList;
	ViewGroup coList;
	LayoutInflater inflater;
	/**
	 * -1 means no filtering; a value of 0 or more keeps only entries whose getGroupParam equals
	 * it.
	 */
	int groupId = -1;

	View main;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * If this is still null when onCreate runs, it is set to the R.string.sign_up text.
	 */
	String title;

	public void setGroupId(int id) {
		groupId = id;
	}

	private ProgressDialog progressDialog;

    private Bitmap placeholder;
    private Resources res;
    
	/**
	 * Passed to getSponsorsOrExhibitors; setSponsorsList sets it to true (the default) and
	 * setExhibitorsList sets it to false.
	 */
	boolean sponsorsList = true;

	public void setSponsorsList() {
		sponsorsList = true;
	}

	public void setExhibitorsList() {
		sponsorsList = false;
	}
	
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
            // Only type 1 (private message) and type 3 (news) produce a banner; any other value is
            // ignored.
            int type = intent.getExtras().getInt("type");
            // 1: private message, 3: news
            if(type == 1){
    			String newMessage = intent.getExtras().getString("message");
            	final int id = intent.getExtras().getInt("id");
            	final String name = intent.getExtras().getString("name");
            	final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
            	String msgBody = intent.getExtras().getString("body");
            	// The banner views come from the root view saved in onCreateView, so a broadcast
            	// handled before that runs has no view to search.
            	final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
            	TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
            	TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
            	notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
    					Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
    					notificationIntent.putExtra("id", id);
    					notificationIntent.putExtra("name", name);
    					notificationIntent.putExtra("image_timestamp", imageTimestamp);
    					notificationBtn.setVisibility(View.GONE);
    					startActivity(notificationIntent);
					}
				});
            	
            	notifTitle.setText(newMessage);
            	notifBody.setText(msgBody);
            	notificationBtn.setVisibility(View.VISIBLE);
        		notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
        		// Creating the handler clears any hide message still pending from an earlier
        		// banner, so a new banner always stays for its full 5000 ms.
        		NotificationHandler handler = new NotificationHandler(notificationBtn);
        		Message msg = new Message();
        		handler.sendMessageDelayed(msg, 5000);
            } else if(type == 3){
    			String newMessage = intent.getExtras().getString("message");
            	final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
            	TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
            	TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
            	notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
    					Intent notificationIntent = new Intent(context, NewsActivity.class);
    					notificationBtn.setVisibility(View.GONE);
    					startActivity(notificationIntent);
					}
				});
            	
            	// News banners use a fixed string resource as the title, and the message text goes
            	// in the body.
            	notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
            	notifBody.setText(newMessage);
            	notificationBtn.setVisibility(View.VISIBLE);
        		notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
        		NotificationHandler handler = new NotificationHandler(notificationBtn);
        		Message msg = new Message();
        		handler.sendMessageDelayed(msg, 5000);
            }
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is stored in the field main, which the receiver and initGui search for
		// their child views.
		main = inflater.inflate(R.layout.element_survey_answer, container, false);

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme is applied before super.onCreate so that it is in place when the fragment's
	    // views are set up.
	    ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		
        // The dialog is shown before the request starts and is dismissed on success or in onError.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
        res = getResources();
        // Placeholder bitmap that ImageManager shows in initSessionGui while a sponsor image
        // loads.
        placeholder = BitmapFactory.decodeResource(res, com.facebook.R.drawable.messenger_button_send_round_shadow);

		if (title == null)
			title = getString(R.string.sign_up);
		loadData();

	}
	
    private NotificationHandler hideHandler;

    /**
     * Each new instance cancels the previous hideHandler's queued messages and takes its place;
     * any message it receives hides its view.
     */
    public class NotificationHandler extends Handler{
    	View v;
    	public NotificationHandler(View v) {
    		this.v = v;
    		if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
    		hideHandler = this;
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		v.setVisibility(View.GONE);
    	}
    	
    };

	/**
	 * Set to true when a request starts and to false in onError; the retry button checks it so
	 * repeated taps cannot start overlapping requests.
	 */
	boolean loading = false;
	

	private void loadData() {
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT) {
			PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		int listVersion = 1;
		
		// The request URL always ends in "?list_version=1", for example EVENT_SERVICE +
		// "?list_version=1".
		final String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + listVersion;
		
		loading = true;
		// The callback keeps the URL so that the retry button in onError can repeat the same
		// request.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private void initGui() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        // This lookup uses the field main (the root view); from the next lines on, the local
        // MainActivity named main shadows that field.
        final ListView listView = (ListView)main.findViewById(R.id.underline);
    	listView.setDivider(null);
    	listView.setDividerHeight(0);
    	MainActivity main = (MainActivity)getActivity();
    	// Whether the host has a contentDetails pane decides both the adapter's constructor flag
    	// and its xlarge field.
    	final SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(), false, displaymetrics, main.contentDetails!=null ? true : false, false);
    	if(main.contentDetails!=null)
    		adapter.xlarge=true;
    	adapter.setMainActivity((MainActivity)getActivity());
    	listView.setAdapter(adapter);
    	
    	
    	// Copies each group, keeping only matching entries when groupId is 0 or more. For example,
    	// groups [[A(g2), B(g5)], [C(g5)]] with groupId 5 give [[B], [C]]. Groups left empty are
    	// dropped.
    	List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();
		for(int i=0; i<App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).size(); i++){
			List<Sponsor> l = new ArrayList<Sponsor>();
			for(int j=0; j<App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).size(); j++){
				if(groupId>=0){
					if(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getGroupParam()==groupId){
						Log.d("SPONSOR", groupId+" add "+App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getId());
						l.add(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j));
					}
				} else {
					l.add(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j));
					Log.d("SPONSOR", groupId+" add "+App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getId());
				}
			}
			if(l.size()>0)
				list.add(l);
		}
		
    	adapter.setItems(list);
		
		// Saved for initSessionGui, which inflates its rows with this inflater.
		inflater = LayoutInflater.from(getActivity());
		//if tablet
		if (this.getActivity() instanceof MainActivity) {
			// On a two-pane host with at least one row, the first entry's details open in
			// R.id.SRC, and the transaction is pushed on the back stack as "SponsorDetails".
			if(main.contentDetails!=null&&App.getEventInfo()!=null&&adapter.getCount()>0){
				
				main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, new EventInfoSponsorDetailsFragment(adapter.getFirst().getId())).addToBackStack("SponsorDetails").commit();
				
			} 
		} 
	}

	/**
	 * Fills leadList directly: each group gets a header showing the group name of its first entry,
	 * followed by one row per entry.
	 */
	private void initSessionGui() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
		leadList.removeAllViews();

		for (final List<Sponsor> sponsorList : App.getEventInfo().getSponsorsOrExhibitors(sponsorsList)) {
			if (sponsorList.size() < 0)
			{
				break;
			}
			
			View sponsorHeader = inflater.inflate(
					R.layout.reset_password, null);
			TextView sponsorHeaderTv =  (TextView)sponsorHeader.findViewById(R.id.line2);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sponsorHeader);
			
			for (final Sponsor sponsor : sponsorList) {
				
				View view = inflater.inflate(R.layout.element_forum_topic_row, null);
				final ImageView avatar = (ImageView) view.findViewById(R.id.directions_info_www);
				
				
		        // The image URL needs the avatar's measured size, so the request waits for the
		        // first global layout. Sponsor 42 measured at 120x80 requests STATIC_SPONSOR +
		        // "42/120x80.jpg". The listener then removes itself, so each view makes one
		        // request.
		        final ViewTreeObserver vto = avatar.getViewTreeObserver();
		        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		            
		            @Override
		            public void onGlobalLayout() {
		                String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + avatar.getWidth() + "x" + avatar.getHeight() + ".jpg";
						ImageManager.getInstance().getImage(avatar, url, 1, placeholder);
		                if (vto.isAlive()) {
		                    vto.removeGlobalOnLayoutListener(this);
		                }
		            }
		        }); 
				
				leadList.addView(view);
			}
		}

	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			// The parsed result is only checked for null; the list itself is read from
			// App.getEventInfo() inside initGui.
			EventInfo eventInfo = parser.getEventInfo(response);
			
			if (eventInfo != null) {
				initGui();
				progressDialog.dismiss();
			} else {
				// A reply that fails to parse takes the same path as a network failure.
				onError(new Exception());
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();
			// The retry dialog is shown only when readOfflineState finds no cached file.
			if (!readOfflineState() && exception instanceof Exception) {
				WarningDialog warningDialog = new WarningDialog(
						getActivity(), "Error", true, true);
				warningDialog.show();
				warningDialog.setTitle(getString(R.string.done));
				warningDialog
						.setInfoText(getString(R.string.good));
				warningDialog.setOkButtonText(getString(R.string.question_count_one));
				warningDialog.setCancelButtonText(getString(R.string.attendee));
				
				final WarningDialog dialog = warningDialog;
				
				warningDialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retrying sends the same URL with a fresh callback, so a later failure
						// can offer another retry.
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
	};

	/**
	 * Reads the cached eventinfo.json in 1024-byte chunks and runs initGui if it parses. It
	 * returns true whenever the file exists and opens, even if parsing fails or a read error stops
	 * it early. It returns false if the file is missing or cannot be opened.
	 */
	private boolean readOfflineState() {
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/eventinfo.json";
		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						// Writes len bytes from the specified byte array
						// starting at offset off to this byte array output
						// stream.
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
					
				}

				try {
					fis.close();
				} catch (IOException ex) {
				}

				byte[] bytes = bos.toByteArray();
				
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

}
