/*
 * Loads a place's header image with Glide once the fragment's image view has been laid out and its
 * width is known, then unregisters itself so the request is made once. It reads the fragment's
 * place and image fields directly, so both must be set before the first layout pass. It passes
 * itself to PlaceImageRequestListener, which swaps the image view and the map view depending on
 * the result of the load.
 */
package com.talnomex.conference.fragment;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

import com.jalvito.util.Customization;
import com.bumptech.glide.Glide;
import com.talnomex.vr.R;

class PlaceImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final PlaceFragment fragment;
    PlaceImageLayoutListener(PlaceFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, fragment.getActivity().getResources().getDisplayMetrics());
        final String url = Customization.STATIC_PLACE + fragment.place.getId()+"/"+ fragment.image.getWidth()+"x"+px+".jpg";
        Glide.with(fragment.getContext())
            .load(url)
            .asBitmap()
            .placeholder(new BitmapDrawable(BitmapFactory.decodeResource(fragment.getActivity().getResources(), R.drawable.favorite_session_empty)))
            .listener(new PlaceImageRequestListener(this))
            .into(fragment.image);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fragment.image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            fragment.image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
