/*
 * Shows one person's profile. onCreateView picks the person from userId: the static attendee for
 * -5, otherwise an entry of App's person map. It then inflates the layout and, only if a person
 * was found, binds it through initGui. initGui first builds the tag buttons in a single row, then
 * initProfileGui fills in texts, contact actions and the avatar. A one-shot global layout listener
 * waits until the buttons have real widths and then regroups them into wrapped rows under llTags.
 * The tagsisset flag, reset on every view creation, limits that regrouping to one pass per view.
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

public class ProfileFragmentMeeting extends SherlockFragment {

	private Fragment mContent;
	public SlidingMenu sm;
	private TextView nick;
	private TextView desc;
	private TextView position;
	private TextView company;
	private TextView age;
	private TextView addContactBtn;
	private TextView privateMsgBtn;
	private TextView emailTxt;
	private TextView phoneTxt;
	private TextView skillHeader;
	private LinearLayout emailBtn;
	private LinearLayout phoneBtn;
	private LinearLayout meetingBtn;
	private LinearLayout msgContactBtns;
	private LinearLayout llTags;
	private LinearLayout llRowTest;
	private Bitmap placeholder;
	private ImageView avatarImgBtn;
	Button btnTestSize;

	/**
	 * False while the tag rows still wait for measured widths; initTags sets it true even when it
	 * could not regroup, so later layout passes do not retry.
	 */
	private boolean tagsisset = true;
	/**
	 * Set only for people taken from the map while the event type is 2; it makes the avatar load
	 * at its measured size with a rounded placeholder.
	 */
	private boolean isArtist = false;

	protected ListFragment mFrag;

	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;

	Person person;
	/**
	 * Read when userId is -5; it must be assigned before such a view is created, because its image
	 * timestamp is read straight away.
	 */
	public static Person attendee;
	/**
	 * -1 means no person, so the view is shown without any profile data bound.
	 */
	private int userId;
	/**
	 * Passed to ImageManager with the avatar URL; 0 unless a constructor or the static attendee
	 * supplies one.
	 */
	private int userImageTimestamp;
	View main;
	
	public ProfileFragmentMeeting() {
		userId = -1;
		userImageTimestamp = 0;
	}
	
	public ProfileFragmentMeeting(int userId) {
		this.userId = userId;
		this.userImageTimestamp = 0;
	}
	
	public ProfileFragmentMeeting(int userId, int userImageTimestamp) {
		this.userId = userId;
		this.userImageTimestamp = userImageTimestamp;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		tagsisset = false;
		// Person resolution; a map lookup for an unknown id yields null, and initGui is then
		// skipped.
		if(userId != -1) {
			// -5 marks the statically provided attendee
			if(userId == -5) {
				person = attendee;
				userImageTimestamp = person.getImageTimestamp();
			} else {
				person = App.getPersonMap().get(userId);
				if (Customization.getEVENT_TYPE() == 2) {
					isArtist = true;
				}				
			}
		}
		if (!isArtist)
			main = inflater.inflate(R.layout.search_view, container, false);
		else
			main = inflater.inflate(R.layout.search_view, container, false);

		// Decoded on every view creation; shown while the avatar loads.
		placeholder = BitmapFactory.decodeResource(getResources(),
			R.drawable.common_plus_signin_btn_text_dark_focused);

		if (person != null)
			initGui();

		// Keeps the last six hex digits and prefixes alpha 3E (about 24%): "#FF112233" becomes
		// "112233" and then "#3E112233". The colour needs at least six hex digits, otherwise
		// Color.parseColor throws IllegalArgumentException.
		String bg = Customization.getActionbarBackground().replaceAll("#","");

		if (bg.length() > 6)
			bg = bg.substring(bg.length() - 6);
		bg = "#3E" + bg;

		main.findViewById(R.id.news_search_rl).setBackgroundColor(
				Color.parseColor(bg));

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in place when the fragment is
		// created.
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so the userId and timestamp given to its constructor, across
		// configuration changes.
		setRetainInstance(true);
	}

	/**
	 * Needs main already inflated. Tags are built before initProfileGui, and either step may then
	 * hide views.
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
		((TextView) main.findViewById(R.id.time)).setTextColor(Color
				.parseColor(Customization.getActionbarBackground()));
		((TextView) main.findViewById(R.id.no_data_text)).setTextColor(Color
				.parseColor(Customization.getActionbarBackground()));
		addContactBtn = (TextView) main.findViewById(R.id.no_data_img);
		msgContactBtns = (LinearLayout) main
				.findViewById(R.id.feedback_rate_text);
		privateMsgBtn = (TextView) main.findViewById(R.id.no_data_ll);
		avatarImgBtn = (ImageView) main.findViewById(R.id.news_search);
		llTags = (LinearLayout) main.findViewById(R.id.button_notification_ll);
		llRowTest = (LinearLayout) main
				.findViewById(R.id.button_notification_title);
		// Uses the same view id as the third tinted header above; it becomes visible only if the
		// person has at least one tag.
		skillHeader = (TextView) main.findViewById(R.id.no_data_text);

		initTestTags();

		// Only hides the button; speakers get it hidden again later together with the other
		// contact actions.
		if (!person.isPrivateMsgPublic())
			privateMsgBtn.setVisibility(View.GONE);

		initProfileGui();
	}

	private void initTestTags() {
		// Cleared so that a recreated view does not keep the buttons of an earlier one.
		tagsList.clear();
		for (final String str : person.getTags()) {
			skillHeader.setVisibility(View.VISIBLE);

			// Each tag becomes a 32dp-high button with a 6dp rounded grey outline and 5dp margins.
			// Clicking it stores the tag in PeopleFragment.tagClick and runs
			// staticPeople.searchTag, which needs staticPeople to be set.
			final Button btn = new Button(getSherlockActivity());
			btn.setText(str);
			btn.setTextSize(14);
			GradientDrawable d = new GradientDrawable();
			d.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));
			d.setStroke((int) Calculation.convertDpToPixel(1, getActivity()),

			Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources()
					.getColor(R.color.actiobar_light_font));
			int p = (int) Calculation.convertDpToPixel(4, getActivity());
			btn.setPadding(p, p, p, p);
			btn.setBackground(d);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PeopleFragment.tagClick = btn.getText().toString();
					PeopleFragment.staticPeople.searchTag();
				}
			});

			tagsList.add(btn);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, (int) Calculation
							.convertDpToPixel(32, getActivity()));
			int q = (int) Calculation.convertDpToPixel(5, getActivity());
			params.setMargins(q, q, q, q);

			llRowTest.addView(btn, params);
		}

		// Lay the tags out into rows once their widths are measured
		ViewTreeObserver vto = llRowTest.getViewTreeObserver();
		// Widths are zero until layout has run, so the regrouping waits for it; the listener then
		// removes itself, making the regrouping one-shot.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				setTagsViews();
				ViewTreeObserver obs = llRowTest.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * The tag buttons in tag order; initTags moves them out of llRowTest into the row layouts.
	 */
	ArrayList<Button> tagsList = new ArrayList<Button>();
	/**
	 * maxSize is the width of llTags and sumSize that of llRowTest; unless both are positive, the
	 * tags stay in the single measuring row.
	 */
	int maxSize = 0;
	int sumSize = 0;

	private void initTags() {
		if (maxSize > 0 && sumSize > 0) {
			// Buttons are detached from llRowTest first, because a view can have only one parent
			// and adding it elsewhere while attached throws IllegalStateException.
			llRowTest.removeAllViews();
			llTags.removeAllViews();

			int size = 0;
			LinearLayout ll = new LinearLayout(getSherlockActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);

			boolean isAdded = false;

			for (int i = 0; i < tagsList.size(); i++) {
				Button b = tagsList.get(i);
				// These are the params set when the button went into llRowTest, so its 5dp side
				// margins count toward the row width.
				LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) b.getLayoutParams();
				int w = b.getWidth() + blp.leftMargin + blp.rightMargin;

				// Greedy row filling: a tag joins the current row only while the summed button
				// widths, side margins included, stay below the width of llTags. With maxSize 300 and widths 120, 120, 90,
				// the first two share a row (240) and 90 starts a new one.
				if (w + size < maxSize) {
					ll.addView(b);
					size += w;
					isAdded = false;
				} else {
					// The full row is committed and the current button opens a fresh row with size
					// restarting from its own width.
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(getSherlockActivity());
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size += w;
					isAdded = false;
				}
			}
			// Adds the last row after the loop ends.
			if (!isAdded) {
				llTags.addView(ll);
			}
		}
		tagsisset = true;
	}

	/**
	 * Called from the layout listener; reads both widths at that moment and regroups only if that
	 * has not yet happened for this view.
	 */
	private void setTagsViews() {
		if (!tagsisset) {
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();
			initTags();
		}
	}

	private void initProfileGui() {

		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());

		// Position and company may hold HTML markup and are rendered through Html.fromHtml; an
		// empty value hides its view.
		if (person.getPosition().length() > 0)
			position.setText(Html.fromHtml(person.getPosition()));
		else
			position.setVisibility(View.GONE);

		if (person.getCompany().length() > 0)
			company.setText(Html.fromHtml(person.getCompany()));
		else
			company.setVisibility(View.GONE);

		// Age shows only when positive, followed by a string resource; otherwise the layout's own
		// text stays.
		if (person.getAge() > 0)
			age.setText(String.valueOf(person.getAge()) + " "
					+ getString(R.string.add));

		if (person.getEmail().length() > 0) {
			emailTxt.setText(person.getEmail());
			// Sends the address in EXTRA_EMAIL as a one-element array with type text/plain.
			// Failures such as having no matching app are logged instead of thrown.
			emailBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { person.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					} catch (Exception ex) {
						Log.e("com.talnomex.conference", "Error", ex);
					}
				}
			});
		} else
			emailBtn.setVisibility(View.GONE);

		if (person.getPhone().length() > 0) {
			// Switches the phone row to another background when the email is empty or not public.
			if(person.getEmail().length() == 0 || !person.isEmailPublic())
				phoneBtn.setBackgroundResource(R.drawable.navigation_expand_white);

			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						String str2 = "";
						// Only digits and a leading plus are kept for the dial URI, so "+48 (12) 345-67"
						// dials "+481234567".
						for (int i = 0; i < person.getPhone().length(); i++)
							if (Character.isDigit(person.getPhone().charAt(i))
									|| (str2.length() == 0 && person.getPhone().charAt(i) == '+'))
								str2 += person.getPhone().charAt(i);

						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + str2.trim()));
						startActivity(callIntent);
					} catch (Exception ex) {
						Log.e("com.talnomex.conference", "Error", ex);
					}
				}
			});
		} else
			phoneBtn.setVisibility(View.GONE);

		// Builds a contacts insert intent with the name, email and company, the position as job
		// title, and the phone filtered the same way as for dialing.
		addContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str2 = "";
				for (int i = 0; i < person.getPhone().length(); i++)
					if (Character.isDigit(person.getPhone().charAt(i))
							|| (str2.length() == 0 && person.getPhone().charAt(i) == '+'))
						str2 += person.getPhone().charAt(i);

				Intent intent = new Intent(
						ContactsContract.Intents.Insert.ACTION,
						ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(
						ContactsContract.Intents.Insert.NAME,
						person.getFirstName() + " " + person.getLastName());
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
						person.getEmail());
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, str2);
				intent.putExtra(ContactsContract.Intents.Insert.COMPANY,
						Html.fromHtml(person.getCompany()));
				intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,
						Html.fromHtml(person.getPosition()));

				startActivity(intent);
			}
		});

		// For speakers every contact action is hidden, overriding the visibility set above.
		if (person.getType() == Person.PersonTypeSpeaker
				|| person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		if (isArtist) {
			avatarImgBtn.setImageBitmap(ImageUtil
					.getRoundedSquareBitmap(placeholder));
			// The avatar URL needs the view's real size, so it is built after layout. A 200x200
			// view requests STATIC_USER + id + "/200x200.jpg".
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							String url = Customization.STATIC_USER
									+ person.getId()
									+ "/"
									+ avatarImgBtn.getWidth()
									+ "x"
									+ avatarImgBtn.getHeight()
									+ ".jpg";
							ImageManager.getInstance().getImage(avatarImgBtn,
									url, userImageTimestamp,
									ImageUtil.getRoundedSquareBitmap(placeholder), true);
							avatarImgBtn.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});

		} else {
			// 50dp in pixels; at density 2.0 this is 100, so the URL ends in "/100x100.jpg".
			int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					50, getResources().getDisplayMetrics());
			String url = Customization.STATIC_USER + person.getId() + "/" + w
					+ "x" + w + ".jpg";
			
			if (avatarImgBtn == null)
				System.err.println("asd avatarimgbtn null");
			if (url == null)
				System.err.println("asd url null");
			if (placeholder == null)
				System.err.println("asd placeholder null");
			
			ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, placeholder, true);
		}

		// Opens the private conversation with the person's id, full name and image timestamp as
		// extras.
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName() + " "
						+ person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());

				startActivity(intent);
			}
		});
	}

	/**
	 * Hides the view given to its constructor on any message; the message content is ignored.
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

	public Fragment peopleFragment;

}
