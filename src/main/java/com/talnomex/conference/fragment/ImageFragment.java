/*
 * Displays one asset image in a zoomable TouchImageView, drawn in tiles by TileBitmapDrawable with
 * a placeholder shown in the meantime. setImage must be called with an asset path before the view
 * is created, because onCreateView opens that path from the assets.
 */
package com.talnomex.conference.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.TileBitmapDrawable;
import com.jalvito.view.TouchImageView;
import com.talnomex.conference.App;
import com.talnomex.vr.R;

import java.io.IOException;
import java.io.InputStream;

public class ImageFragment extends Fragment {

	TouchImageView imgView;
	String imgPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.event_info_about, container, false);
		imgView = (TouchImageView) v.findViewById(R.id.msg_bg_color);
		// Caps zoom at five times.
		imgView.setMaxZoom(5);
		Drawable placeHolder = getResources().getDrawable(R.drawable.common_plus_signin_btn_text_dark_focused);
		
		InputStream is = getMapResourceId(imgPath);
		TileBitmapDrawable.attachTileBitmapDrawable(imgView, is, placeHolder, null);
		
		Log.d("IMGFRAG", "onCreateView");
		return v;
	}
	
	/**
	 * Returns null when the asset cannot be opened, and onCreateView passes that null on to
	 * attachTileBitmapDrawable.
	 */
	private InputStream getMapResourceId(String mapName) {
        InputStream is = null;
        try {
            is = App.getContext().getAssets().open(mapName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
	}
	
	public void setImage(String imagePath) {
		imgPath = imagePath;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

}
