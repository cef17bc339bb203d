// A stand-in for Google Maps' OnMapReadyCallback, written from this app's calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
