/*
 * Loads the event info from the event web service and shows its shopping entries, grouped as lists
 * of Sponsor, in a list view. onCreate shows a progress dialog and starts the request; the
 * callback either builds the list through initGui or falls back to a cached eventinfo.json file,
 * offering a retry dialog when neither gives data. The fields loading, progressDialog and main are
 * shared by the request, the retry path and the UI code. A broadcast receiver shows a short banner
 * for chat messages and new articles, which NotificationHandler hides again after five seconds.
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

public class ShoppingnFragment  extends SherlockFragment {

	private Resources res;
	/**
	 * Bitmap shown by ImageManager while a sponsor image loads in initSessionGui.
	 */
	private Bitmap placeholder;
	/**
	 * One dialog serves the first load and every retry; the callbacks dismiss it on success and on
	 * error.
	 */
	private ProgressDialog progressDialog;
	String title;
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return title;
	}
	
	/**
	 * A negative value means no filter: initGui keeps every entry; otherwise it keeps only entries
	 * whose getGroupParam() equals this id.
	 */
	int groupId = -1;	
	
	public void setGroupId(int id){
		this.groupId = id;
	}
	
	/**
	 * Toggled only by the two setters below.
	 */
	boolean sponsorsList =true;
	
	public void setSponsorsList(){
		sponsorsList = true;
	}
	
	public void setExhibitorsList(){
		sponsorsList = false;
	}
	
	TextView text;
	LayoutInflater inflater;
	ViewGroup leadList;
	ViewGroup coList;
	/**
	 * Root view inflated in onCreateView; initGui and the broadcast receiver find all their child
	 * views through it.
	 */
	View main;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.element_survey_answer,
				container, false);
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// The dialog is shown before the request starts so the user sees progress until a callback
		// dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
		res = this.getResources();
		placeholder = BitmapFactory.decodeResource(res,
				com.facebook.R.drawable.messenger_button_send_round_shadow);
		// Default title, replaced if setTitle is called afterwards.
		title = getString(R.string.sign_up);
		loadData();
	}
	
	private void loadData() {
		int version = PreferencesUtil.getInt("EVENT_INFO_VERSION");
		if (version != PreferencesUtil.DEFAULT_INT) {
			version = PreferencesUtil.getInt("EVENT_INFO_VERSION");
		}
		// the stored version is always overridden so the full list is requested
		version = 1;
		// With version fixed at 1 the request is EVENT_SERVICE + "?list_version=1".
		String url = NetworkUtils.EVENT_SERVICE+"?list_version="+version;
		// Marks a request as in flight; onError clears it, and the retry button checks it.
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	boolean loading = false;
	/**
	 * Keeps the url so a retry from the error dialog can reissue exactly the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{

		String url ;
		public WebServiceCallback(String url){
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The fragment may be detached by the time the response arrives; without an activity
			// there is no UI to build, so the response is dropped.
			if (getActivity() == null) {
				return;
			}
			JSonParser parser = new JSonParser();
			EventInfo eventInfo = parser.getEventInfo(response);
			
			if (eventInfo != null) {
				// The list is built only when the response parses to an EventInfo; otherwise it is
				// handled as an error. initGui reads App.getEventInfo(), not this local value.
				initGui();
				progressDialog.dismiss();
			} else {
				onError(new IOException("Event info could not be parsed"));
			}
		}

		@Override
		public void onError(final Exception exception) {
			if (getActivity() == null) {
				return;
			}
			loading = false;
			// The dialog is dismissed before the cache is read, so the offline fallback runs
			// without it.
			progressDialog.dismiss();

			// A cache file that parses counts as offline data, so no error dialog is shown.
			boolean offline = readOfflineState();

			if (!offline) {
				if (exception instanceof Exception) {
					// Retry dialog shown only when neither the network nor the cache gave data.
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							// Ignores taps while a request is already running, so repeated taps do
							// not start duplicate requests; the retry uses a fresh callback bound
							// to the same url.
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
		}

	}

	/**
	 * Reads the cached event info from the content directory and, if it parses, builds the list
	 * from it. Returns true only when the file exists and parses to an EventInfo; a missing file
	 * or a parse result of null gives false.
	 */
	private boolean readOfflineState() {
		boolean result = false;

		String fileName = SDCardUtil.getContentDir(App.getContext())+"/"+"eventinfo"+".json";
		File f = new File(fileName);
		if(f.exists()){
			try {
				FileInputStream fis = new FileInputStream(f);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Copies the file in 1024-byte chunks until read returns -1; a read error just
					// ends the copy, and whatever was read so far is still parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum); // no doubt here is 0
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				try {
					fis.close();
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();;

				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(bytes);

				if (eventInfo != null) {
					initGui();					
				}
				// Set only when parsing gave an EventInfo.
				result = eventInfo != null;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Builds the sponsor list adapter from App.getEventInfo().getShoppingn(), a list of groups,
	 * each a list of Sponsor. In a two-pane layout (mainActivity.contentDetails not null) it also
	 * opens the details of the first item.
	 */
	private void initGui() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ListView listView = (ListView)main.findViewById(R.id.underline);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		SponsorsListAdapter adapter;

		MainActivity mainActivity = (MainActivity)getActivity();
		
		// The adapter is told whether the layout is two-pane and, in that case, xlarge is set as
		// well.
		adapter = new SponsorsListAdapter(getActivity(), false, metrics, mainActivity.contentDetails != null, false);

		if(mainActivity.contentDetails != null)
		adapter.xlarge  = true;
		
		adapter.setMainActivity((MainActivity)getActivity());
		listView.setAdapter(adapter);
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();		
		// Filters each group by groupId. Example: groups [[A(param 2), B(param 3)], [C(param 3)]]
		// with groupId 3 give [[B], [C]]; with groupId -1 both groups are kept whole.
		for(int i=0;i<App.getEventInfo().getShoppingn().size();i++){
			List<Sponsor> l = new ArrayList<Sponsor>();
			for(int j=0;j<App.getEventInfo().getShoppingn().get(i).size();j++){

				if(groupId >= 0){
					if(App.getEventInfo().getShoppingn().get(i).get(j).getGroupParam() == groupId){
						Log.d("SPONSOR", groupId+" add "+App.getEventInfo().getShoppingn().get(i).get(j).getId());
						l.add(App.getEventInfo().getShoppingn().get(i).get(j));
					}
				}else{
					l.add(App.getEventInfo().getShoppingn().get(i).get(j));
					Log.d("SPONSOR", groupId+" add "+App.getEventInfo().getShoppingn().get(i).get(j).getId());
				}
			}
			// Groups left empty by the filter are dropped, so the adapter never receives an empty
			// group.
			if(l.size() > 0)
			list.add(l);
		}

		adapter.setItems(list);
		
		// Stored for initSessionGui, which inflates its rows with this inflater.
		inflater = LayoutInflater.from(getActivity());
		
		if(getActivity() instanceof MainActivity && mainActivity.contentDetails != null){
			
			// Opens the details fragment in the R.id.SRC pane only when there is at least one
			// item, since getFirst() supplies its id.
			if(App.getEventInfo() != null && adapter.getCount() > 0){
				mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.SRC,
						new EventInfoSponsorDetailsFragment(adapter.getFirst().getId())).addToBackStack("SponsorDetails").commit();
			}
		}
	}
	
	/**
	 * Rebuilds leadList from the shopping groups: for each group a header showing the group name
	 * of its first sponsor, followed by one row per sponsor.
	 */
	private void initSessionGui() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		leadList.removeAllViews();
		
		for(final List<Sponsor> sponsorList:App.getEventInfo().getShoppingn()){
			if(sponsorList.size() < 0)break;
			View sponsorHeader = inflater.inflate(R.layout.reset_password , null);
			TextView sponsorHeaderTv = (TextView) sponsorHeader.findViewById(R.id.line2);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sponsorHeader);
			
			for(final Sponsor sponsor:sponsorList){
				View view = inflater.inflate(R.layout.element_forum_topic_row , null);
				final ImageView avatar = (ImageView) view.findViewById(R.id.directions_info_www);         

				final ViewTreeObserver vto = avatar.getViewTreeObserver();
				// The image URL includes the view's size, which is known only after layout, so the
				// request waits for the first global layout. Example: sponsor id 12 in an 80x80
				// view requests STATIC_SPONSOR + "12/80x80.jpg". The listener then removes itself
				// so the image is requested once.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() 
					{
							String url = Customization.STATIC_SPONSOR+sponsor.getId()+"/"+
							avatar.getWidth()+"x"+avatar.getHeight()+".jpg";
							ImageManager.getInstance().getImage(avatar, url, 1, placeholder);
							
							if(vto.isAlive())
							  vto.removeGlobalOnLayoutListener(this);
					}
				});
				leadList.addView(view);            
			}
		}
	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Only types 1 and 3 are handled; any other type is ignored.
			int type = intent.getExtras().getInt("type");
			
			// 1: private chat message, 3: new article
			if(type == 1){	
				final String newMessage = intent.getExtras().getString("message");

				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				// Both branches reuse the same banner views, so a newer broadcast overwrites the
				// text and click target of the one shown.
				final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Passes the sender's id, name and image timestamp to the conversation
						// screen and hides the banner before leaving.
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

				// Hides the banner after 5000 ms; the handler's constructor cancels the hide timer
				// still pending from an earlier banner.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			}else if(type == 3){
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// New articles use a fixed title from resources, with the article message as the
				// body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);			
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);

			}
		}
	};
	
	/**
	 * Latest NotificationHandler; kept so the next one can cancel its pending hide message.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Hides its view on any message. Creating one replaces hideHandler and removes all pending
	 * messages of the previous one, so only the newest banner's five-second timer takes effect.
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
	}

}
