/*
 * Map fragment that shows a single place as a marker, with a button that opens external directions
 * to it. setPlace must run before onCreateView, because initMap draws the marker then and skips it
 * when the place is null. Gestures are disabled while the map is set up and enabled again in
 * onResume. onPause saves the visible region and the next onResume restores it, while the very
 * first resume zooms to the place instead.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.LogUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class PlaceMapFragment extends SupportMapFragment {

	/**
	 * True from view creation until the first camera move or the first pause; it decides between
	 * zooming to the place and restoring the saved bounds.
	 */
	private boolean firstRun;
	ImageManager imgManager;
	Place place;
	private LatLngBounds mBounds;
	private PinFactory pinFactory;
	Button openInMaps;


    public void setPlace(Place place) {
        this.place = place;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		pinFactory = new PinFactory(getActivity());
		View v = super.onCreateView(inflater, container, savedInstanceState);
		setMapTransparent((ViewGroup) v);
		initMap();
		firstRun = true;

		View imageLayout = inflater.inflate(R.layout.fragment_image, null);
		((ViewGroup) v).addView(imageLayout);
		openInMaps = (Button)v.findViewById(R.id.search_bar);
		openInMaps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?daddr="+place.getLat()+","+place.getLon()));
				startActivity(intent);
			}
		});
		return v;
	}

	private void setMapTransparent(ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			// if child is a viewgroup then call this method again
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			}
			// if child is a SurfaceView then make it transparent
			else if (child instanceof SurfaceView) {
				child.setBackgroundColor(0x00000000);
			}
		}
	}

	private void initMap() {
		GoogleMap map = getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		renderMarkers();
		map.setOnInfoWindowClickListener(lOnWindowClickListener);
		map.getUiSettings().setAllGesturesEnabled(false);
	}

    /**
     * Tapping the marker's info window acts like pressing back, which leaves this screen.
     */
    private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            getActivity().onBackPressed();
        }
    };

	private void renderMarkers() {
		if(place != null) {
			GoogleMap map = getMap();
			imgManager = ImageManager.getInstance();

			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			// The cache key joins the image URL's hashCode with the timestamp as text, so a new
			// timestamp gives a new key; hash 12345 and timestamp 678 give "12345678". When no
			// bitmap is saved under that key, the default marker is used.
			String hashId = String.valueOf(place.getImgUrl().hashCode()) + String.valueOf(place.getTimestamp());
			Bitmap marker = null;
			LogUtil.logD("rendering marker "+place.getImgUrl() +" hash");


			Bitmap bmp = imgManager.getSavedBitmap(hashId);

			if (bmp != null) {
				marker = pinFactory.generatePlaceMarker(bmp);
			}

			// Latitude and longitude are stored as strings; a value that is not a number makes
			// parseDouble throw here.
			double lat = Double.parseDouble(place.getLat());
			double lon = Double.parseDouble(place.getLon());
			final LatLng latLng = new LatLng(lat, lon);
			if (marker == null) {
				map.addMarker(new MarkerOptions().position(latLng).title(place.getName()).snippet(place.getAddress()));
			} else {
				map.addMarker(new MarkerOptions().position(latLng).title(place.getName()).snippet(place.getAddress()).icon(BitmapDescriptorFactory
						.fromBitmap(marker)));
			}

			boundsBuilder.include(latLng);


			// On the first resume these bounds only have to be non-null, because that pass zooms
			// to the place directly.
			mBounds = boundsBuilder.build();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mBounds != null) {

			// Posting defers the camera move until the view is laid out, which newLatLngBounds
			// needs because it fits the bounds to the map's size.
			getView().post(new Runnable() {

				@Override
				public void run() {
					if (firstRun) {
						firstRun = false;
						getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(place.getLat()), Double.parseDouble(place.getLon())), 16f));
					} else {
						// A padding of 0 makes the restored region fill the map exactly.
						getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, 0));
					}
				}
			});

		}
        getMap().getUiSettings().setAllGesturesEnabled(true);
    }

    @Override
	public void onPause() {
		super.onPause();
		firstRun = false;
		// Saves the region the user was looking at, so panning and zooming carry over across a
		// pause.
		mBounds = getMap().getProjection().getVisibleRegion().latLngBounds;

	}

}
