// A stand-in for the Facebook SDK's LoginResult, written from this app's calls.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
