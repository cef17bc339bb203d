/*
 * Shows a session's questions in a two-page pager and wires the activity's shared search view to
 * filter those pages. It also turns broadcast messages into short-lived in-app banners.
 * onCreateView builds the pages and tabs and links each page's update listener, so an update from
 * any page refreshes all of them. Tab callbacks and banner clicks set type and call loadData,
 * which GETs the questions sorted "new" or "popular". WebServiceCallback stores the result in
 * questions, and setViewsList inflates one row per question, each with an upvote toggle posted
 * through WebServiceCallbackSend. onCreateView must run before loadData or setViewsList, because
 * it creates progressDialog, res, placeholder, inflater and the list container they use.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.activity.HomeAppCompatActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Also acts as an ActionBar.TabListener, mapping the selected tab's text to a sort type and
 * reloading.
 */
public class SessionQuestionsContainerFragment extends Fragment implements ActionBar.TabListener{
	/**
	 * Created in onCreateView and shared by question loads and votes; each request shows it and
	 * each callback dismisses it.
	 */
	private ProgressDialog progressDialog;
	
	TabLayout tabLayout;
	public SearchView searchView;
	private Resources res;
	
	/**
	 * Filled by setViewsList and found in initGui; stays null until initGui runs.
	 */
	ViewGroup questionsList;

	LayoutInflater inflater;
	/**
	 * Last successful server result, replaced whole on each successful load; closing search
	 * rebuilds the rows from it.
	 */
	List<Question> questions = new ArrayList<Question>();
	private Bitmap placeholder;
	/**
	 * Sent as the limit query parameter in loadData.
	 */
	int limit = 500;
	// 1 = recent, 2 = popular
	int type = 1;
	int initType = 1;
	
	
	boolean loading = false;
	
	int sessionId;
	String sessionName;
	
	View main;
	/**
	 * Set in onViewCreated; filterConversations does nothing until then, because the pager adapter
	 * does not exist before onCreateView.
	 */
	boolean viewCreated = false;
	boolean searchEnabled = false;
	/**
	 * Lets initGui skip re-selecting the action bar tab on its first call only.
	 */
	boolean firstLoad = true;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	String lastTabSelected;
	
	FragmentPagesAdapter adapter;
	
	/**
	 * Reads the int extra "type" to pick the banner kind: 1 opens a private conversation, 3 opens
	 * news, and 2 switches the question list. Any other value does nothing. All three kinds reuse
	 * the same banner views, so each broadcast replaces the previous click listener and schedules
	 * its own hide after 5000 ms.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This local shadows the fragment's type field, which is why the inner click listener
            // qualifies the field with the class name.
            int type = intent.getExtras().getInt("type");
            
            if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                // Captured as final so the click opens the conversation with this message's sender
                // and not a later one's.
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("timestamp");
                String msgBody = intent.getExtras().getString("body");
                
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                
                notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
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
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                
                // Creating the handler cancels the previous banner's pending hide, so a second
                // banner arriving within 5 s still stays up a full 5 s from its own arrival.
                NotificationHandler h = new NotificationHandler(notificationBtn);
                h.sendMessageDelayed(new Message(), 5000);
                
            }
            else if (type == 3){
            	String newMessage = intent.getExtras().getString("message");
                
            	final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                
                notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
                
                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                
                NotificationHandler h = new NotificationHandler(notificationBtn);
                h.sendMessageDelayed(new Message(), 5000);
            }
            else if(type == 2) {
                String newMessage = intent.getExtras().getString("message");
                final int pushType = intent.getExtras().getInt("pushtype");
                
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                
                // Tab 0 is the best page and tab 1 the recent page, following the order in
                // onCreateView. pushType 1 selects recent and loads with type 1, and pushType 2
                // selects best and loads with type 2. Any other pushType only hides the banner.
                notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (pushType == 1) {
							tabLayout.getTabAt(1).select();
							// The qualified name is needed to assign the field; a bare type would
							// resolve to the local read in onReceive.
							SessionQuestionsContainerFragment.this.type = 1;
							loadData();
						}
						else if (pushType == 2){
							tabLayout.getTabAt(0).select();
							SessionQuestionsContainerFragment.this.type = 2;
							loadData();
						}
						
						notificationBtn.setVisibility(View.GONE);
					}
				});
                
                
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                notifTitle.setText(newMessage);
                
                NotificationHandler h = new NotificationHandler(notificationBtn);
                h.sendMessageDelayed(new Message(), 5000);
            }
        }
    };
	
    /**
     * A no-argument constructor lets the framework recreate the fragment; sessionId and
     * sessionName then come back through onCreate.
     */
    public SessionQuestionsContainerFragment(){
    }

    /**
     * The session id and name are not saved in arguments; onSaveInstanceState keeps them.
     */
    public SessionQuestionsContainerFragment(int sessionId, String sessionName){
    	this.sessionId = sessionId;
        this.sessionName = sessionName;
	}
    /**
     * The most recently created NotificationHandler, whose pending hide a newer banner cancels.
     */
    private NotificationHandler hideHandler;

    /**
     * Hides its view on any message, no matter what the message contains.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
            // Passing null removes every pending message and callback of the previous handler, so
            // an older timer cannot hide the new banner early.
            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            hideHandler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }
    public SessionQuestionsContainerFragment(int sessionId, String sessionName, int type){
    	this.sessionId = sessionId;
        this.sessionName = sessionName;
        // Inverts the argument: 1 gives initType 2 and 2 gives 1. Any other value leaves the
        // default of 1.
        if (type == 1)
        	initType = 2;
        else if (type == 2)
        	initType = 1;
	}
    
    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        noDataImg = v.findViewById(R.id.no_data_img);
        noDataText = (TextView) v.findViewById(R.id.no_data_text);
    }

    /**
     * initNoData must have run first. img only toggles the image; the text is always replaced.
     */
    public void showNoData(String message, boolean img) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(img ? View.VISIBLE : View.GONE);
        noDataText.setText(message);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	System.err.println("oncreateoptionsmenu");
    	super.onCreateOptionsMenu(menu, inflater);
    	
        inflater.inflate(R.menu.question_menu, menu);
        
        
        
        menu.findItem(R.id.question_search).setIcon(ActionBarUtil.getSearchIcon());
        menu.findItem(R.id.question_add).setIcon(ActionBarUtil.getComposeIcon());
        
        searchView = ((HomeAppCompatActivity) getActivity()).getSearchView();
		searchView.setNavigationIcon(R.drawable.icon_back_dark);
		
		
		
		searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() { 
			@Override
	    	public void onOpen() { 
				searchEnabled = true;
	    	}
			
	        @Override
	    	public void onClose() { 
	        	searchEnabled = false;
	        	// Rebuilds this fragment's own rows from the cached questions. Filtering only
	        	// reaches the pages, so this list is restored without a new request.
	        	setViewsList(questions);
	    	}
	    });
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        @Override
	        public boolean onQueryTextSubmit(String query) {
	            // Returning false leaves submit handling to the search view's default behaviour.
	            return false;
	        }

	        @Override
	        public boolean onQueryTextChange(String newText) {
	        	// Filters on every keystroke, with no request made.
	        	filterConversations(newText);
	            return false;
	        }
	    });
    }
    
    /**
     * Forwards the query to every page that is a SessionQuestionsFragment; each page applies its
     * own filtering.
     */
    private void filterConversations(String text){
    	System.err.println("filterconversations");
    	if (viewCreated){
    		for (int i=0; i<adapter.getCount(); i++){
    			Fragment f = adapter.getItem(i);
    			if (f instanceof SessionQuestionsFragment){
    				((SessionQuestionsFragment) f).filterConversations(text);
    			}
    		}
    	}
    }


	/**
	 * Does nothing when the fragment is detached. An empty list shows the no-questions message.
	 * Otherwise it clears the container and inflates one row per question, in list order.
	 */
	public void setViewsList(List<Question> result){
		Activity act = getActivity(); 
		if (act != null) {
    		if (result.size() > 0) {
    			hideNoData();
    			
		        if (questionsList != null) {
		            questionsList.removeAllViews();
		            
		            int i = 0;
		            
		            for (final Question q: result) {
		            	View view = inflater.inflate(R.layout.element_question_row, null);

		                ImageView avatar = (ImageView) view.findViewById(R.id.element_question_avatar);
		                
		                TextView name = (TextView) view.findViewById(R.id.element_question_name);
		                TextView time = (TextView) view.findViewById(R.id.element_question_time);
		                TextView message = (TextView) view.findViewById(R.id.element_question_message);
		                final TextView rate = (TextView) view.findViewById(R.id.element_question_rate);
		                final TextView up = (TextView) view.findViewById(R.id.element_question_up);

		                View bottomline = view.findViewById(R.id.element_question_bottomline);
		                
		                // Converts 50 dp to pixels for the avatar size. For example, at density
		                // 2.0 px is 100, so the URL ends in "/100x100.jpg" after the person's id.
		                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
		                
		                String url = Customization.STATIC_USER + q.getPerson().getId() + "/" + px + "x" + px + ".jpg";
		                // The signature comes from the person's image timestamp, so a changed
		                // timestamp makes Glide fetch the picture again instead of reusing its
		                // cached copy.
		                Glide.with(getContext())
		                .load(url)
		                .placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
		                .signature(new StringSignature("" + q.getPerson().getImageTimestamp()))
		                .bitmapTransform(new CropCircleTransformation(getContext()))
		                .crossFade(600)
		                .into(avatar);

		                name.setText(q.getPerson().getFirstName() + " " + q.getPerson().getLastName());
		                time.setText(Calculation.changeSecondsToDate((int) q.getSecondsAgo(), act));
		                // The message is rendered as HTML, not plain text.
		                message.setText(Html.fromHtml(q.getMessage()));
		                
		                if (q.getVotes() == 1)
			                rate.setText(String.valueOf(q.getVotes()) + getString(R.string._vote));
		                else 
		                	rate.setText(String.valueOf(q.getVotes()) + getString(R.string._vote));
		                
		                // Any nonzero myVote counts as already voted.
		                if (q.getMyVote() != 0){
		                	up.setText(R.string.upvoted);
		                	up.setTextColor(getResources().getColor(R.color.light));
		                }
		                else {
		                	up.setText(R.string.upvote_question);
		                	up.setTextColor(Color.parseColor("#4C5D7F"));
		                }
		                
		                // The row's vote state is read back from the button label. A label equal
		                // to upvoted posts myvote=0, and any other label posts 1. The rate and up
		                // views go to the callback so the response updates this same row.
		                up.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(up.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.upvoted))){
									progressDialog.show();
									progressDialog.setMessage(getActivity().getString(R.string.sending_vote_));
									
									String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
							    	Map<String, String> params = new HashMap<String, String>();
							    	params.put("myvote", String.valueOf(0));
							    	WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 0, rate, up));
								}
								else{
									progressDialog.show();
									progressDialog.setMessage(getActivity().getString(R.string.sending_vote_));
									
									String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
							    	Map<String, String> params = new HashMap<String, String>();
							    	params.put("myvote", String.valueOf(1));
							    	WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 1, rate, up));
								}
							}
						});
		                
		                questionsList.addView(view);
		                
		                i++;
		            }
		        }
		        
		  
	    	} else {
        		showNoData(getString(R.string.no_questions), false);
        	}
 		}
	}
	
	/**
	 * The pages are added best (type 2) first and recent (type 1) second. The banner handler
	 * selects tabs by index, so it depends on this order.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.err.println("oncreateview");
		main = inflater.inflate(R.layout.session_questions_container, container, false);
		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		res = getResources();
		
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));

		progressDialog = new ProgressDialog(getActivity());
		
		tabLayout = (TabLayout) main.findViewById(R.id.tablayout);
		tabLayout.setVisibility(View.VISIBLE);
		ActionBarUtil.initTabLayout(tabLayout, main.findViewById(R.id.indicatorLayout));
		tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
		lastTabSelected = getResources().getString(R.string.best);
		
		ViewPager viewPager = (ViewPager) main.findViewById(R.id.viewpager);
		adapter = new FragmentPagesAdapter(getChildFragmentManager());

		adapter.addFragment(new SessionQuestionsFragment(sessionId, sessionName, 2), getString(R.string.best));
		adapter.addFragment(new SessionQuestionsFragment(sessionId, sessionName, 1), getString(R.string.recent));
		
		// One shared listener: when any page reports an update, every page, including the sender,
		// has update called.
		SessionQuestionsFragment.OnUpdatedListener onUpdatedListener = new SessionQuestionsFragment.OnUpdatedListener() {
			
			@Override
			public void update() {
				for (int i=0; i<adapter.getCount(); i++){
					if (adapter.getItem(i) instanceof SessionQuestionsFragment)
						((SessionQuestionsFragment) adapter.getItem(i)).update();
				}
			}
		};
		
		for (int i=0; i<adapter.getCount(); i++){
			if (adapter.getItem(i) instanceof SessionQuestionsFragment){
				((SessionQuestionsFragment) adapter.getItem(i)).setOnUpdatedListener(onUpdatedListener);
			}
		}
		
		
		viewPager.setAdapter(adapter);

		// Creates the tabs from the adapter's page titles.
		tabLayout.setupWithViewPager(viewPager);
	
		// Must run before any load callback calls showNoData or hideNoData.
		initNoData(main);
		initGui();
		System.err.println("typ " + type);
		return main;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		viewCreated = true;
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Restores the values that onSaveInstanceState stored. If the key is missing, the session
		// id keeps the value set by the constructor.
		if(savedInstanceState != null){
			sessionId = savedInstanceState.getInt("sessionId", sessionId);
			sessionName = savedInstanceState.getString("sessionName");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
		outState.putString("sessionName", sessionName);
	}

	/**
	 * Also creates the inflater used by setViewsList. On every call after the first in the same
	 * instance, it re-selects the action bar's current tab, so that tab's listener runs again.
	 */
	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.session_questions_list);
		
		inflater = LayoutInflater.from(getActivity());
		
		if(firstLoad){
			firstLoad = false;
		}
		else{
			((AppCompatActivity) getActivity()).getSupportActionBar().selectTab(((AppCompatActivity) getActivity()).getSupportActionBar().getSelectedTab());
		}
	}
	
	/**
	 * The add item opens SendQuestionActivity with the session id under "id". The search item
	 * opens the shared search view with animation. It returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
		
		switch (item.getItemId()){
			case R.id.question_add:
				Intent intent = new Intent(getActivity(), SendQuestionActivity.class);
				intent.putExtra("id", sessionId);
				startActivity(intent);
				
	            break;
			
			case R.id.question_search:
				searchView.open(true);
				
				break;
		}
		
		return false;
	}
	/**
	 * Shows the progress dialog only if it is not already up, so a vote in progress keeps its
	 * message. A type of 2 sorts by "popular" and anything else by "new". For example, session 7
	 * with type 2 gives SESSION_SERVICE + "/7/questions?limit=500&sort=popular".
	 */
	private void loadData(){
		System.err.println("loaddata");
		if (!progressDialog.isShowing()) {
			progressDialog.show();
	    	progressDialog.setMessage(getActivity().getString(R.string.getting_questions));
		}
		
		String sorttype = "new";
		if (type == 2)
			sorttype = "popular";

		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions?limit=" + limit + "&sort=" + sorttype;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	/**
	 * Keeps the request url so the reload dialog can repeat exactly the same GET.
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
	    	// A null result from the parser is sent to onError below.
	    	List<Question> result = parser.getQuestions(response);

			// A null parse result is handled as an error.
			if (result != null) {
		    	// The list is replaced only on success. After an error the old list stays, and its
		    	// size decides whether the no-data message shows.
		    	questions = result;
		        
		    	if (questions.size() > 0) {
		    		hideNoData();
		    		setViewsList(questions);
		    	} else {
		    		showNoData(getString(R.string.no_questions), false);
		    	}
		    	
		    	progressDialog.dismiss();
	    	} else {
	    		onError(new Exception());
	    	}
	    }

	    @Override
	    public void onError(Exception exception) {
			// With cached questions the old rows stay visible; otherwise the no-questions message
			// is shown. It then offers a reload dialog.
			if (questions.size() > 0) {
	    		hideNoData();
	    	} else {
	    		showNoData(getString(R.string.no_questions), false);
	    	}
	    	if (exception instanceof Exception) {
	    		progressDialog.dismiss();

	    		final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
	    		dialog.show();
	    		dialog.setTitle(getString(R.string.error));
	    		dialog.setInfoText(getString(R.string.internet_connection_error));
	    		dialog.setOkButtonText(getString(R.string.reload));
	    		dialog.setCancelButtonText(getString(R.string.cancel));
	    		
	    		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						progressDialog.show();
						
						// The retry uses the stored url, so it keeps the sort that was current
						// when the request failed, even if type has changed since.
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						
						dialog.dismiss();
					}
				});
	    	}
	    }
	}
	
	/**
	 * Carries the url, the vote value and the row's views, so a retry can post the same vote and
	 * the response updates the same row.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
	    String url;
	    int vote;
	    TextView rate;
	    TextView up;

	    
	    public WebServiceCallbackSend(String url, int vote, TextView rate, TextView up) {
	        this.url = url;
	        this.vote = vote;
	        this.rate = rate;
	        this.up = up;
	    }

	    @Override
	    public void onResponseReceived(byte[] response) {
	    	JSonParser parser = new JSonParser();
	    	// The dialog is dismissed before the validity check. A response that is not valid
	    	// leaves the row unchanged.
	    	progressDialog.dismiss();
	    	if (parser.isValid(response)){
	    		Question questionResult = parser.getQuestionResult(response);
				
	    		// The count shown comes from the server's reply, not from a local increment.
	    		if (questionResult.getVotes() == 1)
	    			rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string._vote));
	    		else 
	    			rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string._vote));
	    		
				 // The label is flipped from its current text, not from the vote value that was
				 // sent.
				 if(up.getText().toString().equalsIgnoreCase(getString(R.string.upvoted))) {
					 up.setText(R.string.upvote_question);
					 up.setTextColor(Color.parseColor("#4C5D7F"));
				 } else {
					 up.setText(R.string.upvoted);
					 up.setTextColor(getResources().getColor(R.color.light));
				 }

	    	}
	    }

	    @Override
	    public void onError(Exception exception) {
	    	

	    	if (exception instanceof Exception) {
	    		progressDialog.dismiss();

	    		final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
	    		dialog.show();
	    		dialog.setTitle(getString(R.string.error));
	    		dialog.setInfoText(getString(R.string.internet_connection_error));
	    		dialog.setOkButtonText(getString(R.string.reload));
	    		dialog.setCancelButtonText(getString(R.string.cancel));
	    		
	    		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						progressDialog.show();
						
						Map<String, String> params = new HashMap<String, String>();
				    	params.put("myvote", String.valueOf(vote));
				    	// The retry posts the same vote value to the same url with a fresh
				    	// callback.
				    	WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote, rate, up));
						
						dialog.dismiss();
					}
				});
	    	}
	    }
	}

	/**
	 * Matches the tab text against the localized best and recent strings, ignoring case. Best sets
	 * type 2 (popular), recent sets type 1 (new), and any other text does nothing.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.best))){
			System.err.println("ontabselected best");
			type = 2;
			loadData();
		}
		
		else if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.recent))){
			System.err.println("ontabselected recent");
			type = 1;
			loadData();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	/**
	 * Does the same as onTabSelected, so tapping the current tab reloads its list.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.best))){
			System.err.println("ontabreselected best");
			type = 2;
			loadData();
		}
		
		else if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.recent))){
			System.err.println("ontabreselected recent");
			type = 1;
			loadData();
		}
	}


	/**
	 * Only stores the value; it takes effect at the next loadData.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
}
