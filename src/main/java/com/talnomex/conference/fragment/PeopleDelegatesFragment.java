/*
 * Shows a list of people in two modes. One mode is a paged list of delegates fetched from a web
 * service; the other is a speakers list taken from PersonFactory. The user switches modes with two
 * action-bar tabs, or the mode is fixed by peopleType when the SEPARATE_PEOPLE preference is set.
 * loadPeople builds a page URL and a WebServiceCallback applies the response to attendeesLoaded,
 * advances page and feeds the adapter; the LoadMoreListView listener asks for later pages. The
 * flags loading, firstLoaded and isAttendees and the counter page are shared by the lifecycle
 * methods, the tab listener and the callbacks. Typing in the action-bar search field either
 * queries the search service for delegates or filters speakers by name locally.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonDelegateWithSectionListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PeopleDelegatesFragment
        extends MeetingFragment {

    /**
     * Value of peopleType for the paged delegate list; setPeopleType makes isAttendees true only
     * for this value.
     */
    public static final int ATTENDEES = 1;

    /**
     * Value of peopleType for the speakers list; onResume, onCreateView and setPeopleType compare
     * peopleType against it and ATTENDEES.
     */
    public static final int SPEAKERS = 2;

    /**
     * Set in onCreate, so it holds the most recently created instance.
     */
    public static PeopleDelegatesFragment staticPeople;

    /**
     * Chosen in setPeopleType: AttendeesStrategy for ATTENDEES, SpeakersStrategy for every other
     * value.
     */
    private PeopleTypeStrategy mStrategy;

    private View noDataImg;

    private TextView noDataText;

    private LinearLayout noDataLL;

    /**
     * Keeps peopleType and isAttendees in step; any value other than ATTENDEES, including 0 or
     * SPEAKERS, sets isAttendees to false.
     */
    @Override
    public void setPeopleType(int type) {
        LogUtil.logD("Setting people type " + type);
        peopleType = type;
        isAttendees = peopleType == ATTENDEES;
        if (isAttendees) {
            mStrategy = new AttendeesStrategy();
        } else {
            mStrategy = new SpeakersStrategy();
        }
        LogUtil.logD("Setting people isAttendees= " + isAttendees);
    }

    @Override
    public int getPeopleType() {
        return peopleType;
    }

    /**
     * Looks up the three views of the empty-state block; onCreateView calls this before anything
     * can call showNoData or hideNoData.
     */
    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
        noDataImg = v.findViewById(R.id.mail_layout);
        noDataText = (TextView) v.findViewById(R.id.mail_place);
    }

    /**
     * Shows the empty-state block with the given text, and its image only when showImg is true;
     * every caller in this class passes false.
     */
    @Override
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);

    }

    @Override
    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    private interface PeopleTypeStrategy {

        void requestPeople(int page, int limit);

        void onRequestedPeopleLoaded(List<Person> people);
    }

    private class AttendeesStrategy
            implements PeopleTypeStrategy {

        @Override
        public void requestPeople(int page, int limit) {

        }

        @Override
        public void onRequestedPeopleLoaded(List<Person> people) {

        }
    }

    private class SpeakersStrategy
            implements PeopleTypeStrategy {

        @Override
        public void requestPeople(int page, int limit) {

        }

        @Override
        public void onRequestedPeopleLoaded(List<Person> people) {

        }
    }

    ImageButton cancel;

    public EditText search;

    /**
     * Becomes true once the first delegate page has been applied, from the network or from the
     * offline file. While it is false, loadPeople shows the progress dialog and the tab, resume
     * and view-creation paths start a load.
     */
    public boolean firstLoaded = false;

    /**
     * Blocks overlapping delegate requests: loadPeople sets it, each finishing path of the current
     * callback clears it, and loadPeople(true) clears it so a forced reload can start.
     */
    private boolean loading;

    LinearLayout tabsLayout;

    private PersonDelegateWithSectionListAdapter adapter;

    /**
     * Page size sent to the service; a page with fewer entries than this marks the list as fully
     * loaded.
     */
    final int limit = 10;

    /**
     * Next page to request, counted from 1; it advances only after a page is applied and
     * loadPeople(true) resets it.
     */
    int page = 1;

    int type = 0;

    int peopleType = 0;

    LoadMoreListView list;

    private List<Person> speakers;

    RelativeLayout searchLayout;

    TabHost mTabHost;

    private ProgressDialog progressDialog;

    /**
     * Identity of the latest delegate request; WebServiceCallback ignores any response or error
     * whose callback is not this one.
     */
    private WebServiceCallback currentCallback;

    /**
     * setRetainInstance(true) keeps this instance, with its loaded lists and paging state, when
     * the activity is recreated. The dialog is built again in onCreateView because it belongs to
     * an activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logD("People fragment created " + this);

        setRetainInstance(true);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
        setHasOptionsMenu(true);
        staticPeople = this;

    }

    /**
     * Saves the typed text so onCreateOptionsMenu can put it back when the menu is rebuilt, unless
     * clearSearch is set.
     */
    @Override
    public void onPause() {
        searchString = search.getText().toString();
        super.onPause();
    }

    /**
     * Dismisses the dialog so a showing dialog does not outlive the window it was attached to.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Turns off the action-bar custom view, which holds the tabs or the search field, so it does
     * not stay on after this fragment leaves.
     */
    @Override
    public void onDetach() {
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        super.onDetach();
    }

    boolean isAttendees = true;

    /**
     * Set on each attach; the next onCreateOptionsMenu empties the search box once instead of
     * restoring searchString, then clears this flag.
     */
    boolean clearSearch = false;

    @Override
    public void onAttach(Activity activity) {
        clearSearch = true;
        super.onAttach(activity);
    }

    String searchString = "";

    /**
     * Static, so all instances share it; when true, onCreateOptionsMenu puts the search field in
     * place of the tabs.
     */
    public static boolean searchEnabled = false;

    /**
     * Static pending search text; searchTag and onResume use it as the search string and reset it
     * to empty.
     */
    public static String tagClick = "";

    /**
     * Moves a pending tag into searchString and turns on search mode. The menu rebuild then puts
     * that text into the search box, and the text watcher runs searchPeople with it.
     */
    @Override
    public void searchTag() {

        if (!tagClick.equalsIgnoreCase("")) {
            searchString = tagClick;
            tagClick = "";
            searchEnabled = true;
            getSherlockActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        if (!tagClick.equalsIgnoreCase("")) {
            searchString = tagClick;
            tagClick = "";
            searchEnabled = true;
            getSherlockActivity().invalidateOptionsMenu();
        }

        // With SEPARATE_PEOPLE set, there are no tabs and the type is fixed by peopleType; a
        // peopleType equal to neither constant leaves the action bar and list unchanged here.
        if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
            if (peopleType == ATTENDEES) {
                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.create_account_title));
                switchPeople(false);
                isAttendees = true;
                list.setAllLoaded(false);
                list.setOnLoadMoreListener(lOnLoadMore);
                if (!firstLoaded) {
                    loadPeople();
                }
                list.setAllLoaded(false);
            } else if (peopleType == SPEAKERS) {
                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSherlockActivity().getSupportActionBar().setTitle(
                        StringManager.getString(getSherlockActivity(), "speakers"));
                switchPeople(true);
                isAttendees = false;
                // The speakers list is complete in memory, so marking it all loaded keeps the list
                // from asking for more pages.
                list.setAllLoaded(true);
            }
        } else {
            // look for tabs
            tabsLayout =
                    (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.calendar_appointment_details,
                            null);
            // Builds two tabs in the action bar. The delegates tab is added first and the speakers
            // tab second, so tab index 0 or 1 matches isAttendees below.
            getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
            getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
            mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
            mTabHost.setup();

            String speakers = StringManager.getString(getSherlockActivity(), "speakers");
            TabHost.TabSpec speakersSpec = mTabHost.newTabSpec(speakers);

            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View speakersTabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
            TextView speakersText = (TextView) speakersTabView.findViewById(R.id.ll_logo_confrenz_bg);
            speakersText.setText(speakers);
            speakersSpec.setIndicator(speakersTabView);
            speakersSpec.setContent(android.R.id.tabcontent);
            TabHost.TabSpec titleSpec = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.create_account_title));
            View titleTabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
            TextView titleText = (TextView) titleTabView.findViewById(R.id.ll_logo_confrenz_bg);
            titleText.setText(R.string.create_account_title);
            titleSpec.setIndicator(titleTabView);
            titleSpec.setContent(android.R.id.tabcontent);
            mTabHost.addTab(titleSpec);
            mTabHost.addTab(speakersSpec);
            ActionBarUtil.setTabTheme(mTabHost);

            if (isAttendees) {
                mTabHost.setCurrentTab(0);
            } else {
                mTabHost.setCurrentTab(1);
            }

            // Recognises the delegates tab by comparing its tag with the same string used to
            // create it; any other tag is treated as the speakers tab. The menu is rebuilt so the
            // refresh and cancel items follow the new isAttendees.
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if (tabId.equalsIgnoreCase(getSherlockActivity().getString(R.string.create_account_title))) {
                        switchPeople(false);
                        isAttendees = true;
                        list.setAllLoaded(false);
                        list.setOnLoadMoreListener(lOnLoadMore);
                        if (!firstLoaded) {
                            loadPeople();
                        }
                        list.setAllLoaded(false);
                    } else {
                        switchPeople(true);
                        isAttendees = false;
                        list.setAllLoaded(true);
                    }
                    getSherlockActivity().invalidateOptionsMenu();
                }
            });
            getSherlockActivity().invalidateOptionsMenu();
        }

        super.onResume();
    }

    /**
     * Runs again each time the view is recreated while the instance is retained. A fresh dialog is
     * shown if a first load is still pending, so the user still sees progress after, for example,
     * a rotation. The host must be a MainActivity, and a non-null contentDetails switches the
     * adapter to its xlarge layout. Afterwards the delegate list is applied and, if nothing has
     * loaded yet, its first page is requested. For speakers in SEPARATE_PEOPLE mode, onResume then
     * switches the list back to speakers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logD("onCreateView isAttendees" + isAttendees);

        View v = inflater.inflate(R.layout.item_gallery, container, false);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
        if (loading && !firstLoaded) {
            progressDialog.show();
        }

        speakers = PersonFactory.getSpeakers();
        initNoData(v);
        list = (LoadMoreListView) v.findViewById(R.id.SRC_OUT);
        adapter = new PersonDelegateWithSectionListAdapter(getActivity());

        MainActivity main = (MainActivity) getActivity();
        if (main.contentDetails != null) {
            adapter.xlarge = true;
        }

        list.setAdapter(adapter);
        if (getPeopleType() == SPEAKERS) {
            adapter.setItems(speakers, true);
        }

        if (speakers.size() > 0) {
            hideNoData();
        } else {
            showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
        }
        // delegates loading

        System.err.println("!allLoaded");
        list.setOnLoadMoreListener(lOnLoadMore);

        switchPeople(false);
        list.setAllLoaded(false);
        list.setOnLoadMoreListener(lOnLoadMore);
        if (!firstLoaded) {
            loadPeople();
        }
        list.setAllLoaded(false);

        return v;
    }

    /**
     * Rebuilt on every invalidateOptionsMenu. Refresh is visible only for delegates, and the
     * disabled cancel item only for speakers. In search mode the search layout replaces the tabs,
     * earlier search results are cleared so the empty state shows until a response arrives, and
     * the keyboard is forced open. Otherwise the tabs and the list for the current tab are
     * restored and the keyboard is hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        searchLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.calendar_add_appointment, null);
        menu.findItem(R.id.private_messages_list).setIcon(ActionBarUtil.getSearchIcon());
        MenuItem refresh = menu.findItem(R.id.private_messages_search).setIcon(ActionBarUtil.getRefreshIcon());
        MenuItem cancelItem = menu.findItem(R.id.private_messages_cancel).setIcon(R.drawable.ic_add_white_36dp);

        if (isAttendees) {
            refresh.setVisible(true);
            cancelItem.setVisible(false);
        } else {
            refresh.setVisible(false);
            cancelItem.setVisible(true);
        }

        cancelItem.setEnabled(false);

        search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);
        if (searchEnabled) {
            refresh.setVisible(false);
            cancelItem.setVisible(false);
            getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
            getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            menu.findItem(R.id.private_messages_list).setVisible(false);
            attendeesSearched.clear();
            if (adapter != null) {
                adapter.setItems(attendeesSearched, false);
            }
            if (attendeesSearched.size() > 0) {

                hideNoData();
            } else {
                showNoData(getSherlockActivity().getString(R.string.news), false);
            }

            search.requestFocus();
            InputMethodManager inputManager =
                    (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(search, InputMethodManager.SHOW_FORCED);

        } else {
            getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
            getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            menu.findItem(R.id.private_messages_list).setVisible(true);
            if (adapter != null) {
                if (isAttendees) {
                    adapter.setItems(attendeesLoaded, false);

                    if (attendeesLoaded.size() > 0) {
                        hideNoData();
                    } else {
                        showNoData(getSherlockActivity().getString(R.string.news), false);
                    }
                } else {
                    adapter.setItems(speakers, true);

                    if (speakers.size() > 0) {
                        hideNoData();

                    } else {
                        showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
                    }
                }
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
        cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);

        ActionBarUtil.setEditTextTheme(search, 1);
        cancel.setImageResource(ActionBarUtil.getXIcon());
        cancel.setVisibility(View.GONE);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the box also fires the text watcher, so searchPeople runs with an empty
                // string.
                search.setText("");

                InputMethodManager imm =
                        (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        });
        if (clearSearch) {
            search.setText("");
        }
        // The watcher is attached before searchString is written back below, so restoring text
        // also runs a search.
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchPeople(editable.toString());
            }
        });
        // Restores the saved text and puts the cursor after its last character, e.g. after "ann"
        // at position 3.
        if (clearSearch) {
            clearSearch = false;
        } else {
            search.setText(searchString);
            Editable text = search.getText();
            Selection.setSelection(text, text.length());
        }

    }

    /**
     * The refresh item reloads delegates from page 1 through loadPeople(true). The search item
     * turns on search mode and rebuilds the menu so the search field appears.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        InputMethodManager imm = (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (item.getItemId()) {
            case android.R.id.home:
                ok = super.onOptionsItemSelected(item);
                break;
            case R.id.action_menu_divider:
                ok = super.onOptionsItemSelected(item);
                break;
            case R.id.private_messages_search:
                loadPeople(true);
                break;
            case R.id.private_messages_list:
                searchEnabled = true;
                getSherlockActivity().invalidateOptionsMenu();
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    /**
     * Relies on search having been created by onCreateOptionsMenu.
     */
    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Does nothing until onCreateView has created the adapter and loaded speakers. When
     * MainActivity has a contentDetails pane, it also opens the first entry whose isCategory() is
     * false in the R.id.SRC container and returns early. For example, with speakers [category, id
     * 7, id 9] it opens id 7. When every entry is a category, no profile opens but the method
     * still returns. Delegates are passed through the static ProfileFragment.attendee field with
     * -5 as the id.
     */
    @Override
    public void switchPeople(boolean isSpeakers) {
        if ((adapter != null) && (speakers != null)) {
            if (isSpeakers) {
                adapter.setItems(speakers, isSpeakers);
                if (speakers.size() > 0) {
                    hideNoData();

                    if (getActivity() instanceof MainActivity) {
                        MainActivity main = (MainActivity) getActivity();
                        if (main.contentDetails != null) {
                            int speakerId = -1;
                            for (Person p : speakers) {
                                if (!p.isCategory()) {
                                    speakerId = p.getId();
                                    break;
                                }
                            }
                            if (speakerId >= 0) {
                                ProfileFragment fragment = new ProfileFragment(speakerId);
                                fragment.peopleFragment = this;
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                            }
                            return;
                        }
                    }

                } else {
                    showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
                }
            } else {
                adapter.setItems(attendeesLoaded, isSpeakers);
                if (attendeesLoaded.size() > 0) {
                    hideNoData();
                    if (getActivity() instanceof MainActivity) {
                        MainActivity main = (MainActivity) getActivity();
                        if (main.contentDetails != null) {

                            boolean found = false;
                            for (Person p : attendeesLoaded) {
                                if (!p.isCategory()) {
                                    ProfileFragment.attendee = p;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                ProfileFragment fragment = new ProfileFragment(-5);
                                fragment.peopleFragment = this;
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                            }
                            return;
                        }
                    }
                } else {
                    showNoData(getSherlockActivity().getString(R.string.news), false);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public PeopleDelegatesFragment() {
        super();
    }

    /**
     * A refresh clears loading, firstLoaded and page so the next request is page 1, with the
     * progress dialog, and replaces attendeesLoaded. A reply to any earlier request is then
     * ignored, because loadPeople installs a new currentCallback.
     */
    @Override
    public void loadPeople(boolean refreshAll) {
        System.err.println("dsad refresh loadpeople");
        if (refreshAll) {
            loading = false;
            firstLoaded = false;
            page = 1;
            list.setAllLoaded(false);
        }

        loadPeople();
    }

    /**
     * Requests the next page of delegates from the web service.
     */
    @Override
    public void loadPeople() {
        LogUtil.logD("isAttendees " + isAttendees);
        // Nothing is requested for speakers or while another delegate request is in flight; the
        // dialog is shown only before the first page. For example, page 2 builds
        // "?page=2&limit=10&person_type=delegate".
        if ((isAttendees) && !loading) {
            loading = true;
            if (!firstLoaded) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    System.err.println("progress show");
                }
                progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
            }

            String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=" + PERSON_TYPE;
            currentCallback = new WebServiceCallback(url);
            WebServiceClient.doGet(url, currentCallback);
        }
    }

    /**
     * Keeps its URL so the retry button can request the same page again.
     */
    private class WebServiceCallback
            implements WebServiceClient.IWebserviceCallback {

        String url;

        public WebServiceCallback(String aUrl) {
            url = aUrl;
        }

        ByteArrayInputStream stream = null;

        @Override
        public void onResponseReceived(byte[] response) {
            if (this != currentCallback) {
                return;
            }
            // Dismissed for any current response, valid or not.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                System.err.println("progress dismiss");
            }

            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                // Only page 1 is passed with the save flag, under the same "/delegates.json"
                // suffix that readOfflineState reads.
                boolean shouldSaveResult = page == 1;
                List<Person> resultList =
                        parser.getPeopleSearch(response, shouldSaveResult, "/" + PERSON_TYPE + "s.json");
                if (isAttendees) {
                    if (page == 1) {
                        attendeesLoaded = resultList;
                    } else {
                        attendeesLoaded.addAll(resultList);
                    }
                    adapter.setItems(attendeesLoaded, false);

                    if (attendeesLoaded.size() > 0) {

                        hideNoData();
                    } else {
                        showNoData(getSherlockActivity().getString(R.string.news), false);
                    }
                    list.onLoadMoreComplete();

                    // With limit 10, a page of 7 marks the list complete; a full page of 10 allows
                    // one more request, which may return 0.
                    if (resultList.size() < limit) {
                        list.allLoaded();
                    }
                    // page advances only here, after an attendee page was applied. Page
                    // 1 replaced attendeesLoaded and later pages append to it.
                    page++;
                    loading = false;
                    if (!firstLoaded) {
                        firstLoaded = true;
                    }
                } else {
                    // The user switched to speakers before the reply came: the page is dropped
                    // without advancing page, so the same page is requested again later.
                    loading = false;
                    list.onLoadMoreComplete();
                }

            } else {
                // if there are connection Error
                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                loading = false;
                list.onLoadMoreComplete();
            }
        }

        /**
         * The offline file and the retry dialog are used only while the list is empty. Otherwise
         * the load-more state is ended and page is kept, so the next scroll retries the same page.
         */
        @Override
        public void onError(Exception exception) {

            LogUtil.logD("WebServiceCallback on error");
            if (this != currentCallback) {
                return;
            }
            if (exception instanceof Exception) {

                if (adapter.getCount() == 0) {
                    loading = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        System.err.println("progress dismiss");
                    }

                    if (!readOfflineState()) {
                        WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                        dialog.show();
                        dialog.setTitle(getString(R.string.done));
                        dialog.setInfoText(getString(R.string.good));
                        dialog.setOkButtonText(getString(R.string.question_count_one));
                        dialog.setCancelButtonText(getString(R.string.attendee));
                        dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The loading guard keeps repeated taps, or a load already started
                                // elsewhere, from sending duplicate requests. The new callback
                                // becomes current, so only its reply is applied.
                                if (!loading) {
                                    loading = true;
                                    progressDialog.show();
                                    currentCallback = new WebServiceCallback(url);
                                    WebServiceClient.doGet(url, currentCallback);
                                    dialog.dismiss();
                                }
                            }
                        });
                    }

                } else {
                    loading = false;
                    list.onLoadMoreComplete();
                }

            }
        }
    };

    /**
     * Reads the cached delegate file in 1024-byte chunks and parses it without saving. It applies
     * the result the same way a network page is applied, including advancing page. It returns
     * false when the file does not exist or cannot be opened. An IOException while reading ends
     * the loop, and the bytes read up to that point are parsed.
     */
    private boolean readOfflineState() {
        boolean success = false;

        String filename = SDCardUtil.getContentDir(App.getContext()) + "/" + PERSON_TYPE + "s.json";

        File file = new File(filename);
        boolean exists = file.exists();

        try {
            if (exists) {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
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

                List<Person> attendees = parser.getPeopleSearch(bytes, false, "/" + PERSON_TYPE + "s.json");

                success = true;
                if (page == 1) {
                    attendeesLoaded = attendees;
                } else {
                    attendeesLoaded.addAll(attendees);
                }
                adapter.setItems(attendeesLoaded, false);

                if (attendeesLoaded.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getSherlockActivity().getString(R.string.news), false);
                }

                list.onLoadMoreComplete();

                if (attendees.size() < limit) {
                    list.allLoaded();
                }
                page++;
                loading = false;
                if (!firstLoaded) {
                    firstLoaded = true;
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Each reply it receives replaces attendeesSearched. Unlike WebServiceCallback, it does not
     * compare itself with a current request, so replies are applied in arrival order.
     */
    private class SearchWebServiceCallback
            implements WebServiceClient.IWebserviceCallback {

        String url;

        public SearchWebServiceCallback(String aUrl) {
            url = aUrl;
        }

        ByteArrayInputStream stream = null;

        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {

                List<Person> resultList = parser.getPeopleSearch(response, false, "/" + PERSON_TYPE + "s.json");

                attendeesSearched.clear();
                attendeesSearched.addAll(resultList);
                adapter.setItems(attendeesSearched, false);

                if (attendeesSearched.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getSherlockActivity().getString(R.string.news), false);
                }

            } else {
                // if there are connection Error
                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof Exception) {
                if (adapter.getCount() == 0) {

                    WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.done));
                    dialog.setInfoText(getString(R.string.good));
                    dialog.setOkButtonText(getString(R.string.question_count_one));
                    dialog.setCancelButtonText(getString(R.string.attendee));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retries with the same search URL and a new callback.
                            WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
                            dialog.dismiss();
                        }
                    });

                }
            }
        }
    };

    /**
     * Does nothing outside search mode. Delegates are searched on the server with UTF-8 URL
     * encoding; for example, "Ann Lee" becomes "Ann+Lee". If encoding fails, the raw text is sent.
     * Speakers are matched locally by case-insensitive substring of "first last": "n l" matches
     * "Ann Lee", and an empty query matches every entry.
     */
    private void searchPeople(String search) {
        if (searchEnabled) {

            if (isAttendees) {
                String searchText = search;
                try {
                    searchText = URLEncoder.encode(search, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
                WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
            } else {
                // search in speakers
                String query = search.toLowerCase();
                List<Person> foundSpeakers = new ArrayList<Person>();
                for (Person speaker : speakers) {
                    String fullName = speaker.getFirstName() + " " + speaker.getLastName();
                    if (fullName.toLowerCase().contains(query)) {
                        foundSpeakers.add(speaker);
                    }
                }

                adapter.setItems(foundSpeakers, true);
                if (foundSpeakers.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
                }
            }
        }
    }

    /**
     * Called by LoadMoreListView. When online, it shows the online state and fetches the next
     * delegate page unless one is already loading. When offline, it shows the offline state, but
     * only for delegates.
     */
    private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            System.err.println("onLoadMore");

            if (isOnline()) {
                list.displayOnlineInfo();
                if (!loading) {
                    if (isAttendees) {
                        loadPeople();
                    }
                }
            } else {
                if (isAttendees) {
                    list.DisplayOfflineInfo();
                }
            }
        }
    };

    /**
     * A network that is still connecting counts as online.
     */
    @Override
    public boolean isOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Used as the person_type query value and as the cache file name: "/" + "delegate" + "s.json"
     * gives "/delegates.json".
     */
    public static final String PERSON_TYPE = "delegate";

    /**
     * Retained across view recreation; page 1 replaces it and later pages append to it, and the
     * adapter is handed this same list.
     */
    List<Person> attendeesLoaded = new ArrayList<Person>();

    /**
     * Cleared and refilled from each search reply, and cleared whenever the menu enters search
     * mode.
     */
    List<Person> attendeesSearched = new ArrayList<Person>();
}
