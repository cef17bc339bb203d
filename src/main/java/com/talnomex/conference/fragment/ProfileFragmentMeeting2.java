/*
 * Shows one person's profile: the person is resolved from userId in onCreateView, the layout is
 * inflated, and only when a person was found are its text fields, tag buttons, contact actions and
 * avatar filled in. initGui runs initTestTags before initProfileGui. initTestTags puts every tag
 * button into a single test row and waits for a layout pass, after which setTagsViews and initTags
 * move the buttons into rows that fit the tag container's width. The email, dial, add-contact and
 * private-message buttons each start an Intent built from the same person field.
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
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;

public class ProfileFragmentMeeting2 extends SherlockFragment{
	/**
	 * Stays null when userId is -1 or when the person map has no entry for the id; in that case
	 * onCreateView skips initGui and no view field below is looked up.
	 */
	private Person person;
	private TextView nick;
	private TextView desc;
	private TextView age;
	private TextView position;
	private TextView company;
	private LinearLayout emailBtn;
	private LinearLayout phoneBtn;
	private LinearLayout meetingBtn;
	private TextView emailTxt;
	/**
	 * Static, so all instances share it; it must hold a Person before a fragment with id -5
	 * creates its view, since its image timestamp is read straight away.
	 */
	public static Person attendee;
	private TextView phoneTxt;
	private TextView addContactBtn;
    private LinearLayout msgContactBtns;
	private TextView privateMsgBtn;
	private ImageView avatarImgBtn;
	private Bitmap placeholder;
    private TextView skillHeader;
	private LinearLayout llTags;
	private LinearLayout llRowTest;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	Button btnTestSize;
	
	/**
	 * Reset to false in onCreateView and set to true by initTags, so the row layout in
	 * setTagsViews runs at most once per created view.
	 */
	private boolean tagsisset=true;
	private int userId;
	private int userImageTimestamp;
    private boolean isArtist=false;
	private Fragment mContent;
	protected ListFragment mFrag;
	public PeopleFragmentMeeting2 peopleFragment;
	public SlidingMenu sm;
	View main;
	/**
	 * Holds the tag buttons of the current person in tag order; initTags moves these same Button
	 * objects out of the test row into the wrapped rows.
	 */
	ArrayList<Button> tagsList = new ArrayList<Button>();
	
	/**
	 * maxSize is the measured width of the tag container and is the row width limit in initTags;
	 * sumSize is the width of the single test row and only serves as a positive-width check.
	 */
	int maxSize=0;
	int sumSize=0;
	/**
	 * Android recreates fragments through this no-argument constructor; the -1 id makes
	 * onCreateView leave person null. setRetainInstance in onCreate keeps the instance, and with
	 * it the id, across configuration changes.
	 */
	public ProfileFragmentMeeting2()
	{
		super();
		userId=-1;
		userImageTimestamp=0;
	}
	
	public ProfileFragmentMeeting2(int userId)
	{
		super();
		this.userId=userId;
		userImageTimestamp=0;
	}
	
	/**
	 * An id of -5 selects the static attendee instead of a map lookup, and that person's own image
	 * timestamp then replaces the value passed here.
	 */
	public ProfileFragmentMeeting2(int userId,int userImageTimestamp)
	{
		super();
		this.userId=userId;
		this.userImageTimestamp=userImageTimestamp;
	}

    /**
     * Hides the view it was given whenever it receives a message, whatever the message holds.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
        }
        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		tagsisset=false;
		if (userId != -1) {
			if (userId == -5) {
				person = attendee;
				userImageTimestamp = person.getImageTimestamp();
			} else {
				
				person = App.getPersonMap().get(userId);
                // Artist profiles differ only in how the avatar is loaded in initProfileGui, where
                // its request size is taken from the measured image view.
                if(Customization.getEVENT_TYPE()==2) {
                    //ARTISTS
					isArtist=true;
				}
			}
		}

        if(!isArtist) {
			main = inflater.inflate(R.layout.search_view,container, false);
		}else {
			main = inflater.inflate(R.layout.search_view, container, false);
		}

        placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.common_plus_signin_btn_text_dark_focused);

        if (person != null) {
            initGui();
        }
		// Builds a translucent version of the action bar colour in #AARRGGBB form: "#FF123456"
		// loses its "#", is cut to its last six digits "123456" and becomes "#3E123456", that is
		// alpha 0x3E, about 24 percent opacity.
		String colorAlpha = Customization.getActionbarBackground();
		colorAlpha = colorAlpha.replaceAll("#","");
		if (colorAlpha.length() > 6) {
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		}
		colorAlpha = "#3E" + colorAlpha;
		
		main.findViewById(R.id.news_search_rl).setBackgroundColor(Color.parseColor(colorAlpha));

        return main;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so userId and userImageTimestamp, when the activity is
		// recreated.
		setRetainInstance(true);
    }
	
	private void initGui()
	{
		nick=(TextView)main.findViewById(R.id.news_cancel);
		desc=(TextView)main.findViewById(R.id.button_notification_body);
		age=(TextView)main.findViewById(R.id.news_row_time);
		position=(TextView)main.findViewById(R.id.news_list);
		company=(TextView)main.findViewById(R.id.news_row_text);
		emailBtn=(LinearLayout)main.findViewById(R.id.cancel_action);
		phoneBtn=(LinearLayout)main.findViewById(R.id.action_divider);
		meetingBtn=(LinearLayout)main.findViewById(R.id.text2);
		emailTxt=(TextView)main.findViewById(R.id.media_actions);
		phoneTxt=(TextView)main.findViewById(R.id.chronometer);
        TextView tv = (TextView) main.findViewById(R.id.status_bar_latest_event_content);
        tv.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		tv = (TextView) main.findViewById(R.id.time);
        tv.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		tv = (TextView) main.findViewById(R.id.no_data_text);
        tv.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		addContactBtn=(TextView)main.findViewById(R.id.no_data_img);
        msgContactBtns=(LinearLayout)main.findViewById(R.id.feedback_rate_text);
        privateMsgBtn=(TextView)main.findViewById(R.id.no_data_ll);
        avatarImgBtn=(ImageView) main.findViewById(R.id.news_search);
		
		llTags = (LinearLayout)main.findViewById(R.id.button_notification_ll);
		llRowTest = (LinearLayout)main.findViewById(R.id.button_notification_title);
		skillHeader = (TextView)main.findViewById(R.id.no_data_text);
        // Runs before initProfileGui so the layout listener is registered while the tag buttons
        // sit in the test row.
        initTestTags();
		if(!person.isPrivateMsgPublic())
        {
            privateMsgBtn.setVisibility(View.GONE);
        }
		initProfileGui();
	}

	private void initTestTags()
	{

		tagsList.clear();
		// skillHeader only becomes visible inside the loop, so it is shown only when the person
		// has at least one tag.
		for(final String tag:person.getTags())
		{
			
			skillHeader.setVisibility(View.VISIBLE);
			final Button btn=new Button(getSherlockActivity());
			btn.setText(tag);
			btn.setTextSize(14);
			GradientDrawable gradTW = new GradientDrawable(); 
			gradTW.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));
			int colorPrimaryDark = (int) Calculation.convertDpToPixel(1,getActivity());			
			gradTW.setStroke(colorPrimaryDark,Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
			
			int paddingInPx = (int)Calculation.convertDpToPixel(4,getActivity());
			btn.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
			btn.setBackground(gradTW);
			// A click stores the tag text in MeetingFragment.tagClick and then asks
			// MeetingFragment.staticPeople to run its tag search.
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					MeetingFragment.tagClick = btn.getText().toString();
					MeetingFragment.staticPeople.searchTag(); 
					
				}
			});
			
			tagsList.add(btn);
	
			// Fixed 32 dp height with 5 dp margins on each side; initTags adds the left and right
			// margins to each button's width when filling a row.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)Calculation.convertDpToPixel(32,getActivity()));
			lp.setMargins((int)Calculation.convertDpToPixel(5,getActivity()), (int)Calculation.convertDpToPixel(5,getActivity()), (int)Calculation.convertDpToPixel(5,getActivity()), (int)Calculation.convertDpToPixel(5,getActivity()));
			llRowTest.addView(btn, lp);
			
		}
		
		
		// Lay the tags out in rows once the test row has been measured
		ViewTreeObserver vto = llRowTest.getViewTreeObserver(); 
	    // Button widths are only known after a layout pass, so the wrapping waits for it; the
	    // listener removes itself so it fires once.
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	        @Override 
	        public void onGlobalLayout() { 
	            setTagsViews(); 
	            ViewTreeObserver obs = llRowTest.getViewTreeObserver(); 
	            obs.removeGlobalOnLayoutListener(this); 
	        } 
	
	    });
	}
	
	private void initTags()
	{

		// Rows are built only when both containers have a positive width; otherwise the buttons
		// stay in the test row, and tagsisset still becomes true so later passes leave them there.
		if(maxSize>0&&sumSize>0)
		{
			// A view can have only one parent, so the buttons are detached from the test row
			// before they are added to new rows, and old rows are cleared first.
			llRowTest.removeAllViews();	
			llTags.removeAllViews();
			
			int size=0;
			LinearLayout ll = new LinearLayout(getSherlockActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			boolean isAdded=false;
			for(Button b : tagsList)
			{
				LinearLayout.LayoutParams blp=(LinearLayout.LayoutParams)b.getLayoutParams();
				int w=b.getWidth()+blp.leftMargin+blp.rightMargin;
				// Fills rows left to right while the total stays strictly below maxSize. With
				// maxSize 300 and widths 100, 120 and 90: 100 fits (size 100), 120 fits (220), 90
				// would give 310, so the row is added and 90 starts a new row.
				if(w+size<maxSize)
				{
					ll.addView(b);
					size+=w;
					isAdded=false;
				} else {
					llTags.addView(ll);
					size=0;
					ll = new LinearLayout(getSherlockActivity());
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size+=w;
					isAdded=false;
				}
				
			}
			// Adds the last row, which the loop never adds itself.
			if(!isAdded)
			{
				llTags.addView(ll);
			}
		}
		tagsisset=true;
	}
	
	private void setTagsViews()
	{
		if(!tagsisset)
		{
			int i=0;
			// Called from the layout listener, when both containers have been measured.
			maxSize = llTags.getWidth();
	    	sumSize =llRowTest.getWidth();
	    	if(i==0)	initTags();
	    	i++;
		}
	}

	private void initProfileGui()
	{
		nick.setText(person.getFirstName()+" "+person.getLastName());
		desc.setText(person.getDesc());
		// Position and company may hold HTML and are rendered through Html.fromHtml; when either
		// is empty its view is hidden.
		if(person.getPosition().length()>0)
		{	
			position.setText(Html.fromHtml(person.getPosition()));
		}
		else
		{
			position.setVisibility(View.GONE);
		}
		if(person.getCompany().length()>0) {
			company.setText(Html.fromHtml(person.getCompany()));
		}
		else
			company.setVisibility(View.GONE);
		// The age line is set only for positive ages; otherwise the view keeps its layout text.
		if(person.getAge()>0)
		{
			age.setText(person.getAge()+" "+getString(R.string.add));
		}
		if(person.getEmail().length()>0)
		{	
			emailTxt.setText(person.getEmail());
			// Opens an ACTION_SEND chooser with the address pre-filled; any failure, such as no
			// app able to handle it, is logged instead of thrown.
			emailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { person.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		}	
		else
		{
			emailBtn.setVisibility(View.GONE);
		}
		if(person.getPhone().length()>0)
		{	
			// When email is missing or not public, the phone button gets a different background.
			if(person.getEmail().length()==0||!person.isEmailPublic()) phoneBtn.setBackgroundResource(R.drawable.navigation_expand_white);
			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String number = "";
						// Keeps digits and a leading plus, so "+48 (12) 345-67" becomes "+481234567".
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i)) == true
									|| (number.length() == 0 && person.getPhone().charAt(i) == '+')) {
								number += person.getPhone().charAt(i);
							}
						}
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		}
		else
		{
			phoneBtn.setVisibility(View.GONE);
		}
		addContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = "";

				// Uses the same digit-and-leading-plus filter as the dial handler, so the contact
				// gets "+481234567" rather than the formatted number.
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i)) == true
							|| (number.length() == 0 && person.getPhone().charAt(i) == '+')) {
						number += person.getPhone().charAt(i);
					}
				}

				// Opens the system insert-contact screen pre-filled with name, email, phone,
				// company and job title; unlike the other handlers, a failure here is not caught.
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName()+" "+person.getLastName());
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				intent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
				intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
				startActivity(intent);
			}
		});
		// Speaker profiles hide every contact and message action, even those set up above.
		if(person.getType()==Person.PersonTypeSpeaker||person.getType()==Person.PersonTypeSpeakerFeatured)
		{
			addContactBtn.setVisibility(View.GONE);
            msgContactBtns.setVisibility(View.GONE);
            phoneBtn.setVisibility(View.GONE);
            emailBtn.setVisibility(View.GONE);
            privateMsgBtn.setVisibility(View.GONE);
		}
        if(isArtist) {
			avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
			// The image URL includes the view's measured size, so the request waits for layout.
			// For id 42 and a 120x120 view the path ends in "42/120x120.jpg"; the listener removes
			// itself so the image is requested once.
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    String url=Customization.STATIC_USER+person.getId()+"/"+avatarImgBtn.getWidth()+"x"+avatarImgBtn.getHeight()+".jpg";
                    ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, ImageUtil.getRoundedSquareBitmap(placeholder),true);
                    avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

		}else {
			// Non-artist avatars are always requested at 50 dp converted to pixels, so at density
			// 2.0 the path ends in "42/100x100.jpg".
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			String url = Customization.STATIC_USER + person.getId() + "/" + width + "x" + width + ".jpg";

			if(avatarImgBtn==null)
			{
				System.err.println("asd avatarimgbtn null");
			}
			if(url==null)
			{
				System.err.println("asd url null");
			}
			if(placeholder==null)
			{
				System.err.println("asd placeholder null");
			}
			ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, placeholder,true);
		}
        // Opens the private conversation with the person's id, full name and image timestamp as
        // extras.
        privateMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),PrivateConversationActivity.class);
                intent.putExtra("id", person.getId());
                intent.putExtra("name",person.getFirstName()+" "+person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());
                startActivity(intent);
            }
        });
	}
}
