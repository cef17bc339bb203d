/*
 * Lists the event's contacts as inflated rows, each with an avatar, a name, an optional
 * description and email or phone buttons that start a send or dial intent. onCreate requests the
 * orientation and theme before super.onCreate, then sets up the action bar and registers a
 * receiver for an in-app broadcast action. It then builds the shared placeholder bitmap and calls
 * initGui, which fills the list from App.getEventInfo(). The receiver shows a banner for message
 * types 1, 3, 4, 5 and 6, each with its own click target. A NotificationHandler hides the banner
 * after 5 seconds, and each new handler cancels the previous one's pending hide; onDestroy
 * unregisters the receiver.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.os.Build;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Contact;
import com.talnomex.vr.R;

public class EventInfoContactsActivity extends SherlockActivity {
	/**
	 * The empty-state widgets are looked up once by initNoData and then toggled by showNoData and
	 * hideNoData.
	 */
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	LayoutInflater inflater;
	ViewGroup placeList;
	TextView text;
	private Resources res;
	/**
	 * A rounded-square bitmap built once in onCreate and passed to ImageManager for every avatar
	 * row.
	 */
	private Bitmap placeholder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // This is requested before the layout is set: when Util.isIfXlarge() is true the screen
        // may rotate freely, otherwise it is locked to portrait.
        if(Util.isIfXlarge())setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views use it.
		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.element_speaker_session);

		// This runs right after setContentView so the empty-state views exist before initGui can
		// call showNoData.
		initNoData();

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.chat_show1);
		ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		// From API 33 a runtime-registered receiver must declare whether it is exported, and
		// RECEIVER_NOT_EXPORTED keeps delivery inside this app. Older versions instead only accept
		// senders that hold the package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		res = getResources();
		// This must be built before initGui, because every row hands it to ImageManager.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.splash_background));

		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info contacts view");
	}

	/**
	 * The Flurry session is opened here and closed in onStop, so it follows the visible lifetime
	 * of the activity.
	 */
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * This looks up the label and the row container, then builds the rows. It depends on
	 * setContentView and on placeholder being ready.
	 */
	private void initGui() {
		text = (TextView) findViewById(R.id.edit_profile_new_password);
		placeList = (ViewGroup) findViewById(R.id.edit_profile_save_password);
		inflater = LayoutInflater.from(this);
		initSessionGui();
	}

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * The container is cleared first so that a repeated call does not duplicate rows. An empty
	 * contact list shows the empty-state text without its image.
	 */
	private void initSessionGui() {
		placeList.removeAllViews();
		if (App.getEventInfo().getContacts().size() == 0) {
			showNoData(getString(R.string.new_question),false);
		} else {
			for (final Contact contact : App.getEventInfo().getContacts()) {
				// With a null parent, the layout_ attributes of the row's root are ignored, and
				// addView gives the row default layout params.
				View view = inflater.inflate(R.layout.design_navigation_menu, null);
				Button email = (Button) view.findViewById(R.id.search_clear_button);
				Button phone = (Button) view.findViewById(R.id.textView_title);
				TextView txt = (TextView) view.findViewById(R.id.viewPager);
                FrameLayout layout = (FrameLayout) view.findViewById(R.id.message_layout);
				ImageView avatar = (ImageView) view.findViewById(R.id.line);
				TextView desc = (TextView) view.findViewById(R.id.search_edit_text);
                // 50 dp in pixels for the current screen, e.g. 100 at density 2.0, which makes the
                // URL end in "/100x100.jpg".
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                String url = Customization.STATIC_CONTACT+contact.getId()+"/"+px+"x"+px+".jpg";
                ImageManager.getInstance().getImage(avatar, url, contact.getTimestamp(), placeholder, true);
                txt.setText(contact.getName());
				if (TextUtils.isEmpty(contact.getDescription())) {
					desc.setVisibility(View.GONE);
				} else {
					desc.setVisibility(View.VISIBLE);
					desc.setText(contact.getDescription());
				}
                // An empty string counts as absent, so only non-empty values show a button.
                boolean isEmail = contact.getEmail().length() > 0;
                boolean isPhone = contact.getPhone().length() > 0;
				// When exactly one button is shown it gets the notification_bar_white background.
				// When both or neither are present, the layout's backgrounds stay.
				if (isEmail & !isPhone) {
					email.setBackgroundResource(R.drawable.notification_bar_white);
				}
				if (!isEmail & isPhone) {
					phone.setBackgroundResource(R.drawable.notification_bar_white);
				}
				if (isEmail) {
					email.setVisibility(View.VISIBLE);
					email.setText(contact.getEmail());
				} else {
					email.setVisibility(View.GONE);
				}
				if (isPhone) {
					phone.setText(contact.getPhone());
					phone.setVisibility(View.VISIBLE);
				} else {
					phone.setVisibility(View.GONE);
				}
				// The address goes into EXTRA_EMAIL as a one-element array. Any exception from
				// startActivity, such as no app handling the intent, is logged rather than
				// crashing.
				email.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						try {
							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
							emailIntent.setType("text/plain");
							startActivity(emailIntent);
						} catch (Exception e) {
							Log.e("com.talnomex.conference", "Error", e);
						}
					}
				});

				phone.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						try {
							// This keeps digits, plus a '+' only while nothing has been kept yet.
							// For example, "(+49) 30-12 34" gives "+49301234", and "12+3" gives
							// "123".
							String number = "";
							for (int i = 0; i < contact.getPhone().length(); i++) {
								boolean isDigit = Character.isDigit(contact.getPhone().charAt(i))
										|| (number.length() == 0 && contact.getPhone().charAt(i) == '+');
								if (isDigit)
									number = number + contact.getPhone().charAt(i);
							}
							System.err.println(number);
							// ACTION_DIAL only opens the dialer with the number filled in; it
							// places no call and needs no call permission.
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + number.trim()));
							startActivity(intent);
						} catch (Exception e) {
							Log.e("com.talnomex.conference", "Error", e);
						}
					}
				});

                // setPadding takes pixels, so 10 dp of horizontal padding is converted first;
                // vertical padding is zero.
                email.setPadding((int)Calculation.convertDpToPixel(10, this),0, (int)Calculation.convertDpToPixel(10, this),0);
                phone.setPadding((int)Calculation.convertDpToPixel(10, this),0, (int)Calculation.convertDpToPixel(10, this),0);

				placeList.addView(view);
			}
		}
	}

	/**
	 * The home button and action_menu_divider both close the activity. The method returns false
	 * for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;
		}
		return false;
	}

	// Shows an in-app notification banner for incoming push messages
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The "type" extra picks the banner. getInt returns 0 for a missing key, so a missing
			// or unlisted type shows nothing.
			int type = intent.getExtras().getInt("type");
			if(type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				// The same three banner views in the activity layout are looked up and reused by
				// every message type.
				final View notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView)findViewById(R.id.scrollView1);
				TextView notifBody = (TextView)findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On devices where isIfXlarge() is true, the click goes to MainActivity
						// with the sender id and type 1 and clears the activities above it.
						// Otherwise it hides the banner and opens PrivateConversationActivity with
						// the sender's id, name and image timestamp.
						if(Util.isIfXlarge()){
							Intent intent1 = new Intent(context, MainActivity.class);
							intent1.putExtra("id_notification", personId);
							intent1.putExtra("type_notification", 1);
							intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent1);
						}else{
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
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);
				// The handler hides the banner 5000 ms later. Because its constructor cancels the
				// previous handler's pending message, a banner at t=0 s followed by one at t=3 s
				// stays visible until t=8 s.
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
			else if(type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final View notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView)findViewById(R.id.scrollView1);
				TextView notifBody = (TextView)findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// Type 3 uses the minutes_ago string as the title and the message as the body; a
				// click hides the banner and opens NewsActivity.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
			else if(type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final View notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView)findViewById(R.id.scrollView1);
				TextView notifBody = (TextView)findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// invId is read from the broadcast intent captured by the listener, at the
						// time of the click.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId")) ;
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}else if(type == 5 || type == 6){
				String newMessage = intent.getExtras().getString("message");
				final View notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView)findViewById(R.id.scrollView1);
				TextView notifBody = (TextView)findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Exceptions from unregistering, e.g. IllegalArgumentException for a receiver that isn't
		// registered, are swallowed so that super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}
	/**
	 * Holds the most recently created NotificationHandler, so that only the newest banner's hide
	 * stays scheduled.
	 */
	private NotificationHandler hideHandler;

	/**
	 * The no-argument Handler constructor binds to the creating thread's looper. Here that is the
	 * main thread running onReceive, so the hide runs on the UI thread.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v){
			this.v = v;
			// Passing null removes every pending message and callback of the previous handler
			// before this one takes its place.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
