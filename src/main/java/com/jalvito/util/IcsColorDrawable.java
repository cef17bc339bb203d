package com.jalvito.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A solid colour that fills exactly its bounds (ColorDrawable ignored them before Honeycomb,
 * which broke action bar backgrounds).
 */
public class IcsColorDrawable extends Drawable {

	private final Paint paint = new Paint();
	private final int color;

	public IcsColorDrawable(int color) {
		this.color = color;
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		if (paint.getAlpha() != 0) {
			canvas.drawRect(getBounds(), paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// scales the colour's own alpha, as ColorDrawable does
		paint.setAlpha((color >>> 24) * (alpha + (alpha >> 7)) >> 8);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		int alpha = paint.getAlpha();
		return alpha == 255 ? PixelFormat.OPAQUE : alpha == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
	}
}
