/*
 * Lists the poll sessions open for feedback and, when the hosting MainActivity has a non-null
 * contentDetails, shows the picked session's SessionPollFragment in the R.id.SRC container. Each
 * onResume shows a progress dialog and starts a schedule request through WebServiceClient.
 * ScheduleWebServiceCallback parses the reply with JSonParser, keeps the sessions whose
 * isInFeedback is true and passes them to the shared adapter. When the request fails, the callback
 * reads a session.json file from the content directory, and only if that file is missing does it
 * show the empty state and a retry dialog. onCreateView must run before any callback, because it
 * creates the adapter and the empty-state views the callbacks use.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.talnomex.conference.adapter.QuestionSessionsListAdapter;
import com.talnomex.conference.model.Session;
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

public class PollsFragment extends SherlockFragment {

    /**
     * Holds the full parsed list from the network or the offline file, before filtering, and is
     * replaced on every load.
     */
    private List<Session> sessions;
    /**
     * Created in onCreateView and shared with the callbacks, which fill it, set its selection and
     * store the detail fragment on it.
     */
    public QuestionSessionsListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Set by refresh, and only its sign is read: zero or more makes the next successful load keep
     * the adapter's current selection. It then goes back to -1.
     */
    int tabAfterRefresh = -1;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    /**
     * True while a request is running, so repeated taps on the retry button start only one new
     * request.
     */
    private boolean loading = false;

    public PollsFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    /**
     * Must run before showNoData or hideNoData, which use these three views directly.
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

    /**
     * Detaching and reattaching rebuilds the view and leads to onResume, which reloads the data.
     * Because commit only schedules the transaction, the tab number is stored before that reload
     * reads it.
     */
    public void refresh(int tabNumber) {
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        tabAfterRefresh = tabNumber;

    }

    @Override
    public void onResume() {
        // Dismisses any dialog left from an earlier resume before a new one replaces the
        // reference.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
        // A new request starts on every resume, including the one that follows refresh.
        loadData();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_template_big_media, container, false);
        // The legend link works only when the COLOR_CAT_COUNT preference is positive; otherwise it
        // and the open_graph view are hidden.
        if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0) {
            ((TextView) v.findViewById(com.facebook.R.id.page)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
                }
            });
        } else {
            v.findViewById(com.facebook.R.id.open_graph).setVisibility(View.GONE);
            ((TextView) v.findViewById(com.facebook.R.id.page)).setVisibility(View.GONE);
        }
        initNoData(v);
        ListView list = (ListView) v.findViewById(R.id.underline);

        adapter = new QuestionSessionsListAdapter(getActivity(), false, true);

        // The cast requires a MainActivity host; a non-null contentDetails sets the adapter's
        // xlarge flag.
        MainActivity main = (MainActivity) getActivity();
        if (main.contentDetails != null) {
            adapter.xlarge = true;
        }
        list.setAdapter(adapter);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    /**
     * Both versions are fixed at 0, so the request is always SCHEDULE_SERVICE followed by
     * ?list_version_session=0&list_version_people=0.
     */
    private void loadData() {

        int attendeeVersion = 0;
        int sessionVersion = 0;
        String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVersion + "&list_version_people=" + attendeeVersion;
        loading = true;
        WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));
    }

    /**
     * Handles one schedule request; the retry button creates a new instance for each new attempt.
     */
    private class ScheduleWebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;

        public ScheduleWebServiceCallback(String url) {
            this.url = url;
        }


        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();

            // Only this network path passes true as the second argument; the offline path calls
            // the one-argument form.
            sessions = parser.getSessionList(response, true);

            List<Session> sessionsInFeedback = new ArrayList<Session>();
            for (Session s : sessions) {
                if (s.isInFeedback()) {
                    sessionsInFeedback.add(s);
                }
            }

            // setItems reports whether anything is shown, and false switches the screen to the
            // empty-state text.
            boolean itemsShowed = adapter.setItems(sessionsInFeedback);
            if (!itemsShowed) {
                showNoData("No Sessions Available", false);
            } else {
                hideNoData();

                if (getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();
                    if (main.contentDetails != null) {
                        // Picks the default only when refresh has not set a tab number.
                        if (tabAfterRefresh < 0) {
                            // select the first entry that is not a category header
                            adapter.selected = 0;
                            // For items [category, category, session] the loop stops at index 2,
                            // so selected becomes 2; if every item is a category, selected ends at
                            // the item count.
                            for (Session s : adapter.items) {
                                if (s.isCategory()) {
                                    adapter.selected++;
                                } else {
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }

                        // Index 0 goes through getFirstSession and any other index through
                        // getSelectedSession.
                        Session session = adapter.selected == 0 ?
                                adapter.getFirstSession() : adapter.getSelectedSession();
                        // The new detail fragment is stored on the adapter and replaces whatever
                        // R.id.SRC held.
                        adapter.fragment = new SessionPollFragment(session.getId(), session.getTitle());

                        main.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.SRC, adapter.fragment)
                                .commit();

                        // Reset so the next load that no refresh asked for picks the default row
                        // again.
                        tabAfterRefresh = -1;
                    }
                }
            }

            progressDialog.dismiss();

        }

        @Override
        public void onError(Exception exception) {
            // loading is cleared before the offline attempt, so a later retry tap is accepted.
            progressDialog.dismiss();
            loading = false;
            // When the cached file is read, its sessions are shown and no error dialog appears.
            if (readOfflineState()) {
                return;
            }
            showNoData("No Sessions Available", false);
            // True for any non-null exception, so every failure that the file cannot cover gets
            // the retry dialog.
            if (exception instanceof Exception) {
                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();

                dialog.setTitle(getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));
                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));
                // The OK button repeats the loadData request with a new callback and shows the
                // current progress dialog again.
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While a request is running, the tap does nothing and the dialog stays
                        // open.
                        if (!loading) {
                            loading = true;
                            progressDialog.show();
                            int attendeeVersion = 0;
                            int sessionVersion = 0;
                            String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVersion + "&list_version_people=" + attendeeVersion;
                            loading = true;
                            WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));
                            dialog.dismiss();
                        }


                    }
                });


            }
        }
    }

    /**
     * Returns true whenever session.json exists and opens, even if it gives no feedback sessions.
     * Returns false when the file is absent or cannot be opened.
     */
    private boolean readOfflineState() {
        String jsonFilePath = SDCardUtil.getContentDir(App.getContext()) + "" + "/session.json";
        File jsonFile = new File(jsonFilePath);
        if (jsonFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(jsonFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int readNum;
                // Copies the file in 1024-byte chunks: a 2500-byte file is read as 1024, 1024 and
                // 452 bytes before read returns -1.
                byte[] buf = new byte[1024];
                try {
                    while ((readNum = fis.read(buf)) != -1) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");

                    }
                } catch (IOException e) {
                    // keep whatever was read before the failure
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // nothing more to do
                    }
                }
                // After a read error this holds only the bytes copied before it, and those are
                // parsed as they are.
                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                sessions = parser.getSessionList(bytes);

                List<Session> sessionsInFeedback = new ArrayList<Session>();
                for (Session s : sessions) {
                    if (s.isInFeedback()) {
                        sessionsInFeedback.add(s);
                    }
                }

                boolean itemsShowed = adapter.setItems(sessionsInFeedback);
                if (!itemsShowed) {
                    // An empty offline result shows the no_favorites string, not the network
                    // path's text.
                    showNoData(getSherlockActivity().getString(R.string.no_favorites), false);
                } else {
                    hideNoData();
                }
                return true;

            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }

        }
        return false;
    }

}
