/*
 * Drives EditProfileActivity for the seeded user Anna (id 1) and checks, in the backend's data,
 * what each save sent. It covers edited fields, tags and description from their own screens,
 * camera and gallery photos, photo removal, a password change, a retry after an offline failure,
 * and a camera result that reaches a recreated activity. openProfile is the common start, and user
 * reads the backend's record for an id.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.AppTestCase;
import com.talnomex.vr.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

public class EditProfileActivityTest extends AppTestCase {

	/** Anna opens her profile from the main screen's settings dialog; it has loaded. */
	private ActivityController<EditProfileActivity> openProfile() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		openSettings(main).findViewById(R.id.action_a).performClick();
		// The controller is returned, not just the activity, so a test can recreate the screen.
		ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class, nextStarted(main)).setup();
		// The profile counts as loaded once the field under status_bar_bg holds text, so later
		// edits act on the loaded profile.
		waitUntil(() -> ((EditText) controller.get().findViewById(R.id.status_bar_bg)).getText().length() > 0);
		return controller;
	}

	@Test
	public void editFieldsTagsDescriptionAndCameraPhotoThenSave() throws Exception {
		EditProfileActivity edit = openProfile().get();
		assertEquals("Anna", ((EditText) edit.findViewById(R.id.buttonLoginLogout)).getText().toString());
		((EditText) edit.findViewById(R.id.status_bar_bg)).setText("Head of Product");

		edit.findViewById(R.id.bar).performClick();
		EditTagsActivity tags = Robolectric.buildActivity(EditTagsActivity.class, nextStarted(edit)).setup().get();
		ListView list = (ListView) tags.findViewById(R.id.SRC_OUT);
		list.performItemClick(null, 6, 6); // Cloud, from the event's tags
		((EditText) tags.findViewById(R.id.time_btn)).setText("Kotlin");
		// This click returns the picked Cloud and the typed Kotlin to the profile screen; the
		// final check expects both next to Android and Design.
		tags.findViewById(R.id.toolbar_shadow2).performClick();

		edit.findViewById(R.id.exit).performClick();
		EditDescriptionActivity description = Robolectric.buildActivity(EditDescriptionActivity.class, nextStarted(edit)).setup().get();
		((EditText) description.findViewById(R.id.feedback_rate_layout)).setText("Ships apps.");
		selectMenuItem(description, R.id.action_mode_bar);

		// a photo from the camera, cropped by CropImage
		edit.findViewById(R.id.schedule).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.SRC_ATOP).performClick();
		Intent camera = nextStarted(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file in EXTRA_OUTPUT; 2048 bytes are written there
		// and the result carries no data, as a camera that only writes the file would.
		writePhoto(camera, 2048);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent cropIntent = nextStarted(edit);
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		crop.findViewById(R.id.crop_image_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// CropImage's own result intent is fed back to the profile screen as a real return would
		// be.
		shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

		selectMenuItem(edit, R.id.button_no_opinion);
		// The save finishes the activity only after the backend has answered, so the test waits
		// before reading the backend's data.
		waitUntil(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject anna = user(1);
		assertEquals("Head of Product", anna.getString("position"));
		assertEquals("Ships apps.", anna.getString("description"));
		String saved = anna.getJSONArray("tags").toString();
		assertTrue(saved, saved.contains("Android") && saved.contains("Design") && saved.contains("Cloud") && saved.contains("Kotlin"));
		// Only a positive size is checked here, while the gallery test expects its exact 1024
		// bytes.
		assertTrue(anna.getInt("avatar_bytes") > 0);
	}

	@Test
	public void removePhotoAndChangePassword() throws Exception {
		EditProfileActivity edit = openProfile().get();
		((EditText) edit.findViewById(R.id.add_picture_dialog_camera_btn)).setText("anna123");
		((EditText) edit.findViewById(R.id.add_picture_dialog_gallery_btn)).setText("anna789");
		edit.findViewById(R.id.listview).performClick();
		// Waiting for this toast holds the test until the reply to the click has been shown.
		waitUntil(() -> edit.getString(R.string.one_week_ago).equals(ShadowToast.getTextOfLatestToast()));

		edit.findViewById(R.id.instructionsOrLink).performClick();
		selectMenuItem(edit, R.id.button_no_opinion);
		waitUntil(edit::isFinishing);
		// user(1) rereads the backend's data on each call, so this wait sees the avatar flag drop
		// to 0 once the save lands.
		waitUntil(() -> user(1).getInt("avatar") == 0);
		// With preferences cleared, signIn must work with the new password "anna789" alone and
		// bring back id 1.
		PreferencesUtil.clearPreferences();
		signIn("anna@example.com", "anna789");
		assertEquals(1, PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void galleryPhotoIsSentAsTheAvatar() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the gallery's picture goes there
		EditProfileActivity edit = openProfile().get();
		edit.findViewById(R.id.schedule).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.SRC_IN).performClick();
		Intent gallery = nextStarted(edit);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery intent also names a file in EXTRA_OUTPUT, and the picked picture is written
		// there.
		writePhoto(gallery, 1024);
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, null);
		selectMenuItem(edit, R.id.button_no_opinion);
		waitUntil(edit::isFinishing);
		// The exact 1024 bytes show the picked file was sent at its full size.
		assertEquals(1024, user(1).getInt("avatar_bytes"));
	}

	@Test
	public void retryAfterAFailedSaveSendsTheWholeProfile() throws Exception {
		EditProfileActivity edit = openProfile().get();
		((EditText) edit.findViewById(R.id.blurViewLayout)).setText("35");
		ConnectivityManager cm = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connection. The finally restores it even if
		// the wait fails, so the retry below has a network.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			selectMenuItem(edit, R.id.button_no_opinion);
			// The failed save shows a WarningDialog, whose pin1 button is clicked below.
			waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		} finally {
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		// the connection is back: the retry sends the age too
		ShadowDialog.getLatestDialog().findViewById(R.id.pin1).performClick();
		waitUntil(edit::isFinishing);
		// The age typed before the failure arrives with the retry.
		assertEquals(35, user(1).getInt("age"));
	}

	@Test
	public void aCameraPhotoTakenWhileTheScreenWasRebuiltIsCropped() throws Exception {
		ActivityController<EditProfileActivity> controller = openProfile();
		controller.get().findViewById(R.id.schedule).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.SRC_ATOP).performClick();
		Intent camera = nextStarted(controller.get());
		writePhoto(camera, 2048);
		// recreate destroys and rebuilds the activity, so the camera result below reaches a new
		// instance.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		// The crop screen must still get the camera's file path as image-path after the rebuild.
		assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
				nextStarted(controller.get()).getStringExtra("image-path"));
	}

	/** Writes a picture where the camera or gallery app is asked to put it. */
	private static void writePhoto(Intent request, int size) throws Exception {
		// The target path comes from the request's EXTRA_OUTPUT Uri. try-with-resources closes the
		// stream even if the write fails.
		try (FileOutputStream out = new FileOutputStream(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(new byte[size]);
		}
	}

	private static JSONObject user(int id) throws Exception {
		// Looks a user up by position id - 1, so it relies on the backend's users array holding id
		// 1 first, id 2 second, and so on.
		return backend.data().getJSONArray("users").getJSONObject(id - 1);
	}
}
