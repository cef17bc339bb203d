/*
 * Shows one person's profile: onCreate picks the person from the intent's "ID" extra, chooses a
 * layout, registers a broadcast receiver and calls initGui only when a person was found. initGui
 * binds views and builds one Button per tag in a single measuring row, then initProfileGui fills
 * the text, contact actions and avatar. Tag buttons are regrouped into rows of limited width
 * later, in onWindowFocusChanged, once their widths have been measured; the tagsisset flag keeps
 * this to one pass. Broadcasts that arrive while the screen exists show a banner, which a
 * NotificationHandler hides after five seconds.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.os.Build;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.MeetingFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.Locale;

public class ProfileActivity extends SherlockActivity {

	private Person person;
	/**
	 * Read by onCreate only when the "ID" extra is -5, so it must be set before the activity is
	 * started with that value.
	 */
	public static Person attendee;
	private int userId;
	/**
	 * Passed with every avatar URL to ImageManager; it comes from the "timestamp" extra or, in the
	 * -5 case, from attendee.
	 */
	private int userImageTimestamp;
	private TextView nick, desc, position, company, age;
	private LinearLayout emailBtn, phoneBtn, meetingBtn,msgContactBtns;
	private TextView emailTxt, phoneTxt;
	private TextView addContactBtn, privateMsgBtn;
	private LinearLayout llTags;
	private ImageView avatarImgBtn;
	private Bitmap placeholder;
	/**
	 * False until initTags has run once; onCreate resets it so the first focus change after layout
	 * regroups the tags.
	 */
	private boolean tagsisset = true;
	/**
	 * True only when the person came from the person map and the event type is 2; it selects the
	 * search_item layout, a different title and the measured avatar size.
	 */
	private boolean isArtist = false;
	Locale l = App.getContext().getResources().getConfiguration().locale;
	String lang = l.getLanguage();
	/**
	 * Tag buttons in the order of person.getTags(); initTestTags fills it and initTags moves the
	 * buttons into rows.
	 */
	ArrayList<Button> tagsList = new ArrayList<Button>();
	/**
	 * Width of llTags in pixels, read in onWindowFocusChanged; while it is 0, initTags leaves the
	 * tags in the measuring row.
	 */
	int maxSize = 0;
	int sumSize = 0;
	/**
	 * Single row that holds every tag button so each one gets a measured width before initTags
	 * regroups them.
	 */
	LinearLayout llRowTest;
	Button btnTestSize;
	private TextView skillHeader;
	private Fragment mContent;
	protected ListFragment mFrag;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	public SlidingMenu sm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset before any layout, so the tag regrouping in onWindowFocusChanged runs for this
		// screen.
		tagsisset = false;
		// Clears a tag chosen earlier; a tag click on this screen sets it again just before
		// finish.
		MeetingFragment.tagClick = "";
		// Only screens for which Util.isIfXlarge is true may rotate; all others are locked to
		// portrait.
		if (!Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// The theme is applied before setContentView so that the inflated views use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		// With no "ID" extra, userId stays -1, person stays null and initGui is skipped.
		userId = getIntent().getIntExtra("ID", -1);
		userImageTimestamp = getIntent().getIntExtra("timestamp", 0);

		if (userId != -1) {
			// -5 is a special id that takes the person from the static attendee field instead of
			// the person map.
			if (userId == -5) {
				person = attendee;
				if (person != null) {
					userImageTimestamp = person.getImageTimestamp();
				}
			} else {
				// An id missing from the map leaves person null, and the profile views are then
				// never filled.
				person = App.getPersonMap().get(userId);
				if(Customization.getEVENT_TYPE() == 2){
					isArtist = true;
				}
			}

		}

		if (!isArtist) {
			setContentView(R.layout.schedule_view_pager);
		} else {
			setContentView(R.layout.search_item);
		}

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.photo_sent);
		if (isArtist) {
			getSupportActionBar().setTitle(R.string.add_to_calendar);
		}
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		// From API 33 a receiver registered at runtime must say whether it is exported;
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Older versions limit
		// senders to holders of the package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		// Decoded once and reused as the avatar fallback by both avatar paths in initProfileGui.
		placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.common_plus_signin_btn_text_dark_focused);

		// The colour step below runs even without a person, so news_search_rl must exist in both
		// layouts.
		if (person != null) {
			initGui();
		}
		// translucent variant of the action bar colour
		String colorAlpha = Customization.getActionbarBackground();
		// Example: "#FF1A2B3C" becomes "FF1A2B3C", is cut to its last six characters "1A2B3C" and
		// gets the prefix to give "#3E1A2B3C", an alpha of 0x3E, about 24% opacity.
		colorAlpha = colorAlpha.replaceAll("#", "");
		if (colorAlpha.length() > 6)
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		colorAlpha = "#3E" + colorAlpha;
		findViewById(R.id.news_search_rl).setBackgroundColor(
				Color.parseColor(colorAlpha));

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Profile view");

	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// The session starts in onStart and ends in onStop, so it covers only the time the screen
		// is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// stop the session
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the home button and action_menu_divider close the screen; the method returns false
		// in every case, handled or not.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;
		default:
			break;
		}

		return false;
	}

	private void initGui() {
		nick = (TextView) findViewById(R.id.news_cancel);
		desc = (TextView) findViewById(R.id.button_notification_body);
		position = (TextView) findViewById(R.id.news_list);
		age = (TextView) findViewById(R.id.news_row_time);
		company = (TextView) findViewById(R.id.news_row_text);

		emailBtn = (LinearLayout) findViewById(R.id.cancel_action);
		phoneBtn = (LinearLayout) findViewById(R.id.action_divider);

		meetingBtn = (LinearLayout) findViewById(R.id.text2);

		emailTxt = (TextView) findViewById(R.id.media_actions);
		phoneTxt = (TextView) findViewById(R.id.chronometer);

		((TextView) findViewById(R.id.status_bar_latest_event_content))
				.setTextColor(Color.parseColor(Customization
						.getActionbarBackground()));
		((TextView) findViewById(R.id.time)).setTextColor(Color
				.parseColor(Customization.getActionbarBackground()));

		((TextView) findViewById(R.id.no_data_text)).setTextColor(Color
				.parseColor(Customization.getActionbarBackground()));

		addContactBtn = (TextView) findViewById(R.id.no_data_img);
		privateMsgBtn = (TextView) findViewById(R.id.no_data_ll);
		msgContactBtns = (LinearLayout) findViewById(R.id.feedback_rate_text);
		avatarImgBtn = (ImageView) findViewById(R.id.news_search);

		llTags = (LinearLayout) findViewById(R.id.button_notification_ll);

		llRowTest = (LinearLayout) findViewById(R.id.button_notification_title);

		skillHeader = (TextView) findViewById(R.id.no_data_text);

		// The URL is built from the person id, event token, stored user token, client id and
		// language, but only logged, with the userToken value replaced by "***" through the regex.
		String url="https://www.conference-app.example/calendar/#/otherCalendar//?"
				+ "uid=" + person.getId() + 
				"&eventToken="+Customization.getEventToken()+""+
				"&userToken="+PreferencesUtil.getString("USER_TOKEN")+""+
				"&clientID="+Customization.CLIENT_ID+"&lang="+lang;
		
		
		Log.d("PROFILE_URL",url.replaceAll("userToken=[^&]*", "userToken=***"));
		
		initTestTags();

		
		System.err.println("person isprivatemsgpublic: " +person.isPrivateMsgPublic());
		
		// The private message button shows only when the person allows it; speakers hide it again
		// in initProfileGui.
		if (!person.isPrivateMsgPublic()) {
			privateMsgBtn.setVisibility(View.GONE);
			
		} else {
			privateMsgBtn.setVisibility(View.VISIBLE);}
			

		// Runs after all views are looked up above, since it writes to those fields.
		initProfileGui();
	}

	private void initTestTags() {

		// skillHeader becomes visible only if there is at least one tag; with no tags, neither the
		// header nor llRowTest gets anything.
		for (String tag : person.getTags()) {
			skillHeader.setVisibility(View.VISIBLE);
			final Button btn = new Button(this);
			btn.setText(tag);
			btn.setTextSize(14.0f);

			GradientDrawable drawable = new GradientDrawable();

			// Each button gets its own drawable with 6dp corners and a 1dp grey stroke, converted
			// to pixels for this screen's density.
			drawable.setCornerRadius(Calculation.convertDpToPixel(6, this));
			drawable.setStroke((int)Calculation.convertDpToPixel(1, this), Color.parseColor("#d3d3d3"));

			btn.setTextColor(App.getContext().getResources()
					.getColor(R.color.bg_grey));

			int padding = (int) Calculation.convertDpToPixel(4, this);
		
			btn.setPadding(padding, padding, padding, padding);

		
			    btn.setBackground(drawable);

			// A click stores the tag text in MeetingFragment.tagClick and closes the profile, so
			// the tag is passed on through that static field.
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MeetingFragment.tagClick = btn.getText().toString();
					ProfileActivity.this.finish();

				}
			});

			tagsList.add(btn);

			// Height is fixed at 32dp while width wraps the text, so only the widths differ
			// between buttons when initTags measures them.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, (int) Calculation.convertDpToPixel(32, this));
			int margin = (int) Calculation.convertDpToPixel(5, this);
			lp.setMargins(margin, margin, margin, margin);
			llRowTest.addView(btn, lp);
		
		}

	}

	private void initTags() {
		// 20dp in pixels is counted for each button in a row, on top of its measured width, when
		// deciding whether it still fits.
		int margin = (int) (2 * Calculation.convertDpToPixel(10,
				getApplication()));

		// If either width is still 0, nothing is regrouped, but tagsisset still becomes true
		// below, so no later focus change tries again.
		if (maxSize > 0 && sumSize > 0) {

			
			// The buttons must leave llRowTest before being added to new rows, because a view may
			// have only one parent.
			llRowTest.removeAllViews();
			llTags.removeAllViews();

			int size = 0;
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);

			boolean isAdded = false;
			// Greedy fill: with maxSize 600, margin 40 and widths 200, 250 and 150, the first two
			// fit (240, then 530), while 530+150+40=720 is not below 600, so the row is closed and
			// the third starts a new row at 190.
			for (Button b : tagsList) {

				if (size + b.getWidth() + margin < maxSize) {
					ll.addView(b);
					size = size + b.getWidth() + margin;
					isAdded = false;
				} else {
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size = size + b.getWidth() + margin;
					isAdded = false;

				}

			}
			// isAdded is never set true, so the last row is always added; with no tags this adds
			// one empty row.
			if (!isAdded) {
				llTags.addView(ll);
			}
		

		}
		tagsisset = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on any focus change until the tags are regrouped; llTags is null when initGui was
		// skipped, so the lookup stays off then.
		if (tagsisset == false && llTags != null) {
			// The widths are read here instead of in onCreate because views have no size until
			// they are laid out.
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();
			initTags();
			int i = 0;
			i++;
		}

	}

	private void initProfileGui() {
		// Every field is filled from person, so person must be non-null; initGui is called only in
		// that case.
		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());
		
		
		// Position and company are shown as HTML when not empty, and hidden otherwise so that no
		// empty line is left.
		if (person.getPosition().length() > 0) {
			System.err.println("asd position show");
			position.setText(Html.fromHtml(person.getPosition()));
		} else {
			position.setVisibility(View.GONE);
			System.err.println("asd position hide");
		}
		// Age is set only when positive; otherwise the view keeps the text from the layout.
		if (person.getAge() > 0)
			age.setText(String.valueOf(person.getAge()) + " "
					+ getString(R.string.add));

		if (person.getCompany().length() > 0) {
			System.err.println("asd company show");
			company.setText(Html.fromHtml(person.getCompany()));
		} else {
			System.err.println("asd company hide");
			company.setVisibility(View.GONE);
		}

		
		// Without an email the button is hidden; with one, a click opens a send chooser with the
		// address preset, and a failure such as no matching app is only logged.
		if (person.getEmail().length() > 0) {
			emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { person.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}

				}
			});
		} else {
			emailBtn.setVisibility(View.GONE);
		}

		if (person.getPhone().length() > 0) {
			// When there is no email, the phone button is given the navigation_expand_white
			// background instead of its layout one.
			if (person.getEmail().length() == 0) {
				phoneBtn.setBackgroundResource(R.drawable.navigation_expand_white);
			}
			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						String number = "";
						// Keeps digits, and a '+' only while nothing has been kept yet: "+49 (0)
						// 30-12" gives "+4903012", while in "0+1" the '+' is dropped to give "01".
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i))
									|| (number.length() == 0 && person.getPhone().charAt(i) == '+')) {
								number = number + person.getPhone().charAt(i);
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
		} else {
			phoneBtn.setVisibility(View.GONE);
		}

		// The meeting button always opens the calendar for this person, passing the id and full
		// name.
		meetingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ProfileActivity.this,
						CalendarViewPagerActivity.class);
				intent.putExtra("user_id", person.getId());
				intent.putExtra("user_name", person.getFirstName() + " "
						+ person.getLastName());
				startActivity(intent);
			}
		});

		// The contact form is prefilled with the same digit filtering as the dial action, and
		// company and position are converted from HTML to text.
		addContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String number = "";
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i))
							|| (number.length() == 0 && person.getPhone().charAt(i) == '+')) {
						number = number + person.getPhone().charAt(i);
					}
				}

				Intent addContactIntent = new Intent(Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME,
						person.getFirstName() + " " + person.getLastName());

				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL,
						person.getEmail());

				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);

				addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY,
						Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,
						Html.fromHtml(person.getPosition()));

				startActivity(addContactIntent);

			}
		});

		// Speakers lose all contact actions, whatever visibility the steps above set.
		if (person.getType() == Person.PersonTypeSpeaker
				|| person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		// This layout's avatar size is known only after layout, so the placeholder is shown first.
		// The listener removes itself after one call, so the image is requested once, e.g. a
		// 120x160 view asks for STATIC_USER + id + "/120x160.jpg".
		if (isArtist) {
			avatarImgBtn.setImageBitmap(ImageUtil
					.getRoundedSquareBitmap(placeholder));

			// load the avatar once the view has been measured
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {

							String url = Customization.STATIC_USER
									+ person.getId() + "/"
									+ avatarImgBtn.getWidth() + "x"
									+ avatarImgBtn.getHeight() + ".jpg";
							ImageManager.getInstance().getImage(avatarImgBtn,
									url,
									userImageTimestamp,
									ImageUtil
											.getRoundedSquareBitmap(placeholder),
									true);

							avatarImgBtn.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);

						}
					});

		} else {
			// Here the size is fixed at 75dp in pixels; at density 2.0 that is 150, giving
			// STATIC_USER + id + "/150x150.jpg".
			int px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 75, getResources()
							.getDisplayMetrics());

			String url = Customization.STATIC_USER + person.getId() + "/" + px
					+ "x" + px + ".jpg";
			ImageManager.getInstance().getImage(avatarImgBtn, url,
					userImageTimestamp, placeholder, true);

		}

		// Opens the private conversation with id, name and image timestamp, the same extras the
		// type 1 banner sends.
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this,
						PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName() + " "
						+ person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		
		// unregisterReceiver throws if the receiver is not registered, so any exception is ignored
		// to let super.onDestroy still run.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();

	}

	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The "type" extra chooses the banner; types other than 1, 3, 4, 5 and 6 are ignored.
			// Every branch reuses the same three banner views and replaces the click listener set
			// by the previous message.
			final int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On screens for which Util.isIfXlarge is true the chat opens through
						// MainActivity with the notification extras; elsewhere the conversation
						// opens directly and the banner is hidden first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification",
									personId);
							intent.putExtra("type_notification",
									1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							final Intent notificationIntent = new Intent(
									context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							notificationBtn.setVisibility(View.GONE);

							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils
						.loadAnimation(context, R.anim.abc_fade_in));

				// Each banner asks to be hidden after 5000 ms; a new handler cancels the older
				// one, so a banner at 0 s followed by one at 3 s hides at 8 s, not at 5 s.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						final Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// Type 3 shows a fixed title with the message as body, and a click opens
				// NewsActivity and hides the banner.
				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils
						.loadAnimation(context, R.anim.abc_fade_in));

				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 4) {
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The appointment id is read from the broadcast intent at click time,
						// using its "invId" extra.
						final Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						intentAppointment.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils
						.loadAnimation(context, R.anim.abc_fade_in));

				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);

			} else if (type == 5
					|| type == 6) {
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						final Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);
						// Types 5 and 6 open the calendar pager with a title extra, clearing
						// activities above it if it is already in the task.
						notificationIntent.putExtra("title",
								context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils
						.loadAnimation(context, R.anim.abc_fade_in));

				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}
		}
	};

	/**
	 * The most recently created NotificationHandler, kept so that the next banner can cancel its
	 * pending hide.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// A null token removes every pending message of the old handler, so a stale timer
			// cannot hide a newer banner early.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(final Message msg) {
			// Any message hides the view given to the constructor; the message content is not
			// used.
			v.setVisibility(View.GONE);
		}
	}

}
