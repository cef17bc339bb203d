/*
 * Shows one Page by loading its body as a URL in a WebView. The Page must be set with setPage
 * before the view is created. onCreate shows a progress dialog and initGui requests the pages
 * service; the callback copies the body of the page with the same id into that Page. On an invalid
 * response the server's error is toasted; on a request error the cached pages.json is tried, then
 * a warning dialog with a retry button. An empty body shows the no-data panel instead of the page.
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

public class FloorplanPageFragment extends SherlockFragment {
    /**
     * Supplied by setPage and dereferenced in every load path; its body is overwritten by the
     * matching page from the service or the cached file.
     */
    Page page;
    WebView webView;
    View main;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    /**
     * Set before each GET and cleared when a response or error arrives; initGui and the retry
     * button only send a request while it is false.
     */
    boolean loading = false;
    private ProgressDialog progressDialog;

    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    /**
     * Binds the no-data panel; onCreateView runs it before initGui, so showNoData and hideNoData
     * have their views when a result arrives.
     */
    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
        noDataImg = v.findViewById(R.id.mail_layout);
        noDataText = (TextView) v.findViewById(R.id.mail_place);
    }

    /**
     * A showImg of false hides the image with GONE, so it takes no layout space.
     */
    public void showNoData(String text, boolean showImg) {//для вызова показа "нет данных" сообщения c текстом text в активити
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }
    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.info_copy, container, false);
        initNoData(main);
        initGui();
        return main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The progress dialog is shown here, before any view exists. It is dismissed when the
        // WebView finishes loading, when the response gives nothing to load, or in onError.
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        progressDialog =new ProgressDialog(getActivity());
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
        progressDialog.show();
    }

    private void initGui() {
        webView = (WebView) main.findViewById(R.id.event_info_about_text);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        if(!loading) {
            loading = true;
            String url = NetworkUtils.PAGES_SERVICE;
            WebServiceClient.doGet(url, new WebServiceCallback(url));
        }
    }

    /**
     * Reads the cached pages.json from the content directory in 1024-byte chunks, keeping what was
     * read if an IOException stops the loop, then applies it like a valid response. Returns true
     * whenever the file opened, even if no id matched, and false only when it is missing or cannot
     * be opened. No WebViewClient is set here, since onError has already dismissed the progress
     * dialog.
     */
    private boolean readOfflineState(){
        String filename = SDCardUtil.getContentDir(App.getContext())+"/pages.json";
        File file =new File(filename);
        if(file.exists()){
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);


                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];

                try {

                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");

                    }
                } catch (IOException ex) {

                } finally {
                    try { fis.close(); } catch (IOException ignored) { }
                }
                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                List<Page> resultList = parser.getPages(bytes);
				loading = false;
                // Copies the body of the first page with the same id; if none matches, the Page
                // keeps whatever body it had. Example: with page id 7 and list ids 3, 7, 9, the
                // body of id 7 is copied and the loop stops there.
                for (Page p : resultList) {
                    if (p.getId() == page.getId()) {
                        page.setBody(p.getBody());
                        break;
                    }
                }

                // An empty or null body shows the no_conn text without the image.
                if (!TextUtils.isEmpty(page.getBody())) {
                    webView.loadUrl(page.getBody());
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_conn), false);
                }

                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only when an active network exists and is connected or connecting; no active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        /**
         * Kept so the retry button can resend the same GET with a new callback.
         */
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // On an invalid response the server error message is toasted, the progress dialog is
            // dismissed and the loading flag is cleared.
            if (parser.isValid(response)) {
                List<Page> resultList = parser.getPages(response);

				loading = false;
                for (Page p : resultList) {
                    if (p.getId() == page.getId()) {
                        page.setBody(p.getBody());
                        break;
                    }
                }

                if (!TextUtils.isEmpty(page.getBody())) {
                    // The client is set before loadUrl so the dialog stays up until the WebView
                    // reports the page finished, and it is dismissed only if still showing.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }
                    });
                    webView.loadUrl(page.getBody());
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_conn), false);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            } else {
                loading = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            LogUtil.logD("WebServiceCallback on error");
            // The progress dialog is dismissed before the offline read, since readOfflineState
            // never dismisses it; the warning dialog appears only when pages.json is missing or
            // cannot be opened.
            if (exception instanceof Exception) {
                loading = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    System.err.println("progress dismiss");
                }
				if(!readOfflineState()){

                    WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                    dialog.show();

                    dialog.setTitle(getString(R.string.done));
                    dialog.setInfoText(getString(R.string.good));
                    dialog.setOkButtonText(getString(R.string.question_count_one));
                    dialog.setCancelButtonText(
                            getString(R.string.attendee));
                    // Retry works only when no request is in flight: it marks loading, shows the
                    // progress dialog, sends a new GET and closes the warning dialog.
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

}
