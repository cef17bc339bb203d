// A stand-in for Google Maps' SupportMapFragment, written from this app's calls: a support fragment whose view is a plain MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.onCreate(savedInstanceState);
        return mapView;
    }

    /** The map exists once the view is created; before that this returns null. */
    public GoogleMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }
}
