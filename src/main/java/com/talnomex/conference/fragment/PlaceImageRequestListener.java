/*
 * Glide callback that shows either the loaded place image or, when loading fails, the fragment's
 * map view, reaching the fragment through the layout listener that created it.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class PlaceImageRequestListener implements RequestListener<String, Bitmap> {
    final PlaceImageLayoutListener layoutListener;

    PlaceImageRequestListener(PlaceImageLayoutListener layoutListener){
        this.layoutListener = layoutListener;
    }

    @Override
    public boolean onException(Exception e, String model, Target<Bitmap> target,
                               boolean isFirstResource) {
        layoutListener.fragment.image.setVisibility(View.GONE);
        layoutListener.fragment.mapView.setVisibility(View.VISIBLE);
        // Returning false lets Glide go on with its normal handling of the target; returning true
        // would mean the listener had taken it over.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                   boolean isFromMemoryCache, boolean isFirstResource) {
        layoutListener.fragment.image.setVisibility(View.VISIBLE);
        layoutListener.fragment.mapView.setVisibility(View.GONE);
        return false;
    }
}
