/*
 * Shows one person's profile: onCreate resolves the person from the launching intent (from App's
 * person map by ID, or from the static attendee field when the ID is -5), and initGui then fills
 * name, position, company, contact buttons and avatar, and lists the sessions whose speaker IDs
 * include that ID. Tag buttons are first placed in one measuring row, then reflowed into wrapped
 * rows once the window gains focus and widths are known. A broadcast receiver registered in
 * onCreate and released in onDestroy shows a fading banner for incoming message or news
 * broadcasts, and NotificationHandler hides it after five seconds.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivityMeeting extends SherlockActivity {

	private Fragment mContent;
	protected ListFragment mFrag;
	public SlidingMenu sm;
	private LinearLayout emailBtn, phoneBtn, msgContactBtns;
	private ImageView avatarImgBtn;
	private int userId;
	/**
	 * Cache-busting value passed to ImageManager with the avatar URL; taken from the intent's
	 * "timestamp" extra, or from the attendee when that extra is 0.
	 */
	private int userImageTimestamp;
	private TextView emailTxt, phoneTxt, desc, position, nick, company, age, skillHeader, addContactBtn, addMeetingBtn,
			privateMsgBtn;
	private Person person;
	private Bitmap placeholder;
	/**
	 * False until the tag reflow has run once; onCreate resets it so onWindowFocusChanged reflows
	 * exactly once per creation.
	 */
	private boolean tagsisset = true;
	private boolean isArtist = false;
	/**
	 * When true, the private-message button just closes this screen instead of opening a new
	 * conversation activity.
	 */
	private boolean closeActivity = false;
	LinearLayout llRowTest;
	private LinearLayout llTags;
	/**
	 * Every tag button built by initTestTags, kept in order so initTags can move them into wrapped
	 * rows after they have been measured.
	 */
	ArrayList<Button> tagsList = new ArrayList<Button>();
	/**
	 * Available row width (width of llTags) used as the wrap limit in initTags; stays 0 until
	 * onWindowFocusChanged reads it.
	 */
	int maxSize = 0;
	int sumSize = 0;
	Button btnTestSize;
	private LinearLayout sessionsLayout;
	/**
	 * Must be set by the caller before launching with ID -5; otherwise person stays null and
	 * initGui is skipped, leaving the layout unfilled.
	 */
	public static Person attendee;

	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Forces the one-time tag reflow in onWindowFocusChanged; the shared tag selection is
		// cleared so a tag tapped on an earlier visit is not reported again.
		tagsisset = false;
		PeopleFragment.tagClick = "";
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBarUtil.setTheme();
		// The theme is applied before super.onCreate so it takes effect when the window and its
		// views are created.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		// -1 means no ID was supplied and person stays null; -5 selects the static attendee
		// instead of a lookup in the person map.
		userId = getIntent().getIntExtra("ID", -1);
		closeActivity = getIntent().getBooleanExtra("close_activity", false);
		userImageTimestamp = getIntent().getIntExtra("timestamp", 0);

		if (userId != -1) {
			if (userId == -5) {
				person = attendee;
				if (userImageTimestamp == 0 && person != null) {
					userImageTimestamp = person.getImageTimestamp();
				}
			} else {
				person = App.getPersonMap().get(userId);
				if (Customization.getEVENT_TYPE() == 2) {
					isArtist = true;
				}
			}
		}

		LogUtil.logE("ID: " + userId);

		setContentView(R.layout.search_view);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.photo_sent);
		if (isArtist) {
			getSupportActionBar().setTitle(R.string.add_to_calendar);
		}
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		// From API 33 a runtime receiver must state whether it is exported; older versions instead
		// restrict senders to holders of the app's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.common_plus_signin_btn_text_dark_focused);

		// Every view lookup and listener depends on person, so with no person the screen only gets
		// its action bar and tinted header.
		if (person != null) {

			initGui();

		}

		// Builds an #AARRGGBB colour: any leading alpha of the action bar colour is dropped and
		// this alpha byte is put in front. For example "#FF123456" becomes "FF123456", is cut to
		// its last six characters "123456", and becomes "#3E123456".
		String alpha = "3E";
		String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
		if (colorAlpha.length() > 6) {
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		}
		colorAlpha = "#" + alpha + colorAlpha;
		findViewById(R.id.news_search_rl).setBackgroundColor(Color.parseColor(colorAlpha));
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Profile view");

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Both the home/up item and the divider item close the screen; the method returns false in
		// every case.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_menu_divider:
				finish();
				break;
	
			default:
				return false;
		}
		return false;
	}

	/**
	 * Must run after setContentView, since every field here comes from findViewById on the
	 * inflated layout; initTestTags has to run before initProfileGui only because both read the
	 * same person.
	 */
	private void initGui() {
		nick = (TextView) findViewById(R.id.news_cancel);
		desc = (TextView) findViewById(R.id.button_notification_body);
		position = (TextView) findViewById(R.id.news_list);
		age = (TextView) findViewById(R.id.news_row_time);
		company = (TextView) findViewById(R.id.news_row_text);

		emailBtn = (LinearLayout) findViewById(R.id.cancel_action);
		phoneBtn = (LinearLayout) findViewById(R.id.action_divider);

		emailTxt = (TextView) findViewById(R.id.media_actions);
		phoneTxt = (TextView) findViewById(R.id.chronometer);

		((TextView) findViewById(R.id.status_bar_latest_event_content)).setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));
		((TextView) findViewById(R.id.time)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.no_data_text)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		addContactBtn = (TextView) findViewById(R.id.no_data_img);
		addMeetingBtn = (TextView) findViewById(R.id.text);
		privateMsgBtn = (TextView) findViewById(R.id.no_data_ll);
		msgContactBtns = (LinearLayout) findViewById(R.id.feedback_rate_text);

		avatarImgBtn = (ImageView) findViewById(R.id.news_search);

		llTags = (LinearLayout) findViewById(R.id.button_notification_ll);
		llRowTest = (LinearLayout) findViewById(R.id.button_notification_title);

		// skillHeader points at the same view recoloured above; it starts hidden in the layout and
		// is shown only when the person has at least one tag.
		skillHeader = (TextView) findViewById(R.id.no_data_text);
		sessionsLayout = (LinearLayout) findViewById(R.id.info);

		initTestTags();

		System.err.println("person isprivatemsgpublic: " + person.isPrivateMsgPublic());

		// The message button is shown only if the person allows public private messages;
		// initProfileGui may still hide it for speakers.
		if (!person.isPrivateMsgPublic()) {
			privateMsgBtn.setVisibility(View.GONE);
		}
		else {
			privateMsgBtn.setVisibility(View.VISIBLE);
		}

		initProfileGui();
	}

	/**
	 * Creates one rounded, outlined button per tag and adds them all to the single measuring row
	 * llRowTest, so their real widths are available once layout has run. An empty tag list adds
	 * nothing and leaves the header hidden.
	 */
	private void initTestTags() {

		for (final String tag : person.getTags()) {
			skillHeader.setVisibility(View.VISIBLE);
			final Button btn = new Button(this);
			btn.setText(tag);
			btn.setTextSize(14);

			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(Calculation.convertDpToPixel(6, ProfileActivityMeeting.this));
			drawable.setStroke((int) Calculation.convertDpToPixel(1, ProfileActivityMeeting.this), Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));

			int padding = (int) Calculation.convertDpToPixel(4, ProfileActivityMeeting.this);
			btn.setPadding(padding, padding, padding, padding);
			btn.setBackground(drawable);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Stores the tapped tag in the shared static field and closes this screen, so
					// whichever screen is shown next can read the selection.
					PeopleFragment.tagClick = btn.getText().toString();

					finish();

				}
			});

			tagsList.add(btn);

			// Fixed 32dp height with 5dp margins on every side; the width wraps the tag text.
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) Calculation.convertDpToPixel(32,
					ProfileActivityMeeting.this));
			int margin = (int) Calculation.convertDpToPixel(5, ProfileActivityMeeting.this);
			lp.setMargins(margin, margin, margin, margin);
			llRowTest.addView(btn, lp);

		}

	}

	/**
	 * Reflows the measured tag buttons into horizontal rows no wider than maxSize. Each button is
	 * charged its width plus a margin of 20dp in pixels; when the running total would reach
	 * maxSize a new row starts. Example with maxSize 300px, margin 40px and widths 100, 120, 90:
	 * 100+40=140 fits; 120+40+140=300 is not below 300, so a new row starts at 160; 90+40+160=290
	 * fits. The last row is appended after the loop. If either width is 0 nothing moves, yet the
	 * flag is still set, so there is no retry.
	 */
	private void initTags() {

		boolean isAdded = false;
		int margin = (int) (2 * Calculation.convertDpToPixel(10, getApplication()));

		if (maxSize > 0 && sumSize > 0) {
			// The buttons must leave the measuring row first, because a view can belong to only
			// one parent at a time.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			int size = 0;
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);

			for (final Button b : tagsList) {
				if (b.getWidth() + margin + size < maxSize) {
					ll.addView(b);
					size = b.getWidth() + size + margin;
					isAdded = false;
				} else {
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size = b.getWidth() + size + margin;
					isAdded = false;
				}
			}
			if (!isAdded) {
				llTags.addView(ll);
			}
		}

		tagsisset = true;
	}

	/**
	 * Widths are only known after layout, so the reflow waits for the first focus change; llTags
	 * is null when no person was found, because initGui never ran.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!tagsisset && llTags != null) {
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();
			initTags();

			int index = 0;

			index++;
		}
	}

	/**
	 * Fills the text fields from person and wires the buttons. Position and company may contain
	 * HTML, so they are rendered through Html.fromHtml and hidden when empty. Age is shown only
	 * when it is above 0. Email and phone rows are hidden when empty.
	 */
	private void initProfileGui() {
		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());
		if (person.getPosition().length() > 0) {
			System.err.println("asd position show");
			position.setText(Html.fromHtml(person.getPosition()));
		} else {
			position.setVisibility(View.GONE);
			System.err.println("asd position hide");
		}
		if (person.getAge() > 0) {
			age.setText(String.valueOf(person.getAge()) + " " + getString(R.string.add));
		}
		if (person.getCompany().length() > 0) {
			System.err.println("asd company show");
			company.setText(Html.fromHtml(person.getCompany()));
		} else {
			System.err.println("asd company hide");
			company.setVisibility(View.GONE);
		}
		if (person.getEmail().length() > 0) {
			emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// ACTION_SEND with EXTRA_EMAIL as an array lets the user pick a mail app;
						// any failure, such as no app able to handle it, is logged rather than
						// crashing.
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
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
			if (person.getEmail().length() == 0) {
				// Without an email row, the phone row gets a different background.
				phoneBtn.setBackgroundResource(R.drawable.navigation_expand_white);
			}
			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String number = "";
						// Keeps only digits, plus a '+' accepted only while nothing has been
						// collected yet. For example "+1 (555) 010-2030" becomes "+15550102030",
						// and "12+34" becomes "1234".
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i))
									|| (number.length() == 0 && person.getPhone().charAt(i) == '+')) {
								number += person.getPhone().charAt(i);
							}
						}
						final Intent intent = new Intent(Intent.ACTION_DIAL);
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

		addContactBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = "";
				// Same phone clean-up as the dial button, applied when the tap happens, so an
				// empty phone string gives an empty PHONE extra.
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i))
							|| (number.length() == 0 && person.getPhone().charAt(i) == '+')) {
						number += person.getPhone().charAt(i);
					}
				}
				// Opens the system contact editor pre-filled with name, email, phone, and the
				// company and job title with HTML rendered to styled text.
				final Intent addContactIntent = new Intent(android.content.Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName() + " " + person.getLastName());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
				startActivity(addContactIntent);
			}
		});

		addMeetingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent newEventIntent = new Intent(ProfileActivityMeeting.this, CalendarViewPagerActivity.class);
				newEventIntent.putExtra("user_id", person.getId());
				newEventIntent.putExtra("user_name", person.getFirstName() + " " + person.getLastName());
				startActivity(newEventIntent);

			}
		});

		// Speakers (either speaker type) get no contact, message, phone or email controls,
		// whatever was decided above.
		if (person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		// For the artist event type the image URL needs the real view size, so loading waits for
		// the first global layout. The listener removes itself after one request, because later
		// layout passes would otherwise request the image again.
		if (isArtist) {
			avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					String imageString = Customization.STATIC_USER + person.getId() + "/" + avatarImgBtn.getWidth() + "x"
							+ avatarImgBtn.getHeight() + ".jpg";
					ImageManager.getInstance().getImage(avatarImgBtn, imageString, userImageTimestamp,
							ImageUtil.getRoundedSquareBitmap(placeholder), true);
					ViewTreeObserver obs = avatarImgBtn.getViewTreeObserver();

					obs.removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			// Non-artist avatars use a fixed 75dp square, converted to pixels for the URL, e.g.
			// 150x150 at a density of 2.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
					ProfileActivityMeeting.this.getResources().getDisplayMetrics());
			String imageString = Customization.STATIC_USER + person.getId() + "/" + size + "x" + size + ".jpg";
			ImageManager.getInstance().getImage(avatarImgBtn, imageString, userImageTimestamp, placeholder, true);

		}

		privateMsgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (closeActivity) {
					finish();
				} else {
					final Intent newEventIntent = new Intent(ProfileActivityMeeting.this, PrivateConversationActivity.class);
					newEventIntent.putExtra("id", person.getId());
					newEventIntent.putExtra("name", person.getFirstName() + " " + person.getLastName());
					newEventIntent.putExtra("image_timestamp", person.getImageTimestamp());
					startActivity(newEventIntent);
				}
			}

		});

		final LayoutInflater mInflater = LayoutInflater.from(ProfileActivityMeeting.this);

		final List<Session> sessions = new ArrayList<Session>();

		// Only sessions whose speaker ID list contains userId are listed; with none the whole
		// sessions section is hidden.
		for (final Session session : App.getSessionList()) {
			if (session.getSpeakersIds().contains(userId)) {
				sessions.add(session);
			}
		}

		if (sessions.isEmpty()) {
			sessionsLayout.setVisibility(View.GONE);
		} else {
			for (final Session session : sessions) {
				final View view = mInflater.inflate(R.layout.element_directions_row, null);
				final TextView tvSessionTitle = (TextView) view.findViewById(R.id.directions_info_description);
				final TextView tvSessionSubtitle = (TextView) view.findViewById(R.id.directions_info_email_header);

				tvSessionTitle.setText(session.getTitle());
				tvSessionSubtitle.setText(session.getSubtitle());

				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(ProfileActivityMeeting.this, SessionActivity.class);
						intent.putExtra("ID", session.getId());
						startActivity(intent);
						// The profile closes after opening the session, so back returns to the
						// screen before this profile.
						finish();
					}
				});

				sessionsLayout.addView(view);
			}
		}
	}

	/**
	 * Shows a temporary banner for broadcasts on the app's display-message action: type 1 is a
	 * private message and type 3 is news. Any other type is ignored. Each broadcast rebinds the
	 * banner's click listener and texts, so a newer broadcast replaces the previous banner.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent
		 * broadcast.
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");

			if (type == 1) {

				final String newMessage = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int image_timestamp = intent.getExtras().getInt("image_timestamp");
				final String body = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// On extra-large screens the main activity is reopened with CLEAR_TOP and
						// given the sender ID; on other screens the conversation opens directly
						// and the banner is hidden first.
						if (Util.isIfXlarge()) {

							final Intent notificationIntent = new Intent(context, MainActivity.class);
							notificationIntent.putExtra("id_notification", id);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(notificationIntent);
						} else {
							final Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", id);
							notificationIntent.putExtra("name", name);
							notificationIntent.putExtra("image_timestamp", image_timestamp);
							notificationBtn.setVisibility(View.GONE);

							startActivity(notificationIntent);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(body);

				notificationBtn.setVisibility(View.VISIBLE);
				Animation animFadein = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animFadein);

				// Creating the handler cancels any earlier pending hide, so only the newest
				// banner's five-second timer can hide it.
				NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
				return;
			} else if (type == 3) {

				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// News banners use a fixed string resource as title and the message as body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				Animation animFadein = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animFadein);

				NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
				return;
			}

		}
	};

	/**
	 * Most recent NotificationHandler; the constructor uses it to drop an older handler's pending
	 * hide message.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Created on the main thread inside onReceive, so it is bound to the main looper and
	 * handleMessage can safely change the banner's visibility.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onDestroy() {

		try {
			// Unregistering stops broadcasts from reaching views of a destroyed activity; the
			// exception is swallowed because unregistering a receiver that is not registered
			// throws.
			unregisterReceiver(mHandleMessageReceiver);

		} catch (Exception e) {
			// receiver was not registered
		}
		super.onDestroy();
	}

}
