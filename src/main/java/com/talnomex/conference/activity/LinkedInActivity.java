/*
 * Signs the user in through LinkedIn's request-token, verifier and access-token OAuth flow, then
 * registers the result with the app's server. onCreate builds the scribe OAuthService and starts
 * LinkedInAuthTask, which fetches a request token off the main thread and loads the authorization
 * page in the WebView. When that page redirects to the oauth callback, a worker thread trades the
 * verifier for an access token, and sendData posts it together with the pin. WebServiceCallback
 * stores the returned user id and token, then requests the profile, which
 * WebServiceCallbackProfile saves before opening EditProfileActivity. mService, mRequestToken,
 * accessToken, pin and progressDialog are shared by these steps, and each must be set by the step
 * before it is read.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LinkedInApiWithScope;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class LinkedInActivity extends SherlockActivity {
	/**
	 * Key and secret given to ServiceBuilder in onCreate, which uses them for the request-token,
	 * authorization and access-token calls.
	 */
	static final String APIKEY = "YOUR_LINKEDIN_API_KEY";
	static final String APISECRET = "YOUR_LINKEDIN_API_SECRET";
	/**
	 * Redirect target the authorization page ends on; its "oauth" scheme is what
	 * shouldOverrideUrlLoading matches by prefix.
	 */
	static final String CALLBACK = "oauth://linkedin";

	WebView mWebView;
	/**
	 * Obtained by LinkedInAuthTask in the background; the token thread needs this same token to
	 * trade the verifier for accessToken.
	 */
	Token mRequestToken;
	OAuthService mService;
	/**
	 * Set only by the token thread after a successful exchange; sendData and the retry in
	 * WebServiceCallback.onError read its token and secret.
	 */
	Token accessToken;
	AlertDialog dialog;
	Dialog mDialog;
	/**
	 * Value of the launching intent's "pin" extra, sent unchanged with every post to
	 * CONNECT_LINKEDIN, including retries.
	 */
	String pin;
	/**
	 * Shown from onCreate until the authorization page loads, shown again while tokens are
	 * exchanged and posted, and dismissed by the callbacks or in onDestroy.
	 */
	private ProgressDialog progressDialog;



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both the Up button and this menu item leave without signing in, so the caller sees
            // RESULT_CANCELED.
            case android.R.id.home:           // Respond to the action bar's Up/Home button
            	setResult(RESULT_CANCELED);
       		 	finish();
                break;
            case R.id.action_menu_divider:
            	setResult(RESULT_CANCELED);
           		finish();
                break;

        }
        return false;
    }



	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}





	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; all others are locked to portrait.
		if(Util.isIfXlarge()){
			this.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			this.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is chosen and applied before super.onCreate and setContentView, so the
		// inflated views use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_dialog_multichoice_material);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		pin = getIntent().getStringExtra("pin");
		mWebView = (WebView) findViewById(R.id.pin2);
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.invite_));
		// mService must exist before the task runs, because doInBackground calls it at once.
		mService = new ServiceBuilder()
		.provider(LinkedInApiWithScope.class).apiKey(APIKEY)
		.apiSecret(APISECRET).callback(CALLBACK).build();
		LinkedInAuthTask authTask = new LinkedInAuthTask();
		authTask.execute();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("LinkedIn view");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session spans onStart to onStop.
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

	/**
	 * Auth Task that handle authorization .
	 */

	private class LinkedInAuthTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			String authURL = null;
			try {

				// Network calls run here, off the main thread; an OAuthException leaves authURL
				// null, which onPostExecute treats as failure.
				mRequestToken = mService.getRequestToken();
				authURL = mService.getAuthorizationUrl(mRequestToken);
				System.err.println("..authorization..");

			} catch (OAuthException e) {

				e.printStackTrace();
			}
			return authURL;
		}

		@Override
		protected void onPostExecute(final String authURL) {
			// Without an authorization URL there is nothing to show, so the activity closes with
			// an error toast and RESULT_CANCELED.
			if (authURL == null) {
				progressDialog.dismiss();
				Toast.makeText(LinkedInActivity.this, "Error", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					/**
					 * Hide the progress dialog once the page has loaded
					 */
					try{
						// Runs for each finished page; errors from the dismiss or from the base
						// method are swallowed so page loading carries on.
						progressDialog.dismiss();
					}catch(Exception e){
					}
					try {
                        	super.onPageFinished(view, url);
                    	} catch (Exception e) {}
                }

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					super.shouldOverrideUrlLoading(view, url);
					String oauthUrl = url;
					if (url.startsWith("oauth")) {
						/**
						 * Hide the web view and show progress after getting the redirect url
						 */
						mWebView.setVisibility(View.GONE);
						// The WebView is hidden and the dialog is shown again while the worker
						// thread exchanges tokens and posts to the server.
						progressDialog.setTitle("Sending data...");
						progressDialog.show();
						// The token exchange and sendData wait on the network, so they run on a
						// new thread instead of inside this WebView callback.
						Thread tokenThread = new Thread() {
							public void run() {
								Uri uri = Uri.parse(oauthUrl);
								String mOauthVerifier = uri
										.getQueryParameter("oauth_verifier");
								if (mOauthVerifier == null) {
									setResult(RESULT_CANCELED);
									finish();
								} else {
									Verifier verifier = new Verifier(
											mOauthVerifier);
									try {
										// Uses the request token from LinkedInAuthTask. If the
										// exchange fails, the activity closes cancelled, so
										// sendData runs only after accessToken has been set.
										accessToken = mService.getAccessToken(
												mRequestToken, verifier);
									} catch (OAuthException e) {
										e.printStackTrace();
										progressDialog.dismiss();
										setResult(RESULT_CANCELED);
										finish();
										return;
									}
									/**
									 * Sending LinkedIn data to server side
									 */
									sendData();
								}

							}
						};
						tokenThread.start();

					}
					// Returning false leaves navigation to the WebView for every URL, including
					// the callback URL.
					return false;
				}

				

			});
			mWebView.setBackgroundColor(Color.WHITE);
			// Loads the authorization page built from mRequestToken; the progress dialog stays up
			// until onPageFinished.
			mWebView.loadUrl(authURL);
			System.err.println("..loading url..");
			mWebView.setScrollbarFadingEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setUserAgentString("AndroidWebView");
			System.err.println("..url loaded..");
			}

	}
	
	/**
	 * Sending data to server.
	 */

	public void sendData(){
		// Posts the pin, access token and secret; the callback keeps the url so that its retry
		// posts again to the same endpoint.
		final String url = NetworkUtils.CONNECT_LINKEDIN;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("oauth_token", accessToken.getToken());
		params.put("oauth_token_secret", accessToken.getSecret());
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}

	/**
	 * Callback handles the sending result.
	 */

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		public WebServiceCallback(String url){
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// If getSignData returns null, this callback only hides the progress dialog and
			// nothing further happens.
			SignData result = parser.getSignData(response);
			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				// A parsed result is accepted only if the response also passes isValid; the user
				// id and token are stored before the profile request is made.
				if (parser.isValid(response)) {
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					// send request for getting person data
					final String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url, new WebServiceCallbackProfile(
							url));

					
				} else {
					// show warning respond message
					WarningDialog wDialog = new WarningDialog(
							LinkedInActivity.this, getString(R.string.authorizing_pin_),
							true, false);
					// An invalid sign-in shows a warning and leaves the activity open.
					wDialog.show();
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				// The error dialog offers a retry: OK shows progress again and reposts the same
				// pin and access token to the same url with a fresh callback.
				final WarningDialog dialog = new WarningDialog(
						LinkedInActivity.this,
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);
						params.put("oauth_token", accessToken.getToken());
						params.put("oauth_token_secret", accessToken.getSecret());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
					}
				});
					}
				}
			}

	/**
	 * Handles the profile request that follows a successful sign-in. Both its success path and its
	 * fallback on saved data open EditProfileActivity with from=2 and the LinkedIn social type,
	 * then return result 122.
	 */
	private class WebServiceCallbackProfile implements
	WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		boolean check = true;
		String url;
		public WebServiceCallbackProfile(String url){
			this.url = url;
		}
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			// The stored GCM token is removed each time a profile is saved here, and the first and
			// last names are joined with one space.
			PreferencesUtil.remove("GCM_TOKEN");
			PreferencesUtil.putString("USER_NAME", result.getFirstName()+" "+ result.getLastName());
			// Example: company "Acme", position "CTO" gives "Acme / CTO"; an empty position gives
			// just "Acme". fromHtml also decodes entities, so "A &amp; B" becomes "A & B".
			PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany())+ (TextUtils.isEmpty(result.getPosition())?"":" / "+Html.fromHtml(result.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", result.getId());
			Toast.makeText(LinkedInActivity.this, R.string.show_on_map, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(LinkedInActivity.this,EditProfileActivity.class);
			intent.putExtra("from", 2);
            intent.putExtra("socialType", EditProfileActivity.socialLinkedIn);
			startActivity(intent);
			// The caller receives 122 on success, unlike the RESULT_CANCELED set on the failure
			// exits.
			setResult(122);
			finish();
		}

		@Override
		public void onError(Exception exception) {
			// On a profile error, the user fields saved earlier decide the outcome.
			String name 		  =  PreferencesUtil.getString("USER_NAME");
			String userCompany 	  =  PreferencesUtil.getString("USER_COMPANY");
			int userImgTimestamp  =  PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int userId 			  =  PreferencesUtil.getInt("USER_ID");
			
			// With no saved name, the dialog offers to retry the profile GET with a fresh
			// callback, or to close the activity.
			if (TextUtils.isEmpty(name)) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							LinkedInActivity.this,
							"Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.great_thanks));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.edit_picture));
					dialog.setOkButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
							dialog.dismiss();
						}
					});
					dialog.setCancelButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();						
							finish();																	
						}
					});
				}
			} else {
				// With a saved name, the stored values are written back unchanged and the flow
				// goes on as if the profile had loaded.
				PreferencesUtil.putString("USER_NAME", name);
				PreferencesUtil.putString("USER_COMPANY", userCompany);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", userImgTimestamp);
				PreferencesUtil.putInt("USER_ID", userId);
				Toast.makeText(LinkedInActivity.this, R.string.show_on_map, Toast.LENGTH_SHORT).show(); 
				Intent intent = new Intent(LinkedInActivity.this,EditProfileActivity.class);
				intent.putExtra("from", 2);
                intent.putExtra("socialType", EditProfileActivity.socialLinkedIn);
                startActivity(intent);
				setResult(122);
				finish();
			}
			
		}
	}
	
}
