/*
 * Shows one person's profile. onCreateView resolves the person from the id given to the
 * constructor: -5 takes the static attendee, any other id is looked up in the app's person map. It
 * then inflates one of two layouts and, if a person was found, fills it through initGui. initGui
 * binds the views and builds the tag buttons, then initProfileGui fills the text, wires the
 * contact and message actions and requests the avatar. Tag buttons first sit in a single row and
 * are rewrapped into width-limited rows after the first layout pass.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.PreferencesUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.WebPageActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.Locale;

public class ProfileFragment extends SherlockFragment {

	private Person person;
	private TextView nick;
	private TextView desc;
	private TextView age;
	private TextView position;
	private TextView company;
	private TextView privateMsgBtn;
	private LinearLayout emailBtn;
	private LinearLayout phoneBtn;
	private LinearLayout meetingBtn;
	private TextView emailTxt;
	private TextView phoneTxt;
	private TextView skillHeader;
	private ImageView avatarImgBtn;
	private LinearLayout llTags;
	private LinearLayout llRowTest;

	/**
	 * Passed with the avatar URL to ImageManager.getImage; for the -5 case it is overwritten with
	 * the attendee's own timestamp.
	 */
	private int userImageTimestamp = 0;
	private Bitmap placeholder;
	/**
	 * Reset to false on each onCreateView so the tag rewrap in setTagsViews runs once per created
	 * view.
	 */
	private boolean tagsisset = true;
	/**
	 * Read once per instance; the language code is appended to the calendar URL built in
	 * initProfileGui.
	 */
	Locale l = App.getContext().getResources().getConfiguration().locale;
	String lang = l.getLanguage();
	public SlidingMenu sm;
	private Fragment mContent;
	View main;
	private boolean isArtist = false;
	protected ListFragment mFrag;
	public MeetingFragment peopleFragment;
	private LinearLayout msgContactBtns;
	private TextView addContactBtn;
	/**
	 * Tag buttons in the order of person.getTags(); initTags moves these same objects into the
	 * wrapped rows.
	 */
	ArrayList<Button> tagsList=new ArrayList<Button>();
	Button btnTestSize;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	/**
	 * Widths in pixels of llTags (row limit) and llRowTest (single-row total), read after layout;
	 * zero means not yet measured.
	 */
	int maxSize = 0;
	int sumSize = 0;

	public ProfileFragment() {
	}

	public ProfileFragment(int userId, int userImageTimestamp) {
		whichPerson = userId;
		this.userImageTimestamp = userImageTimestamp;
	}

	public ProfileFragment(int userId) {
		whichPerson = userId;
	}

	public static Person attendee;
	/**
	 * Field initializers run before the constructor body, so the -1 default is replaced by
	 * whatever id a constructor passes; -1 means no person.
	 */
	private int whichPerson = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		tagsisset=false; //refresh
		// With -1, or an id missing from the map, person stays null, initGui is skipped and the
		// bare layout is returned. isArtist is only set on the map path, when the event type is 2.
		if (whichPerson != -1) {		
			if(whichPerson == -5)
			{
				// The static attendee must be set before the view is created, because its
				// timestamp is read at once.
				person =  attendee;
				userImageTimestamp = person.getImageTimestamp();
			}
			else
			{
				person = App.getPersonMap().get(whichPerson);			
				if (Customization.getEVENT_TYPE() == 2)
					isArtist = true;
			}

		}
		if (!isArtist)
			main = inflater.inflate(R.layout.schedule_view_pager, container,
					false);
		else
			main = inflater.inflate(R.layout.search_item, container, false);

		// Decoded on every view creation and shown until the real avatar arrives.
		placeholder = BitmapFactory
				.decodeResource(getResources(),
						R.drawable.common_plus_signin_btn_text_dark_focused);
		if (person != null)
			initGui();

		// Turns the action bar colour into a translucent tint: "#FF1A2B3C" loses '#', keeps the
		// last six digits "1A2B3C", and becomes "#3E1A2B3C", alpha 0x3E = 62 of 255, about 24
		// percent.
		String colorAlpha = Customization.getActionbarBackground().replaceAll(
				"#", "");
		if (colorAlpha.length() > 6)
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		colorAlpha = "#3E" + colorAlpha;
		main.findViewById(R.id.news_search_rl).setBackgroundColor(
				Color.parseColor(colorAlpha));

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		// Keeps whichPerson, person and the other fields across configuration changes; only the
		// views are rebuilt in onCreateView.
		setRetainInstance(true);

	}


	/**
	 * Every view is looked up before initTestTags and initProfileGui run, since both use these
	 * fields. skillHeader has the same id as the header tinted above.
	 */
	private void initGui() {
		nick = (TextView) main.findViewById(R.id.news_cancel);
		desc = (TextView) main.findViewById(R.id.button_notification_body);
		age = (TextView) main.findViewById(R.id.news_row_time);
		position = (TextView) main.findViewById(R.id.news_list);
		company = (TextView) main.findViewById(R.id.news_row_text);
		emailBtn = (LinearLayout) main.findViewById(R.id.cancel_action);
		phoneBtn = (LinearLayout) main.findViewById(R.id.action_divider);
		meetingBtn = (LinearLayout) main.findViewById(R.id.text2);
		emailTxt = (TextView) main.findViewById(R.id.media_actions);
		phoneTxt = (TextView) main.findViewById(R.id.chronometer);
		((TextView) main.findViewById(R.id.status_bar_latest_event_content))
				.setTextColor(Color.parseColor(Customization
						.getActionbarBackground()));

		((TextView) main.findViewById(R.id.time))
				.setTextColor(Color.parseColor(Customization
						.getActionbarBackground()));
		((TextView) main.findViewById(R.id.no_data_text))
				.setTextColor(Color.parseColor(Customization
						.getActionbarBackground()));
		addContactBtn = (TextView) main.findViewById(R.id.no_data_img);
		msgContactBtns = (LinearLayout) main
				.findViewById(R.id.feedback_rate_text);
		privateMsgBtn = (TextView) main.findViewById(R.id.no_data_ll);
		avatarImgBtn = (ImageView) main.findViewById(R.id.news_search);
		llTags=(LinearLayout)main.findViewById(R.id.button_notification_ll);
		llRowTest=(LinearLayout)main.findViewById(R.id.button_notification_title);
		skillHeader=(TextView)main.findViewById(R.id.no_data_text);
		initTestTags();
		if (!person.isPrivateMsgPublic())
			privateMsgBtn.setVisibility(View.GONE);

		initProfileGui();
	}
	private void initTestTags()
	{
		
		// Clearing first stops a re-created view from holding buttons left from an earlier pass.
		tagsList.clear();
		for(String tag : person.getTags())
		{
			// The skills header becomes visible only when at least one tag exists.
			skillHeader.setVisibility(View.VISIBLE);
			final Button btn=new Button(getSherlockActivity());
			btn.setText(tag);			
			btn.setTextSize(14);
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));		
			bg.setStroke((int)Calculation.convertDpToPixel(1, getActivity()), Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
			int padding=(int)Calculation.convertDpToPixel(4, getActivity());
			btn.setPadding(padding,padding,padding,padding);
			btn.setBackground(bg);
			LinearLayout.LayoutParams lp;
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag goes into MeetingFragment's static field and its static instance
					// runs the search, so that instance must exist when a tag is tapped.
					MeetingFragment.tagClick= btn.getText().toString();
					MeetingFragment.staticPeople.searchTag();
					
				}
			});
			tagsList.add(btn);
			// Fixed 32dp height with content width; the 5dp side margins are counted later in each
			// button's wrapped width.
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)Calculation.convertDpToPixel(32, getActivity()));
			int margin=(int)Calculation.convertDpToPixel(5, getActivity());
			lp.setMargins(margin, margin, margin, margin);
			llRowTest.addView(btn,lp);
		}
		final ViewTreeObserver vto = llRowTest.getViewTreeObserver();
		// Button widths are zero until laid out, so wrapping waits for the first global layout.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				setTagsViews();
				ViewTreeObserver obs=llRowTest.getViewTreeObserver();
				// Removed after one call so later layouts do not rewrap again.
				obs.removeGlobalOnLayoutListener(this);
				
			}
		});
		
	}
	/**
	 * Greedy line wrap. Each button needs its width plus left and right margins, and joins the
	 * current row while the total stays below maxSize; otherwise the row is closed and a new one
	 * starts with it. With maxSize 300 and three 120px buttons: 120, then 240 fit, 360 does not,
	 * so the third starts row two.
	 */
	private void initTags() {
		if(maxSize>0 && sumSize>0)
		{
		// A view can have only one parent, so the buttons are detached from the single row before
		// being re-added.
		llRowTest.removeAllViews();
		llTags.removeAllViews();
		int size=0;
		LinearLayout ll=new LinearLayout(getSherlockActivity());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		boolean isAdded=false;
		for(Button b : tagsList)
		{
			LinearLayout.LayoutParams blp=(LinearLayout.LayoutParams)b.getLayoutParams();
			int w=b.getWidth()+blp.leftMargin+blp.rightMargin;
			if((size +w)<maxSize)
			{
				ll.addView(b);
				size+=w;
				isAdded=false;
			}
			else
			{
				llTags.addView(ll);
				size=0;
				ll=new LinearLayout(getSherlockActivity());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(b);
				size+=w;
				isAdded=false;
			}
		}
		if(!isAdded)
			llTags.addView(ll);
		
		}
		// Set even when the widths were zero, in which case the tags stay in the single row.
		tagsisset=true;
	}

	private void setTagsViews() {	
		if(!tagsisset){
		maxSize = llTags.getWidth();
		sumSize = llRowTest.getWidth();
		initTags();
		int i=0;
		while(i>0){}
		}
		
	}

	/**
	 * An empty position or company hides its view; otherwise Html.fromHtml renders its markup. Age
	 * is shown only when positive, followed by a string resource.
	 */
	private void initProfileGui() {
		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());
		if (person.getPosition().length() > 0)
			position.setText(Html.fromHtml(person.getPosition()));
		else
			position.setVisibility(View.GONE);

		if (person.getCompany().length() > 0)
			company.setText(Html.fromHtml(person.getCompany()));
		else
			company.setVisibility(View.GONE);

		if (person.getAge() > 0)
			age.setText(String.valueOf(person.getAge()) + " "
					+ getString(R.string.add));

		// EXTRA_EMAIL takes an array of recipients; the catch logs failures such as no mail app
		// instead of crashing.
		if (person.getEmail().length() > 0) {
			emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { person.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
						
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else
			emailBtn.setVisibility(View.GONE);

		if (person.getPhone().length() > 0) {
			// The phone row gets a different background when no email entry is shown above it.
			if (person.getEmail().length() == 0 || !person.isEmailPublic())
				phoneBtn.setBackgroundResource(R.drawable.navigation_expand_white);
			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String number = "";

						// Keeps digits and a leading plus, so "+48 (12) 345" dials "+4812345", which keeps the
						// leading plus. An empty result still opens the dialer.
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i))
									|| (number.length() == 0 && person.getPhone().charAt(i) == '+'))
								number = number
										+ person.getPhone().charAt(i);

						}
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else
			phoneBtn.setVisibility(View.GONE);

		// Always wired. It opens the person's calendar in WebPageActivity, identified by person
		// id, event token, stored user token, client id and language.
		meetingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebPageActivity.class);
				intent.putExtra("title", getString(R.string.send_to_hint));
				intent.putExtra(
						"url",
						"https://www.events.example"
								+ "/calendar/#/otherCalendar//?uid="
								+ person.getId() + "&eventToken="
								+ Customization.getEventToken() + "&userToken="
								+ PreferencesUtil.getString("USER_TOKEN")
								+ "&clientID=" + Customization.CLIENT_ID
								+ "&lang=" + lang);
				startActivity(intent);
			}
		});

		addContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same filter as the dial button.
				String number = "";
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i))
							|| (number.length() == 0 && person.getPhone().charAt(i) == '+'))
						number = number + person.getPhone().charAt(i);
				}

				// ACTION_INSERT on the contacts URI opens the contact editor prefilled; company
				// and job title are passed as rendered text, not raw markup.
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME,
						person.getFirstName() + " " + person.getLastName());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL,
						person.getEmail());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
						number);
				addContactIntent
						.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,
						Html.fromHtml(person.getPosition()));
				startActivity(addContactIntent);

			}
		});

		// Speakers get no contact actions; this overrides the visibility chosen above.
		if (person.getType() == Person.PersonTypeSpeaker
				|| person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		// The artist layout's avatar size is known only after layout, so the URL waits for the
		// first global layout and asks for the exact width x height, with a rounded placeholder
		// meanwhile.
		if (isArtist) {

			avatarImgBtn.setImageBitmap(ImageUtil
					.getRoundedSquareBitmap(placeholder));
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							String url = Customization.STATIC_USER
									+ person.getId() + "/"
									+ avatarImgBtn.getWidth() + "x"
									+ avatarImgBtn.getHeight() + ".jpg";
							ImageManager.getInstance().getImage(avatarImgBtn,
									url, userImageTimestamp,
									ImageUtil.getRoundedSquareBitmap(placeholder), true);
							avatarImgBtn.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		} else {
			// Fixed 50dp square converted to pixels: at density 2.0 this gives 100, so the URL
			// ends in "/100x100.jpg".
			int px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
							.getDisplayMetrics());
			String url = Customization.STATIC_USER + person.getId() + "/" + px
					+ "x" + px + ".jpg";
			if (avatarImgBtn == null)
				System.err.println("asd avatarimgbtn null");
			if (url == null)
				System.err.println("asd url null");
			if (placeholder == null)
				System.err.println("asd placeholder null");
			ImageManager.getInstance().getImage(avatarImgBtn, url,
					userImageTimestamp, placeholder, true);
		}

		// The conversation screen receives the person's id, full name and image timestamp.
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						PrivateConversationActivity.class);

				intent.putExtra("id", person.getId());
				intent.putExtra("name",
						person.getFirstName() + " " + person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());

				startActivity(intent);
			}
		});

	}

	/**
	 * Hides the view it was built with on any message it handles, whatever the message holds.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			this.v.setVisibility(View.GONE);

		}
	}

}
