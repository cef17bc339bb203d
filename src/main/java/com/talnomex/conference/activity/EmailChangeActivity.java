/*
 * Asks the user to confirm an email address for logging in, prefilling the field with the email
 * returned by the profile service. onCreate sets up the action bar and calls readData, whose
 * callback parses a Person and fills the field. Choosing the confirm menu item checks the address
 * with isValidEmail and either passes it on to EditProfileActivity or shows a toast.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;

public class EmailChangeActivity extends SherlockActivity {

	EditText etMail;
	String pass;
	Button button;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;

		// A valid address starts EditProfileActivity with from=2, the email and socialType=1, then
		// closes this screen. An invalid one shows a toast 300 px below the top. The item is
		// consumed either way.
		case R.id.button_no_opinion:

			String mail = etMail.getText().toString();
			
			if(isValidEmail(mail)){
				Intent intent = new Intent(this, EditProfileActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("email", mail);
				intent.putExtra("socialType", 1);
				startActivity(intent);
				finish();
			}else{
				Toast toast = Toast.makeText(getApplicationContext(), "Please type your email address in a correct format", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
				toast.show();
			}
			
			return true;

		default:
			break;
		}
		return false;


	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.element_schedule_row_day);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setTitle("Log in");
		
		etMail = (EditText) findViewById(R.id.edit_profile_age);
		
		getIntent();
		// Holds null when the starting intent has no "email" extra.
		pass = getIntent().getStringExtra("email");

		 readData();
	}
	
	/**
	 * The response arrives through WebServiceCallbackRead, which fills etMail.
	 */
	private void readData(){
		String url = NetworkUtils.PROFILE_SERVICE;
		WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	public static final boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}


	// GET method 
	private class WebServiceCallbackRead implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackRead(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			System.err.println("result: " + result);
			// If no Person is parsed, the field keeps whatever the user has typed.
			if(result != null){
				etMail.setText(result.getEmail());
			}
				
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
			}
		}
	}


}
