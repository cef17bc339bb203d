/*
 * Shows a conference's people in two groups: speakers, taken from PersonFactory and held in
 * memory, and attendees, fetched from a web service one page at a time. loadPeople builds a paged
 * request, and WebServiceCallback either replaces attendeesLoaded (page 1) or appends to it, then
 * advances page and marks the list fully loaded when a page comes back short. Search goes to a
 * remote search service for attendees and filters speaker names locally, and closing it restores
 * the full list of the current group. When a failed request leaves the list empty,
 * readOfflineState loads a cached attendees file from the content directory. The fields loading,
 * firstLoaded, page and isAttendees are shared by the callbacks and lifecycle methods, and the
 * static tagClick and searchEnabled carry a pending tag search into the next options menu build.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.HomeAppCompatActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapterMeeting;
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

public class PeopleFragmentMeeting extends Fragment  {

    /**
     * Values for peopleType; setPeopleType derives isAttendees from them, and onResume and
     * onCreateView compare against them.
     */
    public static final int SPEAKERS = 2;
    public static final int ATTENDEES = 1;
    /**
     * Static flag that gates searchPeople; the SearchView open/close listener sets and clears it,
     * and a pending tag turns it on.
     */
    public static boolean searchEnabled = false;
    /**
     * Pending tag text; onResume or searchTag copy it into searchString and reset it to "", so
     * each tag is used once.
     */
    public static String tagClick = "";
    /**
     * Holds the most recently created instance, assigned in onCreate.
     */
    public static PeopleFragmentMeeting staticPeople;
    public EditText search;
    TabHost mTabHost;
    LinearLayout tabsLayout;
    LoadMoreListView list;
    ImageButton cancel;
    SearchView searchView;
    /**
     * Page size sent as the limit parameter in both paging and search URLs; the callbacks test for
     * a short page against the literal 10, which equals this value.
     */
    final int limit = 10;
    /**
     * Becomes true once the first attendee page (or the cached file) has been shown; while false,
     * loadPeople shows the progress dialog and onResume and the tab listener start a load.
     */
    public boolean firstLoaded = false;
    /**
     * Number of the next attendee page to request, starting at 1; page 1 replaces attendeesLoaded,
     * and later pages are appended.
     */
    int page = 1;
    /**
     * Selects the group on screen, and with it which list the adapter gets, whether loads and
     * remote searches run, and which menu icon is visible.
     */
    boolean isAttendees = true;
    boolean clearSearch = false;
    /**
     * Query waiting to be applied; filled from the search field in onPause or from a tag, and
     * consumed in onCreateOptionsMenu.
     */
    String searchString = "";
    List<Person> speakers;
    int type = 0;
    public int peopleType = 0;
    /**
     * Every attendee page received so far, in order; this is the list restored when a search is
     * cleared or closed.
     */
    List<Person> attendeesLoaded = new ArrayList<Person>();
    /**
     * Result of the last remote search, kept apart from attendeesLoaded so ending a search can
     * restore the paged list unchanged.
     */
    List<Person> attendeesSearched = new ArrayList<Person>();
    private ProgressDialog progressDialog;
    private PersonWithSectionListAdapterMeeting adapter;
    /**
     * True while an attendee page request is in flight; loadPeople and the reload dialog check it
     * so only one page request runs at a time.
     */
    private boolean loading;

    /**
     * Called by the list when the user reaches its end. When online, it requests the next attendee
     * page unless a request is pending or speakers are shown. When offline, it only asks the list
     * to show offline info, and only for attendees.
     */
    private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {

        @Override
        public void onLoadMore() {
            System.err.println("onLoadMore");


            if (isOnline()) {
                list.displayOnlineInfo();
                if (!loading && isAttendees) {

                    loadPeople();
                }
            } else {
                if (isAttendees) {
                    list.DisplayOfflineInfo();
                }
            }
        }
    };
    /**
     * No-data panel views, looked up in initNoData; showNoData and hideNoData need onCreateView to
     * have run first.
     */
    private View noDataImg;
    private LinearLayout noDataLL;
    private TextView noDataText;

    /**
     * Any type other than ATTENDEES leaves isAttendees false, so for example setPeopleType(1)
     * shows attendees while setPeopleType(2) or setPeopleType(0) shows speakers.
     */
    public void setPeopleType(int type) {
        LogUtil.logD("Setting people type " + type);
        this.peopleType = type;
        isAttendees = peopleType == ATTENDEES;
        if (isAttendees) {
            mStrategy = new AttendeesStrategy();
        } else {
            mStrategy = new SpeakersStrategy();
        }
        LogUtil.logD("Setting people isAttendees= " + isAttendees);
    }

    public int getPeopleType() {
        return peopleType;
    }

    private interface PeopleTypeStrategy {
        void requestPeople(int page, int limit);

        void onRequestedPeopleLoaded(List<Person> result);
    }

    private class SpeakersStrategy implements PeopleTypeStrategy {
        @Override
        public void requestPeople(int page, int limit) {
        }

        @Override
        public void onRequestedPeopleLoaded(List<Person> result) {
        }

    }

    private class AttendeesStrategy implements PeopleTypeStrategy{
        @Override
        public void requestPeople(int page, int limit) {

        }

        @Override
        public void onRequestedPeopleLoaded(List<Person> result) {

        }
    }

    private PeopleTypeStrategy mStrategy;

    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        noDataImg = v.findViewById(R.id.no_data_img);
        noDataText = (TextView) v.findViewById(R.id.no_data_text);
    }

    /**
     * The panel itself is always made visible; showImg only switches the image between VISIBLE and
     * GONE.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    /**
     * Retaining the instance keeps the loaded pages, the page counter and the flags across
     * activity re-creation, so those requests are not repeated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logD("People fragment created " + this);
        setRetainInstance(true);
        // This dialog is replaced by a new one in onCreateView, which is the one the loads use.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
        setHasOptionsMenu(true);
        staticPeople = this;

    }

    @Override
    public void onPause() {

        // Keeps the typed text so that onCreateOptionsMenu can put it back into the SearchView
        // when searchEnabled is set.
        if (search != null) searchString = search.getText().toString();
        super.onPause();
    }

    @Override
    public void onDetach() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        clearSearch = true;
        super.onAttach(activity);
    }

    /**
     * Does what the start of onResume does: it moves a pending tag into searchString and rebuilds
     * the menu so onCreateOptionsMenu opens search with it. It does nothing when tagClick is "".
     */
    public void searchTag() {
        if (!tagClick.equalsIgnoreCase("")) {
            searchString = tagClick;
            tagClick = "";

            searchEnabled = true;
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        // The tag must be handled before the menu is rebuilt, because onCreateOptionsMenu reads
        // searchString and searchEnabled.
        if (!tagClick.equalsIgnoreCase("")) {
            searchString = tagClick;
            tagClick = "";

            searchEnabled = true;
            getActivity().invalidateOptionsMenu();
        }

        // With SEPARATE_PEOPLE set, the screen shows one fixed group chosen by peopleType under a
        // plain title. Otherwise both groups are offered as tabs in the action bar.
        if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
            if (peopleType == ATTENDEES) {


                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringManager.getString(getActivity(), "attendees"));

                switchPeople(false);

                isAttendees = true;
                // The list is marked not fully loaded around loadPeople so its load-more listener
                // can fire for the following pages.
                list.setAllLoaded(false);

                list.setOnLoadMoreListener(lOnLoadMore);
                if (!firstLoaded)
                    loadPeople();
                list.setAllLoaded(false);
            } else if (peopleType == SPEAKERS) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringManager.getString(getActivity(), "speakers"));
                switchPeople(true);
                isAttendees = false;
                // All speakers are already in memory, so load-more is switched off for them.
                list.setAllLoaded(true);
            }
        } else {

            // A fresh tab layout is inflated on every resume and set as the action bar's custom
            // view, replacing the previous one.
            tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_tabs, null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(tabsLayout);
            Log.d("CUSTOM", "PeopleFragmentMeeting");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);



            mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
            mTabHost.setup();
            String speakers = StringManager.getString(getActivity(), "speakers");
            TabHost.TabSpec tspec1 = mTabHost.newTabSpec(speakers);
            LayoutInflater mInflater = LayoutInflater.from(getActivity());

            View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
            TextView textView = (TextView) tabView.findViewById(R.id.title);
            textView.setText(speakers);

            tspec1.setIndicator(tabView);
            tspec1.setContent(android.R.id.tabcontent);


            // Each tab's tag is its localized title; onTabChanged tells the tabs apart by
            // comparing tabId with R.string.attendees.
            TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getActivity().getString(R.string.attendees));
            View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
            TextView textView2 = (TextView) tabView2.findViewById(R.id.title);
            textView2.setText(R.string.attendees);

            tspec2.setIndicator(tabView2);
            tspec2.setContent(android.R.id.tabcontent);
            // Attendees are added first, so index 0 is attendees and index 1 is speakers, matching
            // the setCurrentTab choice below.
            mTabHost.addTab(tspec2);
            mTabHost.addTab(tspec1);
            ActionBarUtil.setTabTheme(mTabHost);

            if (isAttendees) mTabHost.setCurrentTab(0);
            else mTabHost.setCurrentTab(1);


            // Switching to attendees starts a load only if no page has been shown yet, so
            // returning to the tab keeps the pages already loaded. The menu is rebuilt so that the
            // refresh or empty icon matches the tab.
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {

                    if (tabId.equalsIgnoreCase(getActivity().getString(R.string.attendees))) {
                        switchPeople(false);

                        isAttendees = true;
                        list.setAllLoaded(false);

                        list.setOnLoadMoreListener(lOnLoadMore);
                        if (!firstLoaded)
                            loadPeople();
                        list.setAllLoaded(false);

                    } else {
                        switchPeople(true);

                        isAttendees = false;

                        list.setAllLoaded(true);
                    }

                    getActivity().invalidateOptionsMenu();
                }
            });
            getActivity().invalidateOptionsMenu();

        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logD("onCreateView isAttendees" + isAttendees);
        // Builds the list and its adapter. Speakers are put in the adapter when peopleType is
        // SPEAKERS, and the no-data panel here is chosen from the speakers list.
        View v = inflater.inflate(R.layout.people, container, false);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.getting_data_));

        speakers = PersonFactory.getSpeakers();

        initNoData(v);
        list = (LoadMoreListView) v.findViewById(R.id.listview);
        adapter = new PersonWithSectionListAdapterMeeting(getActivity());


        MainActivity main = (MainActivity) getActivity();
        // When the activity has a details pane (contentDetails is not null), the adapter is
        // switched to its xlarge mode.
        if (main.contentDetails != null) {
            adapter.xlarge = true;
        }
        list.setAdapter(adapter);
        if (getPeopleType() == SPEAKERS) adapter.setItems(speakers, true);
        if (speakers.size() > 0) hideNoData();
        else
            showNoData(StringManager.getString(getActivity(), "no_speakers"), false);


            System.err.println("!allLoaded");
            // The load-more listener is then attached, and switchPeople(false) puts
            // attendeesLoaded in the adapter. The first attendee page is requested unless it was
            // already loaded; loadPeople itself does nothing while isAttendees is false.
            list.setOnLoadMoreListener(lOnLoadMore);

            switchPeople(false);

            list.setAllLoaded(false);

            list.setOnLoadMoreListener(lOnLoadMore);
            if (!firstLoaded)
                loadPeople();
            list.setAllLoaded(false);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.people_menu, menu);
        menu.findItem(R.id.people_search).setIcon(ActionBarUtil.getSearchIcon());
        // Refresh appears only for attendees, the only group fetched remotely; the disabled empty
        // item takes its place for speakers.
        MenuItem refresh = menu.findItem(R.id.people_refresh).setIcon(ActionBarUtil.getRefreshIcon());
        MenuItem empty = menu.findItem(R.id.people_empty).setIcon(R.drawable.icon_empty);
        if (isAttendees) {
            refresh.setVisible(true);
            empty.setVisible(false);
        } else {
            refresh.setVisible(false);
            empty.setVisible(true);
        }
        empty.setEnabled(false);

        // The SearchView belongs to the host activity, so its listeners are replaced on each menu
        // build and refer to this fragment's current state.
        searchView = ((HomeAppCompatActivity) getActivity()).getSearchView();
        searchView.setNavigationIcon(R.drawable.icon_back_dark);
        searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
            public void onOpen() {
                searchEnabled = true;
            }

            // Closing search shows the full list of the current group again, along with the
            // matching no-data state, and discards any search result.
            public void onClose() {
                searchEnabled = false;
                if (adapter != null) {
                    if (isAttendees) {
                        adapter.setItems(attendeesLoaded, false);
                        if (attendeesLoaded.size() > 0) {
                            hideNoData();
                        } else {
                            showNoData(getActivity().getString(R.string.no_attendees), false);
                        }
                    } else {
                        adapter.setItems(speakers, true);
                        if (speakers.size() > 0) hideNoData();
                        else
                            showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Non-empty text runs a search on every change. Cleared text restores the full list
            // the same way onClose does. Returning false leaves the event to the SearchView.
            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 0) {
                    searchPeople(newText);
                } else {
                    if (adapter != null) {
                        if (isAttendees) {
                            adapter.setItems(attendeesLoaded, false);
                            if (attendeesLoaded.size() > 0) {
                                hideNoData();
                            } else {
                                showNoData(getActivity().getString(R.string.no_attendees), false);
                            }
                        } else {
                            adapter.setItems(speakers, true);
                            if (speakers.size() > 0) hideNoData();
                            else
                                showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
                        }
                    }
                }
                return false;
            }
        });
        // A tag taken in onResume or searchTag becomes the search text, which runs the search.
        if (searchEnabled && !searchString.equalsIgnoreCase("")) {
            searchView.open(false);
            searchView.setQuery(searchString, false);
            // The pending query is cleared so it is applied only once and not on later menu
            // rebuilds.
            searchString = "";
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        InputMethodManager inputManager = (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (item.getItemId()) {

            case R.id.people_refresh:
                // A refresh restarts paging from page 1, so the first page that arrives replaces
                // the whole attendee list.
                loadPeople(true);
                break;

            case android.R.id.home:
                handled = super.onOptionsItemSelected(item);
                break;

            case R.id.people_search:
                // Opening the SearchView fires onOpen, which sets searchEnabled so typed text is
                // searched.
                searchView.open(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Does nothing until the search field has been assigned.
     */
    public void hideKeyboard() {
        if (search != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (search != null)
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    /**
     * Puts the chosen group in the adapter and shows the no-data panel when that group is empty.
     * In a details-pane layout it also opens the profile of the first entry whose isCategory() is
     * false; for example, with speakers [category, id 7, id 9] it opens id 7.
     */
    public void switchPeople(boolean isSpeakers) {

        if (adapter == null) {
            return;
        }
        // Returns when called before onCreateView has set up the adapter and speakers.
        if (speakers == null) {
            return;
        }

        if (isSpeakers) {
            adapter.setItems(speakers, isSpeakers);
            if (speakers.size() > 0) {
                hideNoData();
                if (getActivity() instanceof MainActivity) {
                    final MainActivity main = (MainActivity) getActivity();
                    if (main.contentDetails != null) {
                        int speakerId = -1;

                        for (Person p : speakers) {
                            if (!p.isCategory()) {
                                speakerId = p.getId();
                                break;
                            }
                        }
                        if (speakerId >= 0) {
                            ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(speakerId);
                            fragment.peopleFragment = PeopleFragmentMeeting.this;
                            main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();

                        }
                        // Returns here whether or not a profile was opened, and skips nothing else
                        // since this is the end of the speaker branch.
                        return;
                    }
                }
            } else
                showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
        } else {
            adapter.setItems(attendeesLoaded, isSpeakers);
            if (attendeesLoaded.size() > 0) {
                hideNoData();
                if (getActivity() instanceof MainActivity) {
                    final MainActivity main = (MainActivity) getActivity();
                    if (main.contentDetails != null) {
                        boolean found = false;

                        for (Person p : attendeesLoaded) {
                            if (!p.isCategory()) {
                                // The attendee is handed over through a static field because the
                                // profile constructor takes only an id.
                                ProfileFragmentMeeting.attendee = p;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            // -5 shows the attendee stored in ProfileFragmentMeeting.attendee
                            ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(-5);
                            fragment.peopleFragment = PeopleFragmentMeeting.this;
                            main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
                        }
                        return;
                    }
                }
            } else {
                showNoData(getActivity().getString(R.string.no_attendees), false);
            }
        }

    }

    /**
     * Handles the response to one attendee page request and keeps the url so the reload dialog can
     * send the same request again.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            // The dialog is dismissed before the activity check so it does not stay on screen if
            // the fragment has been detached.
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
                System.err.println("progress dismiss");
            }
            // With no activity there is nothing to update, but loading must still be reset or
            // every later loadPeople would be blocked.
            if (getActivity() == null) {
                loading = false;
                return;
            }
            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                boolean shouldSaveResult;
                // Only the first page is passed with the save flag, under the same attendees.json
                // name that readOfflineState reads from the content directory.
                if (page == 1) {
                    shouldSaveResult = true;
                } else {
                    shouldSaveResult = false;
                }
                List<Person> resultList = parser.getPeopleSearch(response, shouldSaveResult, "/attendees" + ".json");
                loading = false;
                // The page is applied only while attendees are shown; if the user has switched to
                // speakers, the result is dropped and page stays the same, so the same page is
                // requested again later.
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
                        showNoData(getActivity().getString(R.string.no_attendees), false);
                    }

                    list.onLoadMoreComplete();
                    // A page shorter than 10 ends paging. For example, 23 attendees arrive as 10,
                    // 10 and 3, and the third page marks the list fully loaded; with exactly 20, a
                    // third empty page does it.
                    if (resultList.size() < 10) {
                        list.allLoaded();
                    }
                    page++;
                    loading = false;
                    if (!firstLoaded) {
                        firstLoaded = true;
                    }
                }


            } else {
                // For a response the parser rejects, the parser's error message is shown; page is
                // not advanced, so the next load-more asks for the same page again.
                loading = false;
                list.onLoadMoreComplete();
                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Releases the loading guard and ends the list's load-more state. Further handling runs
         * only when the adapter is empty: the cached file is tried first, and if it is absent a
         * dialog offers to resend the same url with a new callback.
         */
        @Override
        public void onError(Exception exception) {
            LogUtil.logD("WebServiceCallback on error");
            if (exception instanceof Exception) {
                loading = false;
                list.onLoadMoreComplete();
                if (adapter.getCount() == 0) {
                    loading = false;
                    if (progressDialog.isShowing()){
                        progressDialog.dismiss();
                        System.err.println("progress dismiss");
                    }


                    if (!readOfflineState()) {
                        final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                        dialog.show();
                        dialog.setTitle(getString(R.string.error));
                        dialog.setInfoText(getString(R.string.internet_connection_error));
                        dialog.setOkButtonText(getString(R.string.reload));
                        dialog.setCancelButtonText(getString(R.string.cancel));
                        dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The loading check stops a tap on reload from sending a second
                                // request while one is still pending.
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

    ;

    /**
     * Shows the results of one remote attendee search. The results replace the adapter's contents
     * without touching page, loading or attendeesLoaded, and they are parsed with the save flag
     * off so the cached first page is kept.
     */
    private class SearchWebServiceCallback implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;

        public SearchWebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {

                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
                attendeesSearched.clear();
                attendeesSearched.addAll(resultList);
                adapter.setItems(attendeesSearched, false);
                if (attendeesSearched.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getActivity().getString(R.string.no_attendees), false);
                }

            } else {
                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof Exception) {
                // The error dialog appears only when the adapter is empty. Its reload button
                // resends the same search url without a loading check.
                if (adapter.getCount() == 0) {
                    final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);

                    dialog.show();

                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
                            dialog.dismiss();

                        }
                    });
                }
            }
        }
    }

    ;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * With refreshAll, paging restarts: page is set back to 1, firstLoaded is cleared so the
     * progress dialog shows again and the result replaces the list, and loading is reset so the
     * request is sent even if another one is pending.
     */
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
     * Sends a request only for attendees and only when none is pending. For example, page 3 gives
     * a query of page=3&limit=10&person_type=attendee. The progress dialog appears only before the
     * first page has been shown.
     */
    public void loadPeople() {
        LogUtil.logD("isAttendees " + isAttendees);
        if (isAttendees) {
            if (!loading) {
                loading = true;
                if (!firstLoaded) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        System.err.println("progress show");
                    }
                    progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
                }

                String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";
                WebServiceClient.doGet(url, new WebServiceCallback(url));
            }
        }
    }

    /**
     * Does nothing unless search is enabled. For attendees it sends the URL-encoded text to the
     * search service. For speakers it matches "first last" as a case-insensitive substring, so "nn
     * sm" finds Ann Smith.
     */
    private void searchPeople(String search) {

        if (searchEnabled) {

            if (isAttendees) {
                String searchText = search;
                try {
                    // UTF-8 is always supported, so the raw text is used only if encoding somehow
                    // fails.
                    searchText = URLEncoder.encode(search, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
                WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
            } else {
                String s = search.toLowerCase();
                List<Person> foundSpeakers = new ArrayList<Person>();
                for (Person speaker : speakers) {
                    String all = speaker.getFirstName() + " " + speaker.getLastName();
                    if (all.toLowerCase().contains(s)) {
                        foundSpeakers.add(speaker);
                    }
                }
                adapter.setItems(foundSpeakers, true);
                if (foundSpeakers.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
                }
            }
        }
    }

    /**
     * Loads the cached attendees file and applies it like a received page, with the same
     * replace-or-append step, page increment and firstLoaded update. It returns false only when
     * the file does not exist, and the caller then shows the error dialog.
     */
    private boolean readOfflineState() {
        final String filename = (SDCardUtil.getContentDir(App.getContext()) + "/attendees" + ".json");
        final File file = new File(filename);
        boolean exists = file.exists();
        boolean result = false;

        try {
            if (exists) {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The file is read into memory in chunks of up to 1024 bytes.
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
                    } catch (IOException closeEx) {
                    }
                }
                byte[] bytes = bos.toByteArray();
                result = true;
                List<Person> attendees = new JSonParser().getPeopleSearch(bytes, false, "/attendees.json");
                // Page 1 replaces the list and later pages are appended, the same rule the network
                // callback uses, so the cache counts as one page.
                if (page == 1) {
                    attendeesLoaded = attendees;
                } else {
                    attendeesLoaded.addAll(attendees);
                }
                adapter.setItems(attendeesLoaded, false);
                if (attendeesLoaded.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getActivity().getString(R.string.no_attendees), false);
                }

                list.onLoadMoreComplete();
                // A cached list shorter than 10 entries also ends paging.
                if (attendees.size() < 10) {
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
        return result;
    }

    /**
     * Returns true when an active network exists and is connected or connecting; with no active
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
