/*
 * Shows one page in a WebView by loading the page's body as a URL, after looking that body up from
 * the pages web service. The Page must be set through setPage before the view is created, because
 * the callback matches results against its id. onCreate shows a progress dialog, and onCreateView
 * binds the views while initGui starts the request. On a valid response the matching body is
 * copied and loaded, an error payload becomes a toast, and a network error tries a cached
 * pages.json before offering a retry dialog.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class PageFragment extends SherlockFragment {
    WebView webView;
    Page page;
    /**
     * Guards against overlapping requests: initGui and the retry button start one only while it is
     * false, and response and error handling reset it.
     */
    boolean loading = false;
    View main;
    private ProgressDialog progressDialog;


    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    /**
     * Binds the empty-state views from the inflated root; this must run before showNoData or
     * hideNoData.
     */
    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
        noDataImg = v.findViewById(R.id.mail_layout);
        noDataText = (TextView) v.findViewById(R.id.mail_place);
    }

    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        main = inflater.inflate(R.layout.info_copy, container,false);
        initNoData(main);
        initGui();

        return main;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);

        // Shown before the view exists and dismissed by whichever callback path finishes the load.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));

        progressDialog.show();

    }

    private void initGui() {
        webView = (WebView) main.findViewById(R.id.event_info_about_text);
        
        // Requests the full page list; the matching page is picked out in the callback.
        if (!loading) {
            loading = true;
            String url = NetworkUtils.PAGES_SERVICE;
            WebServiceClient.doGet(url, new WebServiceCallback(url));
        }
    }

    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // isValid separates a normal page list from a server error payload; an error payload
            // is parsed into a ConnectionError and shown as a toast.
            if (parser.isValid(response)) {
                List<Page> resultList = parser.getPages(response);

                loading = false;
                // Copies the body of the first result with the same id into the held page; with no
                // match, the page keeps whatever body it already had.
                for (Page p : resultList) {
                    if (p.getId() == page.getId()) {
                        page.setBody(p.getBody());
                        break;
                    }
                }
                
                // With a body, the dialog is dismissed once the WebView finishes loading it.
                // Without one, the no-connection message shows and the dialog is dismissed at
                // once.
                if(!TextUtils.isEmpty(page.getBody())) {

                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            if (progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }

                        }
                    });
                    webView.loadUrl(page.getBody());
                    hideNoData();
                }else {
                    showNoData(getString(R.string.no_conn),false);
                    if (progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

            } else {

                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                loading = false;
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }


        }
        }

        public void onError(final Exception exception) {
            LogUtil.logD("WebServiceCallback on error");
            // The progress dialog is dismissed before the offline fallback, so the cached path
            // needs no WebViewClient to close it.
            if(exception instanceof Exception){
                loading = false;
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();

                    System.err.println("progress dismiss");
                }

            // Without a usable cache, a warning dialog offers a retry with the same URL; taps
            // while a request is pending do nothing.
            if (!readOfflineState()) {

                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));

                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (!loading) {
                            loading = true;
                            progressDialog.show();
                            WebServiceClient.doGet(url, new WebServiceCallback(url));
                            dialog.dismiss();
                        }
                    }
                });

            }
        }
        }

    }


    /**
     * Same cache read as in the news screen, but from pages.json: the bytes are parsed, the
     * matching body is copied and loaded, and the method returns true once the file opens, even if
     * no page matched. It returns false when the file is missing or cannot be opened.
     */
    private boolean readOfflineState() {

        boolean loaded = false;
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/pages.json";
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
                        fis.close();
                    } catch (IOException ex) {
                    }
                }

                byte[] bytes = bos.toByteArray();

                JSonParser parser = new JSonParser();
                List<Page> resultList = parser.getPages(bytes);
                loading = false;
                for (Page p : resultList) {
                    if (p.getId() == page.getId()) {
                        page.setBody(p.getBody());
                        break;
                    }
                }
                if(!TextUtils.isEmpty(page.getBody())) {
                    webView.loadUrl(page.getBody());
                    hideNoData();
                }else
                    showNoData(getString(R.string.no_conn),false);
                loaded = true;

            } catch (FileNotFoundException ex) {
                loaded = false;
                ex.printStackTrace();

            }
        }


        return loaded;
    }


    @SuppressWarnings("deprecation")
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());



    }
}
