// A stand-in for the Facebook SDK's AccessToken, written from this app's calls.
package com.facebook;

public final class AccessToken {

    private String token;

    public String getToken() {
        return token;
    }
}
