package com.jalvito.imageasync;

import android.graphics.Bitmap;

/** Told by ImageTask about every bitmap it loads, before it is put on the view. */
public interface OnImageReceivedCallback {

	void onImageReceived(Bitmap bitmap);
}
