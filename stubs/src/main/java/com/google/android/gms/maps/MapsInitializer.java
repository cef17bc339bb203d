// A stand-in for Google Maps' MapsInitializer, written from this app's calls: the factories need no set-up here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
