/*
 * Turns a bitmap into a map-marker image by drawing it inside an inflated frame layout and
 * capturing that layout as a new bitmap. The layout is inflated once in the constructor, and every
 * generatePlaceMarker call reuses it.
 */
package com.talnomex.conference.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talnomex.vr.R;

public class PinFactory {

        private FrameLayout markerLayout;
        private ImageView imgView;


        public PinFactory(Context ctx) {

                markerLayout = (FrameLayout)((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.feedback_rates, null);

                imgView = (ImageView)markerLayout.findViewById(R.id.message_txt);
                // Enables the drawing cache that generatePlaceMarker builds and copies.
                markerLayout.setDrawingCacheEnabled(true);
        }


        public Bitmap generatePlaceMarker(Bitmap bmp) {
                Bitmap viewCapture = null;
                // Drops the previous capture so the cache reflects the new image.
                markerLayout.destroyDrawingCache();
                imgView.setImageBitmap(bmp);

                // The layout is never attached to a window, so UNSPECIFIED specs let it take its
                // natural size, and layout places it at the origin at that size.
                markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());

                markerLayout.buildDrawingCache(true);
                if (markerLayout.getDrawingCache() != null) {
                        // Copies the cache because the cache bitmap belongs to the view and is
                        // discarded on the next call; the method returns null when no cache could
                        // be built.
                        viewCapture = Bitmap.createBitmap(markerLayout.getDrawingCache());
                } else {
                        Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
                }
                return viewCapture;
        }



}
