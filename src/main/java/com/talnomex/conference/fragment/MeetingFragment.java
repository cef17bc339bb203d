/*
 * Shows a people list in two modes: attendees fetched page by page from a web service, and
 * speakers taken from the list PersonFactory returns, with a search field that can replace the
 * action bar content. onCreateView builds the list and adapter and starts the first attendee
 * request. onResume sets up either a two-tab custom action bar or a single titled mode, chosen by
 * the SEPARATE_PEOPLE preference. onCreateOptionsMenu swaps the action bar between that tab view
 * and the search view according to the static searchEnabled flag. Attendee pages come back through
 * WebServiceCallback, which updates attendeesLoaded, page and loading; when a failure hits an
 * empty list, readOfflineState loads a cached attendees.json instead.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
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
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapter;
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

/**
 * Every piece of list state lives in instance fields, and setRetainInstance(true) in onCreate
 * keeps them across activity re-creation, so attendeesLoaded, page and firstLoaded survive while
 * views and the progress dialog are rebuilt.
 */
public class MeetingFragment extends SherlockFragment {

    /**
     * Points to the instance that most recently ran onCreate, which gives other code a handle to
     * this fragment.
     */
    public static MeetingFragment staticPeople = null;

    /**
     * These are the values peopleType can hold; setPeopleType only compares against ATTENDEES, so
     * any value other than 1 puts the fragment in speaker mode.
     */
    public static final int ATTENDEES = 1;
    public static final int SPEAKERS = 2;
    private PeopleTypeStrategy mStrategy;
    /**
     * Static, so it outlives a single fragment instance; when true, onCreateOptionsMenu shows the
     * search layout instead of the tabs. The search menu item and a pending tagClick set it.
     */
    public static boolean searchEnabled = false;
    /**
     * One-shot tag text: searchTag and onResume copy it into searchString, reset it to empty and
     * turn on search mode.
     */
    public static String tagClick = "";
    /**
     * Shown only while the first attendee page is loading, that is while firstLoaded is false; it
     * is dismissed by the reply or by the error path.
     */
    private ProgressDialog progressDialog;
    LoadMoreListView list;
    /**
     * Page size sent to both services; a page reply with fewer rows than this marks the list as
     * fully loaded.
     */
    final int limit = 10;
    private PersonWithSectionListAdapter adapter;
    /**
     * Stops attendee page requests from overlapping. loadPeople sets it, and every callback
     * outcome clears it (handled reply, invalid reply, error, offline fallback), as does
     * loadPeople(true).
     */
    private boolean loading;
    /**
     * Becomes true after the first attendee page is applied; from then on the progress dialog is
     * skipped and onResume, onCreateView and the tab listener no longer start an initial load.
     */
    public boolean firstLoaded = false;
    public EditText search;
    ImageButton cancel;
    /**
     * Next 1-based page to request. A page 1 reply replaces attendeesLoaded, and later pages are
     * appended; it only advances after a reply that is applied.
     */
    int page = 1;
    LinearLayout tabsLayout;
    TabHost mTabHost;

    /**
     * Current mode; loadPeople, load-more, the menu and the search routing all read it. Tab
     * changes and setPeopleType update it.
     */
    boolean isAttendees = true;
    /**
     * Set on attach so the first menu built afterwards starts with an empty search field instead
     * of restoring searchString.
     */
    boolean clearSearch = false;
    /**
     * Search text saved in onPause and written back into the field when the menu is rebuilt, which
     * also re-runs the search through the text watcher.
     */
    String searchString = "";

    int type = 0;
    public int peopleType = 0;
    /**
     * All attendee pages received so far, in request order.
     */
    List<Person> attendeesLoaded = new ArrayList<Person>();
    /**
     * Results of the latest server search; each search reply clears and refills this same list
     * object.
     */
    List<Person> attendeesSearched = new ArrayList<Person>();
    /**
     * Read from PersonFactory each time the view is created; entries for which isCategory() is
     * true are section rows, not people.
     */
    private List<Person> speakers;

    /**
     * Picks the mode from the type: for example, type 2 gives isAttendees false and a
     * SpeakersStrategy. Every later decision reads isAttendees rather than peopleType, except
     * onResume and the speaker preset in onCreateView.
     */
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

    public int getPeopleType() {
        return peopleType;
    }

    RelativeLayout searchLayout;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    /**
     * Looks up the empty-state views. It must run before showNoData or hideNoData, which use these
     * fields without a null check.
     */
    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
        noDataImg = v.findViewById(R.id.mail_layout);
        noDataText = (TextView) v.findViewById(R.id.mail_place);
    }

    /**
     * Shows the empty-state block with the given text; showImg only controls whether the image
     * view is visible.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logD("People fragment created " + this);

        // Keeps this instance, and its loaded lists, when the activity is re-created.
        setRetainInstance(true);
        // The dialog is bound to the current activity; onCreateView creates it again so a retained
        // fragment does not keep one from an old activity.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
        setHasOptionsMenu(true);
        staticPeople = MeetingFragment.this;
    }

    @Override
    public void onPause() {
        // The field exists only after onCreateOptionsMenu has run, hence the null check; the saved
        // text is restored on the next menu build.
        if (search != null)
            searchString = search.getText().toString();
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Removes the custom action bar view (tabs or search) so it does not stay visible after
        // this fragment leaves the activity.
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        // Makes the next onCreateOptionsMenu start with an empty search field.
        clearSearch = true;
        super.onAttach(activity);
    }
    
    /**
     * Consumes a pending tag. Rebuilding the menu shows the search bar; when clearSearch is false,
     * writing searchString into the field fires the text watcher, which sends the tag as a search.
     */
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
        // Same tag handling as searchTag, run each time the fragment resumes.
        if (!tagClick.equalsIgnoreCase("")) {
            searchString = tagClick;
            tagClick = "";
            searchEnabled = true;
            getSherlockActivity().invalidateOptionsMenu();
        }
        //Опция, чтобы показывать спикеров и участников по отдельности, без вкладок
        if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {

            // Separate mode shows only the type chosen by peopleType, under a plain title, with no
            // tabs.
            if (peopleType == ATTENDEES) {
                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSherlockActivity().getSupportActionBar().setTitle(StringManager.getString(getSherlockActivity(),
                                                                                             "attendees"));
                // Attendee mode needs load-more enabled and the listener attached; the first page
                // is requested only if none has been applied yet.
                switchPeople(false);
                isAttendees = true;
                list.setAllLoaded(false);
                list.setOnLoadMoreListener(lOnLoadMore);
                if (!firstLoaded) loadPeople();
                list.setAllLoaded(false);
            } else if (peopleType == SPEAKERS) {

                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSherlockActivity().getSupportActionBar().setTitle(StringManager.getString(getSherlockActivity(),
                                                                                             "speakers"));
                switchPeople(true);
                isAttendees = false;
                // Speakers are a local list, so marking everything loaded stops load-more
                // requests.
                list.setAllLoaded(true);
            }

        } else {
            // Tab mode: a fresh tab host is inflated on every resume and installed as the action
            // bar custom view, and onCreateOptionsMenu later reuses it through tabsLayout.
            LayoutInflater lf = getActivity().getLayoutInflater();
            tabsLayout = (LinearLayout) lf.inflate(R.layout.calendar_appointment_details, null);

            getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);

            getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
            mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
            mTabHost.setup();

            String speakers = StringManager.getString(getSherlockActivity(), "speakers");
            // Each tab's tag equals its label text, and onTabChanged identifies the attendee tab
            // by comparing tabId with the additional_questions string.
            TabSpec tspec1 = mTabHost.newTabSpec(speakers);
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
            TextView textView = (TextView) tabView.findViewById(R.id.ll_logo_confrenz_bg);

            textView.setText(speakers);

            tspec1.setIndicator(tabView);
            tspec1.setContent(android.R.id.tabcontent);


            TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.additional_questions));
            View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
            TextView textView2 = (TextView) tabView2.findViewById(R.id.ll_logo_confrenz_bg);
            textView2.setText(R.string.additional_questions);
            tspec2.setIndicator(tabView2);
            tspec2.setContent(android.R.id.tabcontent);

            // Insertion order fixes the indexes: 0 is the attendee tab (tspec2), 1 is the speaker
            // tab; setCurrentTab below depends on this.
            mTabHost.addTab(tspec2);
            mTabHost.addTab(tspec1);

            ActionBarUtil.setTabTheme(mTabHost);


            // Selects the tab before the listener is attached, so restoring the selection does not
            // fire onTabChanged or start a load.
            if (isAttendees)
                mTabHost.setCurrentTab(0);
            else
                mTabHost.setCurrentTab(1);

            mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Attendee tab: show the loaded attendees, re-enable load-more, and request
                    // the first page if none has been applied yet.
                    if (tabId.equalsIgnoreCase(getSherlockActivity().getString(R.string.additional_questions))) {
                        switchPeople(false);
                        isAttendees = true;
                        list.setAllLoaded(false);
                        list.setOnLoadMoreListener(lOnLoadMore);
                        if (!firstLoaded) loadPeople();
                        list.setAllLoaded(false);
                    } else {
                        switchPeople(true);
                        isAttendees = false;
                        list.setAllLoaded(true);
                    }

                    // The refresh and add items depend on isAttendees, so the menu is rebuilt
                    // after each tab change.
                    getSherlockActivity().invalidateOptionsMenu();
                }

            });

            getSherlockActivity().invalidateOptionsMenu();
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logD("onCreateView isAttendees" + isAttendees);
        View v = inflater.inflate(R.layout.item_gallery, container, false);
        speakers = PersonFactory.getSpeakers();
        initNoData(v);

        list = (LoadMoreListView) v.findViewById(R.id.SRC_OUT);
        adapter = new PersonWithSectionListAdapter(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));

        // Assumes the host is a MainActivity; when it has a contentDetails view, the adapter is
        // put in its xlarge form.
        MainActivity main = (MainActivity) getActivity();
        if (main.contentDetails != null) {
            adapter.xlarge = true;
        }

        list.setAdapter(adapter);

        // Fills the adapter with speakers first, and the empty-state text is chosen from the
        // speaker count.
        if (getPeopleType() == SPEAKERS) {
            adapter.setItems(speakers, true);
        }
        if (speakers.size() > 0) {
            hideNoData();
        } else {
            showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
        }

        System.err.println("!allLoaded");
        list.setOnLoadMoreListener(lOnLoadMore);
        
        // Always ends by showing attendeesLoaded; onResume or a tab change switches to speakers
        // afterwards.
        switchPeople(false);
        list.setAllLoaded(false);
        list.setOnLoadMoreListener(lOnLoadMore);
        // Because the instance is retained, re-creating the view reuses attendeesLoaded instead of
        // fetching page 1 again.
        if (!firstLoaded)
            loadPeople();
        list.setAllLoaded(false);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        LayoutInflater lf = getActivity().getLayoutInflater();
        searchLayout = (RelativeLayout) lf.inflate(R.layout.calendar_add_appointment, null);

        inflater.inflate(R.menu.people_menu, menu);

        // The item with id private_messages_list acts as the search button and
        // private_messages_search as refresh, matching the cases in onOptionsItemSelected.
        MenuItem searchItem = menu.findItem(R.id.private_messages_list);
        searchItem.setIcon(ActionBarUtil.getSearchIcon());

        MenuItem refresh = menu.findItem(R.id.private_messages_search);
        refresh.setIcon(ActionBarUtil.getRefreshIcon());

        MenuItem empty = menu.findItem(R.id.private_messages_cancel);
        empty.setIcon(R.drawable.ic_add_white_36dp);

        // Refresh is offered only for attendees, the only list fetched from the server; the
        // add-icon item appears for speakers but is disabled just below.
        if (isAttendees) {
            refresh.setVisible(true);
            empty.setVisible(false);
        } else {
            refresh.setVisible(false);
            empty.setVisible(true);
        }

        empty.setEnabled(false);

        search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);

        // Search mode: the search layout replaces the tabs, previous search results are cleared so
        // the list stays empty until text is typed, and the keyboard is forced open on the field.
        if (searchEnabled) {
            refresh.setVisible(false);
            empty.setVisible(false);

            getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
            getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            searchItem.setVisible(false);

            attendeesSearched.clear();
            if (adapter != null) {
                adapter.setItems(attendeesSearched, false);
            }
            if (attendeesSearched.size() > 0) {
                hideNoData();
            } else {
                showNoData(getSherlockActivity().getString(R.string.new_one), false);
            }

            search.requestFocus();

            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);

        } else {
            // Normal mode: the tabs come back and the adapter is refilled for the current mode,
            // together with its empty-state text.
            getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
            getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            searchItem.setVisible(true);

            if (adapter != null) {
                if (isAttendees) {
                    adapter.setItems(attendeesLoaded, false);
                    if (attendeesLoaded.size() > 0) {
                        hideNoData();
                    } else {
                        showNoData(getSherlockActivity().getString(R.string.new_one), false);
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
            // Closes the keyboard in case it was left open by search mode.
            imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }

        // The clear button starts hidden; clicking it empties the field, which also fires the
        // watcher with an empty string.
        cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);
        ActionBarUtil.setEditTextTheme(search, 1);

        cancel.setImageResource(ActionBarUtil.getXIcon());

        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                                                                                             .INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        });

        // Clearing happens before the watcher is attached, so this reset sends no search request.
        if (clearSearch) {
            search.setText("");
        }

        // Every text change goes to searchPeople in both modes; searchPeople does nothing unless
        // searchEnabled is true.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isAttendees)
                    searchPeople(editable.toString());
                else {
                    searchPeople(editable.toString()); //search for speakers as well
                }
            }
        });

        // When the field is not being cleared, restoring searchString after the watcher is
        // attached re-runs the search for that text, and the cursor is put at the end.
        if (clearSearch) {
            clearSearch = false;
        } else {
            search.setText(searchString);

            Editable etext = search.getText();
            Selection.setSelection(etext, etext.length());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (item.getItemId()) {
            case android.R.id.home://up button
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.action_menu_divider:
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.private_messages_search:
                loadPeople(true);
                break;
            case R.id.private_messages_list:
                searchEnabled = true;
                getSherlockActivity().invalidateOptionsMenu();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Needs the search field, so it may only be called after onCreateOptionsMenu has run.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Does nothing until onCreateView has set the adapter and the speaker list. When the host has
     * a contentDetails view, it also opens the first person in the list who is not a category row.
     */
    public void switchPeople(boolean isSpeakers) {
        if (adapter == null || speakers == null) return;

        if (isSpeakers) {
            //отображаем спикеров
            adapter.setItems(speakers, isSpeakers);

            if (speakers.size() > 0) {
                hideNoData();
                if (getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();
                    if (main.contentDetails != null) {
                        // Запуск первого спикера
                        int speakerId = -1;
                        // Skips section rows; for example, with [category, id 12, id 30] speakerId
                        // becomes 12. If every entry is a category, speakerId stays -1 and no
                        // profile opens.
                        for (Person p : speakers) {
                            if (p.isCategory()) {
                                continue;
                            }
                            speakerId = p.getId();
                            break;
                        }
                        if (speakerId>=0) {
                            ProfileFragment fragment = new ProfileFragment(speakerId);
                            fragment.peopleFragment = this;
                            FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.SRC, fragment).commit();
                        }
                    }
                }
            } else
                showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
        } else {
            //отображаем участников
            adapter.setItems(attendeesLoaded, isSpeakers);
            if (attendeesLoaded.size() > 0) {
                hideNoData();
                if (getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();
                    if (main.contentDetails != null) {
                        // Запуск первого участника
                        boolean found = false;
                        for (Person p : attendeesLoaded) {
                            if (p.isCategory()) {
                                continue;
                            }
                            // Attendees are passed to ProfileFragment through its static attendee
                            // field, set here before the fragment is built with id -5.
                            ProfileFragment.attendee = p;
                            found = true;
                            break;
                        }
                        if (found) {
                            ProfileFragment fragment = new ProfileFragment(-5);
                            fragment.peopleFragment = this;
                            FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.SRC, fragment).commit();
                        }
                    }
                }
            } else
                showNoData(getSherlockActivity().getString(R.string.new_one), false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A refresh clears loading and firstLoaded and rewinds to page 1, so even if a request is
     * pending a new one goes out, and its reply replaces attendeesLoaded instead of appending.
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
     * Only attendee mode loads from the server, and only when no page request is pending. For page
     * 1 the URL ends in ?page=1&limit=10&person_type=attendee.
     */
    public void loadPeople() {
        LogUtil.logD("isAttendees " + isAttendees);
        if (isAttendees && !loading) {
            loading = true;
            // The progress dialog is shown only before the first page has been applied.
            if (!firstLoaded) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    System.err.println("progress show");
                }
                progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
            }

            String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";
            WebServiceClient.doGet(url, new WebServiceCallback(url));
        }
    }

    /**
     * Attendee mode queries the search service with the URL-encoded text; speaker mode filters
     * locally. Example: "ann sm" matches a speaker named Ann Smith, since "ann smith" contains it.
     */
    private void searchPeople(String search) {
        if (!searchEnabled)
            return;

        if(isAttendees) {
            String searchText = search;
            try {
                // UTF-8 is always available on the Java platform, so the encoded text is what gets
                // sent.
                searchText = URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // No page parameter is sent, so a search returns at most limit rows. Search requests
            // ignore the loading flag, so each keystroke sends its own request and the reply that
            // arrives last sets the list.
            String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
            WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
        } else {
            String s = search.toLowerCase();

            List<Person> foundSpeakers = new ArrayList<Person>();
            for(Person speaker:speakers){
                String all = speaker.getFirstName()+" "+speaker.getLastName();
                if(all.toLowerCase().contains(s))
                    foundSpeakers.add(speaker);
            }
            adapter.setItems(foundSpeakers, true);

            if (foundSpeakers.size() > 0)
                hideNoData();
            else
                showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
        }
    }
    private class SpeakersStrategy implements PeopleTypeStrategy {

        @Override
        public void requestPeople(int page, int limit) {

        }

        @Override
        public void onRequestedPeopleLoaded(List<Person> result) {

        }
    }

    private class AttendeesStrategy implements PeopleTypeStrategy {


        @Override
        public void requestPeople(int page, int limit) {

        }

        @Override
        public void onRequestedPeopleLoaded(List<Person> result) {

        }
    }

    private interface PeopleTypeStrategy {
        public void requestPeople(int page, int limit);

        public void onRequestedPeopleLoaded(List<Person> result);
    }

    /**
     * The list calls this when it is scrolled to the end. Online, it clears the offline notice and
     * requests the next page if idle and in attendee mode; offline, it only shows the offline
     * notice, and only for attendees.
     */
    private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
        public void onLoadMore() {
            System.err.println("onLoadMore");
            if (MeetingFragment.this.isOnline()) {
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
     * Keeps the request URL so the retry button can send the same page request again.
     */
    private class WebServiceCallback implements IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url = null;

        public WebServiceCallback(String string) {
            url = string;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            // Any reply ends the first-load progress dialog, valid or not.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                System.err.println("progress dismiss");
            }

            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                boolean shouldSaveResult = false;
                // Only page 1 passes the save flag, together with the same file name that
                // readOfflineState reads back.
                if (page == 1) {
                    shouldSaveResult = true;
                }

                List<Person> resultList = parser.getPeopleSearch(response, shouldSaveResult, "/attendees.json");
                // If the mode switched to speakers while the request was in flight, the rows are
                // dropped and page stays the same.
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
                        showNoData(getSherlockActivity().getString(R.string.new_one), false);
                    }
                    list.onLoadMoreComplete();

                    // Example: with limit 10, a reply of 7 rows means there is nothing more, so
                    // load-more stops.
                    if (resultList.size() < limit) {
                        list.allLoaded();
                    }

                    // Only a handled attendee reply advances page. Clearing loading is what lets
                    // the next load-more request go out.
                    page++;
                    loading = false;
                    if (!firstLoaded) {
                        firstLoaded = true;
                    }
                } else {
                    loading = false;
                }
            } else {
                // An invalid reply leaves page unchanged, so the next load-more asks for the same
                // page again; the parser's error message is shown in a toast.
                loading = false;
                list.onLoadMoreComplete();
                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            LogUtil.logD("WebServiceCallback on error");
            // An error only gets full handling while the adapter is empty. When rows are already
            // shown, the failure only clears loading and completes load-more.
            if (exception instanceof Exception && adapter.getCount() == 0) {
                loading = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    System.err.println("progress dismiss");
                }
                // Fall back to the cached attendee list before asking the user to retry
                if (readOfflineState() == true) {
                    return;
                }

                // When there is no cache, a retry dialog appears; its OK button sends the same URL
                // again with a new callback.
                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));
                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));

                dialog.setOkButtonOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loading check keeps repeated taps from sending several retries; the
                        // dialog stays open while a request is pending.
                        if (!loading) {
                            loading = true;
                            progressDialog.show();
                            WebServiceClient.doGet(url, new WebServiceCallback(url));
                            dialog.dismiss();
                        }
                    }
                });

            } else {
                // With rows already shown, page is unchanged, so the next load-more asks for the
                // failed page again.
                loading = false;
                list.onLoadMoreComplete();
            }
        }
    }

    /**
     * Handles search replies; unlike page loads it does not use the loading flag or the progress
     * dialog.
     */
    private class SearchWebServiceCallback implements IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url = null;

        public SearchWebServiceCallback(String string) {
            url = string;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                // The save flag is off, so search results never go into the cache used for offline
                // loading.
                List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
                // Clearing and refilling keeps the same list object that the adapter and
                // onCreateOptionsMenu refer to.
                MeetingFragment.this.attendeesSearched.clear();
                MeetingFragment.this.attendeesSearched.addAll(resultList);

                adapter.setItems(MeetingFragment.this.attendeesSearched, false);
                if (attendeesSearched.size() <= 0) {
                    showNoData(getSherlockActivity().getString(R.string.new_one), false);
                } else {
                    hideNoData();
                }

            } else {
                ConnectionError error = parser.getError(response);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            // The retry dialog appears only when the list is empty; otherwise the failure is
            // ignored. Its OK button sends the same search URL again.
            if (exception instanceof Exception && adapter.getCount() == 0) {
                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.done));
                dialog.setInfoText(getString(R.string.good));
                dialog.setOkButtonText(getString(R.string.question_count_one));
                dialog.setCancelButtonText(getString(R.string.attendee));

                dialog.setOkButtonOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
                        dialog.dismiss();
                    }
                });
            }
        }
    }


    /**
     * Reads the cached attendee file fully into memory in 1 KB chunks and applies it exactly as if
     * it were a page reply. It returns true only when the file existed and opened; for example, a
     * fallback at page 1 replaces attendeesLoaded and moves page to 2.
     */
    private boolean readOfflineState() {
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/attendees.json";
        File file = new File(filename);
        boolean exists = file.exists();
        try {

            FileInputStream fis = null;
            // With no cached file it returns false, and the caller shows the retry dialog.
            if (exists) {
                fis = new FileInputStream(file);
            } else return false;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            try {
                int readNum;
                // An IOException while reading ends the loop, and parsing goes ahead with the
                // bytes read so far.
                while ((readNum = fis.read(buf)) != -1) {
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

            List<Person> resultList = parser.getPeopleSearch(bytes, false, "/attendees.json");
            if (page == 1) {
                attendeesLoaded = resultList;
            } else {
                attendeesLoaded.addAll(resultList);
            }
            adapter.setItems(attendeesLoaded, false);

            if (attendeesLoaded.size() > 0) {
                hideNoData();
            } else {
                showNoData(getSherlockActivity().getString(R.string.new_one), false);
            }

            list.onLoadMoreComplete();

            if (resultList.size() < limit) {
                list.allLoaded();
            }

            // Same bookkeeping as a handled network reply, so load-more continues from the next
            // page.
            page++;
            loading = false;
            if (!firstLoaded) {
                firstLoaded = true;
            }
            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();

        }
        return false;
    }

    /**
     * True when the active network is connected or connecting; with no active network,
     * getActiveNetworkInfo gives null and the result is false. It calls getActivity, so the
     * fragment must be attached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


}
