/*
 * Loads the URL from the intent extras in a JavaScript-enabled WebView under the given title, and
 * lets back navigation walk the page history before leaving. While the screen exists, a receiver
 * registered in onCreate and removed in onDestroy turns in-app broadcasts into a banner: each
 * handled type fills its title and body, sets where a tap leads, fades it in and arms a handler
 * that hides it five seconds later. A progress dialog covers the first page load and is dismissed
 * when a page finishes or the activity is destroyed.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.App;
import com.talnomex.vr.R;

import java.util.Locale;

public class WebCalendarActivity extends SherlockActivity {
	WebView webView;
	String url;
	String title;
	/**
	 * Guards initGui so the WebView client is installed and the URL loaded only once.
	 */
	boolean loading = false;
	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;
	
	/**
	 * Must run before showNoData or hideNoData, which use these views.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}
	
	/**
	 * needImg decides whether the image appears along with the text.
	 */
	public void showNoData(String text, boolean needImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(needImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.info_copy);
		
		// Both extras fall back to an empty string when absent, but the intent must carry an
		// extras bundle.
		url = getIntent().getExtras().getString("url","");
		title = getIntent().getExtras().getString("title","");
		
		// The exported flag exists from API 33; RECEIVER_NOT_EXPORTED admits only this app's
		// broadcasts. Earlier versions restrict senders to holders of the package's C2D_MESSAGE
		// permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		
		
		initNoData();
		
		// Shown before initGui starts loading; onPageFinished dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		progressDialog.show();

		initGui();
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// Both items act like the back key, so they step back through page history first.
		switch (item.getItemId()) {
		case android.R.id.home:
			
			onBackPressed();
			break;
		case R.id.action_menu_divider:
			onBackPressed();
			break;

		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// goBack returns true when the WebView consumed the press.
		if(!goBack()){
			super.onBackPressed();
		}

	}
	
	private void initGui() {
		webView = (WebView) findViewById(R.id.event_info_about_text);
		
		if(!loading){
			loading = true;
			
			webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageFinished(WebView view, String url) {
					if(progressDialog.isShowing())
						progressDialog.dismiss();
					
					// Back navigation should not go past the start page
					if(url.equals(WebCalendarActivity.this.url)){
						// Example: after following a link and coming back to the start URL, back
						// then leaves the activity instead of revisiting the link.
						webView.clearHistory();
					}
				}
			});
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			Log.d("URL", url);
		}
	}
	
	public boolean goBack() {
		boolean ret = true;
		// Index 0 is the first page. Example: start page plus one link gives index 1, so back
		// returns to the start; at index 0 this returns false and the activity finishes.
		if (webView.copyBackForwardList().getCurrentIndex() > 0) {
			webView.goBack();
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	
	private ProgressDialog progressDialog;
	
	private NotificationHandler notifH;
	
	  /**
	   * True only when an active network exists and is connected or connecting.
	   */
	  public boolean isOnline() {
	        ConnectivityManager cm =
	            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }
	  
	  
		/**
		 * Runs on the main thread. The type extra picks banner text and tap target: 1 opens a
		 * conversation (MainActivity on extra-large screens), 3 news, 4 appointment details, 5 and
		 * 6 the calendar pager; other values change nothing.
		 */
		private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {

				// A missing type reads as 0, which matches no branch.
				final int type = intent.getExtras().getInt("type");
				if (type == 1) {

					final String newMessage = intent.getExtras().getString("message");
					final int personId = intent.getExtras().getInt("id");
					final String personName = intent.getExtras().getString("name");
					final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
					final String msgBody = intent.getExtras().getString("body");

					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
					final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
					final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
					
					notificationBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// On extra-large screens MainActivity receives the id and type 1 and
							// is brought to the top; otherwise the conversation opens directly and
							// the banner is hidden.
							if(Util.isIfXlarge()){
								Intent intentRefresh = new Intent(context, MainActivity.class);
								intentRefresh.putExtra("id_notification", personId);
								intentRefresh.putExtra("type_notification", 1);
								intentRefresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intentRefresh);
							}else{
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
					// Cancels the pending hide from an earlier banner so a new message gets its
					// full five seconds; the replacement handler is tied to this banner.
					if (notifH != null) notifH.removeCallbacksAndMessages(null);
					notifH = new NotificationHandler(notificationBtn);
					notifH.sendMessageDelayed(new Message(), 5000);
				} else if (type == 3) {
					final String newMessage = intent.getExtras().getString("message");
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
					final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
					final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
					notificationBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context, NewsActivity.class);
							notificationBtn.setVisibility(View.GONE);
							startActivity(intent);
						}
					});
					notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);

					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
					if (notifH != null) notifH.removeCallbacksAndMessages(null);
					notifH = new NotificationHandler(notificationBtn);
					notifH.sendMessageDelayed(new Message(), 5000);
				} else if (type == 4) {
					final String newMessage = intent.getExtras().getString("message");
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
					final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
					final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
					
					Locale locale = App.getContext().getResources().getConfiguration().locale; locale.getLanguage();
					
						notificationBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);

								// invId is read from the broadcast intent when tapped.
								intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
								intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intentAppointment);
							}
						});
	
					notifTitle.setText(context.getResources().getString(R.string.add_meeting));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);

					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
					if (notifH != null) notifH.removeCallbacksAndMessages(null);
					notifH = new NotificationHandler(notificationBtn);
					notifH.sendMessageDelayed(new Message(), 5000);
				} else if (type == 5 || type == 6) {
					final String newMessage = intent.getExtras().getString("message");
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
					final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
					final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
					notificationBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context, CalendarViewPagerActivity.class);
							intent.putExtra("title", context.getString(R.string.add_meeting));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
					notifTitle.setText(context.getResources().getString(R.string.add_meeting));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
					if (notifH != null) notifH.removeCallbacksAndMessages(null);
					notifH = new NotificationHandler(notificationBtn);
					notifH.sendMessageDelayed(new Message(), 5000);

				}

			}
		};
	
	   @Override
	    protected void onDestroy() {
	        // Any exception from unregistering is ignored; the dialog is dismissed so it does not
	        // outlive the window.
	        try {
	            unregisterReceiver(mHandleMessageReceiver);
	        } catch (Exception e) {
	        }
	        if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	        super.onDestroy();
	    }
	   
	 	/**
	 	 * Created on the main thread in onReceive, so it uses that looper; any message it gets
	 	 * hides the view it was built with.
	 	 */
	 	public class NotificationHandler extends Handler {

	 		
	 		View v;
	 		public NotificationHandler(View v){
	 			this.v = v;
	 		}

	 		/*
	 		 * Hides the notification view when the delayed message arrives.
	 		 */
	 		@Override
	 		public void handleMessage(Message inputMessage) {
	 			v.setVisibility(View.GONE);
	 		}
	 	}
}
