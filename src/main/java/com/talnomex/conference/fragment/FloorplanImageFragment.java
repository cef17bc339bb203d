/*
 * Shows the event floorplan in a zoomable image view, fetching it with Glide from a URL built from
 * the client and event ids and drawing the bitmap when it arrives.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.Customization;
import com.jalvito.view.TouchImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.talnomex.conference.App;
import com.talnomex.vr.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class FloorplanImageFragment extends Fragment  {
	String imgPath ;
	TouchImageView imgView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.event_info_about, container, false);

		imgView = (TouchImageView) v.findViewById(R.id.msg_bg_color);
		// Caps pinch zoom at 5.
		imgView.setMaxZoom(5);
		String url = "http://i.floorplans.example/floorplan/" + Customization.CLIENT_ID + "/" + Customization.EVENT_ID + "/original.jpg";
		// A random UUID signature gives every load a new cache key, so Glide fetches the image
		// again instead of reusing a cached copy.
		Glide.with(getActivity()).load(url).asBitmap().signature(new StringSignature(UUID.randomUUID().toString())).into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
				imgView.setImageBitmap(bitmap);
			}
		});

		return v;
	}
	/**
	 * Opens an asset by name and returns null when it cannot be opened; the caller owns closing
	 * the returned stream.
	 */
	private InputStream getMapResourceId(String mapName){
		InputStream is = null;
		try {
			is = App.getContext().getAssets().open(mapName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}


	public void setImage(String imagePath) {
		this.imgPath = imagePath;

	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
