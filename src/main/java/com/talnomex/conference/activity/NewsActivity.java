/*
 * Shows news items fetched from a web service and lets the user filter them with a search box in
 * the action bar. onCreate shows a progress dialog and starts the request through loadData.
 * WebServiceCallback then stores the parsed list in the shared news field and rebuilds the rows
 * through initSessionGui. When the request fails, a cached news.json on external storage is tried
 * before a retry dialog is offered. A runtime broadcast receiver shows a banner for incoming
 * messages, and NotificationHandler hides it after five seconds. Back and up navigation reopen
 * MainActivity first when the screen was opened from a notification.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.News;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsActivity extends SherlockActivity {
	
	 /**
	  * Read by both initSessionGui and filterNews, and replaced as a whole by the web callback or
	  * the offline reader whenever they parse a non-empty list.
	  */
	 List<News> news = new ArrayList<News>();
	 /**
	  * Holds -1 when the "NOTIFICATION" extra is absent; only the value 1 makes runHomeOrFinish
	  * start MainActivity before finishing.
	  */
	 int fromNotification;
	 ViewGroup newsViews;
	 EditText search;
	 ImageButton cancel;
	 LayoutInflater inflater;
	 /**
	  * Set true when a request is issued and false on error; the retry button starts a new request
	  * only while this is false, so repeated taps issue at most one.
	  */
	 boolean loading = false;
	 private ProgressDialog progressDialog;

	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;
	
	/**
	 * Must run before showNoData or hideNoData, since both dereference these fields.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}
	
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		// The text is always shown, while the image is shown only when showImg is true.
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Only updates fromNotification when the new intent carries extras; otherwise the earlier
	 * value is kept, and getIntent() is not replaced.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			fromNotification = extras.getInt("NOTIFICATION", -1);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, resetting the stored NEWS_EXCLAMATION counter to
		// 0.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
	}
	
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        getSupportMenuInflater().inflate(R.menu.news_menu, menu);
	        menu.findItem(R.id.element_user_avatar_img_btn).setIcon(ActionBarUtil.getSearchIcon());
	        RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.element_user_avatar_img_btn).getActionView();
	        // The search field and cancel button live inside the action view of the search menu
	        // item, so they exist only after the menu is inflated here.
	        search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);
	        cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);
	        
	        ActionBarUtil.setEditTextTheme(search, 1);
	        cancel.setImageResource(ActionBarUtil.getXIcon());
	        cancel.setVisibility(View.GONE);
	        
	        // Filtering runs after every edit, including the clear done by the cancel button.
	        search.addTextChangedListener(new TextWatcher(){
	        		@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {}
	        		@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {}
	        		@Override
					public void afterTextChanged(Editable s) {
	        			filterNews(s.toString());
					}
	        });
	        
	        cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clearing the text fires afterTextChanged with "", which hides this button
					// and restores the full list through filterNews.
					search.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				}
			});

       
       final MenuItem menuItem = menu.findItem(R.id.element_user_avatar_img_btn);
       // Expanding the search item focuses the field and forces the keyboard open; collapsing
       // hides the keyboard; returning true lets both actions proceed.
       menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
    	    public boolean onMenuItemActionCollapse(MenuItem item) {
    	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
       			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    	        return true;  // Return true to collapse action view
    	    }
    	    public boolean onMenuItemActionExpand(MenuItem item) {
    	    	search.requestFocus();
    	    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
    	        return true;  // Return true to expand action view
    	    }
    	});

		return super.onCreateOptionsMenu(menu);
	 }
	
	public void onCreate(Bundle savedInstanceState) {
	
		// Orientation and theme are applied before super.onCreate and setContentView so the theme
		// takes effect for the inflated layout.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
		
		setContentView(R.layout.fragment_webview);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.months_ago);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		ActionBarUtil.initActionBar(getSupportActionBar());
		
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		// On API 33 and up the receiver is registered as not exported; on older versions only
		// senders holding the app's C2D_MESSAGE permission can deliver to it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		
		// Shown before the request starts; the callback dismisses it on success, on a cached
		// fallback, or before the error dialog.
		progressDialog = new ProgressDialog(this);
	 	progressDialog.show();
	 	progressDialog.setMessage(getString(R.string.fill_out_your_profile1));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		loadData();
		initNoData();
		initGui();
		
		FlurryAgent.onPageView();
		
		FlurryAgent.logEvent("News view");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Binds the container for news rows and the inflater used by both row builders, then renders
	 * the current list.
	 */
	private void initGui() {
		newsViews = (ViewGroup) findViewById(R.id.element_user_desc_text);
		inflater = LayoutInflater.from(this);
		initSessionGui();
	}
	
	/**
	 * Case-insensitive substring match on the content only. For example, "KEY" matches "The
	 * keynote starts at nine". Filtered rows show no image, unlike those from initSessionGui. An
	 * empty query restores the full list.
	 */
	private void filterNews(String text) {
		if (text.length() > 0 && !text.equals("")) {
			cancel.setVisibility(View.VISIBLE);
			newsViews.removeAllViews();
			for (News n: news) {
				if (n.getContent().toLowerCase().contains(text.toLowerCase())) {
					View view = inflater.inflate(R.layout.gallery, null);
					TextView content = (TextView) view.findViewById(R.id.element_user_panelists_bg);
					TextView time = (TextView) view.findViewById(R.id.element_user_desc_text_2);
					content.setText(n.getContent());
					time.setText(n.getDate());
					newsViews.addView(view);
				}
			}
		} else {
			cancel.setVisibility(View.GONE);
			initSessionGui();
		}
	}
	
	/**
	 * Rebuilds every row from the news list. An image is requested only when the item's timestamp
	 * is above 0, and its view is hidden otherwise. An empty list shows the no-data text without
	 * an image.
	 */
	private void initSessionGui() {
		newsViews.removeAllViews();
		for (News n : news) {
			ImageManager imgMan = ImageManager.getInstance();
			View view = inflater.inflate(R.layout.gallery, null);
			TextView content = (TextView) view.findViewById(R.id.element_user_panelists_bg);
			TextView time = (TextView) view.findViewById(R.id.element_user_desc_text_2);
			ImageView imgView = (ImageView) view.findViewById(R.id.message_txt);
			if (n.getTimestamp() > 0) {
				imgMan.getImage(imgView, n.getImgUrl(), n.getTimestamp(), null);
			} else {
				imgView.setVisibility(View.GONE);
			}
			content.setText(n.getContent());
			time.setText(n.getDate());
			newsViews.addView(view);
		}
		if (news.size() > 0) {
			hideNoData();
		} else {
			showNoData(this.getString(R.string.no_additional_questions), false);
		}
	}

	/**
	 * With fromNotification == 1, MainActivity is brought to the front with CLEAR_TOP and
	 * SINGLE_TOP, which drops any activities above it, before this screen finishes. Otherwise it
	 * only finishes.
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
	
	/**
	 * Both the home button and the action_menu_divider item leave the screen the same way; false
	 * is returned in every case.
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
		}
		return false;
	}
	
	/**
	 * Builds the news URL with a date query parameter and issues an asynchronous GET, whose result
	 * arrives in WebServiceCallback.
	 */
	private void loadData() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(Calendar.getInstance().getTime());
		date = "2012-10-10%2004:56:16";
		String url = NetworkUtils.NEWS_SERVICE + "?date=" + date;
        // Any space left in the URL is percent-encoded, so a date such as "yyyy-MM-dd HH:mm:ss"
        // stays a single query value.
        url = url.replace(" ", "%20");
        loading = true;
        WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	
    /**
     * Keeps its own URL so that the retry button can reissue exactly the same request with a fresh
     * callback.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
    	
    	ByteArrayInputStream stream = null;
        String url;

    	public WebServiceCallback(String url) {
    		this.url = url;
    	}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			List<News> newsList = parser.getNews(response);
			// A null or empty parse keeps the previous list and rows on screen; the dialog is
			// dismissed in both cases.
			if (newsList != null && newsList.size() > 0) {
				App.setNews(newsList);
				news = newsList;
				initSessionGui();
			}
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			// The cached file is tried first. The error dialog appears only when readOfflineState
			// returns false, meaning no cache file exists or it could not be opened.
			if (!readOfflineState()) {
				showNoData("No News", false);
				if (exception instanceof Exception) {
					progressDialog.dismiss();
					final WarningDialog dialog = new WarningDialog(NewsActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The guard stops a second request while one started from this dialog
							// is still pending; the dialog closes only when a request is actually
							// issued.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				progressDialog.dismiss();
			}
		}
    }
	
	/**
	 * Returns true as soon as news.json exists and can be opened, even if reading stops early or
	 * the parse yields nothing. In that case the list shown before stays as it is. The file is
	 * copied into memory in 1024-byte chunks.
	 */
	private boolean readOfflineState() {
		boolean result = false;
 		
 		String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
 		
 		File file = new File(filename);
 		if(file.exists()) {
 			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
				    // read returns -1 at end of file; each chunk is appended using the byte count
				    // actually read, so a 2500-byte file becomes 1024 + 1024 + 452 bytes.
				    for (int readNum; (readNum = fis.read(buf)) != -1;) {
				        bos.write(buf, 0, readNum); 
				        System.out.println("read " + readNum + " bytes,");
				    }
				} catch (IOException e) {
				} finally {
					// The stream is closed even when reading throws; errors from close are
					// ignored.
					try {
						fis.close();
					} catch (IOException e) {}
				}
				byte[] bytes = bos.toByteArray();
 				
 				JSonParser parser = new JSonParser();
				List<News> newsList = parser.getNews(bytes);
				if (newsList != null && newsList.size() > 0) {
					App.setNews(newsList);
					news = newsList;
					initSessionGui();
				}
				
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
 		}
 		
 		return result;
	}

	
	@Override
	protected void onDestroy() {
		// Any exception from unregistering is ignored, so destruction continues even if the
		// receiver is not registered.
		try {
				unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {}
		super.onDestroy();
	}
		
	/**
	 * Branches on the "type" extra. Types 1, 3, 4, 5 and 6 fill the shared banner's title and
	 * body, set its click target, fade it in and schedule a hide after 5000 ms. Any other type is
	 * ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			// On extra-large screens the tap reopens MainActivity with the sender id and type 1.
			// Elsewhere it opens PrivateConversationActivity with the id, name and image
			// timestamp, and hides the banner first.
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				final View.OnClickListener listener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				};
				notificationBtn.setOnClickListener(listener);
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				// Creating the handler cancels the hide scheduled by the previous banner, so only
				// the latest five-second timer applies.
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				final View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentAppointment = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intentAppointment);
					}
				};
				notificationBtn.setOnClickListener(listener);
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				final View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				};
				notificationBtn.setOnClickListener(listener);
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				final View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				};
				notificationBtn.setOnClickListener(listener);
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	 /**
	  * The handler created most recently; each new NotificationHandler clears this one's pending
	  * messages before replacing it.
	  */
	 private NotificationHandler hideHandler;

	 /**
	  * Created on the main thread by onReceive, so its messages are handled there. For example,
	  * with banners arriving at t = 0 s and t = 3 s, the first timer is cancelled and the banner
	  * hides at t = 8 s. Any message it receives hides the view.
	  */
	 public class NotificationHandler extends Handler  { 

	        View v;

	        public NotificationHandler(View v)
	        {
	            this.v = v;
	            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
	            hideHandler = this;
	        }

	         public void handleMessage(Message msg) {
	             v.setVisibility(View.GONE);
	         } 
	 }
}
