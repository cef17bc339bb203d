/*
 * A screen where the user types an email address and asks the server to send a password reminder
 * to it. A text watcher re-checks the address after every edit, sets menuHide and invalidates the
 * options menu, so onCreateOptionsMenu rebuilds it with the send item shown only while the address
 * is valid. Choosing that item runs resetPassword, which checks the address again before sendData
 * shows a progress dialog and posts the address with WebServiceClient. WebServiceCallback then
 * dismisses the dialog and shows a confirmation that closes the screen, a toast, or a retry dialog
 * that posts the same request again.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends SherlockActivity {

	/**
	 * Created in sendData and shared with WebServiceCallback, which dismisses it on each result
	 * and shows the same instance again when the user retries.
	 */
	private ProgressDialog progressDialog;
	EditText email;
	/**
	 * Starts true, so the send item stays hidden until the watcher sees a valid address.
	 */
	boolean menuHide=true;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This runs again after every invalidateOptionsMenu call, and the menu is inflated fresh
		// each time, so the send item's visibility always comes from the current menuHide.
		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		if(menuHide){
			(menu.findItem(R.id.button_no_opinion)).setVisible(false);
		}
		else{
			(menu.findItem(R.id.button_no_opinion)).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; every other size is locked to portrait.
		if(Util.isIfXlarge()){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    	else{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		// ActionBarUtil.setTheme runs before THEME is read, and both run before super.onCreate and
		// setContentView so the inflated views get that theme.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_row);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(R.string.questions);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		// initGui looks up the email field, so it must run after setContentView.
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Reset password view");
		
	}
	
	 @Override
     protected void onStart() {
          super.onStart();
          // Opens the analytics session that onStop closes, so one session spans each visible
          // period of the screen.
          FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
     }
     @Override
     protected void onStop() {
          super.onStop();
          FlurryAgent.onEndSession(this);
     }
	
	private void initGui(){
		
		email = (EditText) findViewById(R.id.feedback_stars5);
				email.addTextChangedListener(new TextWatcher(){
		            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		            public void onTextChanged(CharSequence s, int start, int before, int count){}
		            // Runs after every edit, so the menu always follows the current text: for
		            // example, deleting the last character of a valid address hides the send item
		            // again.
		            @SuppressLint("NewApi") public void afterTextChanged(Editable editable){
		                if(EmailChangeActivity.isValidEmail(email.getText())){
		                	menuHide=false;
		            		invalidateOptionsMenu();
		                }
		                else{
		                	menuHide=true;
		                	invalidateOptionsMenu();
		                }
		            }
		        });
		email.requestFocus();
		// The keyboard is requested 200 ms later rather than at once, after the focus request
		// above has been made.
		email.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(email, 0);
			}
		}, 200);
		
	}
	
	/**
	 * Home and action_menu_divider both close the screen and fall through to return false; only
	 * the send item reports the selection as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;
		case R.id.button_no_opinion:
				resetPassword();
			return true;
			
		default:
			break;
		}
		return false;
	}

	
	public void resetPassword(){
		// The address is validated again at send time, and an invalid one only produces a toast.
		if(EmailChangeActivity.isValidEmail(email.getText())){
			sendData();
		}
		else{
			Toast.makeText(this, "Fill in email field", Toast.LENGTH_LONG).show();
		}
	}
	
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * The post is asynchronous: this method returns at once, and the progress dialog stays up
	 * until WebServiceCallback dismisses it.
	 */
	private void sendData(){
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.age));
		
		String url = NetworkUtils.PW_REMIND_SERVICE;
		
		Map<String, String> params = new HashMap<String, String>();
        params.put("email", email.getText().toString());
        WebServiceClient.doPost(url, params, new WebServiceCallback(url));
		
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}


		public void onResponseReceived(byte[] response) {
			// The screen was left while the request ran: no window is left to show a dialog on.
			if (isFinishing()) return;
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// The parser's validity check on the raw response bytes picks the branch: a
			// confirmation dialog on success, otherwise a short toast.
			if (parser.isValid(response)) {
				final WarningDialog wDialog=new WarningDialog(ResetPasswordActivity.this,getString(R.string.cannot_sign_in_with_this_linkedin_account_),true,false);
				wDialog.show();
            	wDialog.setTitle(getString(R.string.open_in_maps));
            	wDialog.setOkButtonText(getString(R.string.general));
            
            	// The screen closes only once the user confirms the dialog, not as soon as the
            	// response arrives.
            	wDialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						wDialog.dismiss();
						finish();
						
					}
				});
            	
			} else {
				Toast.makeText(ResetPasswordActivity.this, R.string.updating_account_, Toast.LENGTH_SHORT).show();
			}
		}


		/**
		 * Shows a dialog whose Reload button sends the request again.
		 */
		public void onError(Exception exception) {
			if (isFinishing()) return;
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog=new WarningDialog(ResetPasswordActivity.this, "Error", true, true);
		    	dialog.show();
		        dialog.setTitle("Error");
		        dialog.setInfoText("Internet connection error");
		    	dialog.setOkButtonText("Reload");
		    	dialog.setCancelButtonText("Cancel");
		    	dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The retry reads the email field's current text and uses a new callback,
						// so the whole result handling repeats with the same progress dialog.
						progressDialog.show();
						String url = NetworkUtils.PW_REMIND_SERVICE;
						Map<String, String> params = new HashMap<String, String>();
						params.put("email", email.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

}
