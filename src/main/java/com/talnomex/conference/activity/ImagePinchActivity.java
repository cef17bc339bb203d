/*
 * Shows the bundled splashscreen_bg drawable full-screen in a TouchImageView inside a title-less
 * window. On creation it logs a Flurry page view and an event named after the class's simple name.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalvito.view.TouchImageView;
import com.flurry.android.FlurryAgent;
import com.talnomex.vr.R;

public class ImagePinchActivity extends Activity {

	private Context con;
	private String imageUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		con = this;

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_info_sponsors);

		initImage();

		// Flurry start
		FlurryAgent.onPageView();
		// Flurry end
		// Flurry event start
		FlurryAgent.logEvent(getClass().getSimpleName());
		// Flurry event end

	}

	private void initImage() {
		// The view is made visible explicitly before the bitmap is set.
		TouchImageView imgView = (TouchImageView) findViewById(R.id.action_bar_root);
		imgView.setVisibility(View.VISIBLE);

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.splashscreen_bg);

		imgView.setImageBitmap(largeIcon);
	}

}
