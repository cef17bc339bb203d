/*
 * A bottom-anchored dialog with a logout button and an edit-profile button. Logout shows a
 * progress dialog and sends a DELETE request built from the stored "GCM_TOKEN". Both callback
 * paths then reset the user and version preferences, clear preferences and kill the process whose
 * id was recorded at click time; the success path first restarts StartActivity in a fresh task.
 * The edit button opens EditProfileActivity for a result when the user is logged in and shows the
 * login dialog otherwise.
 */
package com.talnomex.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.wifinow.R;

import java.io.ByteArrayInputStream;

public class SettingsDialog extends Dialog {
  
	Activity context;
	Button logout,edit;
	/**
	 * Created anew on each logout click; only the error path dismisses it, because the success
	 * path ends the process.
	 */
	ProgressDialog progressDialog;
	/**
	 * Request code the host activity receives in onActivityResult after the profile editor
	 * returns.
	 */
	public static final int REQUEST_EDIT_PROFILE = 9374;
	/**
	 * Written by the logout click before the request starts and read by the callback to kill this
	 * process.
	 */
	int pid;
	public SettingsDialog(Activity context) 
	{
		super(context,R.style.CustomDialogTheme);
		this.context=context;	
	}
	 @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	super.onCreate(savedInstanceState);

	setContentView(com.talnomex.vr.R.layout.place_info);
	getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
	getWindow().setGravity(Gravity.BOTTOM);
	setCanceledOnTouchOutside(true);
	
	logout=(Button)this.findViewById(com.talnomex.vr.R.id.FAM);
	edit=(Button)this.findViewById(com.talnomex.vr.R.id.action_a);
	
	int userid= PreferencesUtil.getInt("USER_ID");
	// A negative stored user id switches the logout button to a different string label.
	if (userid<0){
		logout.setText(context.getString(com.talnomex.vr.R.string.category));
	}
	
	logout.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			progressDialog = new ProgressDialog(context);
			progressDialog.show();
			progressDialog.setMessage(context.getResources().getString(com.talnomex.vr.R.string.last_name));

			String deviceToken=PreferencesUtil.getString("GCM_TOKEN");
			String serverUrl = NetworkUtils.DELETE_DEVICE+deviceToken;

			// Recorded before the request, so the callback kills this app's own process.
			pid= android.os.Process.myPid();
			WebServiceClient.doDelete(serverUrl, new WebServiceCallback(serverUrl));
		}
	});
	edit.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (Util.isLogged()){
				Intent intent = new Intent(context, EditProfileActivity.class);
				intent.putExtra("from", 1);
				// Uses the host Activity so the result returns to it; the dialog then closes
				// itself.
				context.startActivityForResult(intent, REQUEST_EDIT_PROFILE );
				dismiss();
			}
			else{
				WarningDialog.initLoginDialog(context);
			}
		}
	});
	
	}
	 /**
	  * Receives the outcome of the device DELETE request and performs the logout on either
	  * outcome.
	  */
	 private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
			ByteArrayInputStream stream=null;
			String url;
			public WebServiceCallback(String url) {
				this.url =url;
			}

			@Override
			public void onResponseReceived(byte[] responseData){
				System.err.println("logout");
				// Any exception in this block, including one from parsing, goes to onError, which
				// does the same reset but does not start StartActivity.
				try{
					JSonParser parser = new JSonParser();
					parser.isValid(responseData);
					System.err.println("device deleted");
					
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.putString("twitter_token", "");
					PreferencesUtil.putString("twitter_secret", "");
					PreferencesUtil.clearPreferences();
		
					System.err.println("logout kill");
				    Intent intent=new Intent(context, StartActivity.class);
				    // NEW_TASK with CLEAR_TASK starts StartActivity as the root of a new task and
				    // removes the existing activities.
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		            context.startActivity(intent);
		            dismiss();
		            
					// Killing the process right after starting StartActivity drops in-memory
					// state.
					android.os.Process.killProcess(pid);
				} catch (Exception e) {
					onError(e);
				}
			}

			@Override
			public void onError(Exception ex) {
				
				System.err.println("logout failed");
				// True for any non-null exception, so only a null argument skips the reset and the
				// process kill.
				if (ex instanceof Exception) {
					progressDialog.dismiss();
					
					PreferencesUtil.putInt("USER_ID", -1);	
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.putString("twitter_token", "");
					PreferencesUtil.putString("twitter_secret", "");
					PreferencesUtil.clearPreferences();
		
					System.err.println("logout kill");
					android.os.Process.killProcess(pid);
					System.err.println("logout killed");
				}
			}
		}
	 
}
