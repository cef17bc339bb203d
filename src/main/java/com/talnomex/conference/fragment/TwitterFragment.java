/*
 * Shows the Twitter wall page stored under TWITTER_URL in a WebView and posts tweets prefixed with
 * the stored TWEET_TAG. Sending with an empty box shows a toast, with a stored token it posts at
 * once, and otherwise authorize fetches a request token in the background and loads Twitter's
 * sign-in page in the same WebView. The WebViewClient catches the callback URL, trades its
 * verifier for an access token in the background, stores token and secret in preferences and then
 * posts. mService, mRequestToken and accessToken carry state between these steps, and network work
 * runs in AsyncTasks whose onPostExecute checks getActivity() first. One progress dialog serves
 * every step.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.TwitterActivity;
import com.talnomex.vr.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * TwitterActivity as a page of the socials screens: the event's Twitter wall and a box that
 * tweets with the event's tag, signing in to Twitter first when no token is stored.
 */
public class TwitterFragment extends SherlockFragment {

	WebView mWebView;
	OAuthService mService;
	/**
	 * Set by authorize and read when the callback URL arrives, so that exchange needs authorize to
	 * have run first.
	 */
	Token mRequestToken;
	/**
	 * Null means the user must sign in before a tweet can be sent; filled from preferences or
	 * after sign-in.
	 */
	Token accessToken;
	String tweetTag;
	String twitterUrl;
	View tweetsText;
	View tweetsTextShadow;
	EditText tweetsEditText;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_new_expandable, container, false);
		// Both preference values are read again each time the view is created.
		tweetTag = PreferencesUtil.getString("TWEET_TAG");
		twitterUrl = PreferencesUtil.getString("TWITTER_URL");

		mWebView = (WebView) v.findViewById(R.id.top_line);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		tweetsText = v.findViewById(R.id.event_info_sponsors_btn_layout);
		tweetsTextShadow = v.findViewById(com.facebook.R.id.messenger_send_button);
		tweetsEditText = (EditText) v.findViewById(R.id.menu_frame);
		Button tweetsSend = (Button) v.findViewById(R.id.load_more_text);
		// Hidden until loadTweets shows them.
		tweetsText.setVisibility(View.GONE);
		tweetsTextShadow.setVisibility(View.GONE);

		// Shared by every step; showProgress reuses it and onPageFinished dismisses it after any
		// page load.
		progressDialog = new ProgressDialog(getActivity());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				showProgress(R.string.invite_);
				if (url.startsWith(TwitterActivity.CALLBACK)) {
					if (url.startsWith(TwitterActivity.CALLBACK + "?denied")) {
						// Authorization denied: go back to the timeline
						mWebView.loadUrl(twitterUrl);
					} else {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									// The verifier is the oauth_verifier query parameter; a
									// RuntimeException is caught and leaves accessToken as it was,
									// null when no token was stored.
									Verifier verifier = new Verifier(Uri.parse(url).getQueryParameter("oauth_verifier"));
									accessToken = mService.getAccessToken(mRequestToken, verifier);
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								// The screen was left during the sign-in.
								if (getActivity() == null) {
									return;
								}
								// Without a token the sign-in failed, so the wall is reloaded and
								// nothing is posted.
								if (accessToken == null) {
									loadTweets();
									return;
								}
								// Stored so the next onCreateView restores the token and skips
								// sign-in.
								PreferencesUtil.putString(TwitterActivity.TWITTER_TOKEN, accessToken.getToken());
								PreferencesUtil.putString(TwitterActivity.TWITTER_SECRET, accessToken.getSecret());
								sendTweet();
							}
						}.execute();
					}
				}
				return url.startsWith(TwitterActivity.CALLBACK);
			}
		});

		String token = PreferencesUtil.getString(TwitterActivity.TWITTER_TOKEN);
		String secret = PreferencesUtil.getString(TwitterActivity.TWITTER_SECRET);
		// Both values must be non-empty; if either is empty, accessToken stays null and the next
		// send starts sign-in.
		if (!token.equalsIgnoreCase("") && !secret.equalsIgnoreCase("")) {
			accessToken = new Token(token, secret);
		}
		// No callback is needed for signing requests with a stored token; authorize rebuilds the
		// service with one.
		mService = new ServiceBuilder().provider(TwitterApi.SSL.class).apiKey(TwitterActivity.APIKEY)
				.apiSecret(TwitterActivity.APISECRET).build();

		tweetsSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only an empty box is refused; text of spaces alone is sent.
				if (tweetsEditText.getText().toString().length() == 0) {
					Toast.makeText(getActivity(), R.string.sponsors, Toast.LENGTH_SHORT).show();
				} else if (accessToken != null) {
					sendTweet();
				} else {
					authorize();
				}
			}
		});

		loadTweets();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Twitter view");
		return v;
	}

	/**
	 * show is called only when the dialog is not already up, so steps that follow one another just
	 * change its message.
	 */
	private void showProgress(int message) {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage(getString(message));
	}

	public void loadTweets() {
		tweetsText.setVisibility(View.VISIBLE);
		tweetsTextShadow.setVisibility(View.VISIBLE);
		showProgress(R.string.invite_);
		mWebView.loadUrl(twitterUrl);
	}

	/** Opens Twitter's sign-in page; its callback URL brings the verifier back to the web view. */
	private void authorize() {
		showProgress(R.string.invite_);
		// The callback makes the sign-in page redirect to TwitterActivity.CALLBACK, which
		// shouldOverrideUrlLoading intercepts.
		mService = new ServiceBuilder().provider(TwitterApi.SSL.class).apiKey(TwitterActivity.APIKEY)
				.apiSecret(TwitterActivity.APISECRET).callback(TwitterActivity.CALLBACK).build();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					mRequestToken = mService.getRequestToken();
					return mService.getAuthorizationUrl(mRequestToken);
				} catch (OAuthException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authURL) {
				if (getActivity() == null) {
					return;
				}
				// A null URL means getting the request token or the sign-in URL failed.
				if (authURL == null) {
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "Twitter authorization failed", Toast.LENGTH_SHORT).show();
					return;
				}
				mWebView.setBackgroundColor(Color.WHITE);
				mWebView.loadUrl(authURL);
			}
		}.execute();
	}

	private void sendTweet() {
		showProgress(R.string.selected_attendees_nearby);
		// The tag and the text are joined by one space: tag "#t" and text "hi" give "#t hi".
		final String status = tweetTag + " " + tweetsEditText.getText().toString();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return postTweet(status);
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				// The screen was left while the tweet was posted.
				if (getActivity() == null) {
					return;
				}
				if (!sent) {
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "Tweet could not be sent", Toast.LENGTH_SHORT).show();
					return;
				}
				tweetSent();
			}
		}.execute();
	}

	/** Runs off the main thread. */
	private boolean postTweet(String status) {
		try {
			// Posts the status to the statuses/update endpoint, signed with accessToken; a
			// RuntimeException from signing or sending counts as a failed post.
			OAuthRequest req = new OAuthRequest(Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
			req.addBodyParameter("status", status);
			mService.signRequest(accessToken, req);
			return req.send().isSuccessful();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs only after onPostExecute found the activity attached, which the keyboard call needs.
	 */
	private void tweetSent() {
		progressDialog.dismiss();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tweetsEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		tweetsEditText.setText("");
		loadTweets();
		Toast.makeText(getActivity(), R.string.speakers, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.socials_menu, menu);
		menu.findItem(R.id.private_conversation_edit_text_l).setIcon(ActionBarUtil.getRefreshIcon());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.private_conversation_edit_text_l) {
			loadTweets();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismissed here so the dialog does not outlive the view it belongs to.
	 */
	@Override
	public void onDestroyView() {
		progressDialog.dismiss();
		super.onDestroyView();
	}
}
