/*
 * Shows the questions asked in one conference session, as a list that can be switched between
 * newest and most popular, searched from the action bar, and voted on. Tab selection sets the sort
 * type and calls loadData, whose callback stores the result in questions and hands it to
 * setViewsList to build the rows. The search box filters that same stored list locally without a
 * new request. A vote button posts to the vote endpoint; its callback updates the row in place and
 * notifies an optional OnUpdatedListener. A broadcast receiver can also show a short-lived banner
 * over the list.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionQuestionsFragment extends SherlockFragment implements  ActionBar.TabListener{

	EditText search;
	ImageButton cancel;
	private ProgressDialog progressDialog;
	ViewGroup questionsList;	
	/**
	 * Last list received from the server; replaced wholesale on each successful load and used as
	 * the source for local filtering.
	 */
	List<Question> questions = new ArrayList<Question>();
	View main;
	LayoutInflater inflater;
	private Bitmap placeholder;
	/**
	 * Sent as the limit query parameter, so a single request asks for up to 500 questions.
	 */
	int limit = 500;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	public ActionBar.Tab tabPopular;
	public ActionBar.Tab tabRecent;
	/**
	 * Sort selector used by loadData: 1 sends sort=new and 2 sends sort=popular.
	 */
	int type = 1;
	/**
	 * Tab to open first when the view is built; set by the three-argument constructor and kept
	 * across recreation in the saved state.
	 */
	int initType = 1;
	int sessionId;
	String sessionName;
	private Resources res;
	TabHost mTabHost;
	boolean loading = false;
	/**
	 * Set once onViewCreated runs; filterConversations does nothing until then.
	 */
	boolean viewCreated = false;
	/**
	 * Lets initGui skip the tab reselect on the first view build and do it on later builds.
	 */
	boolean firstLoad = true;

public SessionQuestionsFragment() {
	}

public SessionQuestionsFragment(int sessionId,String sessionName) {
		this.sessionId = sessionId;
		this.sessionName = sessionName;			
	}

  /**
   * The incoming type is swapped when stored: type 1 gives initType 2 (popular tab) and type 2
   * gives initType 1 (recent tab); any other value leaves initType at 1.
   */
  public SessionQuestionsFragment(int sessionId,String sessionName,int type) {
	  	this.sessionId = sessionId;
		this.sessionName = sessionName;
		if(type == 1){
			initType = 2;
		}
		else if(type == 2){
			initType = 1;
		}
	}

/**
 * Finds the empty-state container, image and text in the inflated layout; must run before
 * showNoData or hideNoData are used.
 */
private void initNoData(View v) {
    	noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
    	noDataImg = v.findViewById(R.id.mail_layout);
    	noDataText = (TextView) v.findViewById(R.id.mail_place);
    }

    /**
     * The image is hidden with GONE, not INVISIBLE, so the text takes its space when showImg is
     * false.
     */
    public void showNoData(String text,boolean showImg) {
    	noDataLL.setVisibility(View.VISIBLE);
    	noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
    	noDataText.setText(text);
    }
    
    public void hideNoData() {
    	noDataLL.setVisibility(View.GONE);
    }

 @Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	System.err.println("oncreateoptionsmenu");
	super.onCreateOptionsMenu(menu, inflater);
   // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.question_menu, menu);
    // The same menu item holds both the search icon and the expandable search view whose EditText
    // and cancel button are looked up below.
    menu.findItem(R.id.private_conversation_scroll).setIcon(ActionBarUtil.getSearchIcon());
   
    menu.findItem(R.id.private_conversation_layout).setIcon(ActionBarUtil.getComposeIcon());
    RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.private_conversation_scroll).getActionView();
    search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);
    cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);
ActionBarUtil.setEditTextTheme(search, 1);
cancel.setImageResource(ActionBarUtil.getXIcon());
    // The cancel button starts hidden; filterConversations shows it only while the search text is
    // non-empty.
    cancel.setVisibility(View.GONE);
    cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the text triggers afterTextChanged, which restores the full list through
            // filterConversations.
            search.setText("");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(),0);
            

        }
    });

    // TextWatcher for actionbar search
    search.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {

            // Filtering runs after every edit, so each keystroke rebuilds the visible rows.
            filterConversations(arg0.toString());
        }

    });

    MenuItem menuItem = menu.findItem(R.id.private_conversation_scroll );

    menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
        	 // Focusing the field as the search view expands lets the user type at once.
        	 search.requestFocus();
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search view closes the keyboard; the filter text itself is left
            // unchanged.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(),0);
            return true;
        }
    });
}

/**
 * Matching is case-insensitive and a question is kept when the text occurs in the author's first
 * name, last name or message body; an empty string restores the whole stored list and hides the
 * cancel button.
 */
final void filterConversations(String text) {
	System.err.println("filterconversations");
	 if(viewCreated){
		  if (text.length() > 0 && !text.equals("")) {
		        cancel.setVisibility(View.VISIBLE);
		        List<Question> filteredList = new  ArrayList<Question>();
		        for (Question c : questions) {
		            if (c.getPerson().getFirstName().toLowerCase().contains(text.toLowerCase())
		            		||c.getPerson().getLastName().toLowerCase().contains(text.toLowerCase())||
		                    c.getMessage().toLowerCase().contains(text.toLowerCase())) {
		                filteredList.add(c);
		            }
		        setViewsList(filteredList);
		        }
		    } else {
		        	setViewsList(questions);
			        cancel.setVisibility(View.GONE);
		    }
	 }
	 }
	
	/**
	 * Does nothing once the fragment is detached from its activity; an empty list shows the
	 * no-data message, and otherwise all rows are removed and rebuilt from scratch.
	 */
	public void setViewsList(List<Question> result){
		final Activity act = getActivity();
		if(act != null){
			if (result.size() > 0) {
				hideNoData();
				if (questionsList != null) {
					questionsList.removeAllViews();
					int i =0;
					for (final Question q : result) {
						View view = inflater.inflate(R.layout.element_calendar_place, null);
						ImageView avatar = (ImageView) view.findViewById(R.id.design_menu_item_text);
						TextView name = (TextView) view.findViewById(R.id.design_menu_item_action_area_stub);
						TextView time = (TextView) view.findViewById(R.id.design_menu_item_action_area);
						TextView message = (TextView) view.findViewById(R.id.text_input_password_toggle);
						final TextView rate = (TextView) view.findViewById(R.id.mapview);
						final TextView up = (TextView) view.findViewById(R.id.directions_info_title);
						View line = view.findViewById(R.id.directions_info_address);
						// The divider is hidden only on the last row; for three questions rows 0
						// and 1 keep it and row 2 hides it.
						if(i == result.size() -1){
							line.setVisibility(View.GONE);
						}
						else line.setVisibility(View.VISIBLE);
						// Converts 50 dp to pixels for the avatar request; on a screen with
						// density 2.0 this gives 100, so the URL ends in the user id followed by
						// /100x100.jpg.
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								50, res.getDisplayMetrics());
						String url = Customization.STATIC_USER + q.getPerson().getId() + "/"
								+ px + "x" + px + ".jpg";
						// The person's image timestamp is passed along with the URL, and the
						// rounded placeholder is shown for the avatar until the image is set.
						ImageManager.getInstance().getImage(avatar, url, q.getPerson().getImageTimestamp(),
								placeholder , true);
						name.setText(q.getPerson().getFirstName()+" "+q.getPerson().getLastName());
						// The server gives the age in seconds; it is cast to int before being
						// turned into a display string.
						time.setText(Calculation.changeSecondsToDate((int)q.getSecondsAgo(), act));
						message.setText(Html.fromHtml(q.getMessage()));
						if(q.getVotes() == 1){
							rate.setText(String.valueOf(q.getVotes()) + getString(R.string.common_google_play_services_updating_title));
						}
						else{
							 rate.setText(String.valueOf(q.getVotes()) + getString(R.string.common_google_play_services_updating_title));
						}
						// The vote button's label records whether the user has voted; the click
						// handler and the send callback read that label back to decide what to do
						// next.
						if(q.getMyVote()!=0){
							  up.setText(R.string.title);
							  up.setTextColor(getResources().getColor(R.color.common_google_signin_btn_text_light_disabled));
						}
						else{
							 up.setText(R.string.thank_you_for_attending_2);
							 up.setTextColor(Color.parseColor("#4C5D7F"));
						}
						up.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// When the label shows the voted state the request sends myvote=0
								// to remove the vote; otherwise it sends myvote=1 to add it.
								if(up.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.title))){
								
									progressDialog.show();
									progressDialog.setMessage(getSherlockActivity().getString(R.string.send_btn_msg));
									// The vote endpoint is the session's questions URL plus the
									// question id and /vote, for example
									// SESSION_SERVICE/12/questions/34/vote.
									String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/"+q.getId()+"/vote";
									 Map<String, String> params = new HashMap<String, String>();
								     params.put("myvote", String.valueOf(0)); 
								   
								    WebServiceClient
								            .doPost(url, params, new WebServiceCallbackSend(url, 0,rate,up));
						        }
								else{
									progressDialog.show();
									progressDialog.setMessage(getSherlockActivity().getString(R.string.send_btn_msg));
									String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/"+q.getId()+"/vote";
									Map<String, String> params = new HashMap<String, String>();
									params.put("myvote", String.valueOf(1)); 
									WebServiceClient
										.doPost(url, params, new WebServiceCallbackSend(url, 1,rate,up));
								}
								
							}
						});
						questionsList.addView(view);
						i++;
					}
				}
			}
		else {
			showNoData(getString(R.string.no_contactc), false);
		}
	}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		  System.err.println("oncreateview");
		main = inflater.inflate(R.layout.people_groups, container, false);
		// Keeps the soft keyboard hidden when the screen first appears.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
			res = getResources();
		    // Builds the rounded placeholder and the shared progress dialog before any load can
		    // start, since loadData and the vote clicks use both.
		    placeholder = ImageUtil.getRoundedSquareBitmap(
					BitmapFactory.decodeResource(res, R.drawable.splash_background));
			progressDialog = new ProgressDialog(getActivity());

			
		
			// On extra-large screens the tabs are a TabHost placed in a custom action bar view,
			// with each tab's tag being its label string; otherwise regular action bar navigation
			// tabs are used with this fragment as their listener.
			if(Util.isIfXlarge()){
				   RelativeLayout tabsLayout = (RelativeLayout) (getSherlockActivity()).getLayoutInflater().inflate(R.layout.calendar_day,
					        null);
					   getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
					   getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
					   ((TextView)tabsLayout.findViewById(com.facebook.R.id.large)).setText(getString(R.string.push_beacon_nearby1));
						 mTabHost = (TabHost)tabsLayout.findViewById(android.R.id.tabhost);
						 mTabHost.setup();
						 TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getString(R.string.push_invs_acc));
						 LayoutInflater mInflater = LayoutInflater.from(getSherlockActivity());
						 View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
						 ((TextView)tabView.findViewById(R.id.ll_logo_confrenz_bg)).setText(R.string.push_invs_acc);
						 tspec1.setIndicator(tabView); 
						 tspec1.setContent(android.R.id.tabcontent); 
						 mTabHost.addTab(tspec1);
						 TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getString(R.string.appointment));
						 View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
						 ((TextView)tabView2.findViewById(R.id.ll_logo_confrenz_bg)).setText(R.string.appointment);
						 tspec2.setIndicator(tabView2); 
						 tspec2.setContent(android.R.id.tabcontent); 
						 mTabHost.addTab(tspec2);
						 ActionBarUtil.setTabTheme(mTabHost);
						 mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

								@Override
								public void onTabChanged(String tabId) {
									
									// The tab tag decides the sort: the recent tab's tag sets type
									// 1 and any other tag sets type 2, then the list is reloaded.
									if(tabId.equalsIgnoreCase(getString(R.string.push_invs_acc))){
										 System.err.println("ontabselected recent");
										 type = 1;
										 loadData();
									}
									else{
										 System.err.println("ontabselected best");
										 type = 2;
										 
										 loadData();
									}
									
								}
								
							});
						 mTabHost.setCurrentTabByTag(getString(R.string.loading_));
					}
					 else{
						 // Removing old tabs first stops duplicates when the view is created
						 // again.
						 getSherlockActivity().getSupportActionBar().removeAllTabs();
						
						 tabRecent = (getSherlockActivity()).getSupportActionBar().newTab();
							tabRecent.setText(R.string.push_invs_acc);
							tabRecent.setTabListener(this);
							tabPopular = (getSherlockActivity()).getSupportActionBar().newTab();
							tabPopular.setText(R.string.appointment);
							tabPopular.setTabListener(this);
							(getSherlockActivity()).getSupportActionBar().addTab(tabRecent);
							(getSherlockActivity()).getSupportActionBar().addTab(tabPopular);
							getSherlockActivity().getSupportActionBar()
									.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		                 }
			
		// initNoData and initGui run before the first load so the empty-state views, row container
		// and row inflater exist when data arrives.
		initNoData(main);
		
		initGui();
		 System.err.println("typ "+type);
		 // On large screens the chosen tab is set and loadData is called directly; on other
		 // screens selecting a tab starts the load through onTabSelected or onTabReselected, and
		 // both of those reload.
		 if(Util.isIfXlarge()){
			 if(initType == 1){
				
				 mTabHost.setCurrentTabByTag(getString(R.string.push_invs_acc));
				type = 1;
				 loadData();
			}
			else if(initType == 2){
				mTabHost.setCurrentTabByTag(getString(R.string.appointment));
				type = 2;
			    loadData();
			}
		 }
		 else{
			 if(initType == 1){
			getSherlockActivity().getSupportActionBar().selectTab(tabRecent);
		}
			else if(initType == 2){
			getSherlockActivity().getSupportActionBar().selectTab(tabPopular);
		}
		 }

		return main;
	}

	@Override
	public void onViewCreated(View arg0, Bundle arg1) {
		// Marks the view as ready so later search text changes are applied.
		viewCreated = true;
		super.onViewCreated(arg0, arg1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(savedInstanceState != null){
			// Restores the arguments given by the constructor when the fragment is rebuilt through
			// the no-argument constructor; the stored initType is already swapped, so it is read
			// back as is.
			sessionId = savedInstanceState.getInt("sessionId", sessionId);
			sessionName = savedInstanceState.getString("sessionName");
			initType = savedInstanceState.getInt("initType", initType);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
		outState.putString("sessionName", sessionName);
		outState.putInt("initType", initType);
	}

	private void initGui() {
		// Caches the row container and an inflater for setViewsList.
		questionsList = (ViewGroup) main.findViewById(R.id.save_layout);
		inflater = LayoutInflater.from(getActivity());
		 if(firstLoad){
			 firstLoad = false;
		 }
		 else{
				// On later view builds the currently selected action bar tab is selected again so
				// its listener reloads the list.
				getSherlockActivity().getSupportActionBar().selectTab((getSherlockActivity()).getSupportActionBar().getSelectedTab());
		 }

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		switch (item.getItemId()) {
		case R.id.private_conversation_layout:
			// The compose item closes the keyboard and opens the ask-question screen with the
			// session id under the key id; the method returns false for every item.
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			Intent intent = new Intent(getActivity(), SendQuestionActivity.class);	
			intent.putExtra("id", sessionId);
			startActivity(intent);
			break;
		default:
				break;
		}
		return false;

	}
	
	
	private void loadData() {
	       
		System.err.println("loaddata");
		// The dialog is only shown and given the loading message when it is not already visible,
		// so a dialog that is already open keeps its current message.
		if(!progressDialog.isShowing()){
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(R.string.footer_no_connection));
		}
		String sorttype = "new";
		if(type == 2){
			 sorttype = "popular";
		}
		// With type 2 and limit 500 the request becomes
		// SESSION_SERVICE/{sessionId}/questions?limit=500&sort=popular.
		String page = "?limit="+limit+"&sort="+sorttype;
		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId +"/questions"+page;
		loading = true;
		WebServiceClient
	                .doGet(url, new WebServiceCallback(url));
	}
	
	public void setType(int type){
		this.type = type;
	}
	@Override
	public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab,
			FragmentTransaction ft) {
		
		
		// Tabs are told apart by comparing their text with the label strings, so the labels and
		// these comparisons must stay in step.
		if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.appointment))){
			 System.err.println("ontabselected best");
			 type = 2;
			 
			 loadData();
		}
		else if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.push_invs_acc))){
			 System.err.println("ontabselected recent");
			 type = 1;
			 loadData();
		}
		
	}
	@Override
	public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab,
			FragmentTransaction ft) {
		
	}
	/**
	 * Reselecting a tab reloads with the same sort; initGui's reselect relies on this to refresh
	 * the list.
	 */
	@Override
	public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab,
			FragmentTransaction ft) {

		if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.appointment))){
			 System.err.println("ontabreselected best");
			 type = 2;
			 loadData();
		}
		else if(tab.getText().toString().equalsIgnoreCase(getSherlockActivity().getString(R.string.push_invs_acc))){
			 System.err.println("ontabreselected recent");
			 type = 1;
			 loadData();
		}
		
	}
	/**
	 * Notified after each successful vote so the owner can react to the change.
	 */
	public interface OnUpdatedListener {
	    public void update();
	}

	private OnUpdatedListener onUpdatedListener;

	public void setOnUpdatedListener(OnUpdatedListener listener) {
		onUpdatedListener = listener;
	}

	/**
	 * Reloads the questions; the container calls it on every tab after a vote.
	 */
	public void update() {
		loadData();
	}
	/**
	 * Handles the reply to one vote request and holds the URL, the vote value and the row views it
	 * must update, so a retry can send the exact same request.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		 ByteArrayInputStream stream = null;
		 String url;
		 int vote;
		 TextView rate;
		 TextView up;
		 
	    public WebServiceCallbackSend(String url,int myvote,TextView r,TextView u) {
	      this.url = url;
	      vote = myvote;
	      rate = r;
	      up = u;
	    }

	    @Override
	    public void onResponseReceived(byte[] response) {
	      JSonParser parser = new JSonParser();
	  	  progressDialog.dismiss();
	      // If the reply is not valid the dialog is closed but the row and the listener are left
	      // untouched.
	      if (parser.isValid(response)) {
	          Question questionResult =  parser.getQuestionResult(response);
	          // The count shown comes from the server's returned question, not from adding or
	          // subtracting locally.
	          if(questionResult.getVotes() == 1){
					rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string.common_google_play_services_updating_title));
				}
				else{
					 rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string.common_google_play_services_updating_title));
				}
	      	  // Flips the button label between voted and not voted, undoing or confirming the
	      	  // state that the click handler read.
	      	  if(up.getText().toString().equalsIgnoreCase(getString(R.string.title))){
					  up.setText(R.string.thank_you_for_attending_2);
					  up.setTextColor(Color.parseColor("#4C5D7F"));
				}
				else{
					 up.setText(R.string.title);
					 up.setTextColor(getResources().getColor(R.color.common_google_signin_btn_text_light_disabled));
				}
	      	  if (onUpdatedListener != null) {
	      		  onUpdatedListener.update();
	      	  }
	      }
	    }

	    @Override
	    public void onError(Exception exception) {
	      // The error dialog's OK button resends the same vote with a new callback, and the
	      // progress dialog is shown again for the retry.
	      if (exception instanceof Exception) {
				progressDialog.dismiss();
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
	            	  progressDialog.show();
	            	  Map<String, String> params = new HashMap<String, String>();
					  params.put("myvote", String.valueOf(vote)); 
					   
					    WebServiceClient
					            .doPost(url, params, new WebServiceCallbackSend(url, vote,rate,up));
	                  dialog.dismiss();
	              }
	          });
	      }
	    }
	  }


	/**
	 * Handles the reply to a list request; the URL is kept so the error dialog can repeat the same
	 * load.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		 ByteArrayInputStream stream = null;
		 String url;
		 
	    public WebServiceCallback(String url) {
	      this.url = url;
	    }

	    @Override
	    public void onResponseReceived(byte[] response) {
	      JSonParser parser = new JSonParser();
	      List<Question> result = parser.getQuestions(response);
	      // A null parse result keeps the previous list and screen as they are; an empty list
	      // shows the no-data message instead of rows.
	      if(result != null){
	    	  questions = result;
		      if(questions.size() > 0){
		    	  hideNoData();
		    	  setViewsList(questions);
				}
				else{
					showNoData(getString(R.string.no_contactc), false);
				}
	      }
				// The dialog is closed whatever the parse result, so a failed parse does not leave
				// it spinning.
				progressDialog.dismiss();
	      
	    }

	    @Override
	    public void onError(Exception exception) {
	    	// On failure the rows already shown stay if there were any; otherwise the empty-state
	    	// message appears, and a retry dialog is offered.
	    	if(questions.size() > 0){
	    		hideNoData();
	    	}
			else{
				showNoData(getString(R.string.no_contactc), false);
			}
	      if (exception instanceof Exception) {
				progressDialog.dismiss();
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
	            	  progressDialog.show();
	            	  WebServiceClient
	  	                    .doGet(url, new WebServiceCallback(url));
	                  dialog.dismiss();
	              }
	          });
	      }
	    }
	  }
	/**
	 * Handler behind the banner that is currently visible; each new banner replaces it so only the
	 * newest hide timer is kept.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {

		View v;

		/**
		 * Clearing the previous handler's pending messages stops an older timer from hiding a
		 * banner that was just shown again.
		 */
		public NotificationHandler(View v) {
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message hides the banner; the receiver sends one delayed by 5000 ms, so a banner
			// stays about five seconds unless clicked.
			v.setVisibility(View.GONE);
		}
	}
	
	 /**
	  * Shows a banner over the list for incoming broadcasts, picked by the type extra: 1 opens a
	  * private conversation, 3 opens the news screen and 2 switches the sort tab; other types are
	  * ignored.
	  */
	 private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
			  @Override
			
			    public void onReceive(final Context context, Intent intent) {
			          	// Reads extras straight from the intent, so the receiver expects every
			          	// broadcast it gets to carry a Bundle.
			          	int type = intent.getExtras().getInt("type");
			         	if(type == 1 ){
			          	 final String newMessage = intent.getExtras().getString("message");
			        	 final int personId = intent.getExtras().getInt("id");
			        	 final String personName = intent.getExtras().getString("name");
			        	 final int imageTimestamp = intent.getExtras().getInt("timestamp");
			        	 final String msgBody = intent.getExtras().getString("body");
			          	 final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
			 			 final TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
			 			final TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
			 			notificationBtn.setOnClickListener(new View.OnClickListener() {
			 				
			 				@Override
			 				public void onClick(View arg0) {
			 					// The person's id, name and image timestamp from the broadcast go
			 					// to the conversation screen, and the banner is hidden before it
			 					// starts.
			 					Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
			 					notificationIntent.putExtra("id", personId);
			 					notificationIntent.putExtra("name", personName);
			 					notificationIntent.putExtra("image_timestamp", imageTimestamp);
			 					notificationBtn.setVisibility(View.GONE);
			 					startActivity(notificationIntent);
			 				}
			 			});
			 			notifTitle.setText(newMessage);
			 			notifBody.setText(msgBody);
			 			notificationBtn.setVisibility(View.VISIBLE);
			 			notificationBtn.startAnimation(AnimationUtils
			 					.loadAnimation(context, R.anim.abc_fade_in));
			 			new NotificationHandler(notificationBtn).sendMessageDelayed(
			 					new Message(), 5000);
			          	}
			          	else if(type == 3 ){
				          	 final String newMessage = intent.getExtras().getString("message");
				          	 final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
							 final TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
							final TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
							notificationBtn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									Intent notificationIntent = new Intent(context, NewsActivity.class);
									notificationBtn.setVisibility(View.GONE);
									startActivity(notificationIntent);
								}
							});
							// News banners use a fixed title from resources and put the broadcast
							// message in the body.
							notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
							notifBody.setText(newMessage);
							notificationBtn.setVisibility(View.VISIBLE);
							notificationBtn.startAnimation(AnimationUtils
									.loadAnimation(context, R.anim.abc_fade_in));
							new NotificationHandler(notificationBtn).sendMessageDelayed(
									new Message(), 5000);
				          	}
			          	else if(type == 2){
		 			         final String newMessage = intent.getExtras().getString("message");
		 			        final int pushType = intent.getExtras().getInt("pushtype");
		 				      final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
			 				 final TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
							 final TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
									notificationBtn.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View arg0) {
											// pushtype 1 selects the popular tab and 2 the recent
											// tab; selecting an action bar tab reloads through the
											// tab listener, and the banner is hidden on click in
											// every case.
											if(pushType == 1){
												
												getSherlockActivity().getSupportActionBar().selectTab(tabPopular);
											}
											else if(pushType == 2){
												
												getSherlockActivity().getSupportActionBar().selectTab(tabRecent);
												
											}
											notificationBtn.setVisibility(View.GONE);
										}
									});
									notificationBtn.setVisibility(View.VISIBLE);
									notificationBtn.startAnimation(AnimationUtils
											.loadAnimation(context, R.anim.abc_fade_in));
									// Only the title is set for this type; the body keeps whatever
									// text an earlier banner left there.
									notifTitle.setText(newMessage);
									new NotificationHandler(notificationBtn).sendMessageDelayed(
											new Message(), 5000);
		         	        }
			    }
			  };
}
