// A stand-in for Google Maps' CameraUpdate, written from this app's calls: a camera move to a box or to a point and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Width of one map tile in pixels; at zoom z the whole world is 256 * 2^z pixels wide. */
    private static final double TILE_SIZE = 256;

    private final LatLngBounds bounds;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLngBounds bounds, LatLng target, float zoom) {
        this.bounds = bounds;
        this.target = target;
        this.zoom = zoom;
    }

    /** The region shown after this move on a map of the given size in pixels. */
    LatLngBounds visibleBounds(int width, int height) {
        if (bounds != null) {
            return bounds;
        }
        double lonSpan = 360 / Math.pow(2, zoom) * width / TILE_SIZE;
        double latSpan = lonSpan * height / width;
        return new LatLngBounds(new LatLng(target.latitude - latSpan / 2, target.longitude - lonSpan / 2),
                new LatLng(target.latitude + latSpan / 2, target.longitude + lonSpan / 2));
    }
}
