/*
 * Fetches news items from the news web service, shows each as an inflated row, and lets the user
 * narrow the rows with a search field in the action bar. onCreateView starts the request, then
 * initNoData and initGui bind the views that the callback later renders into. A successful
 * response replaces the shared news list and rebuilds the rows through initSessionGui. A failed
 * one falls back to a cached news.json; if that file is absent, an empty-state message and a retry
 * dialog appear. Search edits go through filterNews, which shows only matching rows and restores
 * the full list when the text is emptied.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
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
import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends SherlockFragment {

    private View mView;
    private ProgressDialog progressDialog;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    /**
     * Current items, shared by the network callback, the offline reader and both renderers. It
     * starts empty and is replaced only by a non-empty parsed list, so a null or empty result
     * keeps the previous items.
     */
    List<News> news = new ArrayList<News>();
    /**
     * Set true when a request starts and cleared by the error path. The retry button fires a new
     * request only while it is false, so repeated taps don't stack requests. The success path
     * leaves it set.
     */
    boolean loading = false;
    /**
     * search and cancel are bound only in onCreateOptionsMenu. filterNews, which touches cancel,
     * is reached only from the search field's text watcher, so it runs only after the menu exists.
     */
    EditText search;
    ImageButton cancel;
    LayoutInflater inflater;
    ViewGroup newsViews;

    /**
     * Binds the empty-state views from mView; this must run before showNoData or hideNoData, which
     * dereference them.
     */
    private void initNoData() {
        noDataLL = (LinearLayout) mView.findViewById(R.id.element_user_company_text);
        noDataImg = mView.findViewById(R.id.mail_layout);
        noDataText = (TextView) mView.findViewById(R.id.mail_place);
    }

    /**
     * The image shows only when showImg is true. The label is set to the given text only while
     * attached to an activity.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        if(getSherlockActivity() != null) noDataText.setText(text);

    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the stored NEWS_EXCLAMATION count to 0 every time this fragment resumes.
        PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.news_menu, menu);
        menu.findItem(R.id.element_user_avatar_img_btn).setIcon(ActionBarUtil.getSearchIcon());
        // The search item's action view is a RelativeLayout that holds the text field and the
        // clear button, both looked up by id below.
        RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.element_user_avatar_img_btn).getActionView();
        search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);
        cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);
        ActionBarUtil.setEditTextTheme(search,1);
        cancel.setImageResource(ActionBarUtil.getXIcon());
        // The clear button stays hidden until filterNews sees non-empty text.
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
                // Refilters after every edit, including programmatic ones such as the clear
                // button's setText.
                filterNews(editable.toString());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text triggers afterTextChanged with an empty string, so filterNews
                // hides this button and redraws the full list; then the keyboard is dismissed.
                search.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        });

        final MenuItem menuItem = menu.findItem(R.id.element_user_avatar_img_btn);
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem pItem) {
                // Hides the keyboard when the search view collapses; returning true lets the
                // collapse proceed.
                InputMethodManager imm = InputMethodManager.class.cast(getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem pItem) {
                // On expand the field takes focus and the keyboard is forced open, so typing can
                // start at once.
                search.requestFocus();
                InputMethodManager mgr = InputMethodManager.class.cast(getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE));
                mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
                return true;
            }
        });

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_webview, null);

        progressDialog = new ProgressDialog(getActivity());
        // The dialog is shown before the request starts and is dismissed by the callback in
        // onResponseReceived or onError.
        progressDialog.show();

        progressDialog.setMessage(getString(R.string.fill_out_your_profile1));

        // The request starts before the views are bound. The callback's rendering needs newsViews
        // and inflater from initGui and the empty-state views from initNoData, so those must be
        // set by the time a response is handled.
        loadData();
        initNoData();
        initGui();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("News view");
        // Enables onCreateOptionsMenu, which creates the search field.
        setHasOptionsMenu(true);
        return mView;
    }

    private void initGui() {
        newsViews = (ViewGroup) mView.findViewById(R.id.element_user_desc_text);
        inflater = (LayoutInflater.from(getActivity()));
        // On this first call the list is still the empty initial one, so the empty-state message
        // shows until data arrives.
        initSessionGui();
    }
    private void filterNews(String text){
        // Any non-empty text filters the rows by a case-insensitive substring test on the content;
        // for example "KEY" matches "Keynote at 9". Empty text hides the clear button and rebuilds
        // the unfiltered list.
        if(text.length()>0 && !text.equals("")){
            cancel.setVisibility(View.VISIBLE);
            newsViews.removeAllViews();

            for(final News n : news){
                if(n.getContent().toLowerCase().contains(text.toLowerCase())){
                    final TextView content, time;
                    View view = inflater.inflate(R.layout.gallery, null);
                    content = (TextView) view.findViewById(R.id.element_user_panelists_bg);
                    time = (TextView) view.findViewById(R.id.element_user_desc_text_2);
                    final ImageView imgView = (ImageView) view.findViewById(R.id.message_txt);

                    // Only items with a positive timestamp get an image; the others hide the image
                    // view.
                    if(n.getTimestamp()> 0){
                        // The URL embeds the image view's width, which is known only after layout,
                        // so the fetch waits for the first global layout pass. The listener then
                        // removes itself so the image is fetched once; for example, id 7 at width
                        // 480 gives STATIC_NEWS + "7/480.jpg".
                        imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout(){
                                String url = Customization.STATIC_NEWS + n.getId() +"/"+ imgView.getWidth() + ".jpg";
                                LogUtil.logD("URL " + url);
                                ImageManager.getInstance().getImage(imgView, url, n.getTimestamp(), null);
                                imgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });

                    }else{
                        imgView.setVisibility(View.GONE);

                    }
                    content.setText(n.getContent());
                    time.setText(n.getDate());
                    newsViews.addView(view);
                }
            }
        }else{
            cancel.setVisibility(View.GONE);
            initSessionGui();
        }
    }

    private void initSessionGui(){
        TextView content, time;
        // Clears the old rows first, so each call rebuilds the list from scratch instead of
        // appending.
        newsViews.removeAllViews();
        for(final News n : news){
            View view = inflater.inflate(R.layout.gallery, null);
            content = (TextView) view.findViewById(R.id.element_user_panelists_bg);
            time = (TextView) view.findViewById(R.id.element_user_desc_text_2);
            final ImageView imgView = (ImageView) view.findViewById(R.id.message_txt);

           // Same image rule as in filterNews: a positive timestamp defers the fetch until the
           // view's width is known after layout, otherwise the image is hidden.
           if(n.getTimestamp()> 0){
               imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                   @Override
                   public void onGlobalLayout(){
                       String url = Customization.STATIC_NEWS + n.getId() +"/"+ imgView.getWidth() + ".jpg";
                       LogUtil.logD("URL " + url);
                       ImageManager.getInstance().getImage(imgView, url, n.getTimestamp(), null);
                       imgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                   }
               });

           }else{
               imgView.setVisibility(View.GONE);

           }
            content.setText(n.getContent());
            time.setText(n.getDate());
            newsViews.addView(view);
        }
        // The empty-state message shows only when there are no items, and never with its image.
        if(news.size() > 0){
            hideNoData();
        }else {
            showNoData(getString(R.string.no_additional_questions), false);
        }
    }

    private void runHomeOrFinish() {
    }

    private void loadData() {


        // The query uses a fixed date value; the replace below turns any literal space in the URL
        // into %20.
        String date =  "2012-10-10%2004:56:16";
        String url = NetworkUtils.NEWS_SERVICE+"?date="+date;
        url = url.replace(" ", "%20");

        loading = true;
        // The callback keeps the URL so the retry dialog can request it again.
        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }

    /**
     * Handles the result of a news request: it parses and renders on success, and on error tries
     * the cache before offering a retry.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            List<News> newsList = parser.getNews(response);
            // A null or empty parse leaves the list and rows as they were; the progress dialog is
            // dismissed in either case.
            if(newsList!=null && newsList.size()>0) {
                App.setNews(newsList);
                news = newsList;
                initSessionGui();

            }
            progressDialog.dismiss();
        }

        public void onError(final Exception exception) {

            loading = false;
            // Tries the cached file first; the empty state and the retry dialog appear only when
            // no cache could be read.
            if (!readOfflineState()) {

                NewsFragment.this.showNoData("No News", false);
                if (exception instanceof Exception) {
                    progressDialog.dismiss();
                    final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.done));
                    dialog.setInfoText(getString(R.string.good));

                    dialog.setOkButtonText(getString(R.string.question_count_one));
                    dialog.setCancelButtonText(getString(R.string.attendee));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {

                            // Only one retry request runs at a time, and the dialog closes only
                            // when a retry actually starts.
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
     * Reads news.json from the content directory and parses it like a network response. It returns
     * true once the file exists and opens, even if the parse yields no items, and false when the
     * file is missing or cannot be opened.
     */
    private boolean  readOfflineState() {

        boolean loaded = false;
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
        File file = new File(filename);
        if (file.exists()) {

            try {
                FileInputStream fis = new FileInputStream(file);


                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                try {
                    // Copies the file in 1024-byte chunks. A read error ends the loop silently,
                    // and the bytes read so far are still parsed.
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        //Writes to the byte array output stream
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {

                } finally {
                    try {
                        // Closed in finally, whether reading finished or failed.
                        fis.close();
                    } catch (IOException ex) {
                    }
                }

                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                List<News> newsList = parser.getNews(bytes);
                if(newsList!=null && newsList.size()>0) {
                    App.setNews(newsList);
                    news = newsList;
                    initSessionGui();
                }
                loaded = true;

            } catch (FileNotFoundException ex) {
                loaded = false;
                ex.printStackTrace();

            }
        }


        return loaded;
    }

}
