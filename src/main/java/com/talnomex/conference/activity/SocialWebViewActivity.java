/*
 * Shows one of two web pages in a WebView, chosen by the "social_type" extra: 1 loads the
 * STARPIN_URL preference and 2 loads FACEBOOK_URL. A progress dialog is shown before loading and
 * dismissed in onPageFinished. The refresh menu item reloads the same page through loadStarpin or
 * loadFacebook. Flurry records a page view and an event when the page is chosen, and its session
 * follows onStart and onStop.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.vr.R;

public class SocialWebViewActivity extends SherlockActivity {

	AlertDialog dialog;

	WebView mWebView;

	String url;

	public static final int socialWebStarpin = 1;
	public static final int socialWebFacebook = 2;

	/**
	 * Stays 0 when the extra is missing; 0 matches neither constant, so no page loads and the
	 * dialog stays up until onDestroy dismisses it.
	 */
	int type = 0;

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_messages_fragment);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		mWebView = (WebView) findViewById(R.id.event_info_contact_btn);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Pages see this fixed string as the user agent instead of the WebView default.
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Each step is wrapped so that an exception from the dialog or the superclass is
				// ignored, and the page still shows.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				try {

					super.onPageFinished(view, url);
				} catch (Exception e) {
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns the default, so links open inside this WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
		// Created before the type check because loadStarpin and loadFacebook call isShowing on it.
		progressDialog = new ProgressDialog(SocialWebViewActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.invite_));
		type = getIntent().getIntExtra("social_type", 0);
		if (type == socialWebStarpin) {
			url = PreferencesUtil.getString("STARPIN_URL");
			loadStarpin();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Starpin view");
		} else if (type == socialWebFacebook) {
			url = PreferencesUtil.getString("FACEBOOK_URL");
			loadFacebook();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Facebook view");
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session starts here and ends in onStop, so it spans the time the activity
		// is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// closed here first.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	public void loadFacebook() {
		getSupportActionBar().setTitle(R.string.edit_profile);
		// On the first load from onCreate the dialog is already showing, so this only shows it
		// again on refresh.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage(getString(R.string.invite_));
		mWebView.loadUrl(url);
	}

	public void loadStarpin() {
		getSupportActionBar().setTitle(R.string.signed_in);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage(getString(R.string.invite_));
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.socials_menu, menu);
		menu.findItem(R.id.private_conversation_edit_text_l).setIcon(ActionBarUtil.getRefreshIcon());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.action_menu_divider: {
				finish();
				break;
			}
			// Refresh reloads the page chosen at creation; any other type does nothing but still
			// consumes the event.
			case R.id.private_conversation_edit_text_l: {
				if (type == socialWebFacebook) {
					loadFacebook();
				} else if (type == socialWebStarpin) {
					loadStarpin();
				}
				return true;
			}
		}
		return false;
	}
}
