/*
 * Shows the user's conversations, fetched page by page from the messages web service, with a
 * search box in the action bar that filters them by first or last name. onCreateView builds the
 * list and sends the first request when chat is enabled, and WebServiceCallback appends each
 * response to the shared conversations list and advances page. The load-more listener asks for the
 * next page only after the first response and while no request is in flight. The flags
 * firstLoaded, allLoaded and loading, together with page, form the paging state that
 * refreshMessages, updateList and onResume reset. On a request error the callback falls back to a
 * cached conversations.json file, and if that is missing it offers a retry dialog.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.adapter.ConversationsListAdapter;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The instance is retained across configuration changes, so the paging fields and conversations
 * survive a rotation and onCreateView can see them already set.
 */
public class MessagesFragment extends SherlockFragment {

	public ConversationsListAdapter adapter;
	LoadMoreListView list;
	/**
	 * Becomes true when the first page response is applied. The load-more listener sends nothing
	 * until it is set, and while it is false a response replaces the adapter items instead of
	 * appending to them.
	 */
	boolean firstLoaded = false;
	/**
	 * Set when a page returns fewer than limit items; onCreateView and filterConversations read it
	 * to decide whether load-more stays active.
	 */
	boolean allLoaded = false;
	/**
	 * Guards against overlapping requests: it is set before each doGet and cleared when the
	 * callback returns, whether the request succeeded or failed.
	 */
	private boolean loading;
	/**
	 * Next page number to request. The first request sends no page parameter and a successful
	 * response raises this to 2, so the first load-more asks for page=2.
	 */
	int page = 1;
	/**
	 * Redraws the list every 60000 ms (one minute) and reschedules itself; onResume starts it and
	 * onPause removes it.
	 */
	Runnable run = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
			updateHandler.postDelayed(run, 60000);
		}

	};
	Handler updateHandler;
	/**
	 * Every conversation received so far, and the source list for the search filter. Each response
	 * replaces it with a new combined list rather than adding to it in place.
	 */
	List<Conversation> conversations = new ArrayList<Conversation>();
	RelativeLayout searchLayout;

	private ProgressDialog progressDialog;

	/**
	 * Static, so its value carries over to new instances; the search menu item sets it and onPause
	 * resets it.
	 */
	public static boolean searchEnabled = false;
	public EditText search;
	/**
	 * Page size sent with each request; a response shorter than this marks the end of the data.
	 */
	final int limit = 25;
	public String nameText="";
	// if this intance of fragment was called from notification talking with
	// some user
	int idFromNotification = -1;
    
	RelativeLayout nameLayout;
	ImageButton cancel;
	MenuItem item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
	}

	// constructor who checks will we set some user's chat
	public MessagesFragment(int id) {
		idFromNotification = id;
	}
	/**
	 * With -1 no conversation is preselected, because onCreateView only passes ids of 0 or more to
	 * the adapter.
	 */
	public MessagesFragment(){
		idFromNotification = -1;
	}

	/**
	 * Depends on search, which is assigned in onCreateOptionsMenu.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	/**
	 * Resets paging, then detaches and reattaches the fragment so onCreateView runs again; because
	 * firstLoaded is now false, that run shows the progress dialog and requests page 1.
	 */
	public void refreshMessages() {
		firstLoaded = false;

		allLoaded = false;
		loading = false;
		page = 1;
		conversations = new ArrayList<Conversation>();
		hideNoData();
		getFragmentManager().beginTransaction().detach(this).attach(this)
				.commit();
	}

	/**
	 * Resets paging and requests the first page directly, without rebuilding the view. Passing
	 * select=false makes the first response go through setItemsNoSelect. If a request is already
	 * in flight, the state is still reset but no new request is sent.
	 */
	public void updateList() {
		firstLoaded = false;

		allLoaded = false;

		page = 1;
		conversations = new ArrayList<Conversation>();
		hideNoData();
		if (!loading) {
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, false));
		}
	}

	@Override
	public void onResume() {

		// reset the message indicator
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);

		// Only a fragment that has already loaded is rebuilt here, so coming back to it reloads
		// from page 1; on first display, onCreateView's own request is used instead.
		if (!isDetached()) {
           if (firstLoaded) {
			firstLoaded = false;

			allLoaded = false;
			loading = false;
			page = 1;
			conversations = new ArrayList<Conversation>();
			getFragmentManager().beginTransaction().detach(this).attach(this)
					.commit();
		}
	}
		// search stays null until the options menu has been created.
		if (search != null) {
			search.setText("");
		}
		
		
		getSherlockActivity()
		.getSupportActionBar().setTitle(StringManager.getString(getActivity(), "messages_menu"));
		adapter.notifyDataSetChanged();
		// A new Handler is created on each resume, and onPause removes the pending redraw.
		updateHandler = new Handler();
		updateHandler.postDelayed(run, 60000);
		


		super.onResume();
	}

	@Override
	public void onPause() {

		// Requires onResume to have run first, because updateHandler and search are set there and
		// in the menu setup.
		updateHandler.removeCallbacks(run);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		// Resetting this flag makes the next menu build show the normal bar instead of the search
		// field.
		searchEnabled = false; // when back default value
		super.onPause();
	}

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Must run before showNoData or hideNoData, which use these views without null checks.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v
				.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		// The given text is shown only when it matches one of the two resource strings, ignoring
		// case. Any other text, such as "No Messages" or the chat-disabled string, is replaced by
		// R.string.no.
		if (text.equalsIgnoreCase(getString(R.string.calendar))
				|| text.equalsIgnoreCase(getString(R.string.camera))) {
			noDataText.setText(text);
		} else {
			noDataText.setText(R.string.no);
		}
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(com.facebook.R.layout.messenger_button_send_blue_small,
				container, false);
		initNoData(v);
		list = (LoadMoreListView) v.findViewById(R.id.ratingBarLayout2);
		adapter = new ConversationsListAdapter(getActivity());
		MainActivity main = (MainActivity) getActivity();
		// two-pane layout with a details pane
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		if (idFromNotification >= 0) {
			// check if this user is in list,if not return his
			// info/create/select new
			adapter.checkAndSetId(idFromNotification);

		}
		list.setAdapter(adapter);

		// When chat is off, no request is sent and the empty state is shown without an image.
		boolean chatEnabled = PreferencesUtil.getBoolean("USER_CHAT");

    if (chatEnabled) {
		// A retained instance that has already loaded every page marks the list complete instead
		// of attaching a load-more listener.
		if (!allLoaded) {
			list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					// The list can ask for more before the first response arrives. Requiring
					// firstLoaded keeps it from requesting a page before page 1 has been applied,
					// and requiring !loading drops repeated triggers while a request is running.
					if (firstLoaded && !loading) {
						loading = true;

						String url = NetworkUtils.MESSAGES_SERVICE + "?limit="
								+ limit + "&page=" + page;
						WebServiceClient.doGet(url, new WebServiceCallback(url));
					}
				}
			});
		} else {
			list.allLoaded();
		}
		// Only done when nothing is loaded yet. The callback dismisses the dialog when the request
		// ends, whether it succeeded or failed.
		if (!firstLoaded) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(
					R.string.first_name));
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
    } else {
	
			showNoData(StringManager.getString(getSherlockActivity(), "chat_disabled"), false);
		}

		return v;
	}

	/**
	 * Non-empty text keeps conversations whose first or last name contains it, ignoring case, so
	 * "an" matches "Anna" and "Jordan". Load-more is switched off while a filter is active. Empty
	 * text restores the full list, and load-more comes back unless allLoaded is set.
	 */
	private void filterConversations(String text) {

		if (text.length() > 0 && !text.equals("")) {
			cancel.setVisibility(View.VISIBLE);

			List<Conversation> filteredList = new ArrayList<Conversation>();

			list.setAllLoaded(true);

			for (Conversation c : conversations) {
				if (c.getWith().getFirstName().toLowerCase()
						.contains(text.toLowerCase())
						|| c.getWith().getLastName().toLowerCase()
								.contains(text.toLowerCase())) {
					filteredList.add(c);
				}

			// This runs inside the loop, so the adapter receives the filtered list as it grows and
			// the empty state follows its size after each conversation is checked.
			adapter.setItems(filteredList);

			if (filteredList.size() > 0) {
				hideNoData();
			} else {
				System.err.println("filterconversations nomessages");
				showNoData("No Messages", false);
			}

			}

		} else {
			adapter.setItems(conversations);

			if (conversations.size() > 0) {
				hideNoData();
			} else {
				System.err.println("filterconversations2 nomessages");
				showNoData("No Messages", false);
			}

			if (allLoaded) {
				list.setAllLoaded(true);
			} else {
				list.setAllLoaded(false);

			}

			cancel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs again after each invalidateOptionsMenu call. It chooses one of three action bar modes:
	 * the search field when searchEnabled is set, the title layout with nameText on extra-large
	 * screens, or the plain title otherwise.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Both layouts are inflated fresh on every call, so search and cancel always point to new
		// views after a rebuild.
		nameLayout = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.calendar_place, null);
		searchLayout = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.calendar_add_appointment, null);

		inflater.inflate(R.menu.messages_menu, menu);
		menu.findItem(R.id.private_conversation_recipient_clear_button)
				.setIcon(
						ActionBarUtil.getComposeIcon());
		menu.findItem(R.id.private_messages_search_rl).setIcon(
				ActionBarUtil.getSearchIcon());

		search= (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);

		if (searchEnabled) {

			getSherlockActivity().getSupportActionBar().setCustomView(
					searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
					true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(
					true);
			
			menu.findItem(R.id.private_conversation_recipient_clear_button)
					.setVisible(false);
			menu.findItem(R.id.private_messages_search_rl).setVisible(false);
			// invoke the keyboard

			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, 2);



		} else {

			
            // On extra-large screens the custom title view shows nameText as a subtitle beneath
            // the messages title.
            if (Util.isIfXlarge()){
           	 menu.findItem(R.id.private_conversation_recipient_clear_button)
						.setVisible(true);
				menu.findItem(R.id.private_messages_search_rl).setVisible(true);
            	
            	getSherlockActivity().getSupportActionBar().setCustomView(
						nameLayout);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
						true);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(
						true);
				getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(
						false);
				nameLayout.setVisibility(View.VISIBLE);
				TextView tv = (TextView) nameLayout.findViewById(com.facebook.R.id.small);
				tv.setText(nameText);
				ActionBarUtil.setTitleTheme(tv);
				
				TextView tvTitle = (TextView) nameLayout
						.findViewById(com.facebook.R.id.large);
				tvTitle.setText(StringManager.getString(getSherlockActivity(), "messages_menu"));
				ActionBarUtil.setTitleTheme(tvTitle);
                } else{
               	 
               	 nameLayout.setVisibility(View.GONE);
                
           		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
						false);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
						false);
				getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(
						false);
               	
				menu.findItem(
										R.id.private_conversation_recipient_clear_button)
										.setVisible(true);
								menu.findItem(R.id.private_messages_search_rl)
										.setVisible(true);
               	 InputMethodManager imm = (InputMethodManager) getActivity()
    						.getSystemService(Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(search.getWindowToken(),
    						InputMethodManager.HIDE_NOT_ALWAYS);
    			
                }
                }

		// Whatever mode was chosen above, a disabled chat hides and disables both the compose and
		// the search items.
		boolean chatEnabled = PreferencesUtil.getBoolean("USER_CHAT");

		// if the chat is disabled
		if (!chatEnabled) {
			menu.findItem(R.id.private_conversation_recipient_clear_button)
					.setVisible(false);
			menu.findItem(R.id.private_messages_search_rl).setVisible(false);
			menu.findItem(R.id.private_conversation_recipient_clear_button)
					.setEnabled(false);
			menu.findItem(R.id.private_messages_search_rl).setEnabled(false);
		}

		cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);

		
		ActionBarUtil.setEditTextTheme(search, 1);

		cancel.setImageResource(ActionBarUtil.getXIcon());
		
		cancel.setVisibility(View.GONE);
		// Clearing the text triggers the TextWatcher below, which restores the full conversation
		// list.
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		// The watcher is attached to the newly inflated EditText on each rebuild, so filtering
		// keeps working after the menu is recreated.
		if (chatEnabled) {
			search.setText("");
			search.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void afterTextChanged(Editable arg0) {
					filterConversations(arg0.toString());
				}
			});
		}
		if (searchEnabled) {
		search.requestFocus();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean b = true;

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Handle item selection
		switch (item.getItemId()) {
		// In two-pane mode the detail pane is replaced by the recipient picker, the subtitle is
		// cleared, the menu is rebuilt, and the adapter is given -2. With a single pane the picker
		// opens as its own activity.
		case R.id.private_conversation_recipient_clear_button: {
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

			MainActivity main = (MainActivity) getActivity();
			if (main.contentDetails != null) {
				PrivateMessageRecipientFragment fragment = new PrivateMessageRecipientFragment();
				main.getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.SRC,
								fragment).commit();
                
				nameText = "";
				getSherlockActivity().invalidateOptionsMenu();
				adapter.checkAndSetId(-2);


			} else {
				Intent intent = new Intent(getActivity(),
						PrivateMessageRecipientActivity.class);
				startActivity(intent);
			}
		}
		return b;

		// Setting the flag and rebuilding the menu makes onCreateOptionsMenu switch the action bar
		// to the search field and request focus for it.
		case R.id.private_messages_search_rl:
			searchEnabled=true;
			getSherlockActivity().invalidateOptionsMenu();
			return b;

		case android.R.id.home:

			b = super.onOptionsItemSelected(item);

			return b;

		case R.id.action_menu_divider:

			b = super.onOptionsItemSelected(item);
			return b;

		default:
			b = super.onOptionsItemSelected(item);

			return b;
		}

	}

	/**
	 * Reads the cached conversations.json from the content directory in 1024-byte chunks and
	 * returns true only when the file exists. If a read fails partway, the bytes read so far still
	 * go to the parser. A null parse result becomes an empty list, and because the cache has no
	 * pages, the list is marked fully loaded.
	 */
	private boolean readOfflineState() {
		boolean b = false;

		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/conversations.json";
		File file = new File(filename);
		boolean exists = file.exists();
		try {
			if (exists) {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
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

				conversations = parser.getConversations(bytes);
				if (conversations == null) {
					conversations = new ArrayList<Conversation>();
				}

				adapter.setItems(conversations);

				if (conversations.size() > 0) {
					hideNoData();
				} else {
					System.err.println("readofflinestate nomessages");
					showNoData("No Messages", false);
				}

				list.onLoadMoreComplete();
				list.allLoaded();
				b = true;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Keeps the request url so the error dialog can retry the same request; select decides how the
	 * first page is handed to the adapter.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		// select list after load or not
		boolean select = true;

		public WebServiceCallback(String url) {
			this.url = url;
			select = true;
		}

		public WebServiceCallback(String url, boolean select) {
			this.url = url;
			this.select = select;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			// A null parse result leaves the list and paging state as they were; only the dialog
			// and the loading flag are reset.
			List<Conversation> respMessages = parser.getConversations(response);

			if (respMessages != null) {
				// The combined list keeps conversations as the full set for filtering, while the
				// adapter receives only the new page.
				List<Conversation> newMessages = new ArrayList<Conversation>();
				newMessages.addAll(conversations);
				newMessages.addAll(respMessages);
				conversations = newMessages;

				if (!firstLoaded) {
					if (select) {
						adapter.setItems(respMessages);
					} else {
						adapter.setItemsNoSelect(respMessages);
					}
					firstLoaded = true;
				} else {
					adapter.addItems(respMessages);
				}

				if (conversations.size() > 0) {
					hideNoData();
				} else {
					System.err.println("onresponsereceived nomessages");
					showNoData("No Messages", false);
				}

				list.onLoadMoreComplete();

				// For example, a page of 25 items keeps load-more active, and a page of 10 marks
				// everything loaded; in both cases page advances.
				if (respMessages.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}
				page++;
			}
			// The dialog is created in onCreateView during the first load, and this callback
			// assumes it exists.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			loading = false;
		}

		@Override
		public void onError(Exception exception) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Cleared before the fallback so that the retry button below can send a new request.
			loading = false;

			boolean succeededFromOffline = readOfflineState();

			// no offline data either, so show the error
			if (!succeededFromOffline) {
				System.err.println("onerror nomessages");
				showNoData("No Messages", false);

				if (exception instanceof Exception) {

					loading = false;

					// The OK button retries the stored url with a new callback that uses
					// select=true. It only does so when no other request is running, and it shows
					// the progress dialog again while the retry is in flight.
					final WarningDialog dialog = new WarningDialog(
							getActivity(), "Error", true, true);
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
								if (!progressDialog.isShowing()) {
									progressDialog.show();
								}
								WebServiceClient.doGet(url,
										new WebServiceCallback(url));
								dialog.dismiss();
							}

						}
					});
				}
			}
		}
	}
}
