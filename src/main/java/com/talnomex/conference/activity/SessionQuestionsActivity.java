/*
 * Shows the questions asked in one conference session, in a "recent" or a "popular" tab, and lets
 * the user search them, vote on them or write a new one. Selecting a tab sets the sort type and
 * calls loadData, which sends a GET; WebServiceCallback stores the parsed list in questions and
 * clears the search box, and that clear runs the TextWatcher, which renders the rows through
 * filterConversations and setViewsList. Each row's vote button posts to the vote endpoint, and
 * WebServiceCallbackSend updates only that row from the reply. A broadcast receiver shows a
 * temporary in-app banner for pushed messages, and NotificationHandler hides it after five
 * seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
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
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own tab listener, so tab clicks and reselects run its loadData calls
 * directly.
 */
public class SessionQuestionsActivity extends SherlockActivity implements ActionBar.TabListener {
	private Resources res;
	/**
	 * Read from the "id" extra in onCreate and put into every questions and vote URL; it is -1
	 * when the extra is absent.
	 */
	int sessionId;
	String sessionName;
	private ProgressDialog progressDialog;
	/**
	 * Holds the last successfully parsed list; filtering always starts from it, so a search never
	 * loses rows that a previous search hid.
	 */
	List<Question> questions = new ArrayList<Question>();
	EditText search;
	ImageButton cancel;
	LayoutInflater inflater;
	ViewGroup questionsList;

	/**
	 * Sent as the limit query parameter on every load.
	 */
	int limit = 500;
	/**
	 * Sort selector read by loadData: 2 requests "popular", any other value requests "new".
	 */
	int type=1;

	boolean loading = false;
	/**
	 * Lets initGui skip a reload on the first onResume, because the first load is already started
	 * while the tabs are added in onCreate.
	 */
	boolean firstLoad=true;
	private Bitmap placeholder;
	public ActionBar.Tab tabRecent, tabPopular;

	// no data
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Must run after setContentView, since it looks these views up in the inflated people_groups
	 * layout.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	/**
	 * Makes the empty-state panel visible with the R.string.no_contactc text, and shows its image
	 * only when showImg is true.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(!showImg ? View.GONE : View.VISIBLE);
		noDataText.setText(getString(R.string.no_contactc));
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The search menu item's action view holds both the EditText and its clear button, so both
		// are looked up inside that layout.
		getSupportMenuInflater().inflate(R.menu.question_menu, menu);

		MenuItem mSearch = menu.findItem(R.id.private_conversation_scroll);
		mSearch.setIcon(ActionBarUtil.getSearchIcon());
		menu.findItem(R.id.private_conversation_layout).setIcon(ActionBarUtil.getComposeIcon());
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.private_conversation_scroll).getActionView();
		search = (EditText) searchLayout.findViewById(com.facebook.R.id.display_always);
		cancel = (ImageButton) searchLayout.findViewById(com.facebook.R.id.never_display);

		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());

		// The clear button starts hidden; filterConversations shows it once there is text and
		// hides it again when the text is empty.
		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text runs afterTextChanged, which calls filterConversations with an
				// empty string and so restores the full list.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Every edit re-filters at once; nothing is sent to the server, so search only
				// covers the questions already loaded.
				filterConversations(arg0.toString());
			}
		});

		MenuItem menuItem = menu.findItem(R.id.private_conversation_scroll);
		// Expanding the search item focuses the field; collapsing it hides the keyboard, and both
		// return true so the expand or collapse goes ahead.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				return true; // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Matches case-insensitively as a substring of the asker's first name, last name or message
	 * text; for example "ann" matches a first name "Joanna". An empty word shows all questions and
	 * hides the clear button.
	 */
	private void filterConversations(String word) {
		if (word.length() > 0 && !word.equals("")) {
			cancel.setVisibility(View.VISIBLE);
			List<Question> conv = new ArrayList<Question>();
			for (Question c : questions) {
				if (c.getPerson().getFirstName().toLowerCase().contains(word.toLowerCase()) || c.getPerson().getLastName().toLowerCase().contains(word.toLowerCase())
						|| c.getMessage().toLowerCase().contains(word.toLowerCase())) {
					conv.add(c);
				}
				setViewsList(conv);
			}
		} else {
			setViewsList(questions);
			cancel.setVisibility(View.GONE);
		}
	}

	// Populate the questionsList view from the given list
	public void setViewsList(List<Question> result) {
		questionsList.removeAllViews();
		int i = 0;
		for (final Question q : result) {

			View view = inflater.inflate(R.layout.element_calendar_place, null);
			ImageView avatar = (ImageView) view.findViewById(R.id.design_menu_item_text);
			TextView name = (TextView) view.findViewById(R.id.design_menu_item_action_area_stub);
			final TextView time = (TextView) view.findViewById(R.id.design_menu_item_action_area);
			TextView message = (TextView) view.findViewById(R.id.text_input_password_toggle);
			final TextView rate = (TextView) view.findViewById(R.id.mapview);
			final TextView up = (TextView) view.findViewById(R.id.directions_info_title);
			View line = view.findViewById(R.id.directions_info_address);

			// The divider is hidden on the last row only; with 3 results the row at i == 2 has no
			// line under it.
			if (i == result.size() - 1) {
				line.setVisibility(View.GONE);
			} else {
				line.setVisibility(View.VISIBLE);
			}

			// Avatars are requested at 50dp converted to pixels; at a density of 2.0 that gives
			// 100, so the URL ends in "/100x100.jpg" after the person id.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
			// load avatar image from server

			String url = Customization.STATIC_USER + q.getPerson().getId() + "/" + px + "x" + px + ".jpg";
			// The shared placeholder bitmap is passed along with the person's image timestamp for
			// each avatar load.
			ImageManager.getInstance().getImage(avatar, url, q.getPerson().getImageTimestamp(), placeholder, true);
			name.setText(q.getPerson().getFirstName() + " " + q.getPerson().getLastName());
			time.setText(Calculation.changeSecondsToDate((int) q.getSecondsAgo(), this));
			// render html formatting
			message.setText(Html.fromHtml(q.getMessage()));
			// A count of exactly 1 takes the R.string.twitter_title suffix; every other count,
			// including 0, takes R.string.type_in_message.
			if (q.getVotes() == 1) {
				rate.setText(String.valueOf(q.getVotes()) + getString(R.string.twitter_title));
			} else {
				rate.setText(String.valueOf(q.getVotes()) + getString(R.string.type_in_message));
			}

			// A nonzero getMyVote means the user has already voted, shown by the R.string.title
			// label and the disabled text colour; any other label means not voted.
			if (q.getMyVote() != 0) {
				up.setText(R.string.title);
				up.setTextColor(getResources().getColor(R.color.common_google_signin_btn_text_light_disabled));
			} else {
				up.setText(R.string.thank_you_for_attending_2);
				up.setTextColor(Color.parseColor("#4C5D7F"));

			}

			// add on click handler
			up.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button's current text is its vote state: the R.string.title label sends
					// myvote 0 to withdraw the vote, and any other label sends myvote 1. The
					// callback is given this row's rate and up views so that only they change when
					// the reply arrives.
					if (up.getText().toString().equalsIgnoreCase(getString(R.string.title))) {
						progressDialog.show();
						progressDialog.setMessage(getString(R.string.send));
						String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
						Map<String, String> params = new HashMap<String, String>();
						params.put("myvote", String.valueOf(0));
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 0, rate, up));

					} else {
						progressDialog.show();
						progressDialog.setMessage(getString(R.string.send));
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

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// theme
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_groups);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On API 33 and above the receiver is registered as not exported, so only this app's
		// broadcasts reach it; below that, a sender must hold the package's C2D_MESSAGE
		// permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		res = getResources();
		// Create default placeholder avatar bitmap
 		placeholder = ImageUtil.getRoundedSquareBitmap( BitmapFactory.decodeResource(res, R.drawable.splash_background));

		// One dialog is shared by loads, votes and retries; each callback dismisses it when it
		// finishes.
		progressDialog = new ProgressDialog(this);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setLogo(R.drawable.menu_agenda);
		getSupportActionBar().setIcon(R.drawable.menu_agenda);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		// With tab navigation on, adding the first tab selects it, and that runs onTabSelected and
		// starts the first load before onResume.
		tabRecent = getSupportActionBar().newTab();
		tabRecent.setText(R.string.push_invs_acc);
		tabRecent.setTabListener(this);

		tabPopular = getSupportActionBar().newTab();
		tabPopular.setText(R.string.appointment);
		tabPopular.setTabListener(this);

		getSupportActionBar().addTab(tabRecent);
		getSupportActionBar().addTab(tabPopular);

		// The no-data views are looked up here, before any load callback can call showNoData or
		// hideNoData.
		initNoData();
	
      //Flurry
		
	      FlurryAgent.onPageView();
	      FlurryAgent.logEvent("Session questions view");
		
	}

	// Flurry
	@Override
    protected void onStart()
    {
        // The Flurry session opened here is closed in onStop, one pair per visible period.
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    } 

	@Override
	protected void onResume() {
		// The list container and inflater are set here, before super.onResume, so they exist by
		// the time a load callback renders rows.
		initGui();
		super.onResume();
	}

	private void initGui() {
		
		// gets a reference to the questions list viewgroup in the ui
		questionsList = (ViewGroup) findViewById(R.id.save_layout);

		// initialize the inflater
		inflater = LayoutInflater.from(this);

		// on later resumes, reselect the current tab to reload its questions
		if(firstLoad){
			firstLoad=false;
		}else{
			getSupportActionBar().selectTab(getSupportActionBar().getSelectedTab());
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent;
		// Home and the action_menu_divider item both hide the keyboard and close the screen; the
		// compose item opens SendQuestionActivity with the session id.
		switch (item.getItemId()) {
		case android.R.id.home:
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			finish();
			break;
		case R.id.action_menu_divider:
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			finish();
			break;
		case R.id.private_conversation_layout:
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			intent = new Intent(this, SendQuestionActivity.class);
			intent.putExtra("id", sessionId);
			startActivity(intent);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles a questions GET and remembers its URL so the error dialog can repeat the same
	 * request.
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
			// A null parse result goes to onError, so malformed data is reported the same way as a
			// network failure.
			if (result != null) {
				questions = result;
				if (questions.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_contactc), false);
				}
				// Setting the text to empty runs the search TextWatcher, which renders the new
				// list in full; this is the step that actually fills the screen after a load.
				search.setText("");
				progressDialog.dismiss();

			} else {
				onError(new Exception());
			}
		}

		@Override
		public void onError(Exception exception) {
			// On error the questions list keeps whatever was loaded before, and the empty-state
			// panel appears only if nothing has been loaded.
			if (questions.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_contactc), false);
			}
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SessionQuestionsActivity.this,"Error",true,true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText( getString(R.string.good));
				dialog.setOkButtonText( getString(R.string.question_count_one));
				dialog.setCancelButtonText( getString(R.string.attendee));
				// The OK button reopens the progress dialog and repeats the GET with a new
				// callback bound to the same URL.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		 
		            	progressDialog.show();
		            	WebServiceClient.doGet(url, new WebServiceCallback(url));
		                dialog.dismiss();
		            }
		        });
			}
		}
	}
	
	

	private void loadData() {
		// The dialog is opened only if it is not already up, for example when a retry has already
		// shown it.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.footer_no_connection));
		}
		String sorttype="new";
		if(type==2){
			sorttype="popular";
		}
		
		// For session 42 on the popular tab this gives SESSION_SERVICE +
		// "/42/questions?limit=500&sort=popular".
		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions?limit=" + limit + "&sort="+sorttype;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tabs are told apart by their label text, not by object identity, and type is set before
		// loadData because loadData reads it to choose the sort.
		if (tab.getText().toString().equalsIgnoreCase(getString(R.string.appointment))) {
			type = 2;
			 loadData();
		} else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.push_invs_acc))) {
			type = 1;
			 loadData();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getText().toString().equalsIgnoreCase(getString(R.string.appointment))) {
			type = 2;
			 loadData();
		} else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.push_invs_acc))) {
			type = 1;
			loadData();
		}
	}
	
	/**
	 * Changes only the sort type; the list is not reloaded until loadData runs again through a tab
	 * event.
	 */
	public void setType(int type){
		this.type= type;
	}

	@Override
	protected void onDestroy() {
		// Any exception from unregistering is ignored, so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Reacts to DISPLAY_MESSAGE broadcasts by filling the shared banner, wiring what a tap on it
	 * does, fading it in and scheduling its hide 5000 ms later; the "type" extra picks the branch.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// If the type extra is missing, getInt returns 0, no branch matches and nothing is
			// shown.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On extra-large screens a tap goes to MainActivity with the person id and
						// notification type 1; otherwise it opens the private conversation
						// directly and hides the banner first.
						if (Util.isIfXlarge()) {
							Intent notificationIntent = new Intent(context, MainActivity.class);
							notificationIntent.putExtra("id_notification", personId);
							notificationIntent.putExtra("type_notification", 1);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(notificationIntent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation3);
				// Creating the handler cancels the hide still pending from the previous banner, so
				// a newer message always stays up for its full five seconds.
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation3);
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);

			} else if (type == 2) {
				String newMessage = intent.getExtras().getString("message");
				final int pushType = intent.getExtras().getInt("pushtype");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView view = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// pushtype 1 switches to the popular tab and pushtype 2 to the recent tab;
						// selecting the tab runs onTabSelected and so reloads the questions.
						if (pushType == 1) {
							getSupportActionBar().selectTab(tabPopular);
						} else if (pushType == 2) {
							getSupportActionBar().selectTab(tabRecent);
						}

						notificationBtn.setVisibility(View.GONE);

					}
				});

				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation3);
				notifTitle.setText(newMessage);
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);

			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent when the banner is
						// tapped, not when the broadcast arrives.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation3);
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);

			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation3);
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);

			}

		}
	};

	/**
	 * Points to the most recently created NotificationHandler, so a new banner can cancel the hide
	 * of the one before it.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Any message it receives hides the view it was built with; the receiver sends it one empty
	 * message after a delay.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			this.v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Carries the URL, the vote value and the row's views so that both the reply and a retry act
	 * on the same row.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		int vote;
		TextView rate;
		TextView up;

		public WebServiceCallbackSend(String url,int vote ,TextView rate,TextView up ) {
			this.url = url;
			this.vote=vote;
			this.rate=rate;
			this.up=up;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// The dialog is dismissed before the response is checked, so it closes whether or not
			// the reply is valid.
			progressDialog.dismiss();
			
			// An invalid response leaves the row as it was.
			if (parser.isValid(response)) {
				Question qu= parser.getQuestionResult(response);
				if (qu.getVotes() == 1) {
					rate.setText(String.valueOf(qu.getVotes()) + getString(R.string.common_google_play_services_updating_title));
				} else {
					rate.setText(String.valueOf(qu.getVotes()) + getString(R.string.type_in_message));
				}
				// The label flips from its current text, not from the server's value; a row
				// showing R.string.title becomes the not-voted label after a successful
				// withdrawal.
				if (up.getText().toString().equalsIgnoreCase(getString(R.string.title))) {
					up.setText(R.string.thank_you_for_attending_2);
					up.setTextColor(Color.parseColor("#4C5D7F"));

				} else {
					up.setText(R.string.title);
					up.setTextColor(getResources().getColor(R.color.common_google_signin_btn_text_light_disabled));
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SessionQuestionsActivity.this,"Error",true,true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText( getString(R.string.good));
				dialog.setOkButtonText( getString(R.string.question_count_one));
				dialog.setCancelButtonText( getString(R.string.attendee));
				// A retry posts the same vote to the same URL with a new callback for the same row
				// views.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("myvote", String.valueOf(vote));
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote, rate, up));
		                dialog.dismiss();
		            }
		        });
			}
		}
	}
}
