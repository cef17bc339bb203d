/*
 * Fetches a news feed from a URL, parses it with JSonParser into RSSItem objects and renders each
 * as a clickable row that opens the item's link in another app. The shared news list feeds both
 * the full rendering (initSessionGui) and the title filter driven by the action-bar search box
 * (filterNews). A request starts in onCreateView and WebServiceCallback handles the result. On
 * success a non-empty parsed list replaces news. On error the code falls back to a cached rss.json
 * file, and if that file is absent it shows an empty state and a retry dialog.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.RSSItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RSSFragment extends SherlockFragment{
    public static String HTML = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0;'><style>* @font-face {font-family:\"myfont\";src:url('file:///android_asset/fonts/roboto_thin.ttf');} {padding:0px 0px 0px 0px;font-family:Arial;font-size:16px;line-height:150%;}a {-webkit-tap-highlight-color:rgba(0,0,0,0); color:black;} @font-face { font-family: roboto; src: url('file:///android_asset/roboto_regular.ttf');} body { margin: 0; font-family: roboto, Verdana, sans-serif;}</style></head>";
    private View mView;
    private ProgressDialog progressDialog;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    String title;

    /**
     * Starts empty and is replaced only by a non-empty parsed list, so an empty or failed fetch
     * keeps whatever was shown before.
     */
    List<RSSItem> news = new ArrayList<RSSItem>();

    /**
     * Both are null until onCreateOptionsMenu runs, and filterNews dereferences cancel, so
     * filtering depends on the menu having been built.
     */
    EditText search;
    ImageButton cancel;


    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    private void initNoData() {
        noDataLL = (LinearLayout)mView.findViewById(R.id.element_user_company_text);
        noDataImg = mView.findViewById(R.id.mail_layout);
        noDataText = (TextView)mView.findViewById(R.id.mail_place);
    }

    /**
     * Shows the empty-state panel. The image toggles on showImg. The given message is set only
     * while attached to an activity.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        if (getSherlockActivity() != null) {
            noDataText.setText(text);
        }
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes 0 under NEWS_EXCLAMATION on every resume, not only on first display.
        PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.news_menu, menu);

        menu.findItem(R.id.element_user_avatar_img_btn).setIcon(ActionBarUtil.getSearchIcon());
        // The search menu item supplies a custom action view, and the text field and clear button
        // are looked up inside it rather than in the fragment layout.
        RelativeLayout searchLayout = (RelativeLayout)menu.findItem(R.id.element_user_avatar_img_btn).getActionView();

        search = (EditText)searchLayout.findViewById(com.facebook.R.id.display_always);
        cancel = (ImageButton)searchLayout.findViewById(com.facebook.R.id.never_display);

        ActionBarUtil.setEditTextTheme(search, 1);
        cancel.setImageResource(ActionBarUtil.getXIcon());
        // The clear button stays hidden until filterNews sees a non-empty query.
        cancel.setVisibility(View.GONE);



        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so each keystroke rebuilds the visible rows from the full
                // news list.
                filterNews(editable.toString());
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which calls filterNews("") and
                // restores the unfiltered list and hides this button.
                search.setText("");
                InputMethodManager imm = (InputMethodManager)getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        });


        final MenuItem menuItem = menu.findItem(R.id.element_user_avatar_img_btn);
        // Both callbacks return true so the item is allowed to expand and collapse. Expanding
        // focuses the field and forces the keyboard open, and collapsing hides it again.
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                search.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
                return true;
            }


            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                InputMethodManager imm = (InputMethodManager)getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned root is attached by the fragment machinery
        // rather than here.
        mView = inflater.inflate(R.layout.fragment_webview, null);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.fill_out_your_profile1));

        // The request starts before the views below are looked up. initSessionGui and showNoData
        // use newsViews, inflater and the no-data views, so those init calls must have run before
        // any callback renders.
        loadData();

        initNoData();
        initGui();


        FlurryAgent.onPageView();
        FlurryAgent.logEvent("News view");

        // Without this the fragment's onCreateOptionsMenu is never invoked, and search and cancel
        // stay null.
        setHasOptionsMenu(true);

        return mView;
    }


    ViewGroup newsViews;
    private void initGui() {
        // Container that receives one inflated row per news item, cleared before each rebuild.
        newsViews = (ViewGroup)mView.findViewById(R.id.element_user_desc_text);
        inflater = LayoutInflater.from(getActivity());

        initSessionGui();


    }

    LayoutInflater inflater;

    private void filterNews(String text) {
        // An empty query falls back to the full list. initSessionGui also refreshes the no-data
        // panel from the size of news.
        if (text.length() <= 0 || text.equals("")) {
            cancel.setVisibility(View.GONE);
            initSessionGui();
        } else {
            cancel.setVisibility(View.VISIBLE);
            newsViews.removeAllViews();

            for (final RSSItem n : news) {
                // Case-insensitive substring match on the title only. For example, the query
                // "Cloud" matches the title "IPTV cloud launch" because both sides are lowercased.
                // The no-data panel is left untouched, so a query with no matches leaves an empty
                // list.
                if (!n.getTitle().toLowerCase().contains(text.toLowerCase())) continue;
                View view = inflater.inflate(R.layout.notification_bar, null);
                TextView title = (TextView)view.findViewById(R.id.feedback_overall);
                TextView content = (TextView)view.findViewById(R.id.element_user_panelists_bg);
                TextView time = (TextView)view.findViewById(R.id.element_user_desc_text_2);
                ImageView imgView = (ImageView)view.findViewById(R.id.message_txt);
                imgView.setVisibility(View.GONE);
                title.setText(n.getTitle());
                // The item text is treated as HTML and converted to styled text, so the markup is
                // rendered rather than shown as tags.
                content.setText(Html.fromHtml(n.getText()));
                time.setText(n.getDate());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(n.getLink()));
                        startActivity(i);
                    }
                });

                newsViews.addView(view);
            }
        }
    }

    private void initSessionGui() {
        // Clearing first keeps repeated calls, from a refresh, the cache or filter reset, from
        // stacking duplicate rows.
        newsViews.removeAllViews();



        for (final RSSItem n : news) {
            View view = inflater.inflate(R.layout.notification_bar, null);
            TextView title = (TextView)view.findViewById(R.id.feedback_overall);
            TextView content = (TextView)view.findViewById(R.id.element_user_panelists_bg);
            TextView time = (TextView)view.findViewById(R.id.element_user_desc_text_2);
            ImageView imgView = (ImageView)view.findViewById(R.id.message_txt);
            imgView.setVisibility(View.GONE);
            title.setText(n.getTitle());
            content.setText(Html.fromHtml(n.getText()));
            time.setText(n.getDate());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(n.getLink()));
                    startActivity(i);
                }
            });



            newsViews.addView(view);
        }

        // The empty state appears only when news itself is empty, not when the rows are hidden by
        // a filter.
        if (news.size() > 0) {
            hideNoData();
        } else {
            showNoData(getString(R.string.no_additional_questions), false);
        }
    }

    private void runHomeOrFinish() {

    }


    boolean loading = false;

    private void loadData() {
        // The feed URL can be overridden through the rss.url system property, and otherwise the
        // built-in default is used.
        String url = System.getProperty("rss.url", "https://www.iptv-news.com/feed/");
        // Set before the request so the retry button in onError ignores presses while a request is
        // pending.
        loading = true;
        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }

    // Loads the cached feed from the content dir; returns true if the file exists
    private boolean readOfflineState() {
        boolean loaded = false;

        // Cache location is the app content directory plus a fixed rss.json name.
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/rss.json";

        File file = new File(filename);
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int readNum;
                try {
                    // Read errors are swallowed, so any bytes read before the failure are still
                    // parsed.
                    while( (readNum = fis.read(buf)) != -1 ){
                        bos.write(buf,0,readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }

                byte[] bytes = bos.toByteArray();
                // Parsed with false as the second argument, while live responses pass true. Only a
                // non-empty result replaces news and redraws the list.
                List<RSSItem> newsList = new JSonParser().getRSSNews(bytes, false);
                if (newsList != null && newsList.size() > 0) {
                    news = newsList;
                    initSessionGui();
                }

                // Reports success whenever the file could be opened, even if parsing produced no
                // items, so onError then skips the empty state and retry dialog.
                loaded = true;

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        return loaded;
    }


    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
        ByteArrayInputStream stream = null;
        /**
         * Kept so the retry button can reissue the same request with a fresh callback.
         */
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(final byte[] response) {
            // An empty or null parse result leaves the current list and rows unchanged, but the
            // progress dialog is still dismissed.
            List<RSSItem> newsList = new JSonParser().getRSSNews(response, true);
            if (newsList != null && newsList.size() > 0) {
                news = newsList;
                initSessionGui();
            }
            progressDialog.dismiss();
        }

        @Override
        public void onError(Exception exception) {
            // A detached fragment has no activity for getString or dialogs, so the error is
            // dropped.
            if (getActivity() == null) {
                return;
            }
            // Cleared so the retry button below may start a new request.
            loading = false;
            // The cache is tried first, and the error dialog appears only when no cached file
            // could be opened.
            if (!readOfflineState()) {
                showNoData("No News", false);

                if (exception instanceof Exception) {
                    progressDialog.dismiss();
                    final WarningDialog dialog = new WarningDialog(RSSFragment.this.getActivity(), "Error",true,true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.done));
                    dialog.setInfoText(getString(R.string.good));
                    dialog.setOkButtonText(getString(R.string.question_count_one));
                    dialog.setCancelButtonText(getString(R.string.attendee));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loading flag blocks duplicate requests from repeated taps. The
                            // dialog is dismissed only when a retry actually starts.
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
                // The cached data is already on screen from readOfflineState, so only the spinner
                // needs closing.
                progressDialog.dismiss();
            }
        }
    }

}
