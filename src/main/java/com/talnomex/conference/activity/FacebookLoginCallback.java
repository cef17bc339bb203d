/*
 * Connects the Facebook login SDK to WelcomeActivity. A successful login passes the raw
 * access-token string to sendFacebookData, which starts the server sign-in. An error logs the
 * stack trace and shows a warning dialog over the activity.
 */
package com.talnomex.conference.activity;

import com.jalvito.util.WarningDialog;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.talnomex.vr.R;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final WelcomeActivity activity;

    FacebookLoginCallback(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        activity.sendFacebookData(loginResult.getAccessToken().getToken());
    }

    /**
     * Cancelling does nothing, so the screen stays as it was and no request is sent.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
        error.printStackTrace();
        WarningDialog wDialog = new WarningDialog(activity,
                activity.getString(R.string.cannot_sign_in_with_this_facebook_account_), true, false);
        wDialog.show();
    }
}
