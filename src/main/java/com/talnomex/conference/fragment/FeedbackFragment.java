/*
 * Shows three feedback buttons that stay unclickable until feedback data is parsed, either from
 * the feedback web service or, when the request fails or parses to null, from feedback.json in the
 * content directory. onCreateView wires the buttons, shows a progress dialog and starts the
 * request. The nested callback then enables the buttons and, inside MainActivity with
 * contentDetails set, shows the first question list; otherwise it tries the file and then an error
 * dialog with a retry button. Each button either swaps a fragment into the SRC container and
 * restyles all three buttons, or starts a separate activity when contentDetails is null.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.QuestionsActivity;
import com.talnomex.conference.activity.RatesActivity;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FeedbackFragment extends SherlockFragment {
    private ProgressDialog progressDialog;
    /**
     * Set when a request starts and cleared in onError; the retry button only sends a new request
     * while it is false, so repeated taps cannot stack requests.
     */
    private boolean loading = false;

    /**
     * Assigned in onCreateView and read by the click listeners and the load callbacks, so the view
     * must exist before any load result arrives.
     */
    Button overall , ratepanels , additional;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With false, the framework does not call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment unless setHasOptionsMenu(true) is called elsewhere.
        setHasOptionsMenu(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
        View v = inflater.inflate(R.layout.element_survey_question, container, false);


        overall = (Button) v.findViewById(R.id.ll_img_left);
        ratepanels = (Button) v.findViewById(R.id.element_conference_img_btn);
        ratepanels .setText(StringManager.getString(getSherlockActivity(), "rate_panels_sessions"));
        additional = (Button) v.findViewById(R.id.ll_arrow_right);
        
        // Inside MainActivity with contentDetails set, the overall question list (type 1) replaces
        // the SRC container and is pushed on the back stack as "Overall"; the three backgrounds
        // are then swapped so the overall button looks selected. Otherwise QuestionsActivity is
        // started with type 1. In any other host activity the tap does nothing.
        overall.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {

                if(getActivity() instanceof MainActivity){
                    MainActivity main = (MainActivity) getActivity();
                    if(main.contentDetails!=null){
                        QuestionsListFragment fragment = new QuestionsListFragment(1);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).addToBackStack("Overall").commit();
                        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        overall.setBackgroundResource(R.drawable.cell_top_l_highlighted);
                        ratepanels.setBackgroundResource(R.drawable.notification_bar_highlighted);
                        additional.setBackgroundResource(R.drawable.no_favorites_placeholder);
                        // Setting a background drawable can replace a view's padding with the
                        // drawable's own, so 10dp of left and right padding is set again on all
                        // three buttons after the backgrounds change.
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                    }else{
                        Intent intent = new Intent(getActivity(),QuestionsActivity.class);
                        intent.putExtra("type",1);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        
        // Same pattern as the overall button, but it shows RatesFragment under back stack name
        // "RatePanels", or starts RatesActivity with no extras, and highlights the middle button.
        ratepanels.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                if(getActivity() instanceof MainActivity){
                    MainActivity main = (MainActivity) getActivity();
                    if(main.contentDetails!=null){
                        RatesFragment fragment = new RatesFragment();
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).addToBackStack("RatePanels").commit();
                        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        overall.setBackgroundResource(R.drawable.notification_bar_yellow);
                        ratepanels.setBackgroundResource(R.drawable.cell_single_highlighted);
                        additional.setBackgroundResource(R.drawable.no_favorites_placeholder);
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                    }else{
                        Intent intent = new Intent(getActivity(),RatesActivity.class);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        
        // Same pattern with question list type 2, back stack name "Additional" and the bottom
        // button highlighted; the fallback activity also gets type 2.
        additional.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                if(getActivity() instanceof MainActivity){
                    MainActivity main = (MainActivity) getActivity();
                    if(main.contentDetails!=null){
                        QuestionsListFragment fragment = new QuestionsListFragment(2);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).addToBackStack("Additional").commit();
                        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        overall.setBackgroundResource(R.drawable.notification_bar_yellow);
                        ratepanels.setBackgroundResource(R.drawable.notification_bar_highlighted);
                        additional.setBackgroundResource(R.drawable.cell_bottom_r);
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                    }else{
                        Intent intent = new Intent(getActivity(),QuestionsActivity.class);
                        intent.putExtra("type",2);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        // Disabled until a parsed Feedback arrives; onResponseReceived and readOfflineState are
        // the only places that enable them again.
        overall.setClickable(false);
        additional.setClickable(false);
        ratepanels.setClickable(false);
        
        progressDialog = new ProgressDialog(getActivity());
        // The dialog is shown before the request starts and is dismissed on a parsed response,
        // after the offline file is read, or just before the error dialog appears.
        progressDialog.show();
        progressDialog.setMessage("Getting data...");
        

        loadData();
       
        return v;
    }



    /**
     * Runs each time the fragment resumes, so the title and the disabled up arrow are applied
     * again whenever it comes back to the foreground.
     */
    @Override
    public void onResume() {
        getSherlockActivity().getSupportActionBar().setTitle(getActivity().getString(R.string.email_address_login));
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        super.onResume();
    }

 


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.schedule_menu, menu);
    }

    /**
     * The private_conversation_message_list item is consumed without any action; every other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId())
        {
            case R.id.private_conversation_message_list:
                res = true;
                break;

            default:
            {
                res = super.onOptionsItemSelected(item);
            }

        }
        return res;
    }
    

    
    /**
     * Starts the single asynchronous GET to the feedback service; its outcome arrives in
     * WebServiceCallback, which keeps the URL for retries.
     */
    private void loadData() {
        String url;
        url = NetworkUtils.FEEDBACK_SERVICE;
        loading = true;
        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }
    
    /**
     * Returns true, with the progress dialog dismissed, whenever feedback.json exists and opens,
     * even if reading stops early or parsing yields null. Returns false only when the file is
     * missing or cannot be opened, which makes the caller show the error dialog.
     */
    private boolean readOfflineState(){
        String filename = SDCardUtil.getContentDir(App.getContext())+"/feedback.json";
        File file =new File(filename);
        if(file.exists()){
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
                
          
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];

                try {

                    // Copies the file in 1024-byte chunks; an IOException mid-read ends the loop
                    // and keeps the bytes read so far, which are still parsed. Example: a
                    // 2500-byte file is read as 1024, 1024 and 452 bytes.
                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");

                    }
                } catch (IOException ex) {

                } finally {
                    // The stream is closed in finally whether or not reading failed; a failing
                    // close is ignored.
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
                byte[] bytes = bos.toByteArray();
             
                JSonParser parser = new JSonParser();
                Feedback feedback = parser.getFeedback(bytes);
                // Mirrors a successful network response: the buttons are enabled and, in
                // MainActivity with contentDetails set, question list type 1 is shown and the
                // overall button marked, here without a back stack entry.
                if(feedback!=null){
                    

                    overall.setClickable(true);
                    additional.setClickable(true);
                    ratepanels.setClickable(true);
                    if(getActivity() instanceof MainActivity){
                        MainActivity main = (MainActivity) getActivity();
                        if(main.contentDetails!=null){
                            QuestionsListFragment fragment = new QuestionsListFragment(1);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                            overall.setBackgroundResource(R.drawable.cell_top_l_highlighted);
                            overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                            ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                            additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        }
                    }
                
                }
                
                progressDialog.dismiss();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Handles the result of one GET. A null parse is passed on to onError, so network and parse
     * failures both end in the same offline fallback.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        
        ByteArrayInputStream stream = null;
        /**
         * Kept so the retry button can reissue the same request with a fresh callback.
         */
        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();

                Feedback feedback = parser.getFeedback(response);
            if(feedback!=null){
                

                overall.setClickable(true);
                additional.setClickable(true);
                ratepanels.setClickable(true);
                if(getActivity() instanceof MainActivity){
                    MainActivity main = (MainActivity) getActivity();
                    if(main.contentDetails!=null){
                        QuestionsListFragment fragment = new QuestionsListFragment(1);
                        // Replaces without addToBackStack, unlike the button clicks, so this
                        // initial list is not a back stack step.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                        overall.setBackgroundResource(R.drawable.cell_top_l_highlighted);
                        overall.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        ratepanels.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                        additional.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
                    }
                }
                progressDialog.dismiss();
                } else {
                    onError(new Exception());
                }

        }
        
        @Override
        public void onError(Exception exception) {
            // A detached fragment has no activity for resources or dialogs, so nothing is done.
            if (getActivity() == null) {
                return;
            }
            loading = false;
            // The warning dialog only appears when feedback.json is missing or cannot be opened; a
            // readable file, even an unparsable one, ends here with the progress dialog dismissed.
            if(!readOfflineState()){
               
                if (exception instanceof Exception) {
                    progressDialog.dismiss();
                    WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                    dialog.show();
                    dialog.setTitle(FeedbackFragment.this.getString(R.string.done));
                    dialog.setInfoText(FeedbackFragment.this.getString(R.string.good));
                    dialog.setOkButtonText(FeedbackFragment.this.getString(R.string.question_count_one));
                    dialog.setCancelButtonText(
                            FeedbackFragment.this.getString(R.string.attendee));
                    // Retry shows the progress dialog again, sends a new GET with a new callback
                    // and closes the warning dialog; taps while a request is in flight are
                    // ignored.
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!loading){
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
