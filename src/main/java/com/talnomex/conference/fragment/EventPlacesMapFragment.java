/*
 * Shows the event's places as markers on a map fragment and reports a tapped info window's Place
 * through PlacesMapCommunicationInterface. onCreateView clears surface backgrounds, adds the
 * markers and records bounds around them in mBounds. onResume then posts a camera move that fits
 * mBounds and enables gestures. onPause replaces mBounds with the visible region, so returning
 * restores the last view. Markers use a pin built from a cached image when one exists, otherwise
 * the default icon.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.LogUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;

import java.util.HashMap;
import java.util.Map;

public class EventPlacesMapFragment extends SupportMapFragment
{
	/**
	 * firstRun is true from view creation until the first posted camera move or the first pause.
	 */
	private boolean firstRun;
	
	private PlacesMapCommunicationInterface mComm;
	private LatLngBounds mBounds;
	/**
	 * Despite its name, mMap maps each added Marker to its Place for info-window lookups.
	 */
	private Map<Marker, Place> mMap;
	ImageManager imgManager;
	
	private PinFactory pinFactory;
	
	public EventPlacesMapFragment()
	{
		mMap = new HashMap<Marker, Place>();
	}
	
	public void setCommInterface(PlacesMapCommunicationInterface mPlacesMapComm)
	{
		this.mComm = mPlacesMapComm;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// pinFactory must exist before initMap, because renderMarkers uses it.
		pinFactory = new PinFactory(getActivity());
		View superView = super.onCreateView(inflater, container, savedInstanceState);
		// Setting every nested SurfaceView's background to fully transparent lets the map surface
		// blend with the views around it.
		setMapTransparent((ViewGroup)superView);
		initMap();
		firstRun = true;
		return superView;
	}
	
	private void setMapTransparent(ViewGroup group)
	{
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = group.getChildAt(i);
			
			if (child instanceof ViewGroup)
			{
				setMapTransparent((ViewGroup)child);
			}
			else if (child instanceof SurfaceView)
			{
				child.setBackgroundColor(0x00000000);
			}
		}
	}

	private void initMap()
	{
		GoogleMap map = getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		
		renderMarkers();
		map.setOnInfoWindowClickListener(lOnWindowClickListener);
		
		// Gestures stay off until onResume turns them on.
		map.getUiSettings().setAllGesturesEnabled(false);
	}

	private void renderMarkers()
	{
		// With no places, mBounds stays null, so onResume skips the camera move.
		if (App.getEventInfo().getPlaces() == null || App.getEventInfo().getPlaces().isEmpty()) {
			return;
		}
		
		GoogleMap map = getMap();
		imgManager = ImageManager.getInstance();
		
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for (Place place : App.getEventInfo().getPlaces()) {
			// This key format matches the list fragment's, so a bitmap cached there is reused
			// here.
			String hashId = String.valueOf(place.getImgUrl().hashCode()) + String.valueOf(place.getTimestamp());
			LogUtil.logD("rendering marker " + place.getImgUrl() + " hash");
			
			Bitmap marker = null;
			
			if (place.getTimestamp() > 0) {
				Bitmap bmp = imgManager.getSavedBitmap(hashId);
				
				if (bmp != null) {
					marker = pinFactory.generatePlaceMarker(bmp);
				}
			}
			
			Marker m;
			// Coordinates are stored as strings; Double.parseDouble throws NumberFormatException
			// on a non-numeric value.
			double lat = Double.parseDouble(place.getLat());
			double lon = Double.parseDouble(place.getLon());
			
			LatLng latLng = new LatLng(lat, lon);
			
			if (marker == null) {
				m = map.addMarker(new MarkerOptions().position(latLng)
							.title(place.getName())
							.snippet(place.getAddress()));
			} else
				m = map.addMarker(new MarkerOptions().position(latLng)
						.title(place.getName())
						.snippet(place.getAddress())
						.icon(BitmapDescriptorFactory.fromBitmap(marker)));
			
			mMap.put(m, place);
			boundsBuilder.include(latLng);
		}
		
		// The bounds enclose every place's position.
		mBounds = boundsBuilder.build();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (mBounds != null)
		{
			// Posting defers the move until the view has had layout, since newLatLngBounds with
			// padding needs the map's size.
			getView().post(new Runnable()
			{
				@Override
				public void run()
				{
					if (firstRun)
					{
						firstRun = false;
						// On first display the bounds get 40dp padding, which is 80 pixels at
						// density 2.0.
						getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, (int)Calculation.convertDpToPixel(40, getActivity())));
					}
					else
						getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, 0));
				}
			});
		}
		
		getMap().getUiSettings().setAllGesturesEnabled(true);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		firstRun = false;
		// The visible region is saved so the next onResume restores the same view.
		mBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
	}
	
	private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener()
	{
		@Override
		public void onInfoWindowClick(Marker marker)
		{
			// Without an interface, info-window taps are ignored.
			if (mComm != null)
			{
				Place place = mMap.get(marker);
				mComm.onPlaceChosen(place);
			}
		}
	};
	
	/**
	 * The host implements this interface; the list fragment also calls it on row taps.
	 */
	public static interface PlacesMapCommunicationInterface
	{
		public void onPlaceChosen(Place place);
	}
}
