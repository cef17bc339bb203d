/*
 * Shows a web timeline in a WebView and lets the user post a status through OAuth 1.0a requests
 * signed with Scribe. On create it restores a saved access token from preferences, builds the
 * OAuth service and loads the timeline. Tapping send either posts right away or, with no token,
 * fetches a request token on a background task and opens the authorization page in the same
 * WebView. The WebViewClient catches the callback URL, trades the verifier for an access token,
 * stores it, posts the pending text and reloads the timeline, with one progress dialog shared by
 * every step.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.vr.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterActivity extends SherlockActivity{
	
	/**
	 * Preference keys under which the access token and secret persist between launches; onCreate
	 * reads them and the callback handler writes them.
	 */
	public static final String TWITTER_TOKEN = "twitter_token";
	public static final String TWITTER_SECRET = "twitter_secret";
	
	WebView mWebView;
	
	public static final String APIKEY = "YOUR_TWITTER_API_KEY";
	public static final String APISECRET = "YOUR_TWITTER_API_SECRET";
	/**
	 * Redirect target given to the service when authorizing; shouldOverrideUrlLoading matches URLs
	 * by this prefix.
	 */
	public static final String CALLBACK = "oauth://twitter";
	
	OAuthService mService;
	/**
	 * Set by TwitterAuthTask and needed again, with the verifier, to obtain the access token;
	 * written on one background thread and read on another.
	 */
	Token mRequestToken;
	/**
	 * Non-null selects the direct-post path in the send handler and is the token sendTweet signs
	 * with.
	 */
	Token accessToken;
	/**
	 * Prepended with a space to each posted status.
	 */
	String tweetTag;
	String twitterUrl;
	
	RelativeLayout tweetsText;
	ImageView tweetsTextShadow;
	
	EditText tweetsEditText;
	Button tweetsSend;
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only extra-large screens may rotate; all others stay portrait.
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		// Applied before super.onCreate and setContentView so the layout is inflated with this
		// theme.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_new_expandable);
		
		tweetTag = PreferencesUtil.getString("TWEET_TAG");
		twitterUrl = PreferencesUtil.getString("TWITTER_URL");
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		mWebView = (WebView) findViewById(R.id.top_line);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		
		tweetsText = (RelativeLayout) findViewById(R.id.event_info_sponsors_btn_layout);
		tweetsTextShadow = (ImageView) findViewById(com.facebook.R.id.messenger_send_button);
		tweetsEditText = (EditText) findViewById(R.id.menu_frame);
		tweetsSend = (Button) findViewById(R.id.load_more_text);
		
		// The compose bar stays hidden until loadTweets makes it visible.
		tweetsText.setVisibility(View.GONE);
		tweetsTextShadow.setVisibility(View.GONE);
				
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Exceptions from the dialog and the super call are swallowed so a finished page
				// never crashes the screen.
				try{
					progressDialog.dismiss();
				}catch (Exception e) {
				}
				try{
				super.onPageFinished(view, url);
				}catch (Exception e) {
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Every navigation, including links followed on the timeline, reshows the shared
				// dialog until onPageFinished.
				if(!progressDialog.isShowing())
					progressDialog.show();
				progressDialog.setMessage(getString(R.string.invite_));
				
				
				if (url.startsWith(CALLBACK)) {
					if(url.startsWith(CALLBACK+"?denied")){
						// Authorization denied: go back to the timeline
						mWebView.loadUrl(twitterUrl);
					}else{
						// The token exchange is a network call, so it runs on an AsyncTask; the
						// URL is copied into a final local for the anonymous class.
						final String callbackUrl = url;
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								try {
									String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
									Verifier v = new Verifier(verifier);
									accessToken = mService.getAccessToken(mRequestToken, v);
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
								
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								progressDialog.dismiss();

								// Only a successful exchange is saved and triggers posting;
								// passing false skips reshowing the dialog from sendTweet.
								if(accessToken != null){
									PreferencesUtil.putString(TWITTER_TOKEN, accessToken.getToken());
									PreferencesUtil.putString(TWITTER_SECRET, accessToken.getSecret());
									sendTweet(false);
								}
								
								// Runs whether or not the exchange worked, moving the WebView off
								// the authorization page back to the timeline.
								loadTweets();
								super.onPostExecute(result);
							}
							
						}.execute();
					}
				}
				// True for callback URLs keeps the WebView from loading them; every other URL
				// loads normally.
				return url.startsWith(CALLBACK);
			}
		});
		
		
		String token = PreferencesUtil.getString(TWITTER_TOKEN);
		String secret = PreferencesUtil.getString(TWITTER_SECRET);
		
		// Both stored values must be non-empty to rebuild a token; otherwise the user authorizes
		// on the first send.
		if(!token.equalsIgnoreCase("") && !secret.equalsIgnoreCase(""))
			accessToken = new Token(token, secret);
		else
			accessToken = null;
			
		
		// Built without a callback, enough for signing posts with a stored token; the send handler
		// rebuilds it with CALLBACK before requesting a token.
		mService= new ServiceBuilder().provider(TwitterApi.SSL.class).apiKey(APIKEY).apiSecret(APISECRET).build();
		
	
		tweetsSend.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				
				if(accessToken != null){
					sendTweet(true);
				}else{
					if(!progressDialog.isShowing())
						progressDialog.show();
					progressDialog.setMessage(getString(R.string.invite_));
					
					getSupportActionBar().setTitle(R.string.shopping_centers);
					
					// The callback makes the authorization page redirect to CALLBACK, where
					// shouldOverrideUrlLoading reads the verifier.
					mService= new ServiceBuilder().provider(TwitterApi.SSL.class).apiKey(APIKEY).apiSecret(APISECRET).callback(CALLBACK).build();
					
					TwitterAuthTask authTask = new TwitterAuthTask();
					
					authTask.execute();
				}
			}
			
			
		});
		// Must exist before loadTweets, which calls isShowing on it.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.invite_));
		
		loadTweets();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Twitter view");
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

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	
	private ProgressDialog progressDialog;
	
	
	 AlertDialog dialog;

	
	
	/**
	 * Also called by the refresh menu item and after each authorization or post; shows the compose
	 * bar and reloads the timeline URL.
	 */
	public void loadTweets(){
		tweetsText.setVisibility(View.VISIBLE);
		tweetsTextShadow.setVisibility(View.VISIBLE);
		
		getSupportActionBar().setTitle(R.string.speakers_name);
		
		if(!progressDialog.isShowing())
			progressDialog.show();
		progressDialog.setMessage(getString(R.string.invite_));
		
		
		mWebView.loadUrl(twitterUrl);
		
	}
	
	public void sendTweet(final boolean isKeyboard){
		// Empty input posts nothing and shows a hint toast instead.
		if(tweetsEditText.getText().toString().length() > 0){
			
			if(isKeyboard){
				if(!progressDialog.isShowing())
					progressDialog.show();
				progressDialog.setMessage(getString(R.string.selected_attendees_nearby));
			}
			// Example: with tag "#conf" and text "hello" the status becomes "#conf hello".
			final String status = tweetTag +" "+ tweetsEditText.getText().toString();
			
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected void onPostExecute(Void result) {
					// sent stays false when the response was unsuccessful or the request threw, so
					// both cases end here with the error toast.
					if(!sent){
						progressDialog.dismiss();
						Toast.makeText(TwitterActivity.this, "Tweet could not be sent", Toast.LENGTH_SHORT).show();
						return;
					}
					// The keyboard is hidden and the text cleared only after success, so failed
					// text stays for another try.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(tweetsEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					tweetsEditText.setText("");
					loadTweets();
					mWebView.loadUrl(twitterUrl);
					Toast.makeText(TwitterActivity.this, TwitterActivity.this.getResources().getString(R.string.speakers), Toast.LENGTH_SHORT).show();
					super.onPostExecute(result);
				}

				boolean sent;

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Form-encoded POST to the status update endpoint, signed with the access
						// token; send blocks, hence the background thread.
						OAuthRequest req = new OAuthRequest(Verb.POST,"https://api.twitter.com/1.1/statuses/update.json");
						req.addBodyParameter("status",status);
						mService.signRequest(accessToken, req);
						Response resp = req.send();
						sent = resp.isSuccessful();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
			
		}else{
			Toast.makeText(TwitterActivity.this, R.string.sponsors, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
			getSupportMenuInflater().inflate(R.menu.socials_menu, menu);
			menu.findItem(R.id.private_conversation_edit_text_l).setIcon(ActionBarUtil.getRefreshIcon());
			
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and the divider item both close the screen; the refresh item reloads the timeline
		// and reports the event handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;
		case R.id.private_conversation_edit_text_l:
			loadTweets();
			return true;

		default:
			break;
		}
		return false;
	}
	

	/**
	 * Gets a request token and authorization URL off the UI thread, then loads that URL in the
	 * WebView, where the callback handling set up in onCreate takes over.
	 */
	private class TwitterAuthTask extends AsyncTask<Void, Void, String> {

		
		@Override
		protected String doInBackground(Void... params) {
	        
			String authURL = null;
			
			try {
				// Kept on the activity for the later access-token exchange; on OAuthException
				// authURL stays null.
				mRequestToken = mService.getRequestToken();
				authURL = mService.getAuthorizationUrl(mRequestToken);
				System.err.println("..authorization..");
				} catch (OAuthException e) {
					e.printStackTrace();
				}
			
			
			return authURL;
		}
		
		@Override
		protected void onPostExecute(String authURL) {
			// Null means the request-token step failed.
			if(authURL == null){
				progressDialog.dismiss();
				Toast.makeText(TwitterActivity.this, "Twitter authorization failed", Toast.LENGTH_SHORT).show();
				return;
			}
			mWebView.setBackgroundColor(Color.WHITE);
			mWebView.loadUrl(authURL);
			System.err.println("..loading url..");

			System.err.println("..url loaded..");
		}
		
	}
	
}
