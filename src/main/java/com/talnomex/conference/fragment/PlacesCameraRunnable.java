/*
 * Moves the fragment's map camera to frame its places. With two or more places it fits the
 * fragment's stored bounds. With exactly one place it centres on that place at zoom 16. With none,
 * or a null list, it does nothing. It reads the fragment's places, map and mBounds fields
 * directly, so mBounds must already be built, as PlacesMapReadyCallback does.
 */
package com.talnomex.conference.fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.talnomex.conference.model.Place;

class PlacesCameraRunnable implements Runnable {
    final PlacesCategoryMapFragment fragment;

    PlacesCameraRunnable(PlacesCategoryMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Several places need the bounds so every marker fits; padding 0 leaves no margin around
        // them.
        if (fragment.places != null && fragment.places.size() > 1) {
            if (fragment.map != null) {
                fragment.map.moveCamera(CameraUpdateFactory.newLatLngBounds(fragment.mBounds, 0));
            }

        } else if (fragment.places != null && !fragment.places.isEmpty()) {
            // Coordinates are strings, and parseDouble throws NumberFormatException on non-numeric
            // text.
            double lat = Double.parseDouble(fragment.places.get(0).getLat());
            double lon = Double.parseDouble(fragment.places.get(0).getLon());
            LatLng latLng = new LatLng(lat, lon);
            if (fragment.map != null) {
                fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        }
    }
}
