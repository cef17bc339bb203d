/*
 * Shows an event-information button bar and routes each tap either to a fragment swapped into
 * MainActivity's detail container or, when that activity has no detail pane, to a separate
 * activity. onCreateView wires the buttons, makes most of them unclickable, shows a progress
 * dialog and calls loadData. loadData's WebServiceCallback unlocks the buttons once a response
 * parses, may open the about pane, rewires directions by the number of places and records the main
 * sponsor id. On failure, onError tries a cached JSON file and offers a retry dialog only when
 * that also fails. The field selected records which pane is open, so a repeat tap on the same
 * button does not reload it.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.facebook.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoContactsActivity;
import com.talnomex.conference.activity.EventInfoMapActivity;
import com.talnomex.conference.activity.EventInfoPlaceActivity;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivity;
import com.talnomex.conference.activity.ImagePinchActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class EventInfoFragment extends SherlockFragment {
	private Button directions;
	private Button about;
	private Button contacts;
	private Resources res;
	private Bitmap placeholder;
	private Button sponsors;
	private Button exhibitors;
	private Button floorplan;
	private ProgressDialog progressDialog;
	/**
	 * True while a request is in flight; the retry button checks it so several taps start only one
	 * request, and onError clears it.
	 */
	private boolean loading = false;
	private boolean imageLoaded = false;
	/**
	 * Stays -1 until onResponseReceived finds a sponsor flagged as main. Only onCreateView reads
	 * it, so the sponsor click listener is attached only to a view built after an earlier response
	 * on this same instance.
	 */
	private int mainSponsorId = -1;
	private ImageButton avatar;
	private ImageButton mainSponsor;
	private FrameLayout mainSponsorLayout;
	private int imgWidth = -1;
	private int imgHeight = -1;
	/**
	 * Set once the about fragment has been placed for the current view, and reset in onCreateView,
	 * so the callback does not place it a second time.
	 */
	private boolean aboutLoaded=false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no options menu registered, the framework does not dispatch menu creation or item
		// clicks to this fragment.
		setHasOptionsMenu(false);
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.messenger_button_send_round_shadow);

	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so directions is already assigned here. Without Play
		// Services the directions button is hidden and the system error dialog is shown with
		// request code 0. It is made visible again on a later resume once the check returns
		// SUCCESS.
		int playservice = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());

		if (playservice != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(playservice, getActivity(),
					0).show();
			directions.setVisibility(View.GONE);
		} else
			directions.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(com.talnomex.vr.R.layout.feedback, container,
				false);
		// Reset for every new view, so the about pane may be placed again in the fresh layout.
		aboutLoaded=false;

		avatar = (ImageButton) rootView
				.findViewById(com.talnomex.vr.R.id.element_private_conversation_avatar);
		mainSponsor = (ImageButton) rootView
				.findViewById(com.talnomex.vr.R.id.element_private_conversation_arrow);
		mainSponsorLayout=(FrameLayout) rootView.findViewById(com.talnomex.vr.R.id.directions_info_www_header);
		// mainSponsorId is only written by onResponseReceived, so on a first view this check fails
		// and the button gets no listener.
		if (mainSponsorId > 0) {
		mainSponsor.setClickable(true);
			mainSponsor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(getActivity(),
							EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", mainSponsorId);
					getActivity().startActivity(intent);
					
				}
			});
	
		}

		ImageView imgTv = (ImageView) rootView
				.findViewById(com.talnomex.vr.R.id.element_private_conversation_name);
		// Setting a click listener makes a view clickable again, so the sponsor button is locked
		// here, after the listener. It stays disabled until onResponseReceived enables it.
		mainSponsor.setClickable(false);
		mainSponsor.setEnabled(false);
		
		about = (Button) rootView
				.findViewById(com.talnomex.vr.R.id.element_private_conversation_time);
		// In a MainActivity with a detail pane, the about pane opens at once when App already
		// holds event info. Setting aboutLoaded and selected to 1 keeps the callback from
		// replacing it again.
		if (getActivity() instanceof MainActivity) {
			MainActivity main = (MainActivity) getActivity();
			main.clearTabs();
	if (main.contentDetails != null)	
{
				
				if(App.getEventInfo()!=null && selected!=1){
				EventInfoAboutFragment aboutF = new EventInfoAboutFragment();
				FragmentTransaction transaction = main
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(com.talnomex.vr.R.id.SRC, aboutF);
				transaction.commit();
				aboutLoaded=true;
				
                about.setBackgroundResource(com.talnomex.vr.R.drawable.cell_top_l_highlighted);
				// Padding is reapplied after each background change, because setting a background
				// drawable can replace a view's padding with the drawable's own.
				setButtonPaddings();
				selected=1;
				}
			}
		
			
			
		}
		// Selection codes used by all listeners: 1 about, 2 directions, 3 contacts, 4 sponsors, 5
		// exhibitors; -1 means nothing is selected yet.
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// When the host is not a MainActivity, this tap does nothing; without a detail
				// pane it starts EventInfoAboutActivity instead.
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
							if (main.contentDetails != null) {
								if(selected != 1){
						EventInfoAboutFragment aboutF = new EventInfoAboutFragment();
						FragmentTransaction transaction = main
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(com.talnomex.vr.R.id.SRC, aboutF);

						transaction.commit();

						// Later statements override earlier ones. For example, with exhibitors
						// hidden and floorplan visible, sponsors is first given the placeholder
						// drawable at the exhibitors check, then reset to the highlighted-bar
						// drawable in the final else branch.
						about.setBackgroundResource(com.talnomex.vr.R.drawable.cell_top_l_highlighted);
						directions.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						
						contacts.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						if(exhibitors.getVisibility()!=View.VISIBLE)
						sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
						if(sponsors.getVisibility()!=View.VISIBLE)
						contacts.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
						if(floorplan.getVisibility() != View.VISIBLE){
							
							if(exhibitors.getVisibility()!=View.VISIBLE)
								sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
							else
							exhibitors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
						}else{
							sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);	
							exhibitors
							.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						}
						// Must follow every background change above; otherwise the drawables'
						// padding would stay on the buttons.
						setButtonPaddings();
						selected = 1;
							}
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoAboutActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		directions = (Button) rootView
				.findViewById(com.talnomex.vr.R.id.element_private_conversation_message);
		// This listener applies until a response arrives; onResponseReceived replaces it when the
		// event has one place or more than one.
		directions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null) {
						if(selected != 2){
							// Unlike the other buttons, this one does not call clearTabs. It asks
							// MainActivity for map and list tabs and passes lPlacesMapComm, so a
							// chosen place comes back through onPlaceChosen.
							main.initMapListTabs(lPlacesMapComm, true);
							
						
							about.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_yellow);
							directions.setBackgroundResource(com.talnomex.vr.R.drawable.cell_single_highlighted);
							
							contacts.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
							if(exhibitors.getVisibility()!=View.VISIBLE)
							sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
							if(sponsors.getVisibility()!=View.VISIBLE)
							contacts.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
							if(floorplan.getVisibility() != View.VISIBLE){
								
								if(exhibitors.getVisibility()!=View.VISIBLE)
									sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
								else
								exhibitors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
							}else{
								sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);	
								exhibitors
								.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
							}
							setButtonPaddings();
							selected = 2;
						}
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoMapActivity.class);
						getActivity().startActivity(intent);
					}
				}

			}
		});
		// The contacts, sponsors and exhibitors handlers follow the same pattern as about: replace
		// the detail pane with their fragment, or start their activity when there is no detail
		// pane.
		contacts = (Button) rootView.findViewById(com.talnomex.vr.R.id.ll_img_right);
		contacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if(selected != 3){
						EventInfoContactsFragment contactsF = new EventInfoContactsFragment();
						FragmentTransaction transaction = main
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(com.talnomex.vr.R.id.SRC, contactsF);
						transaction.commit();
						about.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_yellow);
						directions.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						contacts.setBackgroundResource(com.talnomex.vr.R.drawable.cell_single_highlighted);
						if(exhibitors.getVisibility()!=View.VISIBLE)
						sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
						// When sponsors is hidden, contacts is the last button in the bar. Here it
						// gets cell_bottom_r, which overrides the highlight set just above.
						if(sponsors.getVisibility()!=View.VISIBLE)
						contacts.setBackgroundResource(com.talnomex.vr.R.drawable.cell_bottom_r);
						if(floorplan.getVisibility() != View.VISIBLE){
							
							if(exhibitors.getVisibility()!=View.VISIBLE)
								sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
							else
							exhibitors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
						}else{
							sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);	
							exhibitors
							.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						}
						setButtonPaddings();
						selected = 3;
						}
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoContactsActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		floorplan = (Button) rootView
				.findViewById(com.talnomex.vr.R.id.element_question_name);
		// The floor plan button always starts ImagePinchActivity, whatever the host or the load
		// state. It is also left out of the clickable lock further down.
		floorplan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
						Intent intent = new Intent(getActivity(),
								ImagePinchActivity.class);
						getActivity().startActivity(intent);
					
				
			}
		});

		
		sponsors = (Button) rootView
				.findViewById(com.talnomex.vr.R.id.element_question_avatar_and_text);
		sponsors.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if(selected != 4){
						EventInfoSponsorsFragment sponsorsF = new EventInfoSponsorsFragment();
						// Sponsors and exhibitors share one fragment class and differ only by
						// group id: 0 here and 1 for exhibitors. The same value goes into the
						// "groupId" extra on the activity path.
						sponsorsF.setGroupId(0);
						FragmentTransaction transaction = main
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(com.talnomex.vr.R.id.SRC, sponsorsF);
						transaction.commit();
						about.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_yellow);
						directions.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						contacts.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						if(exhibitors.getVisibility()!=View.VISIBLE)
						sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.cell_bottom_r);
						if(sponsors.getVisibility()!=View.VISIBLE)
						contacts.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
						if(floorplan.getVisibility() != View.VISIBLE){
							
							if(exhibitors.getVisibility()!=View.VISIBLE)
								sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.cell_bottom_r);
							else
							exhibitors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
						}else{
							// When floorplan is visible this overrides the cell_bottom_r chosen at
							// the exhibitors check. So with exhibitors hidden, sponsors still ends
							// up with the single-highlight drawable.
							sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.cell_single_highlighted);	
							exhibitors
							.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
						}
						setButtonPaddings();
						selected = 4;
						}
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoSponsorsActivity.class);
						intent.putExtra("groupId", 0);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		exhibitors = (Button) rootView
				.findViewById(com.talnomex.vr.R.id.element_question_avatar);
		exhibitors.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

					
					if (getActivity() instanceof MainActivity) {
						MainActivity main = (MainActivity) getActivity();
						main.clearTabs();
						if (main.contentDetails != null) {
							if(selected != 5){
							EventInfoSponsorsFragment sponsorsF = new EventInfoSponsorsFragment();
							sponsorsF.setGroupId(1);
							FragmentTransaction transaction = main
									.getSupportFragmentManager()
									.beginTransaction()
									.replace(com.talnomex.vr.R.id.SRC, sponsorsF);
							transaction.commit();
							about.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_yellow);
							directions.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
							contacts.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
							if(exhibitors.getVisibility()!=View.VISIBLE)
							sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.cell_bottom_r);
							if(sponsors.getVisibility()!=View.VISIBLE)
							contacts.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
							if(floorplan.getVisibility() != View.VISIBLE){
								
								if(exhibitors.getVisibility()!=View.VISIBLE)
									sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
								else
								exhibitors.setBackgroundResource(com.talnomex.vr.R.drawable.cell_bottom_r);
							}else{
								sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);	
								exhibitors
								.setBackgroundResource(com.talnomex.vr.R.drawable.cell_single_highlighted);
							}
							setButtonPaddings();
							selected = 5;
							}
						} else {
							Intent intent = new Intent(getActivity(),
									EventInfoSponsorsActivity.class);
							intent.putExtra("groupId", 1);
							getActivity().startActivity(intent);
						}
						
					}
				
			}
		});

		// Buttons stay inactive until the event info has been loaded
		about.setClickable(false);
		// These calls must come after the setOnClickListener calls above, since setting a listener
		// makes a view clickable again. Floorplan is not in this list.
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		exhibitors.setClickable(false);
		mainSponsor.setClickable(false);

		// The dialog is dismissed only at the end of a successful onResponseReceived or at the
		// start of onError.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(
				com.talnomex.vr.R.string.fill_out_your_profile2));
		// The request is asynchronous; the buttons stay unclickable until its callback runs.
		loadData();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This menu id is consumed without any action; every other id goes to the superclass.
		switch (item.getItemId()) {

		case com.talnomex.vr.R.id.private_conversation_message_list:

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * The directions listeners pass this object to initMapListTabs, so a place picked on the map
	 * or list reaches MainActivity.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
		
		@Override
		public void onPlaceChosen(Place l) {
			EventInfoPlaceFragment detailsF = new EventInfoPlaceFragment(l.getId());
			// The chosen place is forwarded only when the host is MainActivity; otherwise the
			// choice has no effect.
			if (getActivity() instanceof MainActivity) {
				MainActivity main = (MainActivity) getActivity();
				main.setPlaceDetailsFragment(l);
			}
		
		}
	};
/**
 * Holds one of the selection codes listed at the about listener. It is not reset in onCreateView,
 * so a recreated view keeps the previous selection.
 */
int selected=-1;
	private void loadData() {

		// The stored version is read but the request always uses version 1
		int version = 1;
		if (PreferencesUtil
				.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT)
			PreferencesUtil
					.getInt("EVENT_INFO_VERSION");

		// The url is stored in the callback so the retry dialog can resend exactly the same
		// request.
		String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + version;
		loading = true;
		WebServiceClient.doGet(url,
				new WebServiceCallback(url));
	}

	// Reads the cached event info file; returns true if the file could be parsed
	private boolean readOfflineState() {
		// The cache file lives in the content directory reported by SDCardUtil.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo.json";
		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The file is copied into memory in 1024-byte chunks until read returns -1.
				byte[] buf = new byte[1024];
				try {
					int readNum;
					while ((readNum = fis.read(buf)) != -1) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException e) {
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				// If a read failed midway, the bytes gathered so far are still handed to the
				// parser.
				byte[] bytesRead = bos.toByteArray();
				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(bytesRead);

				// This path only restores clickability. It does not enable the sponsor button,
				// rewire directions, open the about pane or pick a main sponsor; only
				// onResponseReceived does those.
				if (eventInfo != null) {
					about.setClickable(true);
					directions.setClickable(true);
					contacts.setClickable(true);
					sponsors.setClickable(true);
					exhibitors.setClickable(true);
					mainSponsor.setClickable(true);
				}

				// Returns true only when the cached file parses, and this suppresses the retry
				// dialog in onError.
				return eventInfo != null;
			} catch (FileNotFoundException e) {
				// If the file disappears between the exists check and opening it, the method falls
				// through and returns false.
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Each request or retry gets a new instance of this class bound to the same url.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		public WebServiceCallback(String url){
			this.url=url;
		}
	
	@Override
	public void onResponseReceived(byte[] response) {

		JSonParser parser = new JSonParser();
		final EventInfo eventInfo = parser.getEventInfo(response);
		// A response that does not parse goes through onError, so the cached-file fallback and the
		// retry dialog also cover malformed data.
		if (eventInfo == null) {
			onError(new Exception());
			return;
		}
				
			if (eventInfo != null) {
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				exhibitors.setClickable(true);
				mainSponsor.setClickable(true);
				// setEnabled is needed as well as setClickable, because onCreateView disabled the
				// sponsor button.
				mainSponsor.setEnabled(true);
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();

					if (main.contentDetails != null) {
						// Skipped when onCreateView already placed the about pane or the user
						// already selected it, so the pane is not replaced under them.
						if(App.getEventInfo()!=null && !aboutLoaded && selected!=1){
						EventInfoAboutFragment aboutF = new EventInfoAboutFragment();
						FragmentTransaction transaction = main
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(com.talnomex.vr.R.id.SRC, aboutF);
						
						transaction.commit();
						aboutLoaded=true;
						
						about.setBackgroundResource(com.talnomex.vr.R.drawable.cell_top_l_highlighted);
						setButtonPaddings();
						selected=1;
						}
					}

				}
				// With exactly one place, directions opens that place's details directly. With
				// more than one, it opens the map and list tabs. With none, the listener set in
				// onCreateView is kept.
				if (eventInfo.getPlaces().size() == 1) {
					directions.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							if (getActivity()instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									if(selected != 2){
									EventInfoPlaceFragment detailsF = new EventInfoPlaceFragment(
											eventInfo.getPlaces().get(0)
													.getId());
									FragmentTransaction transaction = mainA
											.getSupportFragmentManager()
											.beginTransaction()
											.replace(com.talnomex.vr.R.id.SRC, detailsF);
									transaction.commit();
									about.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_yellow);
									directions.setBackgroundResource(com.talnomex.vr.R.drawable.cell_single_highlighted);
									contacts.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
									if(exhibitors.getVisibility()!=View.VISIBLE)
									sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
									if(sponsors.getVisibility()!=View.VISIBLE)
									contacts.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
									if(floorplan.getVisibility() != View.VISIBLE){
										
										if(exhibitors.getVisibility()!=View.VISIBLE)
											sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
										else
										exhibitors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
									}else{
										sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);	
										exhibitors
										.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
									}
									setButtonPaddings();
									selected = 2;
									}

								} else {
									Intent intent = new Intent(
											getActivity(),
											EventInfoPlaceActivity.class);
									// The single place's id is passed as "place_id" so
									// EventInfoPlaceActivity can show it without a map.
									intent.putExtra("place_id", eventInfo
											.getPlaces().get(0).getId());
									startActivity(intent);
								}
							}
						}
						
					});

				} else if (eventInfo.getPlaces().size() > 1) {
					directions.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									if(selected != 2){
										// Same map and list path as the onCreateView listener, now
										// attached only once the response lists several places.
										mainA.initMapListTabs(lPlacesMapComm, true);	
									
										about.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_yellow);
										directions.setBackgroundResource(com.talnomex.vr.R.drawable.cell_single_highlighted);
										
										contacts.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
										if(exhibitors.getVisibility()!=View.VISIBLE)
										sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
										if(sponsors.getVisibility()!=View.VISIBLE)
										contacts.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
										if(floorplan.getVisibility() != View.VISIBLE){
											
											if(exhibitors.getVisibility()!=View.VISIBLE)
												sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
											else
											exhibitors.setBackgroundResource(com.talnomex.vr.R.drawable.no_favorites_placeholder);
										}else{
											sponsors.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);	
											exhibitors
											.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_highlighted);
										}
										setButtonPaddings();
										selected = 2;
										}
								} else {
									Intent intent = new Intent(
											getActivity(),
											EventInfoMapActivity.class);
									getActivity().startActivity(intent);
								}
							}
						}
					});

				}

				// The lead sponsors come as nested lists. The last sponsor with a positive main
				// flag wins: with flagged ids 7 and then 9, mainSponsorId ends as 9.
				for (List<Sponsor> sponsorList : eventInfo.getLeadSponsors()) {
					for (Sponsor s : sponsorList) {
						if (s.getIsMain() > 0)
							mainSponsorId = s.getId();

					}
				}

				// Reached only on the success path; a null parse returns earlier through onError,
				// which dismisses the dialog itself.
				progressDialog.dismiss();
			
		}

	}

	@Override
	public void onError(Exception exception) {
		// Clearing loading lets the retry button below start a new request.
		loading = false;
		progressDialog.dismiss();
		// The retry dialog only appears when no cached file could be parsed.
		if (!readOfflineState())
			if (exception instanceof Exception) {

				final WarningDialog dialog = new WarningDialog(
						getActivity(), getString(com.talnomex.vr.R.string.done), true, true);
				dialog.show();
				dialog.setTitle(getString(com.talnomex.vr.R.string.done));
				dialog.setInfoText(getString(com.talnomex.vr.R.string.good));
				dialog.setOkButtonText(getString(com.talnomex.vr.R.string.question_count_one));
				dialog.setCancelButtonText((getString(com.talnomex.vr.R.string.attendee)));

				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {

						// If a retry is already running, the tap is ignored and the dialog stays
						// open.
						if (!loading) {
							loading = true;
							progressDialog.show();
							// The retry reuses the stored url with a new callback, so a success or
							// failure runs the same handling again.
							WebServiceClient.doGet(url,
									new WebServiceCallback(url));
							dialog.dismiss();
						}

					}
				});

			}
	}

}

	/**
	 * Reapplies 10 dp of left and right padding and zero vertical padding after backgrounds
	 * change. It is called only from click handlers and callbacks.
	 */
	public void setButtonPaddings() {
		// Each button is checked for null so the method does nothing for views that have not been
		// assigned yet; getActivity() must still return an attached activity.
		if(about!=null)
		about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
		if(directions!=null)
		directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
		if(contacts!=null)
		contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
		if(sponsors!=null)
		sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
		if(floorplan!=null)
		floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
		if(exhibitors!=null)
		exhibitors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);

	}

}
