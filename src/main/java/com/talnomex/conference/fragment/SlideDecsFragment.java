/*
 * Loads the slide deck list from a web service, then the session schedule, and joins the two so
 * the list shows only sessions that have decks, each carrying its deck count. The requests run as
 * a chain: the deck callback stores the parsed decks in the shared temp list and only then starts
 * the schedule request, whose callback reads that list. When either request fails, the matching
 * cached JSON file under the content directory is parsed instead and fed through the same path. If
 * that file is missing, a no-data view and a retry dialog appear. When the host MainActivity has a
 * non-null contentDetails, the chosen session's decks are also opened in a
 * SessionSlideDecsFragment.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.SlideDecsSessionsListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SlideDecsFragment extends SherlockFragment{
    /**
     * Schedule from the last sessions response, replaced on each parse.
     */
    private List<Session> sessions;
    SlideDecsSessionsListAdapter adapter;
    /**
     * Decks from the last deck response or cached file; the sessions callback reads it and also
     * strips its session-id-0 entries.
     */
    private List<SlideDeck> temp;
    /**
     * Session id to decks, kept in insertion order and handed to the adapter; key 0 gathers decks
     * whose session id is 0.
     */
    private LinkedHashMap<Integer,ArrayList<SlideDeck>> slideDecks;
    /**
     * Sessions with at least one matching deck, in schedule order, each holding its deck count
     * through setQuestions.
     */
    private List<Session> slideDecksSessions;
    private ProgressDialog progressDialog;
    private LinearLayout noDataLL;
    private TextView noDataText;
    private View noDataImg;
    /**
     * Set before each request and cleared in the onError handlers; the retry buttons check it so
     * repeated taps start only one request.
     */
    private boolean loading=false;
    /**
     * Binds the three views that showNoData and hideNoData use, so it has to run before either of
     * them is called.
     */
    private void initNoData(View v){
        noDataLL=(LinearLayout) v.findViewById(R.id.element_user_company_text);
        noDataImg=v.findViewById(R.id.mail_layout);
        noDataText=(TextView) v.findViewById(R.id.mail_place);
    }

    /**
     * Shows the container and either shows the image or sets it to GONE so it takes no space; the
     * label is set from a string resource.
     */
    public void showNoData(String text,boolean showImg){

        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
        noDataText.setText(R.string.news_title);
    }

    public void hideNoData(){
        noDataLL.setVisibility(View.GONE);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.notification_template_big_media, container, false);
        // The legend link works only when COLOR_CAT_COUNT is positive; otherwise both the link and
        // the open_graph view are hidden.
        if(PreferencesUtil.getInt("COLOR_CAT_COUNT")>0){
            ((TextView) v.findViewById(com.facebook.R.id.page)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
                }
            });
        }else{
            v.findViewById(com.facebook.R.id.open_graph).setVisibility(View.GONE);
            ((TextView) v.findViewById(com.facebook.R.id.page)).setVisibility(View.GONE);
        }
        ListView list=(ListView) v.findViewById(R.id.underline);
        adapter=  new SlideDecsSessionsListAdapter(getSherlockActivity(),false);
        // The cast requires the host to be MainActivity; a non-null contentDetails switches the
        // adapter to its xlarge mode.
        MainActivity main=(MainActivity) getActivity();
        if(main.contentDetails!=null)
            adapter.xlarge=true;
        list.setAdapter(adapter);
        // The collections are created before loadData because the response callbacks clear and
        // fill them.
        sessions=new ArrayList<>();
        temp=new ArrayList<>();
        slideDecks=new LinkedHashMap<>();
        slideDecksSessions=new ArrayList<>();
        // Must come before loadData, since a failing request or empty response calls showNoData.
        initNoData(v);
        loadData();
        return v;
    }




    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Second step of the chain: parses the schedule and joins it with the decks already held in
     * temp.
     */
    private class SessionsWebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public SessionsWebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            sessions = parser.getSessionList(response, true);

            // Both are cleared so a repeated response, from a retry or a cached file, rebuilds the
            // grouping instead of appending to it.
            slideDecks.clear();
            slideDecksSessions.clear();
            int i;
            // First pass puts every deck with session id 0 under key 0 of the map.
            for (i = 0; i < temp.size(); i++) {
                Log.d("SLIDES",temp.get(i).getName()+"  "+temp.get(i).getSessionId());
                if (temp.get(i).getSessionId() == 0) {
                    if(!slideDecks.containsKey(0))
                        slideDecks.put(0, new ArrayList<SlideDeck>());
                    slideDecks.get(0).add(temp.get(i));
                    if(slideDecksSessions.size()>0&&slideDecksSessions.get(0).getId()==0)
                        slideDecksSessions.get(0).setQuestions(slideDecksSessions.get(0).getQuestions()+1);
                }

            }

            // temp is rebuilt without the id-0 decks so the join below only sees decks tied to a
            // session; temp stays changed, so a later pass over the same list puts nothing under
            // key 0.
            List<SlideDeck> tempRemove = new ArrayList<SlideDeck>(temp);
            temp.clear();
            for (i = 0; i < tempRemove.size(); i++) {
                if (tempRemove.get(i).getSessionId() != 0)
                    temp.add(tempRemove.get(i));
            }
            // Example: sessions 5 and 7, decks with ids 5, 5, 0 and 9 give map 0 to one deck and 5
            // to two decks, and a list holding only session 5 with count 2; the id-9 deck matches
            // no session and is dropped.
            for(Session s:sessions){
                for(SlideDeck sd:temp){
                    if (s.getId()== sd.getSessionId()) {
                        if(!slideDecks.containsKey(s.getId()))
                            slideDecks.put(s.getId(), new ArrayList<SlideDeck>());
                        slideDecks.get(s.getId()).add(sd);
                        // An already added session has its count raised by finding it again by id;
                        // a new one starts at 1.
                        if(slideDecksSessions.contains(s)){
                            for(i=0;i<slideDecksSessions.size();i++){
                                if(slideDecksSessions.get(i).getId()==s.getId())
                                    slideDecksSessions.get(i).setQuestions(slideDecksSessions.get(i).getQuestions()+1);
                            }
                        }else{
                            s.setQuestions(1);
                            slideDecksSessions.add(s);
                        }

                    }
                }


            }

            Log.e("SLIDES",slideDecksSessions.size()+"");
            // The map may be non-empty only through key 0 while no session matched, so the result
            // of setItems decides the final no-data state below.
            boolean itemsShowed = adapter.setItems(slideDecksSessions);
            adapter.setHashMap(slideDecks);
            if(slideDecks.size()>0)
                hideNoData();
            else
                showNoData(getString(R.string.news_title), false);

            if(!itemsShowed)
                showNoData(getString(R.string.news_title), false);
            else{
                hideNoData();
                if(getActivity() instanceof MainActivity){
                    MainActivity main=(MainActivity) getActivity();

                    if(main.contentDetails!=null){
                        // A selected value of 0 picks the adapter's first session, otherwise its
                        // selected one; that session's decks are looked up by id in the map.
                        Session s=(SlideDecsSessionsListAdapter.selected==0)?adapter.getFirstSession():adapter.getSelectedSession();
                        adapter.fragment=new SessionSlideDecsFragment(s.getId(),s.getTitle());
                        ((SessionSlideDecsFragment)adapter.fragment).setList(slideDecks.get(s.getId()));
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, adapter.fragment).commit();
                    }
                }
            }
        }

        @Override
        public void onError(Exception exception) {
            // The dialog is dismissed and loading cleared first, so the retry button below can
            // start a new request.
            if (progressDialog != null)
                progressDialog.dismiss();
            loading=false;
            // A cached session.json is used in place of the response; only without it does the
            // error dialog appear.
            if(!readOfflineStateSessions()){
                showNoData(getString(R.string.news_title), false);
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(getActivity(),
                            "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.done));
                    dialog.setInfoText(getString(R.string.good));
                    dialog.setOkButtonText(getString(R.string.question_count_one));
                    dialog.setCancelButtonText(getString(R.string.attendee));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Retries the schedule request with both version parameters at 0, the
                            // same URL the deck callback builds.
                            if (!loading) {
                                loading = true;
                                if (progressDialog != null)
                                    progressDialog.show();

                                int sessionVer = 0;
                                int peopleVer = 0;
                                String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="
                                        + sessionVer + "&list_version_people=" + peopleVer;
                                loading = true;
                                WebServiceClient.doGet(url, new SessionsWebServiceCallback(url));

                                dialog.dismiss();
                            }
                        }
                    });
                }

            }




        }

    }

    /**
     * First step of the chain: parses the deck list and, when it is not empty, requests the
     * schedule.
     */
    private class SlideDecksWebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public SlideDecksWebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // temp is filled before the schedule request starts, because the sessions callback
            // reads it.
            temp = parser.getSlideDecks(response);
            // With no decks the schedule is never requested and the no-data view is shown.
            if (temp.size() > 0) {
                int sessionVer = 0;
                int peopleVer = 0;
                String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="
                        + sessionVer + "&list_version_people=" + peopleVer;
                loading = true;
                WebServiceClient.doGet(url, new SessionsWebServiceCallback(url));
            } else {
                showNoData(getString(R.string.news_title),false);
            }
        }

        @Override
        public void onError(Exception exception) {
            if (progressDialog != null)
                progressDialog.dismiss();
            loading=false;
            // A cached slidedecks.json continues the chain exactly as a received response would.
            if(!readOfflineStateSlideDecks()){
                showNoData(getString(R.string.news_title), false);
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(getActivity(),
                            getString(R.string.done), true, true);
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
                                if (progressDialog != null)
                                    progressDialog.show();

                                // Retrying restarts the whole chain from the deck request.
                                String url = NetworkUtils.SLIDE_DECKS_SERVICE;
                                loading = true;
                                WebServiceClient.doGet(url, new SlideDecksWebServiceCallback(url));

                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Starts the chain with the deck request; the decks must arrive before the schedule is joined
     * to them.
     */
    private void loadData() {
        String url = NetworkUtils.SLIDE_DECKS_SERVICE;
        loading = true;
        WebServiceClient.doGet(url, new SlideDecksWebServiceCallback(url));
    }

    /**
     * Returns true whenever session.json exists, even if an IOException stops the read early. In
     * that case the bytes read so far are parsed. The cached sessions are joined to the decks as a
     * received response is.
     */
    private boolean readOfflineStateSessions(){
        // Cached schedule file in the content directory from SDCardUtil.
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
        boolean success=false;
        File file = new File(filename);
        if(file.exists()) {

            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Reads in 1024-byte chunks until read returns -1.
                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
                        //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {

                }
                try {
                    fis.close();
                } catch (IOException ex) {

                }
                byte[] bytes = bos.toByteArray();
                // A fresh callback with no URL joins the cached bytes with the current temp list,
                // the same way as a network response.
                new SessionsWebServiceCallback(null).onResponseReceived(bytes);
                success=true;


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    /**
     * Returns true whenever slidedecks.json exists, even when it holds no decks. The schedule is
     * still fetched from the network, and if that request fails its onError falls back to
     * session.json.
     */
    private boolean readOfflineStateSlideDecks(){
        boolean success=false;
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/slidedecks.json";
        File file = new File(filename);
        try {
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
                        //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {

                }
                try {
                    fis.close();
                } catch (IOException ex) {

                }
                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                // Same handling as SlideDecksWebServiceCallback.onResponseReceived: request the
                // schedule when decks were found, otherwise show the no-data view.
                temp = parser.getSlideDecks(bytes);
                if (temp.size() > 0) {
                    int sessionVer = 0;
                    int peopleVer = 0;
                    String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="
                            + sessionVer + "&list_version_people=" + peopleVer;
                    loading = true;
                    WebServiceClient.doGet(url, new SessionsWebServiceCallback(url));
                } else {
                    showNoData(getString(R.string.news_title),false);
                }
                success= true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return success;
    }

}
