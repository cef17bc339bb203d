/*
 * Runs when the map is ready. It clears the map, then draws one marker per place in the fragment's
 * list, all using the same pin bitmap. Each marker is recorded against its place in the fragment's
 * mMap. The bounds of all positions are stored in mBounds for later camera moves, such as the one
 * in PlacesCameraRunnable. fragment.places must be non-null when the map becomes ready.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.model.Place;

class PlacesMapReadyCallback implements OnMapReadyCallback {
    final PlacesCategoryMapFragment fragment;

    PlacesMapReadyCallback(PlacesCategoryMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Clearing first keeps a repeated callback from stacking duplicate markers on the map.
        map.clear();
        LatLng latLng;
        Marker marker;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (Place place : fragment.places) {
            String hashId = String.valueOf(place.getImgUrl().hashCode()) + String.valueOf(place.getTimestamp());
            LogUtil.logD("rendering marker " + place.getImgUrl() + " hash");
            // Every marker uses the same pin bitmap, whatever the place's image.
            Bitmap icon = ActionBarUtil.getMapPin();

            double lat = Double.parseDouble(place.getLat());
            double lon = Double.parseDouble(place.getLon());
            latLng = new LatLng(lat, lon);
            marker = map.addMarker(new MarkerOptions().position(latLng).title(place.getName()).snippet(place.getAddress()).icon(BitmapDescriptorFactory.fromBitmap(icon)));
            // Lets the fragment's info-window handling find the place behind a tapped marker.
            fragment.mMap.put(marker, place);
            boundsBuilder.include(latLng);
        }
        // The bounds cover every marker drawn in this pass.
        fragment.mBounds = boundsBuilder.build();
    }
}
