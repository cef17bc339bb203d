/*
 * Loads the user's profile from the profile service, lets them edit it, and posts it back, along
 * with visibility switches, an avatar and a password. onCreate reads the launch extras and binds
 * the views in initGui. In every mode except start-up (from == 0) it then calls readData, whose
 * WebServiceCallbackRead fills the fields and the local state that saveData later sends. Camera
 * and gallery results reach the file fTakePhoto through onActivityResult, and saveData uploads
 * that file while photoTaken is set and deletePhoto is not. Password changes run separately
 * through saveDataPw and WebServiceCallbackPw. A broadcast receiver is registered in onCreate and
 * removed in onDestroy; it shows in-app banners that hide themselves after five seconds.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.AddPictureDialog;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity which allows user to create new Person or edit Person details.
 */

@SuppressLint("NewApi")
public class EditProfileActivity extends SherlockActivity
{
	// Start-up or Edit mode
	int activityStartedFrom = 0;
	/**
	 * Compared against socialLinkedIn, socialFacebook and socialTwitter. It picks the title,
	 * whether Up is shown, whether the profile is read and, after a save, whether MainActivity is
	 * started.
	 */
	int socialNetworkType = 0;
	/**
	 * When true the save menu item is hidden, so the menu offers no way to call saveData.
	 */
	boolean menuHide = false;
	/**
	 * Null when the launching intent has no "photoUrl" extra. A gallery pick overwrites it with
	 * the new temp file name.
	 */
	String photoUrl = "";
	/**
	 * Decoded once in onCreate and handed to ImageManager to show while the remote avatar loads.
	 */
	private Bitmap placeholder;
	private Resources res;


	// gui

	EditText firstName;
	EditText lastName;
	EditText age;
	EditText position;
	EditText company;
	EditText phone;

	/**
	 * Tapping one of these flips the matching LocalState flag and swaps its right-hand drawable:
	 * first_launch_overlay means public, first_launch_overlay_shadow means hidden.
	 */
	Button phoneVisible;
	Button chatVisible;
	Button emailVisible;

	EditText oldPassword;
	EditText newPassword;
	EditText repeatPassword;
	ImageView avatar;
	Button addImage;
	Button removeImage;
	
	Button savePassword;

	/**
	 * Copied from the server in WebServiceCallbackRead. It decides whether the save button sends
	 * the old and new password or only a new one.
	 */
	boolean isPasswordSet;
	
	/**
	 * Shared by every request on this screen. Each new request replaces it, and callbacks dismiss
	 * whichever dialog is current.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Guards the avatar download so it starts once, from whichever of the layout listener or the
	 * read callback first has both the view size and the user id.
	 */
	private boolean imageLoaded = false;
	/**
	 * Stay -1 until the first layout pass measures the avatar view. The read callback builds no
	 * sized avatar url while they are negative.
	 */
	private int imgWidth = -1, imgHeight = -1;

	/**
	 * Set from the profile's avatar flag in the read callback. It drives the add/remove button
	 * state and whether a download is attempted.
	 */
	boolean hasAvatar = false;
	/**
	 * Local copies of the three visibility switches, sent as "1" or "0" by saveData.
	 */
	boolean phoneVisibleLocalState;
	boolean emailVisibleLocalState;
	boolean chatVisibleLocalState;
	/**
	 * Stays -1 until the profile is read, which keeps the layout listener from loading an avatar
	 * for an unknown user.
	 */
	int userId = -1;
	int userImageTimestamp = 0;

	/**
	 * Joins the tags into the single "tags" parameter string.
	 */
	private String separatorTag = "!SPRTR!";

	/**
	 * Set once a camera or gallery photo has been shown. While deletePhoto is false it makes
	 * saveData upload fTakePhoto.
	 */
	boolean photoTaken = false;
	/**
	 * Set by the remove button. Only a successful gallery pick clears it again.
	 */
	boolean deletePhoto = false;

 
	// skills

	LinearLayout llSkills;
	/**
	 * Static, so the lists outlive this instance; other classes reach them through the
	 * synchronized accessors at the end of the class.
	 */
	private static List<String> defaultTags = new ArrayList<String>();
	private static List<String> myTags = new ArrayList<String>();

	// description

	LinearLayout llDescription;
	/**
	 * Public and static, so other classes can set it. The read callback fills it and saveData
	 * sends it as it stands.
	 */
	public static String description;


	/**
	 * Target file for camera captures and gallery copies. Its path survives recreation through
	 * onSaveInstanceState, and the file is deleted in onDestroy.
	 */
	File fTakePhoto;

	/**
	 * Inflates the menu and shows or hides the save item (button_no_opinion) according to
	 * menuHide. onCreate calls invalidateOptionsMenu after reading menuHide so that this runs with
	 * the right value.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		if (menuHide)
		{
			menu.findItem(R.id.button_no_opinion).setVisible(false);
		} else
		{
			menu.findItem(R.id.button_no_opinion).setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}



  	/**
  	 * Sets up the screen from the launching intent: orientation, theme, action bar, notification
  	 * receiver and mode flags. It then runs initGui and, in every mode except start-up, a profile
  	 * read.
  	 */
  	@Override
	public void onCreate(Bundle savedInstanceState)
	{

  	  // Extra-large screens may rotate; all others are locked to portrait.
  	  if(Util.isIfXlarge()){
  		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  	}else{
  		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  	}
		// Stays the result unless WebServiceCallback sets RESULT_OK after a successful save.
		setResult(Activity.RESULT_CANCELED);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.design_layout_tab_icon);

		TextView actionbarTitle = (TextView)findViewById(R.id.search_go_btn);
		actionbarTitle.setText(StringManager.getString(EditProfileActivity.this, "fill_out_your_profile"));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		// From API 33 a runtime receiver must declare whether it is exported. Older releases
		// instead require senders to hold the app's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		// Last stored avatar timestamp, passed to ImageManager together with the avatar url.
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		activityStartedFrom = getIntent().getIntExtra("from", 0);
		socialNetworkType = getIntent().getIntExtra("socialType", 0);
		menuHide = getIntent().getBooleanExtra("menuHide", false);
		photoUrl = getIntent().getStringExtra("photoUrl");
		photoTaken = getIntent().getBooleanExtra("photoTaken", false);
		// The camera app may outlive this screen: its photo goes to the file chosen before.
		if (savedInstanceState != null && savedInstanceState.getString("takePhoto") != null)
		{
			fTakePhoto = new File(savedInstanceState.getString("takePhoto"));
			mImageCaptureUri = Uri.fromFile(fTakePhoto);
		}
		invalidateOptionsMenu();
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.splash_background);
		initGui();

		// Start-up mode reads nothing from the server. The names come from intent extras in
		// initGui, and private messages start as public.
		if (activityStartedFrom == 0)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setTitle(R.string.chat_disabled2);
			chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
			chatVisibleLocalState = true;
		}
		else
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The three social modes hide Up and call readData. readData only sends a request for
			// 0, socialLinkedIn and socialFacebook, so socialTwitter gets no server read.
			if (socialNetworkType == socialLinkedIn)
			{
				getSupportActionBar().setTitle(R.string.chat_disabled2);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				readData(socialLinkedIn);
			}
			else if(socialNetworkType == socialFacebook)
			{
				getSupportActionBar().setTitle(R.string.chat_disabled2);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				readData(socialFacebook);
			}
			else if(socialNetworkType == socialTwitter)
			{
				getSupportActionBar().setTitle(R.string.chat_disabled2);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				readData(socialTwitter);
			}

			else
			{
				getSupportActionBar().setTitle(R.string.description_);
				readData(0);
			}
		}

		// Keeps the keyboard closed until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Edit profile view");
		System.err.println("asd activitystartedfrom "+activityStartedFrom);
	}



  	/**
  	 * The Flurry session runs from onStart to onStop.
  	 */
  	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Values of the "socialType" intent extra.
	 */
	public static final int socialLinkedIn = 1;
	public static final int socialFacebook = 2;
	public static final int socialTwitter = 3;

	/**
	 * Binds the views, masks the password fields, hides two sections for event type 2, wires every
	 * click listener and sets the avatar buttons. It must run after setContentView and before
	 * readData so the read callback finds the views.
	 */
	private void initGui()
	{
		invalidateOptionsMenu();

		firstName = (EditText) findViewById(R.id.buttonLoginLogout);
		lastName = (EditText) findViewById(R.id.drawer_layout);
		age = (EditText) findViewById(R.id.blurViewLayout);
		position = (EditText) findViewById(R.id.status_bar_bg);
		company = (EditText) findViewById(R.id.toolbar_shadow);
		phone = (EditText) findViewById(R.id.menu_bg);

		avatar = (ImageView) findViewById(R.id.search_voice_btn);

		addImage = (Button) findViewById(R.id.schedule);
		removeImage = (Button) findViewById(R.id.instructionsOrLink);

		phoneVisible = (Button) findViewById(R.id.content_main_divider);
		chatVisible = (Button) findViewById(R.id.content_main_details);
		emailVisible = (Button) findViewById(R.id.content_frame);

		oldPassword = (EditText) findViewById(R.id.add_picture_dialog_camera_btn);
		newPassword = (EditText) findViewById(R.id.add_picture_dialog_gallery_btn);
		
	
		oldPassword.setTypeface(Typeface.DEFAULT);
		oldPassword.setTransformationMethod(new PasswordTransformationMethod());
		newPassword.setTypeface(Typeface.DEFAULT);
		newPassword.setTransformationMethod(new PasswordTransformationMethod());
		savePassword = (Button) findViewById(R.id.listview);
		
		llSkills = (LinearLayout) findViewById(R.id.bar);
		llDescription = (LinearLayout) findViewById(R.id.exit);
		TextView skillsText = (TextView) findViewById(R.id.textView_name);
		chatVisible.setText(StringManager.getString(EditProfileActivity.this, "chat_show"));

		// Event type 2 hides two whole sections of the form.
		if(Customization.getEVENT_TYPE()==2){
			LinearLayout ll = (LinearLayout)findViewById(R.id.content_main);
			ll.setVisibility(View.GONE);
			LinearLayout l = (LinearLayout)findViewById(R.id.searchView);
			l.setVisibility(View.GONE);
		}

		skillsText.setText(StringManager.getString(EditProfileActivity.this, "skills"));

		// Tags and description open separate screens. saveData reads the static myTags and
		// description at save time, so whatever they hold then is sent.
		llSkills.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditProfileActivity.this, EditTagsActivity.class);
				startActivity(intent);
			}
		});

		llDescription.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditProfileActivity.this, EditDescriptionActivity.class);
				startActivity(intent);
			}
		});
		// With no password set yet, the new password is passed twice, so saveDataPw only checks
		// that it is not empty.
		savePassword.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (isPasswordSet)
				{
					saveDataPw(newPassword.getText().toString(), oldPassword.getText().toString());
				}
				else
				{
					saveDataPw(newPassword.getText().toString(), newPassword.getText().toString());
				}
			}
		});

		phoneVisible.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				phoneVisibleLocalState = !phoneVisibleLocalState;
				if (phoneVisibleLocalState)
				{
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
				} else
				{
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay_shadow, 0);
				}
			}
		});
		chatVisible.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				chatVisibleLocalState = !chatVisibleLocalState;
				if (chatVisibleLocalState)
				{
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
				} else
				{
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay_shadow, 0);
				}
			}
		});

		emailVisible.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				emailVisibleLocalState = !emailVisibleLocalState;
				if (emailVisibleLocalState)
				{
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
				} else
				{
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay_shadow, 0);
				}
			}
		});

		// No layout listener is added in socialTwitter mode, so imgWidth and imgHeight stay -1 and
		// the read callback never loads an avatar there.
		if(socialNetworkType != socialTwitter){
			ViewTreeObserver vto = avatar.getViewTreeObserver();
			// Runs on every layout pass. It records the avatar view's size and, once the profile
			// says an avatar exists, requests an image at that size; for example, user 42 in a
			// 200x200 view gives STATIC_USER + "42/200x200.jpg".
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					imgWidth = avatar.getWidth();
					imgHeight = avatar.getHeight();
					if (hasAvatar && !imageLoaded && userId >= 0)
					{System.err.println("imgWidthandHeight");
						String url = Customization.STATIC_USER + userId + "/" + avatar.getWidth() + "x" + avatar.getHeight() + ".jpg";
						ImageManager.getInstance().getImage(avatar, url, userImageTimestamp, placeholder);
						imageLoaded = true;
					}
				}
			});
		}
		// On first creation no profile has been read yet, so this shows the no-avatar state until
		// WebServiceCallbackRead updates it.
		if (hasAvatar)
		{
			addImage.setText(R.string.btn_remove_from_favourites);
			addImage.setBackgroundResource(R.drawable.notification_bar_yellow);
			removeImage.setVisibility(View.VISIBLE);
		}
		else
		{
			addImage.setText(R.string._votes);
			addImage.setBackgroundResource(R.drawable.notification_bar_white);
			removeImage.setVisibility(View.INVISIBLE);
		}

		// Only marks the avatar for deletion and shows the placeholder. The DELETE request itself
		// is sent from saveData.
		removeImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deletePhoto = true;
				avatar.setImageResource(R.drawable.splash_background);
			}
		});

		// Opens the picker dialog. Each choice starts its activity and closes the dialog, and the
		// result returns in onActivityResult.
		addImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{


				final AddPictureDialog pictureDialog = new AddPictureDialog(EditProfileActivity.this);
				pictureDialog.show();

				pictureDialog.setCameraOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						doTakePhotoAction();
						pictureDialog.dismiss();
					}
				});
				pictureDialog.setGalleryOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						doGetFromGalleryAction();
						pictureDialog.dismiss();
					}
				});
			}
		});

		// Start-up mode takes its names from here; in other modes the read callback overwrites
		// them.
		firstName.setText(getIntent().getStringExtra("first_name"));
		lastName.setText(getIntent().getStringExtra("last_name"));

	}

	// menue
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up and the other close item finish without saving. The save item sends the profile and
		// consumes the event.
		switch (item.getItemId())
		{
		case android.R.id.home:
		{
			finish();
			break;
		}

		case R.id.action_menu_divider:
		{
			finish();
			break;
		}

		case R.id.button_no_opinion:
		{
			saveData();
			return true;
		}
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Requires both names and otherwise only shows a toast. It builds the form parameters from the
	 * fields, the local switches, the static description and myTags. It then sends the avatar
	 * DELETE if one was requested, and posts the profile with fTakePhoto attached only for a new
	 * photo not marked for removal.
	 */
	private void saveData()
	{
		if (firstName.getText().length() != 0 && lastName.getText().length() != 0)
		{
			progressDialog = new ProgressDialog(EditProfileActivity.this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.thank_you_for_attending_1));
			String url = NetworkUtils.PROFILE_SERVICE;
			// call async task
			Map<String, String> params = new HashMap<String, String>();
			params.put("first_name", firstName.getText().toString());
			params.put("last_name", lastName.getText().toString());
			params.put("person_age", age.getText().toString());
			params.put("position", position.getText().toString());
			params.put("company_name", company.getText().toString());
			params.put("phone", phone.getText().toString());
			params.put("is_phone_public", phoneVisibleLocalState ? "1" : "0");
			params.put("is_email_public", emailVisibleLocalState ? "1" : "0");
			params.put("is_privatemsg_public", chatVisibleLocalState ? "1" : "0");
			params.put("description", description);
			// Email is sent only when the launching intent carried one.
			if (getIntent().hasExtra("email"))
			{
				params.put("email", getIntent().getStringExtra("email"));
			}

			// Each earlier tag is prepended and the last one appended. For example, [a, b, c]
			// gives "b!SPRTR!a!SPRTR!c", a single tag gives just that tag, and an empty list gives
			// "".
			String tags = "";
			if (myTags != null && myTags.size() > 0)
			{
				for (int i = 0; i < myTags.size(); i++)
				{
					if (i == myTags.size() - 1)
					{
						tags += myTags.get(i);
					} else
					{
						tags = myTags.get(i) + separatorTag + tags;
					}
				}
			}
			params.put("tags", tags);
			// Delete and post are separate requests sent back to back; the delete callback ignores
			// both its outcomes.
			if(deletePhoto)
			{
				WebServiceClient.doDelete(NetworkUtils.DELETE_AVATAR, new WebServiceCallbackDelete(NetworkUtils.DELETE_AVATAR));
			}
			if(photoTaken && !deletePhoto)
			{
				WebServiceClient.doPost(url, params, fTakePhoto.getAbsolutePath(), new WebServiceCallback(url));
			}
			else{
				WebServiceClient.doPost(url, params, new WebServiceCallback(url));
			}
		}else{
			Toast.makeText(EditProfileActivity.this, R.string.no_opinion, Toast.LENGTH_LONG).show();
			
		}
	}

	/**
	 * Shows a progress dialog and fetches the profile for 0, socialLinkedIn and socialFacebook;
	 * any other value does nothing.
	 */
	private void readData(int socialNetType)
	{
		if (socialNetType == 0 || socialNetType == socialLinkedIn || socialNetType == socialFacebook)
		{
			progressDialog = new ProgressDialog(EditProfileActivity.this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
			String url = NetworkUtils.PROFILE_SERVICE;
			WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
		}

	}



	/**
	 * Asks a camera app to write a full-size photo into a new timestamped file in the content
	 * directory. If no camera app exists, the exception is printed and nothing else happens.
	 */
	public void doTakePhotoAction()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fTakePhoto = new File(SDCardUtil.getContentDir(this),
				"tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

		// Kept in mImageCaptureUri so the result handler can pass the same path to CropImage.
		mImageCaptureUri = Uri.fromFile(fTakePhoto);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

		try
		{
			intent.putExtra("return-data", false);
			startActivityForResult(intent, PHOTO_PICKED_WITH_CAMERA);
		} catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Wraps getTempFile, so it depends on an SD card being mounted.
	 */
	private Uri getTempUri()
	{
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Returns null when no SD card is mounted. If creating the file fails, a toast is shown but
	 * the File is still returned.
	 */
	private File getTempFile()
	{
		File file = null;
		if (SDCardUtil.isSDMounted())
		{
			file = new File(SDCardUtil.getContentDir(EditProfileActivity.this), TEMP_PHOTO_FILE);
			try
			{
				file.createNewFile();
			} catch (IOException e)
			{
				Toast.makeText(this, "FILE TEMP LOCALIZED", Toast.LENGTH_LONG).show();
			}
		}
		return file;
	}

	/**
	 * Asks the gallery for a 1:1 crop scaled to 300x300, written as JPEG into the fixed temp file
	 * instead of being returned as a bitmap.
	 */
	public void doGetFromGalleryAction()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", scale);
		intent.putExtra("return-data", return_data);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", !faceDetection); // no face detection
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	/**
	 * The name is fixed, so each gallery pick overwrites the last temp file; onActivityResult then
	 * copies it out to a unique file.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";

	/**
	 * Request codes that onActivityResult uses to tell results apart.
	 */
	private static final int PHOTO_PICKED_WITH_CAMERA = 3;
	private static final int PHOTO_PICKED_WITH_DATA = 4;
	private static final int CROPPED_RETURN = 5;
	private Uri mImageCaptureUri;

	/**
	 * Crop settings shared by the gallery intent and the CropImage intent.
	 */
	protected int outputX = 300;
	protected int outputY = 300;
	protected int aspectX = 1;
	protected int aspectY = 1;
	protected boolean return_data = false; // Set to true to get the result as a
											// decoded bitmap (instead of a URI
											// to a file).
	protected boolean scale = true; // Set to true to scale the photo to the
									// given width and height.
	protected boolean faceDetection = false; // Set to true to enable face
												// detection.

	/*
	 * Retrieve the path of an image in the Gallery
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
		// Queries the DATA column for the uri and returns the path stored in its first row.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, // Which columns to
														// return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (ascending by name)
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Decodes fTakePhoto at full size, shows it in the avatar view, sets photoTaken and switches
	 * the buttons to the has-avatar state. decodeFile yields null for an unreadable file, which
	 * clears the image.
	 */
	private void changePhotoSize()
	{
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = false;

		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(fTakePhoto.getAbsolutePath());

		try
		{
			
			avatar.setImageBitmap(bitmap);
			photoTaken = true;
			addImage.setText(R.string.description);
			addImage.setBackgroundResource(R.drawable.notification_bar_yellow);
			removeImage.setVisibility(View.VISIBLE);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Routes camera, gallery and crop results. Every accepted path ends in changePhotoSize, which
	 * marks the photo for upload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
			if (requestCode == PHOTO_PICKED_WITH_CAMERA)
			{
				// A cancelled capture leaves the screen as it was.
				if(resultCode == Activity.RESULT_CANCELED)
				{
					setResult(Activity.RESULT_CANCELED);
				}
				else
				{
					// CropImage gets the capture file's path. The uncropped photo is shown at
					// once, then read again from the same path when the crop returns.
					Intent cropIntent = new Intent(EditProfileActivity.this, CropImage.class);
					cropIntent.putExtra("image-path", mImageCaptureUri.getPath());
					
					cropIntent.putExtra("scale", true);
					cropIntent.putExtra("crop", "true");
					cropIntent.putExtra("aspectX", aspectX);
					cropIntent.putExtra("aspectY", aspectY);
					cropIntent.putExtra("outputX", outputX);
					cropIntent.putExtra("outputY", outputY);
				
					startActivityForResult(cropIntent, CROPPED_RETURN);
					changePhotoSize();
				}
			} else if (requestCode == PHOTO_PICKED_WITH_DATA)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// Copies the fixed temp file to a new timestamped file, so fTakePhoto holds
					// its own copy, and clears any pending deletion.
					photoUrl = "tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					fTakePhoto = new File(SDCardUtil.getContentDir(this), photoUrl);
					deletePhoto = false;
					File srcPhoto = getTempFile();
					try 
					{
						copyFile(srcPhoto, fTakePhoto);
						changePhotoSize();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}	
				}
			} 
			else if(requestCode == CROPPED_RETURN)
			{
				changePhotoSize();
			}
		
	}
    /**
     * Copies src to dst in 1024-byte chunks. An IOException propagates to the caller, which then
     * skips showing the photo.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
}
	/**
	 * Stores the capture file path under "takePhoto" so onCreate can restore fTakePhoto and
	 * mImageCaptureUri when the camera returns to a recreated screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("menuHide", menuHide);
		savedInstanceState.putInt("from", activityStartedFrom);
		savedInstanceState.putString("first_name", firstName.getText().toString());
		savedInstanceState.putString("last_name", lastName.getText().toString());

		savedInstanceState.putString("photoUrl", photoUrl);
		savedInstanceState.putBoolean("photoTaken", photoTaken);
		if (fTakePhoto != null)
		{
			savedInstanceState.putString("takePhoto", fTakePhoto.getAbsolutePath());
		}

	}
	
	/**
	 * Hashes passwords with Sha1.getHash before sending. With a password set, it needs a non-empty
	 * old password that differs from the new one ignoring case; for example, old "abc" and new
	 * "ABC" is refused. Without a password set, it needs a non-empty new password. A refusal shows
	 * a toast and hides the progress dialog without sending a request.
	 */
	private void saveDataPw(String pw, String oldPw)
	{
		progressDialog = new ProgressDialog(EditProfileActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.search));
		String url;

		Map<String, String> params = new HashMap<String, String>();
		if (isPasswordSet)
		{
			if(!oldPw.equalsIgnoreCase(pw) &&(!oldPw.equalsIgnoreCase("")))
			{
				url = NetworkUtils.CHANGE_PASSWORD_SERVICE;
				params.put("old_password", Sha1.getHash(oldPw));
				params.put("new_password", Sha1.getHash(pw));
			}
			else{
				Toast.makeText(EditProfileActivity.this, App.getContext().getResources().getString(R.string.one_year_ago), Toast.LENGTH_LONG).show();
				progressDialog.hide();
				return;
			}
		}
		else
		{
			if(!pw.equalsIgnoreCase(""))
			{
				url = NetworkUtils.SET_PW_SERVICE;
				params.put("password", Sha1.getHash(pw));
			}
			else{
				Toast.makeText(EditProfileActivity.this, App.getContext().getResources().getString(R.string.one_year_ago), Toast.LENGTH_LONG).show();
				progressDialog.hide();
				return;
			}
		}
		
		
		WebServiceClient.doPost(url, params, new WebServiceCallbackPw(url, pw));
	}

	/**
	 * Handles the reply to a profile save.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url)
		{
			super();
			this.url = url;
		}

		/**
		 * Parses the reply into a Person. On success it stores the name, company and position,
		 * image timestamp, id and chat flag in preferences, drops the cached GCM token and leaves
		 * with RESULT_OK. A null result only dismisses the progress dialog, so the user stays on
		 * the form.
		 */
		@Override
		public void onResponseReceived(byte[] response)
		{
			
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);

			progressDialog.dismiss();
			if (result != null)
			{
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
				userImageTimestamp = result.getImageTimestamp();
				PreferencesUtil.putBoolean("USER_CHAT", result.isPrivateMsgPublic());

				// Reset cached registration_id information
				PreferencesUtil.remove("GCM_TOKEN");
				PreferencesUtil.putString("USER_NAME", result.getFirstName() + " " + result.getLastName());
				// The position is appended after " / " only when it is not empty; for example,
				// company "Shop" and position "Lead" give "Shop / Lead".
				PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany()) + (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
				PreferencesUtil.putInt("USER_ID", result.getId());

				// Start-up mode always goes on to MainActivity, passing the "pos" extra along.
				// Edit mode does so only for the three social types and otherwise just returns to
				// the caller.
				if (activityStartedFrom == 0)
				{
					Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
					intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				} else
				{
					if (socialNetworkType == socialLinkedIn)
					{
						Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
						intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
						startActivity(intent);
					}
					else if(socialNetworkType == socialFacebook)
					{
						Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
						intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
						startActivity(intent);
					}
					else if(socialNetworkType == socialTwitter)
					{
						Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
						intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
						startActivity(intent);
					}
					setResult(RESULT_OK);					
					finish();
				}
			}
		}

		/**
		 * A failure dismisses the progress dialog and offers a retry that runs saveData again with
		 * the current field values.
		 */
		@Override
		public void onError(Exception exception)
		{
			if (exception instanceof Exception)
			{
				
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(EditProfileActivity.this,
						getString(R.string.done), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						saveData();
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Callback for the avatar DELETE request; both outcomes are ignored.
	 */
	private class WebServiceCallbackDelete implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackDelete(String url)
		{
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response)
		{
		}

		@Override
		public void onError(Exception exception)
		{
		}
	}

	/**
	 * Handles the reply to a profile read.
	 */
	private class WebServiceCallbackRead implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackRead(String url)
		{
			super();
			this.url = url;
		}

		/**
		 * Fills the form from the parsed Person, syncs the local switches and password state, and
		 * loads the avatar if the layout size is already known. A null result only dismisses the
		 * progress dialog.
		 */
		@Override
		public void onResponseReceived(byte[] response)
		{
			
			JSonParser parser = new JSonParser();
			final Person result = parser.getPerson(response);

			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null)
			{
				
				userId = result.getId();  System.err.println("userId: " + userId);
				firstName.setText(result.getFirstName());
				lastName.setText(result.getLastName());

				// Position and company arrive as HTML and are rendered, so entities show as plain
				// text.
				position.setText(Html.fromHtml(result.getPosition()));
				company.setText(Html.fromHtml(result.getCompany()));
				phone.setText(result.getPhone());
				// An age of 0 or less leaves the field empty instead of showing "0".
				if (result.getAge() > 0)
				{
					age.setText(String.valueOf(result.getAge()));
				}
				description = result.getDesc();
				// Replaces the shared tag list with the server's tags.
				setMyTags(new ArrayList<String>());
				setMyTags(result.getTags());
				if (result.isEmailPublic())
				{
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
				} else
				{
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay_shadow, 0);
				}
				if (result.isPhonePublic())
				{
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
				} else
				{
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay_shadow, 0);
				}
				// Only mode 1 shows the server's chat setting. Any other mode forces private
				// messages to public, and that forced value also goes into local state and
				// preferences below.
				if (activityStartedFrom == 1)
				{
					if (result.isPrivateMsgPublic())
					{
						chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
					} else
					{
						chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay_shadow, 0);
					}
				} else
				{
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.first_launch_overlay, 0);
					result.setPrivateMsgPublic(true);
				}
				phoneVisibleLocalState = result.isPhonePublic();
				emailVisibleLocalState = result.isEmailPublic();
				chatVisibleLocalState = result.isPrivateMsgPublic();
				PreferencesUtil.putBoolean("USER_CHAT", result.isPrivateMsgPublic());
				System.err.println("read:" + PreferencesUtil.getBoolean("USER_CHAT"));
		
				// Without a password set, the hints switch to set-password wording.
				isPasswordSet = result.isPasswordSet();
				if(!result.isPasswordSet())
				{
					oldPassword.setHint(R.string.me);
					newPassword.setHint(R.string.question_notif_new_question);

				}
				// An avatar flag other than 1 counts as no avatar.
				if (result.getIsAvatarSet() == 1)
				{
					hasAvatar = true;
				}
				else
				{
					hasAvatar = false;
				}

				// Second half of the avatar race: if layout has already measured the view, the
				// image loads here, using the same url scheme as the layout listener.
				if (hasAvatar && !imageLoaded && imgWidth >= 0 && imgHeight >= 0)
				{
					String url = Customization.STATIC_USER + userId + "/" + imgWidth + "x" + imgHeight + ".jpg";
					ImageManager.getInstance().getImage(avatar, url, userImageTimestamp, placeholder);
					imageLoaded = true;
				}
				if (hasAvatar)
				{
					addImage.setText(R.string.description);
					addImage.setBackgroundResource(R.drawable.notification_bar_yellow);
					removeImage.setVisibility(View.VISIBLE);
				}
				else
				{
					addImage.setText(R.string._votes);
					addImage.setBackgroundResource(R.drawable.notification_bar_white);
					removeImage.setVisibility(View.INVISIBLE);
				}
			
			}

		}

		/**
		 * The retry shows the same progress dialog again and sends a new read with a fresh
		 * callback.
		 */
		@Override
		public void onError(Exception exception)
		{
			if (exception instanceof Exception)
			{
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(EditProfileActivity.this,
						getString(R.string.done), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						progressDialog.show();
						String url = NetworkUtils.PROFILE_SERVICE;
						WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Handles the reply to setting or changing the password. It keeps url and the plain pw so a
	 * retry can resend them.
	 */
	private class WebServiceCallbackPw implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream = null;
		String url;
		String pw;

		public WebServiceCallbackPw(String url, String pw)
		{
			super();
			this.url = url;
			this.pw = pw;
		}

		@Override
		public void onResponseReceived(byte[] response)
		{
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// On success both fields are cleared and the hints reset; otherwise the server's error
			// message is shown.
			if (parser.isValid(response))
			{
				// the password was successfully changed
				Toast.makeText(EditProfileActivity.this,App.getContext().getString(R.string.one_week_ago),Toast.LENGTH_SHORT).show();	
				oldPassword.setHint(R.string.no_photos);
				newPassword.setHint(R.string.me);
				oldPassword.setText("");
				newPassword.setText("");
			}
			else
			{
				ConnectionError error = parser.getError(response);
				Toast.makeText(EditProfileActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception)
		{
			if (exception instanceof Exception)
			{
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(EditProfileActivity.this,
						getString(R.string.done), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				// The retry posts only the hashed pw under "password" to the same url.
				dialog.setOkButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("password", Sha1.getHash(pw));
						WebServiceClient.doPost(url, params, new WebServiceCallbackPw(url,pw));
						dialog.dismiss();
					}
				});
			}
		}
	}

    private NotificationHandler hideHandler;

    /**
     * Hides its view when any message arrives. Creating one cancels the previous instance's
     * pending messages and makes this the current one, so only the newest banner's hide timer
     * runs.
     */
    public class NotificationHandler extends Handler {
        View v;
        public NotificationHandler(View v) {
            this.v= v;
            if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            hideHandler = this;
        }
        @Override
        public void handleMessage(Message msg) {
            this.v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an in-app banner for broadcast types 1, 3, 4, 5 and 6 and ignores all others. Each
     * branch fills the title and body, sets a click target, fades the banner in and schedules a
     * hide after 5000 ms.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    int type = intent.getExtras().getInt("type");
                    if (type == 1) {
                        String newMessage = intent.getExtras().getString("message");
                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                        String msgBody = intent.getExtras().getString("body");

                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

                        TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);


                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // On extra-large screens MainActivity opens the conversation by
                                // id. Elsewhere the conversation screen opens directly and the
                                // banner is hidden.
                                if(Util.isIfXlarge()) {
                                    Intent i = new Intent(context, MainActivity.class);
                                    i.putExtra("pos", getIntent().getIntExtra("pos", -1));
                                    i.putExtra("id_notification", personId);
                                    i.putExtra("type_notification", 1);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }else {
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
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                        final NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        notificationHandler.sendMessageDelayed(msg, 5000);

                    } else if (type == 3) {
                        // News broadcasts show a fixed title and open NewsActivity.
                        String newMessage = intent.getExtras().getString("message");

                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

                        TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);


                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent notificationIntent = new Intent(context, NewsActivity.class);
                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);


                            }
                        });

                        notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
                        notifBody.setText(newMessage);

                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                        final NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        notificationHandler.sendMessageDelayed(msg, 5000);

                    }
                    else if (type == 4) {
                        String newMessage = intent.getExtras().getString("message");

                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

                        TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);


                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                                // Reads "invId" from the broadcast when the banner is clicked, not
                                // when the broadcast arrives.
                                intentAppointment.putExtra("appointment_id",intent.getExtras().getInt("invId"));
                                intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentAppointment);
                            }
                        });

                        notifTitle.setText(context.getResources().getString(R.string.add_meeting));
                        notifBody.setText(newMessage);

                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                        final NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        notificationHandler.sendMessageDelayed(msg, 5000);

                    } else if (type == 5 || type == 6) {
                        String newMessage = intent.getExtras().getString("message");

                        final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

                        TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
                        TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);


                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
                                notificationIntent.putExtra("title",context.getString(R.string.add_meeting));
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(notificationIntent);


                            }
                        });

                        notifTitle.setText(context.getResources().getString(R.string.add_meeting));
                        notifBody.setText(newMessage);

                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

                        final NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
                        Message msg = new Message();
                        notificationHandler.sendMessageDelayed(msg, 5000);
                    }
                }
            };

    /**
     * Deletes the capture or gallery copy and unregisters the receiver. unregisterReceiver throws
     * IllegalArgumentException for a receiver that isn't registered; swallowing it still lets
     * super.onDestroy run.
     */
    @Override
    protected void onDestroy() {
        if (fTakePhoto != null && fTakePhoto.exists())
        {
            fTakePhoto.delete();
        }
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    /**
     * Returns the shared list object itself, so callers see later changes and can make their own.
     */
    public static List<String> getDefaultTags() {
		synchronized (defaultTags) {
			return defaultTags;
		}

	}

	/**
	 * Locks on the list passed in, which shadows the static field, then swaps the shared
	 * reference.
	 */
	public static void setDefaultTags(List<String> defaultTags) {
		synchronized (defaultTags) {
			EditProfileActivity.defaultTags = defaultTags;
		}
	}

	public static List<String> getMyTags() {
		synchronized (myTags) {
			return myTags;
		}

	}

	public static void setMyTags(List<String> myTags) {
		synchronized (myTags) {
			EditProfileActivity.myTags = myTags;
		}
	}


}
