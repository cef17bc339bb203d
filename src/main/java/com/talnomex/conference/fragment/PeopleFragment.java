/*
 * Shows conference people in a paged list with two modes: attendees fetched from a web service ten
 * at a time, and speakers taken whole from PersonFactory. Attendee loading goes through
 * loadPeople, which builds a page URL and hands a WebServiceCallback to WebServiceClient. That
 * callback appends the results, advances page and clears the loading flag, and when the first load
 * fails it falls back to a cached attendees.json file. Search mode comes from the static
 * searchEnabled flag or a pending tagClick; it rebuilds the options menu with a search field and
 * either queries the server for attendees or filters the speakers locally.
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
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapterMeeting;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.util.LoadMoreListView.OnLoadMoreListener;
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

public class PeopleFragment extends SherlockFragment {
	/**
	 * Holds the most recently created instance, assigned in onCreate.
	 */
	public static PeopleFragment staticPeople;
	/**
	 * Static, so search mode outlives any single instance; onCreateOptionsMenu reads it to choose
	 * between the search field and the tab bar.
	 */
	public static boolean searchEnabled = false;
	/**
	 * A pending search term; onResume and searchTag copy a non-empty value into searchString and
	 * reset it to empty, so each tag is used once.
	 */
	public static String tagClick = "";

	public static final int ATTENDEES = 1;
	public static final int SPEAKERS = 2;

	private PeopleTypeStrategy mStrategy;

	/**
	 * setPeopleType picks the implementation of this page/limit request and result callback pair.
	 */
	private interface PeopleTypeStrategy {
		void requestPeople(int page, int limit);

		void onRequestedPeopleLoaded(List<Person> result);
	}

	private class AttendeesStrategy implements PeopleTypeStrategy {
		@Override
		public void requestPeople(int page, int limit) {

		}

		@Override
		public void onRequestedPeopleLoaded(List<Person> result) {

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

	/**
	 * Any type other than ATTENDEES, including the default 0, sets isAttendees false and picks the
	 * speaker strategy; onCreateView and onResume read the value stored here.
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

	LoadMoreListView list;
	private PersonWithSectionListAdapterMeeting adapter;
	private List<Person> speakers;

	/**
	 * Sent as limit on every attendee request; a page that returns fewer than 10 people marks the
	 * list fully loaded.
	 */
	final int limit = 10;
	/**
	 * Becomes true once the first attendee page arrives from the server or the cache; while false,
	 * loadPeople shows the progress dialog and switching to attendees triggers a load.
	 */
	public boolean firstLoaded = false;
	/**
	 * Next page to request, starting at 1; page 1 replaces attendeesLoaded and is saved to the
	 * cache, later pages append, and each successful page increments it.
	 */
	int page = 1;
	boolean isAttendees = true;
	/**
	 * Set in onAttach so the first menu build after attaching empties the search field instead of
	 * restoring searchString.
	 */
	boolean clearSearch = false;
	String searchString = "";
	int type = 0;
	public int peopleType = 0;
	/**
	 * Blocks overlapping attendee requests; set in loadPeople and cleared by every callback
	 * outcome or by a refresh.
	 */
	private boolean loading;
	/**
	 * Bumped by loadPeople(true); each WebServiceCallback captures it when built and ignores
	 * replies once it no longer matches, so a reply from before a refresh cannot append to the
	 * restarted list.
	 */
	private int requestGeneration = 0;
	TabHost mTabHost;
	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;

	/**
	 * Must run before showNoData or hideNoData; onCreateView calls it before filling the list.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

	/**
	 * With showImg false the image is hidden; every caller in this class passes false.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(!showImg ? View.GONE : View.VISIBLE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		// Retaining the instance keeps attendeesLoaded, page and firstLoaded across configuration
		// changes, so a recreated view skips reloading when firstLoaded is already true.
		setRetainInstance(true);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
		setHasOptionsMenu(true);
		staticPeople = this;
	}

	RelativeLayout searchLayout;

	@Override
	public void onPause() {
		// Saves the typed text so a later onCreateOptionsMenu can restore it.
		if (search != null) {
			searchString = search.getText().toString();
		}
		super.onPause();
	}

	@Override
	public void onDetach() {
		// Turns off the custom action bar view, the tabs or the search field, so it does not stay
		// on the activity after the fragment leaves.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		clearSearch = true;
		super.onAttach(activity);
	}

	public void searchTag() {
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			// Rebuilding the menu swaps the action bar to the search field because searchEnabled
			// is now true.
			getSherlockActivity().invalidateOptionsMenu();
		}
	}

	LinearLayout tabsLayout;

	@Override
	public void onResume() {
		// Consumed before the menu is rebuilt so the rebuilt menu opens in search mode with the
		// tag as its text.
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}

		// With SEPARATE_PEOPLE a single type is shown under a plain title; otherwise a two-tab bar
		// lets the user switch types.
		if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
			if (peopleType == ATTENDEES) {
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);

				getSherlockActivity().getSupportActionBar().setTitle(
						StringManager.getString(getSherlockActivity(), "attendees"));
				switchPeople(false);
				isAttendees = true;
				// Attendee mode reattaches the load-more listener and reopens paging; the server
				// request only runs if no page has arrived yet.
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
				// Speakers come whole from PersonFactory, so paging is marked complete and
				// scrolling asks for nothing.
				list.setAllLoaded(true);
			}
		} else {
			tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.calendar_appointment_details,
					null);
			getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);

			mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
			mTabHost.setup();

			String speakers = StringManager.getString(getSherlockActivity(), "speakers");
			TabSpec tspec1 = mTabHost.newTabSpec(speakers);
			LayoutInflater mInflater = LayoutInflater.from(getActivity());
			View rl = mInflater.inflate(ActionBarUtil.getTabBg(), null);
			TextView textView1 = (TextView) rl.findViewById(R.id.ll_logo_confrenz_bg);
			textView1.setText(speakers);
			tspec1.setIndicator(rl);
			tspec1.setContent(android.R.id.tabcontent);

			// This tab's tag is the additional_questions string, which the change listener
			// compares against to recognise the attendee tab.
			TabSpec tspec2 = mTabHost
					.newTabSpec(getSherlockActivity().getString(R.string.additional_questions));
			View rl2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
			TextView textView2 = (TextView) rl2.findViewById(R.id.ll_logo_confrenz_bg);
			textView2.setText(R.string.additional_questions);
			tspec2.setIndicator(rl2);
			tspec2.setContent(android.R.id.tabcontent);

			// Adding tspec2 first makes index 0 the attendee tab and index 1 the speaker tab, the
			// order setCurrentTab below relies on.
			mTabHost.addTab(tspec2);
			mTabHost.addTab(tspec1);
			ActionBarUtil.setTabTheme(mTabHost);

			if (isAttendees)
				mTabHost.setCurrentTab(0);
			else
				mTabHost.setCurrentTab(1);

			mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					// Tabs are told apart by tag text, ignoring case; any other tag means
					// speakers.
					if (tabId.equalsIgnoreCase(getSherlockActivity().getString(
							R.string.additional_questions))) {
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

					// Refresh and add item visibility depends on isAttendees, so the menu is
					// rebuilt after each switch.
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
		adapter = new PersonWithSectionListAdapterMeeting(getActivity());
		MainActivity main = (MainActivity) getActivity();
		// A non-null contentDetails means a two-pane layout: the adapter uses its xlarge form and
		// switchPeople opens the first profile beside the list.
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);

		if (getPeopleType() == SPEAKERS) {
			adapter.setItems(speakers, true);
		}

		// This empty state follows the speaker list even in attendee mode; switchPeople below
		// recomputes it for the chosen type.
		if (speakers.size() > 0) {
			hideNoData();
		} else {
			showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
		}

		System.err.println("!allLoaded");
		list.setOnLoadMoreListener(lOnLoadMore);
		switchPeople(getPeopleType() == SPEAKERS);
		list.setAllLoaded(false);
		list.setOnLoadMoreListener(lOnLoadMore);
		// Recreating the dialog here ties it to the activity present when the view is built, which
		// matters for a retained instance.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
		// A retained instance that already has attendees keeps them instead of requesting page 1
		// again.
		if (!firstLoaded) {
			loadPeople();
		}
		list.setAllLoaded(false);

		return v;
	}

	public EditText search;
	ImageButton cancel;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// A fresh search layout is inflated on every rebuild, so search and cancel refer to new
		// views and their listeners are attached again each time.
		searchLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
				R.layout.calendar_add_appointment, null);

		inflater.inflate(R.menu.people_menu, menu);

		menu.findItem(R.id.private_messages_list).setIcon(ActionBarUtil.getSearchIcon());
		MenuItem refresh = menu.findItem(R.id.private_messages_search).setIcon(ActionBarUtil.getRefreshIcon());
		MenuItem empty = menu.findItem(R.id.private_messages_cancel).setIcon(R.drawable.ic_add_white_36dp);

		// Refresh appears only for attendees; the add item appears for speakers but stays
		// disabled.
		if (isAttendees) {
			refresh.setVisible(true);
			empty.setVisible(false);
		} else {
			refresh.setVisible(false);
			empty.setVisible(true);
		}
		empty.setEnabled(false);

		search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);
		// Search mode hides refresh, add and the search item, puts the search field in the action
		// bar with an up arrow and clears earlier results so the list stays empty until text is
		// typed.
		if (searchEnabled) {
			refresh.setVisible(false);
			empty.setVisible(false);
			getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			menu.findItem(R.id.private_messages_list).setVisible(false);

			attendeesSearched.clear();
			if (adapter != null)
				adapter.setItems(attendeesSearched, false);

			if (attendeesSearched.size() > 0) {
				hideNoData();
			} else {
				showNoData(getSherlockActivity().getString(R.string.new_one), false);
			}

			search.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
		} else {
			// Outside search mode the tab bar from onResume returns and the list shows the full
			// data for the current type.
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
						showNoData(getSherlockActivity().getString(R.string.new_one), false);
					}
				} else {
					adapter.setItems(speakers, true);
					if (speakers.size() > 0) {
						hideNoData();
					} else {
						showNoData(
								StringManager.getString(getActivity(), "no_speakers"), false);
					}
				}
			}

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);

		ActionBarUtil.setEditTextTheme(search, 1);

		cancel.setImageResource(ActionBarUtil.getXIcon());
		cancel.setVisibility(View.GONE);

		// Clearing the text fires the watcher, so searchPeople runs with an empty query.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		// Clearing happens before the watcher is attached, so no search is sent; restoring
		// searchString happens after, so the restored text re-runs the search.
		if (clearSearch)
			search.setText("");
		search.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable arg0) {
				searchPeople(arg0.toString());
			}
		});
		if (clearSearch)
			clearSearch = false;
		else {
			search.setText(searchString);
			Editable etext = search.getText();
			Selection.setSelection(etext, etext.length());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		switch (item.getItemId()) {
		case android.R.id.home:
			isHandled = super.onOptionsItemSelected(item);
			break;
		case R.id.action_menu_divider:
			isHandled = super.onOptionsItemSelected(item);
			break;
		// Refresh restarts attendee paging from page 1.
		case R.id.private_messages_search:
			loadPeople(true);
			break;
		// Rebuilding the menu with searchEnabled true switches the action bar to the search field.
		case R.id.private_messages_list:
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	public void switchPeople(boolean isSpeakers) {
		// Does nothing until onCreateView has created the adapter and loaded the speakers.
		if (adapter != null && speakers != null) {
			if (isSpeakers) {
				adapter.setItems(speakers, isSpeakers);
				if (speakers.size() > 0) {
					hideNoData();
					if (getActivity() instanceof MainActivity) {
						MainActivity main = ((MainActivity) getActivity());
						// In the two-pane layout the first non-category speaker opens in R.id.SRC;
						// for [category header, speaker 7, speaker 9] the profile of 7 opens.
						if (main.contentDetails != null) {
							int speakerId = -1;
							for (Person p : speakers) {
								if (!p.isCategory()) {
									speakerId = p.getId();
									break;
								}
							}
							// speakerId stays -1 when every entry is a category, so no profile
							// opens.
							if (speakerId >= 0) {
								ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(speakerId);
								fragment.peopleFragment = this;
								main.getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.SRC,
												fragment).commit();
							}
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
						MainActivity main = ((MainActivity) getActivity());
						if (main.contentDetails != null) {

							boolean found = false;
							for (Person p : attendeesLoaded) {
								if (!p.isCategory()) {
									// The attendee is handed over through the static
									// ProfileFragment.attendee field, and the fragment is built
									// with -5 instead of an id.
									ProfileFragment.attendee = p;
									found = true;
									break;
								}
							}
							if (found) {
								ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(-5);
								fragment.peopleFragment = this;
								main.getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.SRC, fragment).commit();
							}
						}
					}
				} else {
					showNoData(getSherlockActivity().getString(R.string.new_one),
							false);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void loadPeople(boolean refreshAll) {
		System.err.println("dsad refresh loadpeople");
		// Resetting loading lets the following call start at once even while an older request is
		// outstanding; the bumped generation makes that older reply be ignored.
		if (refreshAll) {
			loading = false;
			firstLoaded = false;
			page = 1;
			requestGeneration++;
			list.setAllLoaded(false);
		}
		loadPeople();
	}

	public void loadPeople() {
		LogUtil.logD("isAttendees " + isAttendees);
		// Runs only in attendee mode with no request outstanding; page 3 builds
		// "?page=3&limit=10&person_type=attendee" on PEOPLE_SERVICE.
		if (isAttendees && !loading) {
			loading = true;
			if (!firstLoaded) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					System.err.println("progress show");
				}
				progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
			}
			String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit
					+ "&person_type=attendee";
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	}

	private void searchPeople(String search) {
		// Runs on every text change while search mode is on; attendee results are limited to 10
		// and are not paged.
		if (searchEnabled) {
			if (isAttendees) {

				String searchText = search;
				try {
					// Encoding the text as UTF-8 turns a space into "+"; Java always supports
					// UTF-8, so the catch exists for the checked exception and the raw text stays
					// in use.
					searchText = URLEncoder.encode(search, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit="
						+ limit;
				WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
			} else {
				// Speakers are filtered locally by a case-insensitive substring of "first last",
				// so "n sm" matches John Smith and an empty query keeps every entry.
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
					showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
				}
			}
		}
	}

	/**
	 * Called when the list reaches its end; online it fetches the next attendee page if none is
	 * loading, offline it shows the list's offline notice for attendees, and for speakers it does
	 * nothing.
	 */
	private OnLoadMoreListener lOnLoadMore = new OnLoadMoreListener() {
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
				if (isAttendees)
					list.DisplayOfflineInfo();
			}
		}
	};

	// Fills the attendee list from the cached attendees.json; returns false if no cache exists.
	private boolean readOfflineState() {
		// Reads the whole file in 1 KB chunks; a read error ends the loop quietly and the bytes
		// read so far are parsed, with save false so the cache is not rewritten.
		boolean success = true;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/attendees.json";
		File file = new File(filename);
		boolean b = file.exists();
		try {
			if (b) {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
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
				List<Person> attendees = new JSonParser().getPeopleSearch(bytes, false, "/attendees.json");

				// Same page rule as the server reply; a cache with fewer than 10 people closes
				// paging, while one with 10 or more leaves it open, so the next scroll asks the
				// server for page 2.
				if (page == 1) {
					attendeesLoaded = attendees;
				} else {
					attendeesLoaded.addAll(attendees);
				}

				adapter.setItems(attendeesLoaded, false);

				if (attendeesLoaded.size() > 0) {
					hideNoData();
				} else {
					showNoData(getSherlockActivity().getString(R.string.new_one),
							false);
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
				return success;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Also reached when the file is missing or cannot be opened, which makes the caller show
		// the retry dialog.
		return false;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * attendeesLoaded is replaced by the parser's list on page 1 and appended to afterwards;
	 * attendeesSearched is one list that is cleared and refilled on each search.
	 */
	List<Person> attendeesLoaded = new ArrayList<Person>();
	List<Person> attendeesSearched = new ArrayList<Person>();

	private class SearchWebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public SearchWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// A valid reply replaces the search results; an invalid one shows the parser's error
			// message as a toast and leaves the list as it was.
			if (parser.isValid(response)) {
				List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");

				attendeesSearched.clear();
				attendeesSearched.addAll(resultList);
				adapter.setItems(attendeesSearched, false);

				if (attendeesSearched.size() > 0) {
					hideNoData();
				} else {
					showNoData(getSherlockActivity().getString(R.string.new_one), false);
				}
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof java.lang.Exception) {
				// The retry dialog appears only while the list is empty; its OK button resends the
				// same URL with a new callback.
				if (adapter.getCount() == 0) {
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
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

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		/**
		 * Captured when the callback is built, by loadPeople or by the retry button, and compared
		 * against the current value before any state is touched.
		 */
		final int generation = requestGeneration;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			if (generation != requestGeneration) {
				return;
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				System.err.println("progress dismiss");
			}
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				// Only page 1 is saved to attendees.json, the file readOfflineState reads when a
				// later first load fails.
				boolean save = false;
				if (page == 1)
					save = true;
				List<Person> resultList = parser.getPeopleSearch(response, save, "/attendees.json");
				// If the user has switched to speakers meanwhile, the page is dropped and page is
				// not advanced, so the same page is asked for again later.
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
					// A page 4 that returns 7 people closes paging, and page becomes 5.
					if (resultList.size() < limit) {
						list.allLoaded();
					}
					page++;
					loading = false;
					if (!firstLoaded) {
						firstLoaded = true;
					}
				} else {
					loading = false;
				}
			} else {
				// An invalid reply ends the load without advancing the page and shows the parser's
				// error message.
				loading = false;
				list.onLoadMoreComplete();
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			if (generation != requestGeneration) {
				return;
			}
			// The fallback only runs while the list is still empty. A failed load-more on a filled
			// list only ends that load, so the next scroll asks again.
			if (exception instanceof java.lang.Exception)
				if (adapter.getCount() == 0) {
					loading = false;
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						System.err.println("progress dismiss");
					}
					// The cached list is tried first; the retry dialog appears only when no cache
					// can be read.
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
								// The check on loading keeps repeated taps from sending several
								// requests; the new callback captures the current generation, so
								// its reply is accepted.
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
					loading = false;
					list.onLoadMoreComplete();
				}
		}
	}

}
