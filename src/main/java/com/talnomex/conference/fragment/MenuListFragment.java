/*
 * Builds and runs the sliding side menu: a list of rows, each opening a fragment, an external
 * intent, a dialog or a schedule for one agenda, under a header that shows the user's name,
 * company, photo and colors from Customization and PreferencesUtil. The two-argument constructor
 * fills MenuAdapter once, from the MENU_ELEMENT_* preferences when any are stored and from a fixed
 * list otherwise. setRetainInstance keeps that adapter across activity recreation. Clicks go
 * through onListItemClick, which checks login for some screens, moves the highlight tracked by
 * lastClick and hands the fragment to MainActivity.switchContent. News and message badges follow
 * the NEWS_EXCLAMATION and MSG_EXCLAMATION preferences and are refreshed by checkBadges, onResume
 * and getView.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.IcsColorDrawable;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.view.AutoResizeTextView;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Page;
import com.talnomex.util.SettingsDialog;
import com.talnomex.vr.R;

public class MenuListFragment extends SherlockListFragment {
	
	/**
	 * Menu ids as stored in the MENU_ELEMENT_ID_i preferences; useDynamicMenu switches on them to
	 * pick the fragment for each row.
	 */
	public static final int MENU_SCHEDULE_ID = 1;
	public static final int MENU_SPEAKERS_ID = 2;
	public static final int MENU_ATTENDEES_ID = 3;
	public static final int MENU_MESSAGES_ID = 4;
	public static final int MENU_SOCIAL_ID = 5;
	public static final int MENU_INFO_ID = 6;
	public static final int MENU_FEEDBACK_ID = 7;
	public static final int MENU_ASK_THE_SPEAKER_ID = 9;
	public static final int MENU_NEWS_ID = 8;
	/** The session categories (EventCategoriesFragment), which no other screen opens. */
	public static final int MENU_CATEGORIES_ID = 10;
	/** Polls, the survey, the forum and feedback by category, which no other screen opens either. */
	public static final int MENU_POLLS_ID = 11;
	public static final int MENU_SURVEY_ID = 12;
	public static final int MENU_FORUM_ID = 13;
	public static final int MENU_FEEDBACK_CATEGORIES_ID = 14;
	
	/**
	 * Position of the last row opened through onListItemClick; unlike lastClick, it is not reset
	 * when the news button is used.
	 */
	public int selectedItem = 0 ;

	public View root;
	ListView listView;

	public TextView userName;
	public TextView userCompany;
	public ImageView userImg;

	public ImageButton userSettings;
	public ImageButton jalvito_logo;
	public ImageView menuLogo;
	public LinearLayout menuBottomColor;
	public RelativeLayout menuBackgroundAlphaColor;
	public AutoResizeTextView menuTitle; 
	public MenuAdapter adapter;
	/**
	 * Badge on the header news button; the adapter keeps its own exclamationNews for the news row.
	 */
	private View exclamationNews;

	/**
	 * Adapter index of the highlighted row, or -1 after the news button clears the highlight.
	 * Starting at 0 treats row 0 as already open, so a first click on a type 0 row 0 does nothing.
	 */
	private int lastClick = 0;
	private OnItemSelectedListener itemSelectedListener;
	/**
	 * Refreshes the header after the user's data or photo changes: it bumps the stored image
	 * counter, requests the photo again and rewrites the name and company. It reads userImg,
	 * userName, userCompany and getActivity, so it needs onCreateView to have run and an attached
	 * activity.
	 */
	public void updateUserImg(){
		Log.d("UPDATE", "updateuserimg");
		// Increments USER_IMAGE_TIMESTAMP before the request so getImage receives a new counter
		// value on each call, while onCreateView passes the current value unchanged.
		PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP") + 1);
		// After STATIC_USER comes the user id, a slash and a square size of 36 dp converted to
		// pixels and cast to int. For example, USER_ID 42 and a converted 72.5 give 42/72x72.jpg.
		String userImgUrl = Customization.STATIC_USER+ PreferencesUtil.getInt("USER_ID") + "/" + 
				(int)Calculation.convertDpToPixel(36, getActivity()) + "x" + 
				(int)Calculation.convertDpToPixel(36, getActivity()) + ".jpg";
	
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash_background);
		ImageManager.getInstance().getImage(userImg, userImgUrl, PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP"),
				placeholder);
		
		// A negative USER_ID shows the visitor label instead of the stored name.
		if (PreferencesUtil.getInt("USER_ID") < 0) {
			userName.setText("Visitor");
		} else {
			userName.setText(PreferencesUtil.getString("USER_NAME"));
		}

		
		userCompany.setText(PreferencesUtil.getString("USER_COMPANY"));

		// This hides the company line when it is empty and shows it again otherwise.
		if (userCompany.getText().toString().length() == 0){
			userCompany.setVisibility(View.GONE);
		} else {
			userCompany.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Sliding menu handed to every ScheduleViewPagerFragment the menu creates; only the
	 * two-argument constructor sets it.
	 */
	private SlidingMenu slidingMenu;

	/**
	 * One menu row. type picks both the click action and the layout in getView: 0 shows fragment,
	 * 1 starts intent, 2 shows dialog, 3 is a header row with only a tag, and 5 opens a fresh
	 * schedule for agenda. tag is the row label and also the key getView uses to find the badge
	 * rows.
	 */
	public class SampleItem {
		public int type = 0;
		public String tag;
		public Fragment fragment;
		public Dialog dialog;
		public Intent intent;
		public int agenda;
		public boolean isSelected;
		/**
		 * Drawable for the row icon; constructors without it leave 0.
		 */
		public int imgRes;
		public SampleItem(String tag, Fragment frag) {
			this.tag = tag;
			fragment = frag;
			isSelected = false;
			type = 0;
		}
		
		public SampleItem(String tag, Fragment frag, int imgRes) {
			this.tag = tag;
			fragment = frag;
			isSelected = false;
			type = 0;
			this.imgRes = imgRes;
		}
		
		public SampleItem(String tag, Fragment frag,boolean isSelected) {
			this.tag = tag;
			fragment = frag;
			this.isSelected = isSelected;
			type = 0;
		}
		public SampleItem(String tag, Fragment frag, int imgRes, boolean isSelected) {
			this.tag = tag;
			fragment = frag;
			this.isSelected = isSelected;
			type = 0;
			this.imgRes = imgRes;
		}

		public SampleItem(String tag, Intent intent, int imgRes) {
			this.tag = tag;
			this.intent = intent;
			isSelected = false;
			type = 1;
			this.imgRes = imgRes;
		}
		public SampleItem(String tag, Intent intent, int imgRes, boolean isSelected) {
			this.tag = tag;
			this.intent = intent;
			this.isSelected = isSelected;
			type = 1;
			this.imgRes = imgRes;
		}
		
		public SampleItem(String tag, Dialog dialog, int imgRes, boolean isSelected) {
			this.tag = tag;
			this.dialog = dialog;
			this.isSelected = isSelected;
			type = 2;
			this.imgRes = imgRes;
		}
		public SampleItem(String tag, Dialog dialog, int imgRes) {
			this.tag = tag;
			this.dialog = dialog;
			isSelected = false;
			type = 2;
			this.imgRes = imgRes;
		}

		/**
		 * Header row with no action. getView draws it with the separate header layout, and
		 * onListItemClick ignores it because its type is not 0, 1, 2 or 5.
		 */
		public SampleItem(String tag) {
			this.tag = tag;
			isSelected = false;
			type = 3;
		}

		/**
		 * For type 5 rows, the click handler does not show the stored fragment. It creates a new
		 * schedule fragment and sets the current agenda to agenda.
		 */
		public SampleItem(String tag, Fragment frag, int imgRes, int agenda) {
			this.tag = tag;
			fragment = frag;
			isSelected = false;
			type = 5;
			this.agenda = agenda;
			this.imgRes = imgRes;
		}

	}

	/**
	 * Leaves slidingMenu and adapter null; rows exist only when the two-argument constructor runs.
	 */
	public MenuListFragment() {
	}

	public MenuListFragment(SlidingMenu slidingMenu, Context context) {
		this.slidingMenu = slidingMenu;
		adapter = new MenuAdapter(context);
		// Any stored menu element selects the dynamic menu, where place groups and then pages
		// follow the configured elements. Example: MENU_ELEMENT_COUNT 3 and PAGE_COUNT 2 give up
		// to three element rows, then the group rows, then two page rows.
		if (PreferencesUtil.getInt("MENU_ELEMENT_COUNT") > 0) {
			useDynamicMenu();
			setPlacesGroups();
			setPages();
		} else {
			useStaticMenu(context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with the adapter and lastClick built earlier, when the activity is
		// recreated; onCreateView still runs again and rebinds the header views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view ids below come from this layout, and the header is rebuilt from preferences on
		// every call.
		root = inflater.inflate(R.layout.feedback_questions, null);
		Button news = (Button) root.findViewById(R.id.element_sponsor_details_row_title);
		exclamationNews = root.findViewById(R.id.element_sponsor_details_row_btn);
		jalvito_logo = (ImageButton) root
				.findViewById(R.id.element_sponsors_row_image);
		jalvito_logo.setColorFilter(Color.argb(255, 255, 255, 255));
		jalvito_logo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Opens a fixed web address in whichever activity handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
				startActivity(browserIntent);				
			}
			
		});
		
		menuTitle = (AutoResizeTextView) root.findViewById(R.id.element_question_rate_layout);
		menuLogo = (ImageView) root.findViewById(R.id.element_private_conversation_name);
		
		menuTitle.setText(PreferencesUtil.getString("MENU_TITLE"));
		menuBottomColor = (LinearLayout) root.findViewById(R.id.tv_session_subtitle);
		
		// The bottom bar uses the action bar color as given, alpha included.
		menuBottomColor.setBackgroundDrawable(new IcsColorDrawable(Color
				.parseColor(Customization.getActionbarBackground())));
		menuBackgroundAlphaColor = (RelativeLayout) root.findViewById(R.id.element_question_time);
		// The background behind the list uses the same color with any alpha digits removed, so it
		// parses as opaque. For example, #80112233 becomes 80112233, which is longer than 6; its
		// last 6 digits give 112233, parsed as #112233. A 6-digit color passes unchanged.
		String colorAlpha = Customization.getActionbarBackground();
		colorAlpha = colorAlpha.replaceAll("#","");
		if ( colorAlpha.length() > 6){// is alpha specified?
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		}
		colorAlpha = "#" + colorAlpha;
		Log.d("COLOR",colorAlpha);
		menuBackgroundAlphaColor.setBackgroundColor(Color.parseColor(colorAlpha));
		
		news.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				switchFragment(new NewsFragment());
				// Clears the row highlight and sets lastClick to -1, because the news screen is
				// opened from a button, not a row. The news flag is reset before checkBadges so
				// both news badges hide.
				if (lastClick >= 0 ) adapter.getItem(lastClick).isSelected = false;
				lastClick = -1;
				adapter.notifyDataSetChanged();
				PreferencesUtil.putInt("NEWS_EXCLAMATION",0);
				checkBadges();
				
			}
			
		});
		
		// The settings icon and the user settings button open the same SettingsDialog, each time
		// as a new instance tied to the current activity.
		ImageButton settings = (ImageButton) root
				.findViewById(R.id.element_sponsors_row_image_layout);
		settings.setImageResource(ActionBarUtil.getSettingsIcon());
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsDialog sDialog = new SettingsDialog(getActivity());
				sDialog.show();
			}
		});
		userSettings = (ImageButton) root
				.findViewById(R.id.element_schedule_row_download);
		userSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsDialog sDialog = new SettingsDialog(getActivity());
				sDialog.show();
			}
		});

		userImg = (ImageView) root.findViewById(R.id.element_question_up);
		userName = (TextView) root.findViewById(R.id.element_question_bottomline);
		userCompany = (TextView) root.findViewById(R.id.element_schedule_row_day_title);
	


		// Same header fill as updateUserImg, but without bumping the image counter, and here the
		// company line is only hidden, never made visible again.
		if (PreferencesUtil.getInt("USER_ID") < 0) {
			userName.setText("Visitor");
		} else {
			userName.setText(PreferencesUtil.getString("USER_NAME"));
		}
	
		userCompany.setText(PreferencesUtil.getString("USER_COMPANY"));
		if (userCompany.getText().toString().length() == 0){
			userCompany.setVisibility(View.GONE);
		}
		String userImgUrl = Customization.STATIC_USER+ PreferencesUtil.getInt("USER_ID") + "/" + 
				(int)Calculation.convertDpToPixel(36, getActivity()) + "x" + 
				(int)Calculation.convertDpToPixel(36, getActivity()) + ".jpg";
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash_background);
		ImageManager.getInstance().getImage(userImg, userImgUrl, PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP"),
				placeholder);
		
		return root;
	}

	/**
	 * Moves the highlight to pos without opening anything. pos must be a valid adapter index, and
	 * the old row is cleared only when lastClick is not -1.
	 */
	public void changeSelection(int pos){
	    	if (lastClick >= 0) adapter.getItem(lastClick).isSelected = false;
	    	
	    	lastClick = pos;
	    	adapter.getItem(lastClick).isSelected = true;
	    	adapter.notifyDataSetChanged();
	    		    	
	    }
	public enum MenuType {
		BLUR, OLD_BLUR, TOOLBAR_COLOR_TRANSPARENT, TOOLBAR_COLOR, TOOLBAR_COLOR_LOGO_DIFFERENT_COLOR_LIST, DIFFERENT_COLOR, IMAGE;
	}

	/**
	 * Syncs both news badges and the messages row badge with their preferences. The adapter badges
	 * are the views bound most recently in getView, so they stay null until the news or messages
	 * row has been drawn; the header badge needs onCreateView to have run.
	 */
	public void checkBadges() {
		adapter.notifyDataSetChanged();
		if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) {
			exclamationNews.setVisibility(View.VISIBLE);
			if (adapter.exclamationNews != null)
				adapter.exclamationNews.setVisibility(View.VISIBLE);
		} else {
			exclamationNews.setVisibility(View.GONE);
			if (adapter.exclamationNews != null)
				adapter.exclamationNews.setVisibility(View.GONE);
		}

		// The message badge changes only once getView has bound the messages row.
		if (adapter != null && adapter.exclamationMsg != null) 
			if (PreferencesUtil.getInt("MSG_EXCLAMATION") == 1) {
				if (adapter.exclamationMsg != null)
					adapter.exclamationMsg.setVisibility(View.VISIBLE);
			} else {
				if (adapter.exclamationMsg != null)
					adapter.exclamationMsg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes the rows and the header news badge. The message badge is updated only through
		// getView and checkBadges.
		adapter.notifyDataSetChanged();
		LogUtil.logE("CURRENT EVENT_ID: " + Customization.EVENT_ID);
		
		if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) {
			exclamationNews.setVisibility(View.VISIBLE);
		} else {
			exclamationNews.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// The list view exists only after onCreateView, so the dividers and the adapter are set
		// here rather than in the constructor.
		listView = getListView();
	
		listView.setDivider(null);
		listView.setDividerHeight(0);
	
		setListAdapter(adapter);
	}

	/**
	 * Fixed menu used when no menu elements are stored. Row 0 is a type 5 schedule for agenda 1,
	 * and the other rows open fragments, some with icons and some, like RSS and the gallery,
	 * without. The appointment row gets its calendar URL now, from the event token, the stored
	 * USER_TOKEN, the client id and the locale language, so it keeps those values until the menu
	 * is rebuilt.
	 */
	private void useStaticMenu(Context context) {	
		adapter.add(new SampleItem(context.getString(R.string.rate_comments),
				new ScheduleViewPagerFragment(slidingMenu), R.drawable.menu_bg, 1));
					
				PeopleFragment speakers = new PeopleFragment();
				speakers.setPeopleType(PeopleFragment.SPEAKERS);
		
			
				adapter.add(new SampleItem(StringManager.getString(context, "speakers"), speakers, R.drawable.menu_badge));
						
				PeopleFragment attendees = new PeopleFragment();
				attendees.setPeopleType(PeopleFragment.ATTENDEES);
		
			
			
				adapter.add(new SampleItem(StringManager.getString(context, "attendees"), attendees, R.drawable.menu_bottom_bar_shadow_only_top));
							// Its label, R.string.login_dialog, is what getView matches to attach
							// the messages badge.
							adapter.add(new SampleItem(context.getString(R.string.login_dialog), new MessagesFragment(), R.drawable.menu_bottom_btn_pressed));
				SponsorsFragment sponsorsFragment = new SponsorsFragment();
				// Two rows use SponsorsFragment; only the second calls setExhibitorsList, and each
				// gets its own title.
				sponsorsFragment.setTitle(context.getString(R.string.sign_up));
		
				adapter.add(new SampleItem(context.getString(R.string.sign_up),sponsorsFragment, R.drawable.icon_upvote));
					SponsorsFragment exhibitorsFragment = new SponsorsFragment();
				exhibitorsFragment.setTitle(context.getString(R.string.downloading_file_));
				exhibitorsFragment.setExhibitorsList();
		
				adapter.add(new SampleItem(context.getString(R.string.downloading_file_),exhibitorsFragment,  R.drawable.icon_upvote));
					adapter.add(new SampleItem(context.getString(R.string.download), new EventInfoFragment(),  R.drawable.menu_aktualnosci));
					adapter.add(new SampleItem(context.getString(R.string.add_photo), new CalendarViewPagerFragment(slidingMenu), R.drawable.menu_ankieta));
						adapter.add(new SampleItem(context.getString(R.string.push_beacon_nearby1), new QuestionsFragment(), R.drawable.icon_menu_light));
						// This row's label is the R.string.min text, which getView matches to
						// attach the news badge.
						adapter.add(new SampleItem(context.getString(R.string.min), new NewsFragment(), R.drawable.menu_aktualnosci));
				RSSFragment rss = new RSSFragment();
				rss.setTitle(context.getString(R.string.rss));
				adapter.add(new SampleItem(rss.getTitle(), rss));
				adapter.add(new SampleItem(context.getString(R.string.gallery), new GalleryFragment()));
				adapter.add(new SampleItem(context.getString(R.string.slide_decks), new SlideDecsFragment()));
				adapter.add(new SampleItem(context.getString(R.string.general_slide_decks),
						new SessionGeneralSlideDecsFragment(0, context.getString(R.string.general_slide_decks))));
				// the web calendar, with the URL that a calendar push notification opens
				adapter.add(new SampleItem(context.getString(R.string.appointment), new WebCalendarFragment(
						"https://calendar.example/calendar/#/myCalendar?eventToken=" + Customization.getEventToken()
								+ "&userToken=" + PreferencesUtil.getString("USER_TOKEN") + "&clientID=" + Customization.CLIENT_ID
								+ "&lang=" + context.getResources().getConfiguration().locale.getLanguage(),
						context.getString(R.string.appointment)), R.drawable.menu_ankieta));
	
		
	}

	/**
	 * Adds one untyped row per stored place group, in stored order, and skips id -1. The count is
	 * read again from preferences on each pass.
	 */
	private void setPlacesGroups() {
		for (int i = 0; i < PreferencesUtil.getInt("PLACE_GROUP_COUNT"); i++) {
			int mid = PreferencesUtil.getInt("PLACE_GROUP_ID_" + i);
			String mname = PreferencesUtil.getString("PLACE_GROUP_NAME_" + i);
	
			if (mid != -1) {
				PlacesGroupFragment fragment = new PlacesGroupFragment();
				fragment.initData(mid, mname);
	
				adapter.add(new SampleItem(mname, fragment));
			}
		}
	}
	/**
	 * Adds a row with an icon and a selection state for each stored group whose id equals id, so a
	 * duplicated id adds more than one row and an absent id adds none.
	 */
	private void setPlacesGroup(int id, int imgRes,boolean isSelected) {
		for (int i = 0; i < PreferencesUtil.getInt("PLACE_GROUP_COUNT"); i++) {
			int mid = PreferencesUtil.getInt("PLACE_GROUP_ID_" + i);
			String mname = PreferencesUtil.getString("PLACE_GROUP_NAME_" + i);
			if (mid != -1 && mid == id ) {
				PlacesGroupFragment fragment = new PlacesGroupFragment();
				fragment.initData(mid, mname);
	
				adapter.add(new SampleItem(mname, fragment,imgRes, isSelected));
			}
		}
	}
	/**
	 * Same matching as above, but the row and fragment take name, and the stored group name is
	 * read and discarded.
	 */
	private void setPlacesGroup(int id, int imgRes,boolean isSelected, String name) {
		for (int i = 0; i < PreferencesUtil.getInt("PLACE_GROUP_COUNT"); i++) {
			int mid = PreferencesUtil.getInt("PLACE_GROUP_ID_" + i);
			PreferencesUtil.getString("PLACE_GROUP_NAME_" + i);
			if (mid != -1 && mid == id ) {
				PlacesGroupFragment fragment = new PlacesGroupFragment();
				fragment.initData(mid, name);
	
				adapter.add(new SampleItem(name, fragment,imgRes, isSelected));
			}
		}
	}
	/**
	 * Adds one untyped row per stored page and skips id -1. Each row gets a PageFragment for a
	 * Page built from the id, the loop index i, the stored name and an empty string.
	 */
	private void setPages() {
		for (int i = 0; i < PreferencesUtil.getInt("PAGE_COUNT"); i++) {
			int mid = PreferencesUtil.getInt("PAGE_ID_" + i);
			String mname = PreferencesUtil.getString("PAGE_NAME_" + i);
			
			if (mid != -1) {
				PageFragment fragment = new PageFragment();
				Page page = new Page(mid, i, mname, "");
				fragment.setPage(page);
	
				adapter.add(new SampleItem(mname, fragment));
			}
		}
	}
	/**
	 * One row per stored page whose id matches, labelled and built with name; the Page still gets
	 * the matching loop index.
	 */
	private void setPage(int id, int imgRes,boolean isSelected, String name) {
		for (int i = 0; i < PreferencesUtil.getInt("PAGE_COUNT"); i++) {
			int mid = PreferencesUtil.getInt("PAGE_ID_" + i);
			PreferencesUtil.getString("PAGE_NAME_" + i);
			
			if (mid != -1 && mid == id) {
				PageFragment fragment = new PageFragment();
				Page page = new Page(mid, i, name, "");
				fragment.setPage(page);
	
				adapter.add(new SampleItem(name, fragment,imgRes, isSelected));
			}
		}
	}

	/**
	 * Ids of -1 and unknown ids add nothing. The schedule row is added selected only as row 0, the
	 * row MainActivity shows first and lastClick starts at. With
	 * SEPARATE_PEOPLE, speakers and attendees get their own typed rows; without it, a single
	 * untyped people row is added and attendees adds nothing.
	 */
	private void useDynamicMenu() {
		// Rows follow the stored element order, and the count is read from preferences on each
		// pass.
		for (int i = 0; i < PreferencesUtil.getInt("MENU_ELEMENT_COUNT"); i++) {
			int mid = PreferencesUtil.getInt("MENU_ELEMENT_ID_" + i);
			String mname = PreferencesUtil.getString("MENU_ELEMENT_NAME_" + i);

			if (mid != -1) {
				switch (mid) {
				case MENU_SCHEDULE_ID:
					// If an earlier element, such as messages, came first, getCount is 1 and the
					// schedule row starts unselected.
					adapter.add(new SampleItem(mname, new ScheduleViewPagerFragment(slidingMenu), adapter.getCount() == 0));
					break;
				case MENU_SPEAKERS_ID:
					if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
						MeetingFragment speakers = new MeetingFragment();
						speakers.setPeopleType(MeetingFragment.SPEAKERS);
						adapter.add(new SampleItem(mname, speakers));
						break;
					}
					adapter.add(new SampleItem(mname, new MeetingFragment()));
					break;
				case MENU_ATTENDEES_ID:
					if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
						MeetingFragment attendees = new MeetingFragment();
						attendees.setPeopleType(MeetingFragment.ATTENDEES);
						adapter.add(new SampleItem(mname, attendees));
					}
					break;
				case MENU_MESSAGES_ID:
					adapter.add(new SampleItem(mname, new MessagesFragment()));
					break;
				case MENU_SOCIAL_ID:
					// only shown when at least one social link is configured
					if (PreferencesUtil.getString("STARPIN_URL").length() <= 0
							&& PreferencesUtil.getString("FACEBOOK_URL").length() <= 0
							&& PreferencesUtil.getString("TWITTER_URL").length() <= 0) {
						break;
					}
					adapter.add(new SampleItem(mname, new SocialsFragment()));
					break;
				case MENU_INFO_ID:
					adapter.add(new SampleItem(mname, new EventInfoFragment()));
					break;
				case MENU_FEEDBACK_ID:
					adapter.add(new SampleItem(mname, new FeedbackFragment()));
					break;
				case MENU_ASK_THE_SPEAKER_ID:
					// With ASK_THE_SPEAKER false, no row is added for this id.
					if (PreferencesUtil.getBoolean("ASK_THE_SPEAKER")) {
						adapter.add(new SampleItem(mname, new QuestionsFragment()));
					}
					break;
				case MENU_CATEGORIES_ID:
					adapter.add(new SampleItem(mname, new EventCategoriesFragment()));
					break;
				case MENU_POLLS_ID:
					adapter.add(new SampleItem(mname, new PollsFragment()));
					break;
				case MENU_SURVEY_ID:
					adapter.add(new SampleItem(mname, new SurveyFragment()));
					break;
				case MENU_FORUM_ID:
					adapter.add(new SampleItem(mname, new ForumFragment()));
					break;
				case MENU_FEEDBACK_CATEGORIES_ID:
					adapter.add(new SampleItem(mname, new FeedbackCategoriesFragment()));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Binds SampleItem rows to views. It passes 0 as the layout to ArrayAdapter because getView
	 * inflates its own layouts, and it keeps the badge views of the news and messages rows for
	 * checkBadges.
	 */
	public class MenuAdapter extends ArrayAdapter<SampleItem> {

		/**
		 * Badge views of the most recently bound messages row and news row; each getView of that
		 * row replaces them.
		 */
		public View exclamationMsg;
		public View exclamationNews;

		
		public MenuAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			// A new view is inflated on every call and convertView is never reused, so each rebind
			// gives the fields above a fresh badge view.
			if ((getItem(position).type == 3)) {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.no_data_fragment, null);
				TextView title = (TextView) v
						.findViewById(R.id.ratingBar5);
				title.setText(getItem(position).tag);

			} else {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.no_data, null);

				TextView title = (TextView) v
						.findViewById(R.id.ratingBar5);
				title.setText(getItem(position).tag);
				ImageView logo = (ImageView) v
						.findViewById(R.id.ratingBarLayout5);
				logo.setColorFilter(Color.argb(255, 255, 255, 255));
				logo.setImageResource(getItem(position).imgRes);
				// Badges are attached by comparing the row label, ignoring case, with string
				// resources; a row with another label gets no badge even if it opens messages or
				// news.
				if ( (getItem(position).tag.equalsIgnoreCase( getContext().getString(R.string.login_dialog)))){
					exclamationMsg = v.findViewById(R.id.textView5);
					if (PreferencesUtil.getInt("MSG_EXCLAMATION") == 1) 
						exclamationMsg.setVisibility(View.VISIBLE);
					else 
						exclamationMsg.setVisibility(View.GONE);
				} else if ((getItem(position).tag.equalsIgnoreCase( getContext().getString(R.string.min)))) {
					exclamationNews = v.findViewById(R.id.textView5);
					if (PreferencesUtil.getInt("NEWS_EXCLAMATION") == 1) 
						exclamationNews.setVisibility(View.VISIBLE);
					else 
						exclamationNews.setVisibility(View.GONE);
				}
				
				

				// The highlight follows isSelected, which onListItemClick, changeSelection and the
				// news button move through lastClick.
				if (getItem(position).isSelected) {
		
					v.setBackgroundColor(App.getContext().getResources().getColor(R.color.common_plus_signin_btn_text_dark_pressed));
				} else {
					
			
					v.setBackgroundDrawable(App.getContext().getResources().getDrawable(R.drawable.place_picture_placeholder));
					
				}

			
			}

			return v;
		}

	}
/**
 * Opens a row as if tapped, with a null view and id 0, neither of which onListItemClick reads,
 * then scrolls the list to it. It needs the list view, so call it only after onActivityCreated.
 */
public void selectListItem(int position){
	onListItemClick(getListView(), null, position, 0);
	setSelection(position);
}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		

		// Type 5 always opens a new schedule for the row's agenda, even when the row is already
		// highlighted. App's current agenda is set before the fragment is built.
		if (adapter.getItem(position).type == 5){
			int agendaId = adapter.getItem(position).agenda;
			
			App.setCurrentAgenda(agendaId);
			
			Fragment f = new ScheduleViewPagerFragment(slidingMenu);
			if (lastClick >= 0) adapter.getItem(lastClick).isSelected = false;
			adapter.notifyDataSetChanged();
			
			lastClick = position;
			selectedItem = position;
			adapter.getItem(position).isSelected = true;
			switchFragment(f);				
		}
		// Types 1 and 2 leave the highlight alone, and type 3 does nothing here; type 5 is handled
		// above and also does nothing here.
		if (adapter.getItem(position).type != 0) {
			if (adapter.getItem(position).type == 1){
				// Start an external link
				startActivity(adapter.getItem(position).intent);
			}else if (adapter.getItem(position).type == 2){
				// Open dialog
				adapter.getItem(position).dialog.show();
			}
		} else {
			// Clicking the highlighted row again does nothing, so its screen is not rebuilt.
			if (position != lastClick) {
				Fragment f = adapter.getItem(position).fragment;
			// Only these screens are gated; any other fragment opens without checks.
			if (f instanceof MessagesFragment || f instanceof FeedbackFragment || 
					f instanceof QuestionsFragment || f instanceof PollsFragment ||
					(f instanceof WebPageFragment) || 
					(f instanceof WebCalendarFragment) ||
					(f instanceof MeetingFragment) || 
					(f instanceof PeopleFragment) ) {
		
				// When the user is logged in and App.a is 1, messages, calendar and people screens
				// show the access dialog instead. A logged-out tap on messages skips this and, not
				// being a MeetingFragment, gets the login dialog below.
				if ((((f instanceof MessagesFragment || f instanceof WebCalendarFragment) || (f instanceof PeopleFragment || f instanceof MeetingFragment )) &&  Util.isLogged() && App.a == 1)){
						
					WarningDialog.accessDialog(getSherlockActivity(), position);
					return;
					
				}
					
				// PeopleDelegatesFragment skips the login check. A MeetingFragment needs login
				// only for attendees, so speakers and the untyped people screen open for
				// logged-out users, while every other gated screen needs login. Each refusal
				// returns with the highlight unchanged.
				if (!(f instanceof PeopleDelegatesFragment)) {
					if ((f instanceof MeetingFragment)) {
						
						if ( (((MeetingFragment) f).getPeopleType() == MeetingFragment.ATTENDEES ) && !Util.isLogged()) {
							
							WarningDialog.initLoginDialog(getSherlockActivity(), position);
							return;
						}
					} else if (!Util.isLogged()) {
					
						WarningDialog.initLoginDialog(getSherlockActivity(), position);
						return;
					}
				}
			}
			
			// The highlight moves only after the checks pass.
			if (lastClick >= 0) adapter.getItem(lastClick).isSelected = false;
			lastClick = position;
			adapter.getItem(lastClick).isSelected = true; 
			adapter.notifyDataSetChanged();
			
			// The stored schedule is never reused; a new ScheduleViewPagerFragment with the
			// sliding menu replaces it.
			if (f instanceof ScheduleViewPagerFragment){
				f = new ScheduleViewPagerFragment(slidingMenu);				
				
			}
			selectedItem = position;
			Log.e("POSITION",Integer.toString(selectedItem));
			switchFragment(f);
			}			
		}
		

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Does nothing when detached or hosted by another activity, although the caller has already
	 * moved the highlight by then.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() != null && getActivity() instanceof MainActivity ) {
			MainActivity mainActivity = (MainActivity) getActivity();
			
			mainActivity.switchContent(fragment);
			
		} 
	}

	public interface OnItemSelectedListener {
		public void onItemSelected(int position);
	}

	
}
