/*
 * Loads event info from a web service and shows sponsor or exhibitor groups in a list, with a
 * progress dialog while loading. onCreate starts the request. On success WebServiceCallback builds
 * the list through initGui. On failure it falls back to a cached eventinfo.json file and offers a
 * retry dialog when that file is missing. initGui reads the parsed data through
 * App.getEventInfo(), picks sponsors or exhibitors by the sponsorsList flag, and on a layout with
 * a details pane opens the first entry's details. A broadcast receiver shows a tappable
 * notification banner, which a NotificationHandler hides after five seconds.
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

public class ShoppingCentersFragment extends SherlockFragment{
	
	String title;
	public void setTitle(String title){
		this.title = title;
	}
	public String getTitle(){
		return title;
	}
	
	int groupId = -1;
	public void setGroupId(int id){
		this.groupId = id;
	}
	
	/**
	 * Chooses the collection that initGui takes from getSponsorsOrExhibitors; it must be set
	 * before the response is handled, since the list is built only then.
	 */
	boolean sponsorsList = true;	
	
	public void setSponsorsList(){
		sponsorsList = true;
	}
	
	public void setExhibitorsList(){
		sponsorsList = false;
	}
	
	View main;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.element_survey_answer, container, false);
		return main;
	}
	
	private Resources res;
	private Bitmap placeholder;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// The dialog is shown before its message is set and stays up until the response or error
		// callback dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, com.facebook.R.drawable.messenger_button_send_round_shadow);
		this.title = this.getString(R.string.sign_up);
		loadData();
		
	}
	
	private void loadData() {
		int eventInfoVer = -1;
		if(PreferencesUtil.getInt("EVENT_INFO_VERSION")!=PreferencesUtil.DEFAULT_INT)
			eventInfoVer = PreferencesUtil.getInt("EVENT_INFO_VERSION");
		
		eventInfoVer = 1;
		// Puts the version in the query, e.g. EVENT_SERVICE + "?list_version=1"; loading marks a
		// request in flight so the retry button in onError doesn't start a second one.
		String url = NetworkUtils.EVENT_SERVICE+"?list_version="+eventInfoVer;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
		
	}
	ViewGroup coList;
	ViewGroup leadList;
	
	private void initGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		ListView listView = (ListView) main.findViewById(R.id.underline);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		final MainActivity main = ((MainActivity)getActivity());
		// A non-null contentDetails marks the layout that has a details pane; the adapter learns
		// this both through the constructor flag and through xlarge.
		final SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(), false, metrics, main.contentDetails!=null, false);
		if(main.contentDetails!=null)
			adapter.xlarge = true;
		adapter.setMainActivity((MainActivity)getActivity());
		listView.setAdapter(adapter);
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();
		// Keeps only sponsors whose group param is 2 and drops groups left empty, e.g. groups
		// [[a(2), b(1)], [c(1)]] become [[a]].
		for(int i=0; i<App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).size(); i++){
			List<Sponsor> l = new ArrayList<Sponsor>();
			for(int j=0; j<App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).size(); j++){
				if(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j).getGroupParam()==2)
					l.add(App.getEventInfo().getSponsorsOrExhibitors(sponsorsList).get(i).get(j));
			}
			if(l.size()>0)
				list.add(l);
		}
		adapter.setItems(list);
		
		inflater = LayoutInflater.from(getActivity());

		if (getActivity() instanceof MainActivity && main.contentDetails!=null) {		
			if(App.getEventInfo() == null)
				return;
			// On the details-pane layout, the first entry's details replace the SRC container and
			// go on the back stack, so back returns to this screen.
			if(adapter.getCount()>0)
				main.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.SRC,
							new EventInfoSponsorDetailsFragment(
									adapter.getFirst().getId()))
					.addToBackStack("SponsorDetails").commit();
			
		
		}
	}

	LayoutInflater inflater;
	TextView text;
	
	private void initSessionGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		TextView sponsorHeaderTv;
		leadList.removeAllViews();
		for(List<Sponsor> sponsorList : App.getEventInfo().getSponsorsOrExhibitors(sponsorsList)){
			if(sponsorList.size() < 0 )
				break;
			View sponsorHeader = inflater.inflate(R.layout.reset_password, null);
			sponsorHeaderTv = (TextView) sponsorHeader.findViewById(R.id.line2);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sponsorHeader);
		
			for(final Sponsor sponsor : sponsorList){
				View view = inflater.inflate(R.layout.element_forum_topic_row, null);
				final ImageView avatar = (ImageView)view.findViewById(R.id.directions_info_www);
			
				// Waits for a layout pass so the avatar has real pixel sizes, which the image URL
				// needs; e.g. sponsor 7 laid out at 120x90 requests STATIC_SPONSOR +
				// "7/120x90.jpg".
				final ViewTreeObserver vto = avatar.getViewTreeObserver(); 
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + avatar.getWidth() + "x" + avatar.getHeight() + ".jpg";
						ImageManager.getInstance().getImage(avatar, url, 1, placeholder);
						
						// The listener removes itself after its first run, so each avatar's image
						// is requested once; isAlive is checked because a dead observer throws on
						// removal.
						if (vto.isAlive()) {
							vto.removeGlobalOnLayoutListener(this);
						}
					}
				});
				leadList.addView(view);
			}
		}
	}
	
	boolean loading = false;
	/**
	 * Keeps the URL so a retry from the error dialog repeats the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
		
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
			
		@Override
		public void onResponseReceived(byte[] response) {
			// parse response and create in memory event info object
			JSonParser parser = new JSonParser();
			EventInfo eventInfo = parser.getEventInfo(response);
			// initGui reads App.getEventInfo(), not this local result. If parsing gives null, the
			// response is handled as an error.
			if(eventInfo != null){
				initGui();
				progressDialog.dismiss();
			}else{
				onError(new Exception("Invalid event info"));
			}
		}
		
		@Override
		public void onError(Exception exception) {
			// try to read from file, if there is serialized data take it
			loading = false;
			progressDialog.dismiss();
			// A true result from readOfflineState means no retry dialog is shown.
			if(!readOfflineState()){
				// no file notify user that he has no data
				if(exception instanceof Exception){
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Taps while a retry is loading are ignored; each retry uses a new
							// callback with the same URL, and a new failure ends up here again.
							if(!loading){
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new  WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}
	
	private boolean readOfflineState() {
		boolean result = false;
		// read local file if any exists
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo.json";
		File file = new File(filename);
		if(file.exists()){
			try {
		        FileInputStream fis=new FileInputStream(file);

		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        int readNum ;
		        byte[] buf = new byte[1024];
		        try {
		        	// Copies the file into memory in 1024-byte chunks until read returns -1; a
		        	// read error stops the copy, and the bytes read so far are still parsed.
		        	while ((readNum = fis.read(buf)) != -1) {
		        		bos.write(buf, 0, readNum);
		        		System.out.println("read " + readNum+" bytes,");
		        	}
		        } catch (IOException ex) {	        	
		        } finally {
		        	try {
		        		fis.close();
		        	} catch (IOException ex) {
		        	}
		        }
		        byte[] bytes = bos.toByteArray();
		        // parse response and create in memory event info object
				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(bytes);
				
				if(eventInfo != null)
					initGui();
					
				// True once the file exists and opens, even when parsing yields null, so onError
				// then shows no retry dialog.
				result = true;

		     } catch (FileNotFoundException e) {
		        e.printStackTrace();
		     }
		}		
		return result;
	}
	
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v) {
			this.v = v;
			// Cancels the hide message still pending on the previous handler and takes its place,
			// so an older timer can't hide a newer banner early; e.g. banners shown at 0 s and 2 s
			// stay up until 7 s.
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
		
			// Type 1 opens a private conversation with the sender given by id, name and
			// image_timestamp, type 3 opens the news screen, and other types are ignored.
			int type = intent.getExtras().getInt("type");
			
			if(type == 1){			
								
				String message = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int image_timestamp = intent.getExtras().getInt("image_timestamp");
				String body = intent.getExtras().getString("body");
				// Both branches reuse the same banner views from the fragment's root, so a new
				// notification overwrites the text and tap target of one still on screen.
				final LinearLayout notification = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				notification.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", id);					
						notificationIntent.putExtra("name", name);					
						notificationIntent.putExtra("image_timestamp", image_timestamp);
						notification.setVisibility(View.GONE);
						
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(message);
				notifBody.setText(body);
				notification.setVisibility(View.VISIBLE);
				notification.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				// Schedules the hide 5000 ms after showing; tapping the banner also hides it at
				// once.
				new NotificationHandler(notification).sendMessageDelayed(new Message(), 5000);
			}else if(type == 3){
				String message = intent.getExtras().getString("message");
				final LinearLayout notification = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				notification.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						
						notification.setVisibility(View.GONE);						
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(message);
				notification.setVisibility(View.VISIBLE);
				notification.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notification).sendMessageDelayed(new Message(), 5000);
			}
		}
	};
}
