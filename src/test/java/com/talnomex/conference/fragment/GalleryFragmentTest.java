/*
 * Covers adding photos to the gallery. A picked image comes back from an ACTION_GET_CONTENT
 * request. Camera photos come back either as a bitmap in the result's "data" extra, or written to
 * the file named by MediaStore.EXTRA_OUTPUT with no result data. Each returned photo is expected
 * to be uploaded, which the grid count after a refresh through a menu item proves. The test
 * reaches the fragment's grid, adapter and main view directly, which works because it sits in the
 * fragment's package.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.vr.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GalleryFragmentTest extends AppTestCase {

	@Test
	public void photosFromTheGalleryAndTheCameraAreUploadedAndListed() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		final GalleryFragment gallery = (GalleryFragment) openMenuRow(main, R.string.gallery);
		// photo 402, liked by one person, comes first
		waitUntil(() -> gallery.grid.getChildCount() == 2
				&& ((TextView) gallery.grid.getChildAt(0).findViewById(R.id.element_private_message_time)).getText().toString().equals("1"));

		// An 8x8 JPEG is written to the cache directory so the picked URI points at a real image
		// file. The same file is copied to the camera's output later.
		File picked = new File(main.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		gallery.main.findViewById(R.id.list_view_factory_user_avatar).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();

		gallery.main.findViewById(R.id.element_forum_topic_title).performClick();
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		idle();

		selectMenuItem(main, R.id.question_answers);
		// The two listed photos plus the picked and the captured one make 4.
		waitUntil(() -> gallery.adapter.getCount() == 4);

		// a camera that writes the photo to the file it was given returns no data
		gallery.main.findViewById(R.id.element_forum_topic_title).performClick();
		camera = shadowOf(main).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test does the camera's work by copying the JPEG to the path of the output URI, then
		// returns RESULT_OK with null data. The fifth photo can therefore only come from that
		// file.
		Files.copy(picked.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
		selectMenuItem(main, R.id.question_answers);
		waitUntil(() -> gallery.adapter.getCount() == 5);
	}
}
