// A stand-in for Google Maps' SupportMapFragment, written from this app's calls: a support fragment whose view is a plain MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private MapView mapView;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            callback.onMapReady(mapView.getMap());
        }
        pendingCallbacks.clear();
        return mapView;
    }

    /** The map exists once the view is created; before that this returns null. */
    public GoogleMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }

    /** Calls back at once when the view exists, otherwise as soon as it is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null) {
            callback.onMapReady(mapView.getMap());
        } else {
            pendingCallbacks.add(callback);
        }
    }
}
