/*
 * Loads url in a JavaScript-enabled WebView and puts title in the action bar. url and title go
 * into the saved state, because recreation goes through the no-argument constructor. A progress
 * dialog covers the first load, and reaching the start page clears the history, so back navigation
 * stops there.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnomex.vr.R;

/**
 * WebPageActivity as a screen of the main content: the page at url, under title.
 */
public class WebPageFragment extends SherlockFragment {

	WebView webView;
	String url, title;
	private ProgressDialog progressDialog;

	public WebPageFragment() {
	}

	public WebPageFragment(String url, String title) {
		this.url = url;
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values the constructor set before the fragment was recreated.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			title = savedInstanceState.getString("title");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putString("title", title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.info_copy, container, false);
		getSherlockActivity().getSupportActionBar().setTitle(title);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		progressDialog.show();

		webView = (WebView) v.findViewById(R.id.event_info_about_text);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String finishedUrl) {
				// onPageFinished fires for every page, so the dialog is dismissed only while it is
				// still up.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Back navigation should not go past the start page
				if (finishedUrl.equals(url)) {
					webView.clearHistory();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Dismissed here so the dialog does not outlive the view, for example when leaving before
		// the page finished.
		progressDialog.dismiss();
		super.onDestroyView();
	}
}
