/*
 * Shows a social page in a WebView, with the URL read from preferences by type: 1 reads
 * STARPIN_URL and 2 reads FACEBOOK_URL. onCreateView builds the WebView and a progress dialog,
 * reads the URL and starts the load, and the dialog closes when a page finishes. The type is kept
 * across recreation through the saved state, and the refresh menu item reloads the same URL. An
 * analytics session is started in onStart and ended in onStop, and each load from onCreateView
 * also logs a page view and an event.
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.flurry.android.FlurryAgent;
import com.talnomex.vr.R;

public class SocialWebViewFragment extends SherlockFragment {
    WebView mWebView;

    private ProgressDialog progressDialog;
    View view;
    /**
     * 0 matches neither constant, so a fragment made with the empty constructor and no saved state
     * loads no page.
     */
    int type=0;
    String url;
    public static final int socialWebStarpin=1;
    public static final int socialWebFacebook=2;


    public SocialWebViewFragment(){
    }

    /**
     * The type is written to the saved state, so a fragment recreated through the empty
     * constructor gets it back in onCreate.
     */
    public SocialWebViewFragment(int type){
        this.type=type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.private_messages_fragment,
                container, false);
        mWebView = (WebView) view.findViewById(R.id.event_info_contact_btn);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Replaces the whole user agent string, not just part of it.
        mWebView.getSettings().setUserAgentString("AndroidWebView");
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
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

                // Returns the superclass result, so links are loaded inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The dialog is shown before any load starts and closes on the first onPageFinished.
        progressDialog = new ProgressDialog(getSherlockActivity());
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.invite_));
        if(type==socialWebStarpin){
            url= PreferencesUtil.getString("STARPIN_URL");
            loadStarpin();
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Starpin view");
        }else if(type==socialWebFacebook){
            url=PreferencesUtil.getString("FACEBOOK_URL");
            loadFacebook();
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Facebook view");
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores the type before onCreateView reads it.
        if(savedInstanceState != null){
            type = savedInstanceState.getInt("type", type);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each analytics session is tied to the visible period, opened here and closed in onStop.
        FlurryAgent.onStartSession(getSherlockActivity(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getSherlockActivity());
    }

    /**
     * Needs url, mWebView and progressDialog, which are all set in onCreateView; the dialog is
     * reopened only if it is not already showing.
     */
    public void loadFacebook(){
        if(!progressDialog.isShowing())
            progressDialog.show();
        progressDialog.setMessage(getString(R.string.invite_));
        mWebView.loadUrl(url);
    }
    public void loadStarpin(){
        if(!progressDialog.isShowing())
            progressDialog.show();
        progressDialog.setMessage(getString(R.string.invite_));
        mWebView.loadUrl(url);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.socials_menu, menu);
        menu.findItem(R.id.private_conversation_edit_text_l).setIcon(
                ActionBarUtil.getRefreshIcon());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The refresh item reloads whichever page the type selects; every other id is passed
            // to the superclass.
            case R.id.private_conversation_edit_text_l:
                if(type==socialWebFacebook){
                    loadFacebook();
                } else if(type==socialWebStarpin){
                    loadStarpin();
                }
                break;
            case R.id.action_menu_divider:
                handled = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                handled = super.onOptionsItemSelected(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Steps the WebView back one page whenever history exists, so calling it only as a check still
     * changes the page; returns false when there is no WebView or no history.
     */
    public boolean canGoBack() {

        boolean ret;
        if (mWebView!= null && mWebView.canGoBack()) {

            mWebView.goBack();
            ret = true;

        } else {
            ret = false;
        }

        return ret;
    }

}
