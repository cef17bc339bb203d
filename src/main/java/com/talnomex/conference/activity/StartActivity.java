package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.ConferenceListAdapter;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The event list of the config service, where the app starts over after a log-out. Tapping an
 * event stores its settings (ConferenceListAdapter) and goes on to SplashActivity.
 */
public class StartActivity extends SherlockActivity {

	private ConferenceListAdapter adapter;
	private View noEvents;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		getSupportActionBar().setTitle(R.string.app_name);
		noEvents = findViewById(R.id.start_no_events);
		adapter = new ConferenceListAdapter(this);
		((ListView) findViewById(R.id.start_events)).setAdapter(adapter);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		loadEvents();
	}

	private void loadEvents() {
		progressDialog.show();
		WebServiceClient.doGet(NetworkUtils.CONFIG_SERVICE, new ConfigCallback());
	}

	private void showEvents(Config config) {
		List<ConfigEvent> events = config != null && config.getEventsList() != null ? config.getEventsList()
				: new ArrayList<ConfigEvent>();
		adapter.setListAdapter(events);
		adapter.notifyDataSetChanged();
		noEvents.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/** The config is cached as config.json; without a connection the cached events are listed. */
	private class ConfigCallback implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			showEvents(new JSonParser().getConfig(response));
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			Config cached = new JSonParser().getConfigFromFile();
			if (cached != null) {
				showEvents(cached);
				return;
			}
			final WarningDialog dialog = new WarningDialog(StartActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.done));
			dialog.setInfoText(getString(R.string.good));
			dialog.setOkButtonText(getString(R.string.question_count_one));
			dialog.setCancelButtonText(getString(R.string.attendee));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadEvents();
				}
			});
		}
	}
}
