// A stand-in for Google Maps' MapView, written from this app's calls: a plain, empty frame that owns a GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No tiles are drawn, so there is no state to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** No tiles are drawn, so there is nothing to resume. */
    public void onResume() {
    }

    /** No tiles are drawn, so there is nothing to pause, trim or release. */
    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public GoogleMap getMap() {
        return map;
    }
}
