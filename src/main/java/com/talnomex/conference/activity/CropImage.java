package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnomex.vr.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture at the "image-path" extra to the aspectX:aspectY ratio around its centre,
 * scaled to outputX x outputY when "scale" is set, and saves it as JPEG over the same file; the
 * caller then reads that file. Save returns RESULT_OK with the path, Cancel RESULT_CANCELED.
 */
public class CropImage extends Activity {

	private String imagePath;
	private Bitmap cropped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image-path");
		Bitmap source = BitmapFactory.decodeFile(imagePath);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropped = crop(source, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0),
				intent.getBooleanExtra("scale", false), intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0));
		((ImageView) findViewById(R.id.crop_image_preview)).setImageBitmap(cropped);

		findViewById(R.id.crop_image_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * The largest centred area of the given ratio (the whole picture without one), then scaled.
	 * For example 400x300 with 1:1 keeps the middle 300x300, which scale makes 300x300 or
	 * outputX x outputY.
	 */
	static Bitmap crop(Bitmap source, int aspectX, int aspectY, boolean scale, int outputX, int outputY) {
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if (width * aspectY > height * aspectX) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
		}
		Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
				width, height);
		if (scale && outputX > 0 && outputY > 0) {
			result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
		}
		return result;
	}

	private void save() {
		try {
			FileOutputStream out = new FileOutputStream(imagePath);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra("image-path", imagePath));
		} catch (IOException e) {
			Toast.makeText(this, R.string.cant_open_pdf, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
