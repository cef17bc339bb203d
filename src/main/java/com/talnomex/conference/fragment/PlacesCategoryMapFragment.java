/*
 * Shows a list of places as markers on a map, remembering which place each marker stands for so an
 * info-window tap can report that place through the communication interface. onCreateView builds
 * the pin factory and makes nested SurfaceViews transparent, then initMap renders the markers and
 * records their bounds. setData must be called before the view is created, since markers are
 * rendered only from initMap. onResume posts a camera move that frames the places and enables
 * gestures. onPause replaces mBounds with the visible region, so a later resume with several
 * places restores the last view instead of the computed fit.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlacesCategoryMapFragment extends SupportMapFragment {
	/**
	 * Marker-to-place lookup, filled when markers are added and read by the info-window listener.
	 */
	Map<Marker, Place> mMap = new HashMap<Marker, Place>();
	private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;
	ArrayList<Place> places = new ArrayList<Place>();
	/**
	 * Stays null when places is empty, which stops onResume from posting a camera move.
	 */
	LatLngBounds mBounds;
	GoogleMap map;
	private boolean firstRun;
	private PinFactory pinFactory;
	ImageManager imgManager;

	public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface mComm) {
		this.mComm = mComm;
	}

	public void setData(ArrayList<Place> places) {
		this.places = places;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pinFactory = new PinFactory(getActivity());
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Walks the view tree recursively; only SurfaceView leaves get a fully transparent
		// background (alpha 0).
		setMapTransparent((ViewGroup) view);
		initMap();
        firstRun = true;
		return view;
	}

	private void setMapTransparent(ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(0x00000000);
			}
		}
	}

	private void initMap() {
		map = getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		renderMarkers();
		map.setOnInfoWindowClickListener(lOnWindowClickListener);
        // Gestures stay off until onResume turns them on.
        map.getUiSettings().setAllGesturesEnabled(false);
	}

	private void renderMarkers() {
        // Returning here also keeps boundsBuilder.build() from running with no points, which would
        // throw IllegalStateException.
        if (places==null||places.isEmpty())
            return;
		final GoogleMap map = getMap();
		imgManager = ImageManager.getInstance();
		LatLng latLng;
		Marker marker;
 		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
 		
		for (Place place : places) {
            // Cache key joins the image URL's hash with the timestamp, so a new timestamp looks up
            // a different saved bitmap.
            String hashId = String.valueOf(place.getImgUrl().hashCode()) + String.valueOf(place.getTimestamp());
            LogUtil.logD("rendering marker " + place.getImgUrl() + " hash");
			Bitmap icon = null;
			Bitmap placeBmp = imgManager.getSavedBitmap(hashId);
			if (placeBmp != null) {
				icon = pinFactory.generatePlaceMarker(placeBmp);
			}

			double lat = Double.parseDouble(place.getLat());
			double lon = Double.parseDouble(place.getLon());
			latLng = new LatLng(lat, lon);
			// Without a cached bitmap the marker keeps the default pin.
			if (icon == null) {
				marker = map.addMarker(new MarkerOptions().position(latLng)
						.title(place.getName()).snippet(place.getAddress()));
			} else {
				marker = map.addMarker(new MarkerOptions().position(latLng)
						.title(place.getName()).snippet(place.getAddress())
						.icon(BitmapDescriptorFactory.fromBitmap(icon)));
			}
			mMap.put(marker, place);
			boundsBuilder.include(latLng);
		}
		mBounds = boundsBuilder.build();
	}

	private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			if (mComm != null) {
				// A marker missing from mMap yields null, which is passed on to onPlaceChosen as
				// is.
				Place place = mMap.get(marker);
				mComm.onPlaceChosen(place);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
        if (mBounds!=null)
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (places != null && places.size() > 1) {
					getMap().moveCamera(
							CameraUpdateFactory.newLatLngBounds(mBounds, 0));
				} else if (places != null && !places.isEmpty()) {
					double lat = Double.parseDouble(places.get(0).getLat());
					double lon = Double.parseDouble(places.get(0).getLon());
					LatLng latLng = new LatLng(lat, lon);
					getMap().moveCamera(
							CameraUpdateFactory.newLatLngZoom(latLng, 16));
				}

			}
		});
		getMap().getUiSettings().setAllGesturesEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		firstRun = false;
		// The region shown on pause becomes the bounds restored on the next resume.
		mBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
	}
}
