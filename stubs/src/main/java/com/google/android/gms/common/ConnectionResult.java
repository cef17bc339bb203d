// A stand-in for Google Play services' ConnectionResult, written from this app's calls.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
