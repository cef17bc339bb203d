package com.jalvito.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvito.gcm.ServerUtilities;
import com.jalvito.util.PreferencesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Registration service, which registers this instance of the app with the
 * server such that push notifications can be sent to the app.
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if the registration-token updates.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "FCM Refreshed token: " + refreshedToken);

        // Stored before registering, so FcmNotificationUtil can reuse this token later even if the
        // server call below fails.
        PreferencesUtil.putString("FCM_TOKEN", refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Attempts to send a registration token to the server.
     * This token is used by the server as an id to send push notifications to.
     *
     * @param token the registration token
     */
    private void sendRegistrationToServer(final String token) {
        // Registration runs on an AsyncTask thread, so onTokenRefresh returns without waiting for
        // the server.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ServerUtilities.register(FirebaseInstanceIDService.this, token);
                return null;
            }
        }.execute();
    }
}
