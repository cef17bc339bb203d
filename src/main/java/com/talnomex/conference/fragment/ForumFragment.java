/*
 * Shows a paged list of forum topics loaded from a web service. It filters the loaded topics by
 * search text and falls back to a cached JSON file when a request fails. onCreateView sets up a
 * load-more list and starts the first request. WebServiceCallback appends each page to the shared
 * conversations list, feeds the adapter and advances page. The flags firstLoaded, allLoaded and
 * loading decide which request may start. refreshForum and onResume reset that state and detach
 * and reattach the fragment so onCreateView runs the first load again. The static searchEnabled
 * flag switches the options menu between normal and search modes, and each edit of the search box
 * calls filterConversations.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ForumTopicsListAdapter;
import com.talnomex.conference.model.ForumTopic;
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

public class ForumFragment extends SherlockFragment{
	


	
	/**
	 * The value -1 keeps onCreateView from passing a notification id to the adapter, because it
	 * does so only for values of 0 or more.
	 */
	public ForumFragment(){
		idFromNotification = -1;
	}
	
	public ForumFragment(int id){
		idFromNotification = id;
	}

	/**
	 * Page size sent as the limit parameter. A response with fewer topics than this marks the end:
	 * with pages of 12, 12 and 5 topics, the third response sets allLoaded.
	 */
	final int limit = 12;
	
	boolean firstLoaded = false, allLoaded = false;
	/**
	 * The first request sends no page parameter. Each parsed response increments page, so the
	 * first load-more asks for page=2.
	 */
	int page = 1;
	private boolean loading;
	LoadMoreListView list;
	public ForumTopicsListAdapter adapter;
	List<ForumTopic> conversations = new ArrayList<ForumTopic>();
	public static boolean searchEnabled = false;
	MenuItem item;

	int idFromNotification = -1;
	int actualId = -1;
	

	public void onCreate(Bundle savedInstanceState){
        ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps conversations, page and the flags across configuration
		// changes, so onCreateView sees firstLoaded already true and skips the first load.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}
	
	/**
	 * onCreateView passes actualId to the adapter when it is above 0. The detach and attach
	 * rebuild the view, so onCreateView starts a fresh first load with the progress dialog. Call
	 * this only after a view exists, because hideNoData needs the views found by initNoData.
	 */
	public void refreshForum(int actualId){
		this.actualId = actualId;
		firstLoaded = false; allLoaded = false; loading = false;
		page = 1; conversations = new ArrayList<ForumTopic>();
		hideNoData();
		
		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
	}
	
	/**
	 * Reloads page one without rebuilding the view. The callback is built with select false, so
	 * the first page goes through setItemsNoSelect. If a request is already pending, the state is
	 * reset but no request is sent.
	 */
	public void updateList(){
		firstLoaded = false; allLoaded = false;
		page = 1; conversations = new ArrayList<ForumTopic>();
		hideNoData();
		
		if(!loading){
			loading = true;
			String url = NetworkUtils.FORUM_SERVICE + "?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, false));
		}
		
	}
	
	public void onResume(){
		
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
		
		if(!isDetached()){
			// A reload happens only once a first page has arrived. On the first resume after
			// creation, onCreateView has already started the load.
			if(firstLoaded){
				//refresh list to receive last messages
				firstLoaded = false; allLoaded = false; loading = false;
				page = 1; conversations = new ArrayList<ForumTopic>();
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			}
		}
		
		//clear search text
		if(search != null)
			search.setText("");
		
		super.onResume();
		
		
	}
	
	public void onPause(){
		
		// search is assigned in onCreateOptionsMenu, so this relies on the menu having been built.
		// Resetting searchEnabled makes the next menu build show the normal action bar.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		searchEnabled = false;
		
		super.onPause();
	}

	/* NO DATA VARIABLES */
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/* NO DATA METHODS */
	private void initNoData(View v){
		// Must run before showNoData or hideNoData, which use these views.
		noDataLL = (LinearLayout)v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView)v.findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		// Only text matching one of these two string resources is shown as given. Any other text,
		// such as "No Topics", is replaced by the no_messages resource.
		if (text.equalsIgnoreCase(getString(R.string.calendar)) || text.equalsIgnoreCase(getString(R.string.camera))){
            noDataText.setText(text);
        }else noDataText.setText(R.string.no_messages);
	}

	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}

	private ProgressDialog progressDialog;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.d("forumfragment", "oncreateview");

        View v = inflater.inflate(com.facebook.R.layout.messenger_button_send_blue_small, container, false);

		initNoData(v);

		list = (LoadMoreListView) v.findViewById(R.id.ratingBarLayout2);
		adapter = new ForumTopicsListAdapter(getActivity());
		
		MainActivity main = (MainActivity)getActivity();
		// When the hosting MainActivity has contentDetails set, the adapter's xlarge flag is
		// turned on. The same check in onOptionsItemSelected decides whether a new topic opens as
		// a fragment or as an activity.
		if(main.contentDetails != null)
			adapter.xlarge = true;
		
		if(idFromNotification >= 0)
			adapter.checkAndSetId(idFromNotification);
		
		// Called after the notification id, so when both are set actualId is applied last.
		if(actualId > 0)
			adapter.checkAndSetId(actualId);
		
		list.setAdapter(adapter);

		//new load process		
		PreferencesUtil.getBoolean("USER_CHAT");
		boolean chatEnabled = true;
		if(chatEnabled){


			// With a retained instance that already reached the end, the list is told at once that
			// there is nothing more to load.
			if(!allLoaded){
				list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {
						// Load-more requests are ignored until the first page has arrived and
						// while a request is in flight, so the same page is never requested twice
						// at once.
						if(firstLoaded && !loading){
							//do the loading
							loading = true;

							String url = NetworkUtils.FORUM_SERVICE + "?limit=" + limit + "&page=" + page;
							WebServiceClient.doGet(url, new WebServiceCallback(url));



						}
					}
				});
			}else{
				list.allLoaded();
			}
			
			
				// The first load is skipped once a first page has arrived. The progress dialog
				// created here is dismissed by the callback's onResponseReceived or onError.
				if(!firstLoaded){
				//do first loading
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog.setMessage(getSherlockActivity().getString(R.string.forum));
				loading = true;
				
							String url = NetworkUtils.FORUM_SERVICE + "?limit=" + limit;
							WebServiceClient.doGet(url, new WebServiceCallback(url));
				}
			

			

		}else{
			//chat disabled
			showNoData(StringManager.getString(getSherlockActivity(), "chat_disabled"), false);
			
		}

		return v;
	}

	/**
	 * Keeps the url and select mode of its request so that onError can retry exactly the same
	 * call.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{

		ByteArrayInputStream stream = null;
		String url;

		/**
		 * Chooses setItems or setItemsNoSelect for the first page. Later pages always go through
		 * addItems.
		 */
		boolean select = true;
		
		public WebServiceCallback(String url){
			this.url = url;
			select = true;
		}

		public WebServiceCallback(String url, boolean select){
			this.url = url;
			this.select = select;
		}

		@Override
		public void onResponseReceived(byte[] response) {

				JSonParser parser = new JSonParser();

				List<ForumTopic> respMessages = parser.getForumTopics(response);

				// A null result from the parser leaves the lists and page unchanged. The dialog is
				// still dismissed and loading cleared below.
				if(respMessages != null){



					//add to actual list of messages and then send to collection
					List<ForumTopic> newMessages = new ArrayList<ForumTopic>();
					// Builds a new list instead of adding in place, then swaps the conversations
					// reference.
					newMessages.addAll(conversations);
					newMessages.addAll(respMessages);

					conversations = newMessages;

					// The first page replaces the adapter contents and every later page is
					// appended.
					if(!firstLoaded){
						if(select)
							adapter.setItems(respMessages);
						else
							adapter.setItemsNoSelect(respMessages);
						firstLoaded = true;
					}else{
						adapter.addItems(respMessages);
					}

					if(conversations.size() > 0)
						hideNoData();
					else{
						System.err.println("onresponsereceived nomessages");
						showNoData("No Messages", false);
					}


					// Lets the list end its current load-more cycle so it can fire again.
					list.onLoadMoreComplete();



					if(respMessages.size() < limit){
						list.allLoaded();
						allLoaded = true;
					}

					// Advanced only after a parsed response, so a failed page is asked for again
					// with the same number.
					page++;

				}


				if(progressDialog.isShowing())
					progressDialog.dismiss();

				// Cleared whether or not parsing succeeded, which allows the next load-more.
				loading = false;
		}

		@Override
		public void onError(Exception exception) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			loading = false;
			if(!readOfflineState()){
				System.err.println("onerror notopics");
				showNoData("No Topics", false);
				if(exception instanceof Exception){
					loading = false;
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!loading){
								loading = true;
								if(!progressDialog.isShowing())
									progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url, select));
								dialog.dismiss();
							}
						}
					});
					
				}
			}
		}

	}

	/**
	 * Matches only topics already loaded into conversations, as a case-insensitive substring of
	 * the author's first name, last name or title. For example, "ann" matches the title "Annual
	 * meeting". The cancel button is visible only while the text is non-empty.
	 */
	private void filterConversations(String text){

		if(text.length() > 0 && !text.equals("")){
			cancel.setVisibility(View.VISIBLE);

			List<ForumTopic> filteredList = new ArrayList<ForumTopic>();

			// Marking the list fully loaded stops load-more from fetching pages while a filter is
			// active.
			list.setAllLoaded(true);

			for(ForumTopic c : conversations){
				if(c.getAuthor().getFirstName().toLowerCase().contains(text.toLowerCase()) ||
						c.getAuthor().getLastName().toLowerCase().contains(text.toLowerCase()) ||
						c.getTitle().toLowerCase()
						.contains(text.toLowerCase())){
					filteredList.add(c);
				}

				adapter.setItems(filteredList);

				if(filteredList.size() > 0)
					hideNoData();
				else{
					System.err.println("filterconversations notopics");
					showNoData("No Topics", false);
				}
			}
		}else{
			// An empty query restores the full loaded list and, below, the real allLoaded state of
			// the list.
			adapter.setItems(conversations);

			if(conversations.size() > 0)
				hideNoData();
			else{
				System.err.println("filterconversations2 nomessages");
				showNoData("No Topics", false);
			}

			if(allLoaded)
				list.setAllLoaded(true);
			else
				list.setAllLoaded(false);

			cancel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * These views and search and cancel are created in onCreateOptionsMenu and stay null until the
	 * menu is first built. nameText is shown in the custom title on large screens.
	 */
	RelativeLayout nameLayout;
	public String nameText = "";
	public EditText search;
	RelativeLayout searchLayout;
	ImageButton cancel;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {
		super.onCreateOptionsMenu(menu, inflater);
		
		
		
		nameLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.calendar_place,null);
		searchLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.calendar_add_appointment,null);
		
		inflater.inflate(R.menu.messages_menu, menu);
		
		menu.findItem(R.id.private_conversation_recipient_clear_button).setIcon(ActionBarUtil.getComposeIcon());
		menu.findItem(R.id.private_messages_search_rl).setIcon(ActionBarUtil.getSearchIcon());
		
		// search is taken from the newly inflated layout each time, so its TextWatcher has to be
		// added again below.
		search = (EditText)searchLayout.findViewById(com.facebook.R.id.display_always);
		
		if(searchEnabled){
			
			getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			
			
			menu.findItem(R.id.private_conversation_recipient_clear_button).setVisible(false);
			menu.findItem(R.id.private_messages_search_rl).setVisible(false);
			
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
			
		}else{
		
			if(Util.isIfXlarge()){
				
				menu.findItem(R.id.private_conversation_recipient_clear_button).setVisible(true);
				menu.findItem(R.id.private_messages_search_rl).setVisible(true);
				getSherlockActivity().getSupportActionBar().setCustomView(nameLayout);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				
				nameLayout.setVisibility(View.VISIBLE);
				
				TextView tv = (TextView)nameLayout.findViewById(com.facebook.R.id.small);
				tv.setText(nameText);
				
				ActionBarUtil.setTitleTheme(tv);
				
				
				
				TextView tvTitle = (TextView)nameLayout.findViewById(com.facebook.R.id.large);
				tvTitle.setText(StringManager.getString(getSherlockActivity(),"forum_menu"));
				
				ActionBarUtil.setTitleTheme(tvTitle);
				
				
			}else{
				nameLayout.setVisibility(View.GONE);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				menu.findItem(R.id.private_conversation_recipient_clear_button).setVisible(true);
				menu.findItem(R.id.private_messages_search_rl).setVisible(true);

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		
		
		PreferencesUtil.getBoolean("USER_CHAT");
		boolean chatEnabled = true;
		
		if(!chatEnabled){
			menu.findItem(R.id.private_conversation_recipient_clear_button).setVisible(false);
			menu.findItem(R.id.private_messages_search_rl).setVisible(false);
			menu.findItem(R.id.private_conversation_recipient_clear_button).setEnabled(false);
			menu.findItem(R.id.private_messages_search_rl).setEnabled(false);
		}
		
		
		
		ImageButton button = (ImageButton)searchLayout.findViewById(com.facebook.R.id.never_display);
		
		ActionBarUtil.setEditTextTheme(search, 1);
		
		button.setImageResource(ActionBarUtil.getXIcon());
		
		cancel = button;
		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// Setting empty text fires the watcher, which restores the unfiltered list.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});
		
		
		if(chatEnabled){
			
			// The text is cleared before the watcher is attached, so this reset does not run a
			// filter.
			search.setText("");
			search.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString();
					filterConversations(text);
				}
			});
			
			
		}
		
		if(searchEnabled)
			search.requestFocus();
		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		switch(item.getItemId()) {
		
		case R.id.private_conversation_recipient_clear_button:
			//compose message
			
			
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			
			MainActivity main = (MainActivity)getActivity();
			if(main.contentDetails != null){
				ForumTopicFragment fragment = new ForumTopicFragment("", 0, true, 0, -1, true);
				
				main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
				
				nameText = "";
				
				
				getSherlockActivity().invalidateOptionsMenu();
				adapter.checkAndSetId(-2);
				
			}else{

				Intent intent = new Intent(getActivity(), ForumTopicActivity.class);
				intent.putExtra("id", 0);
				intent.putExtra("name", "");
				intent.putExtra("from_list", true);
				intent.putExtra("enabled", true);
				intent.putExtra("image_timestamp", 0);

				startActivity(intent);
			
			}
			break;
			
		case R.id.private_messages_search_rl:
			//search messages
			
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
			
			
			break;
			
		case android.R.id.home:
			success = super.onOptionsItemSelected(item);
            break;

			
		case R.id.action_menu_divider:
			success = super.onOptionsItemSelected(item);
            break;
			
		default:
			success = super.onOptionsItemSelected(item);
		}
		
		
		return success;
		
	}
	
	/**
	 * Returns true only if forum.json exists in the content directory and parses to a non-null
	 * list. That list then replaces conversations and the adapter contents. A missing file, a null
	 * parse result or FileNotFoundException returns false.
	 */
	private boolean readOfflineState(){
		boolean retValue = false;
		
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/forum.json";
		File file = new File(filename);
		
		boolean fileExists = file.exists();
		try {
			if(fileExists){
				FileInputStream fis = new FileInputStream(file);
			    ByteArrayOutputStream bos = new ByteArrayOutputStream();
			    byte[] buf = new byte[1024];
			    try {
			        // Copies the file in 1024-byte chunks. An IOException stops the loop, and the
			        // bytes read so far are still parsed.
			        for (int readNum; (readNum = fis.read(buf)) != -1;) {
			        	bos.write(buf, 0, readNum);
			            System.out.println("read " + readNum + " bytes,");
			        }
			    } catch (IOException ex) {
			    } finally {
			        try { fis.close(); } catch (IOException e) { }
			    }
			    byte[] bytes = bos.toByteArray();
			    
				JSonParser parser = new JSonParser();

				
			    List<ForumTopic> cached = parser.getForumTopics(bytes);
			    if(cached == null)
			    	return false;
			    conversations = cached;
	    		adapter.setItems(conversations);
	    		if(conversations.size() > 0)
	    			hideNoData();
	    		else{
	    			System.err.println("readofflinestate notopics");
	    			showNoData("No Topics", false);
	    		}


	    		list.onLoadMoreComplete();

	    		// The cached list is treated as complete, so load-more does not page on after
	    		// showing it.
	    		list.allLoaded();
	    		
				retValue = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		
		return retValue;
	}
	
	
}
