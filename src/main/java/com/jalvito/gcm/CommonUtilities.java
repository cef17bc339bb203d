package com.jalvito.gcm;

import android.content.Context;
import android.content.Intent;

import com.jalvito.util.Customization;
import com.talnomex.conference.model.Notification;
import com.talnomex.vr.R;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {

	/**
	 * Registration id requested from the GCM service; the server's registrations are tied to this
	 * sender.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String TAG = "GCM";

	/**
	 * Server url to register GCM with the app.
	 */
	public static final String SERVER_URL = System.getProperty("backend.url", "http://app-server.example/api") + "/" + Customization.getAPI_VERSION() + "/people/device/";

	/**
	 * Server url to unregister GCM with the app.
	 */
	public static final String SERVER_URL_UNREGISTER = "http://app-server.example/api/users/unregdevice";
	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.talnomex.conference.DISPLAY_MESSAGE";

	public static final String DISPLAY_QUESTION_ACTION = "com.talnomex.conference.DISPLAY_QUESTION";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";




	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param notif
	 *            notification to be displayed.
	 */
	public static void displayMessage(Context context, Notification notif) {

		// only push types 1 to 6 are broadcast
		if (notif != null
				&& (notif.getType() == 1
						|| notif.getType() == 3
						|| notif.getType() == 2
						|| notif.getType() == 4
						|| notif.getType() == 5 
						|| notif.getType() == 6)) {

			// Every accepted type is sent with the same action; receivers must tell them apart by
			// the "type" extra.
			Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
			intent.setPackage(context.getPackageName());
			String message = "";

			// Only type 1 carries body, id, name and image_timestamp; the other types send only
			// type, message and their own fields.
			if (notif.getType() == 1) {
				message = context.getString(R.string.make_new_picture)
						+ notif.getPersonName();
				intent.putExtra("type", notif.getType());
				intent.putExtra("message", message);
				intent.putExtra("body", notif.getMessageBody());
				intent.putExtra("id", notif.getPersonId());
				intent.putExtra("name", notif.getPersonName());
				intent.putExtra("image_timestamp", notif.getImageTimestamp());
			}
			if (notif.getType() == 3) {
				
				intent.putExtra("type", notif.getType());
				String body = notif.getBody(); 
				intent.putExtra("message", body);
			}			
			if (notif.getType() == 2) {
				intent.putExtra("type", notif.getType());
				// Question type 1 shows the phone text; every other value falls back to the email
				// text.
				if (notif.getQuestionType() == 1)
					message = context.getString(R.string.profile_phone);
				else
					message = context.getString(R.string.profile_email);

				intent.putExtra("message", message);
				intent.putExtra("pushtype", notif.getQuestionType());
			}
			if (notif.getType() == 4) {
				intent.putExtra("type", notif.getType());				
				intent.putExtra("invId", notif.getInvitationId());
				message = context.getString(R.string.place) + " " + notif.getPersonName() ;
				intent.putExtra("message", message);
			}
			if (notif.getType() == 5) {
				intent.putExtra("type", notif.getType());
				intent.putExtra("invId", notif.getInvitationId());				
				intent.putExtra("status", notif.getStatus());
				
				// Status 1 selects the poor text; any other status selects the position text.
				message = (notif.getStatus()==1? context.getString(R.string.poor) : context.getString(R.string.position)) 
						+ " " + notif.getPersonName();
				intent.putExtra("message", message);				
			}
			if (notif.getType() == 6) {
				intent.putExtra("type", notif.getType());		
				String body = context.getString(R.string.polls);
				intent.putExtra("message", body);
			}

			
			// Exactly one branch above matches, since the accepted types are distinct values, so
			// each notification gives one broadcast.
			context.sendBroadcast(intent);
		}
	}
}
