/*
 * A fragment that shows one event category as a row of buttons (about, directions, contacts,
 * floorplan, conversations) plus an avatar and an arrow image button. onCreateView inflates the
 * row, makes most buttons unclickable, shows a progress dialog and sends a GET request built from
 * categoryId. WebServiceCallback parses the response with JSonParser. On success it restores
 * clickability and swaps in directions and conversations listeners that use the parsed data. On
 * failure, onError tries the cached JSON file through readOfflineState and shows a retry dialog
 * only if that also fails. Most button taps either swap a fragment into R.id.SRC of MainActivity
 * or start a separate activity.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Calculation;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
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
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class EventInfoCategoryFragment extends SherlockFragment {

	/**
	 * Category key used three ways: appended to the request URL, passed to the parser as a string,
	 * and put into the cache file name. It stays 0 unless setCategoryId runs first.
	 */
	int categoryId;
	private ImageButton avatar, arrow;
	private Button about, directions, contacts, conversations, floorplan;
	private ProgressDialog progressDialog;
	/**
	 * Refreshed on every onResume. lPlacesMapComm reads it to decide whether the host is a
	 * MainActivity.
	 */
	Activity mainAct;
	private Bitmap placeholder;
	private FrameLayout mainSponsorLayout;

	/**
	 * Set to true before each request and back to false in onError. The retry button checks it, so
	 * a tap while a request is pending does not start a second one. The success path does not
	 * change it.
	 */
	private boolean loading = false;
	private boolean imageLoaded = false;
	/**
	 * Sent as the "sponsor_id" extra. onCreateView checks it only once, and installs the arrow
	 * listener only when it is above zero, so a later change needs the view to be recreated.
	 */
	private int mainSponsorId = -1;
	private int imgWidth = -1, imgHeight = -1;

	private boolean aboutLoaded = false;

	/**
	 * Call this before the view is created, because onCreateView calls loadData, which reads
	 * categoryId at that moment.
	 */
	public void setCategoryId(int catId) {
		this.categoryId = catId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With false, the host does not call this fragment's onCreateOptionsMenu when it builds
		// the action bar menu.
		setHasOptionsMenu(false);

		// res is declared below as a field. It must be assigned here, before the decode call that
		// uses it.
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				com.facebook.R.drawable.messenger_button_send_round_shadow);

	}

	private Resources res;

	@Override
	public void onResume() {
		super.onResume();

		// The Play services check runs on every resume, not once. Any result other than SUCCESS
		// shows the platform error dialog (request code 0) and hides the directions button until a
		// later resume succeeds.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		if (resultCode != ConnectionResult.SUCCESS) {

			GooglePlayServicesUtil.getErrorDialog(resultCode,
					getActivity(), 0).show();
			// directions is already assigned at this point, because onCreateView runs before
			// onResume in the fragment lifecycle.
			directions.setVisibility(View.GONE);
		} else
			directions.setVisibility(View.VISIBLE);

		mainAct = getActivity();

		// Turns off the custom action bar view, so this screen uses the plain title. The
		// directions handlers later read that title.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.feedback, container, false);

		aboutLoaded = false;

		avatar = (ImageButton) v
				.findViewById(R.id.element_private_conversation_avatar);

		arrow = (ImageButton) v
				.findViewById(R.id.element_private_conversation_arrow);

		mainSponsorLayout = (FrameLayout) v.findViewById(R.id.directions_info_www_header);

		if (mainSponsorId > 0) {
			arrow.setClickable(true);
			arrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(),
							EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", mainSponsorId);
					getActivity().startActivity(intent);

				}
			});
		}

		// The compose icon is decoded and drawn with a 5-pixel corner radius through ImageUtil.
		avatar.setImageBitmap(ImageUtil.getRoundedBitmap(BitmapFactory
				.decodeResource(v.getContext().getResources(),
						R.drawable.icon_compose_dark), 5.0f));

		// Both flags are cleared here. Later code, in the response handler and in
		// readOfflineState, sets only clickable back to true and leaves enabled as it is.
		arrow.setClickable(false);
		arrow.setEnabled(false);

		about = (Button) v
				.findViewById(R.id.element_private_conversation_time);
		// This listener acts only when the host is MainActivity, so in any other host the tap does
		// nothing. When contentDetails is set, it puts the about fragment into R.id.SRC under
		// back-stack name "CategoryAbout" and restyles the row. When contentDetails is null, it
		// opens EventInfoAboutActivity instead.
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();

					if (main.contentDetails != null) {

						EventInfoAboutFragment fragment = new EventInfoAboutFragment();

						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.SRC, fragment)
								.addToBackStack("CategoryAbout").commit();

						// Every button gets horizontal padding of 10dp, converted to pixels for
						// the current display, with zero top and bottom. It is applied after the
						// backgrounds because a new background drawable can replace the view's
						// padding with its own.
						int dp = 10;

						// The tapped button gets the highlighted style and the others get the
						// normal style. The same pattern repeats in each handler below, changing
						// only which button is highlighted.
						about.setBackgroundResource(R.drawable.cell_top_l_highlighted);
						directions.setBackgroundResource(R.drawable.notification_bar_highlighted);
						contacts.setBackgroundResource(R.drawable.notification_bar_highlighted);
						// Each button's background depends on whether the button after it is
						// visible. contacts changes when conversations is hidden, and
						// conversations changes when floorplan is hidden.
						if (conversations.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.no_favorites_placeholder);
						}
						if (floorplan.getVisibility() != View.VISIBLE) {
							conversations.setBackgroundResource(R.drawable.no_favorites_placeholder);
						} else {
							conversations
									.setBackgroundResource(R.drawable.notification_bar_highlighted);
						}

						about.setPadding((int) Calculation.convertDpToPixel(dp,
								getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);

						directions.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						contacts.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);
						floorplan.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						conversations.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);

					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoAboutActivity.class);
						getActivity().startActivity(intent);
					}

				}

			}
		});

		// This is the first directions listener, used before data arrives or when the response
		// lists no places. A successful parse with one or more places replaces it.
		directions = (Button) v
				.findViewById(R.id.element_private_conversation_message);

		directions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();

					if (main.contentDetails != null) {

						// The current action bar title is passed on as text, so the title must be
						// set when the button is tapped.
						main.initMapListTabs(null, true, getSherlockActivity()
								.getSupportActionBar().getTitle().toString());

						int dp = 10;

						about.setBackgroundResource(R.drawable.notification_bar_yellow);
						directions.setBackgroundResource(R.drawable.cell_single_highlighted);
						contacts.setBackgroundResource(R.drawable.notification_bar_highlighted);
						if (conversations.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.no_favorites_placeholder);
						}
						if (floorplan.getVisibility() != View.VISIBLE) {
							conversations.setBackgroundResource(R.drawable.no_favorites_placeholder);
						} else {
							conversations
									.setBackgroundResource(R.drawable.notification_bar_highlighted);
						}

						about.setPadding((int) Calculation.convertDpToPixel(dp,
								getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);

						directions.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						contacts.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);
						floorplan.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						conversations.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoMapActivity.class);
						getActivity().startActivity(intent);
					}
				}

			}
		});

		// Contacts puts the contacts fragment into R.id.SRC under "CategoryContacts". When
		// conversations is hidden, contacts is the last visible button, so it gets the bottom-edge
		// variant of its highlighted style.
		contacts = (Button) v.findViewById(R.id.ll_img_right);
		contacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();

					if (main.contentDetails != null) {

						EventInfoContactsFragment fragment = new EventInfoContactsFragment();

						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.SRC, fragment)
								.addToBackStack("CategoryContacts").commit();

						int dp = 10;

						about.setBackgroundResource(R.drawable.notification_bar_yellow);
						directions.setBackgroundResource(R.drawable.notification_bar_highlighted);
						contacts.setBackgroundResource(R.drawable.cell_single_highlighted);
						if (conversations.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.cell_bottom_r);
						}
						if (floorplan.getVisibility() != View.VISIBLE) {
							conversations.setBackgroundResource(R.drawable.no_favorites_placeholder);
						} else {
							conversations
									.setBackgroundResource(R.drawable.notification_bar_highlighted);
						}

						about.setPadding((int) Calculation.convertDpToPixel(dp,
								getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);

						directions.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						contacts.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);
						floorplan.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						conversations.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoContactsActivity.class);
						getActivity().startActivity(intent);
					}
				}

			}
		});

		// Floorplan opens ImagePinchActivity in every host and every state. It does not restyle
		// the row, and it stays clickable while loading.
		floorplan = (Button) v
				.findViewById(R.id.element_question_name);

		floorplan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ImagePinchActivity.class);
				getActivity().startActivity(intent);
			}
		});

		// Before any data arrives, conversations opens the speakers fragment with an empty list.
		// The response handler replaces this listener with one that passes the parsed speakers.
		conversations = (Button) v
				.findViewById(R.id.element_question_avatar_and_text);

		conversations.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();

					if (main.contentDetails != null) {

						int dp = 10;

						EventInfoSpeakersFragment fragment = new EventInfoSpeakersFragment();
						fragment.setSpeakers(new ArrayList<>());
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.SRC, fragment)
								.addToBackStack("CategorySpeakers").commit();

						about.setBackgroundResource(R.drawable.notification_bar_yellow);
						directions.setBackgroundResource(R.drawable.notification_bar_highlighted);
						contacts.setBackgroundResource(R.drawable.notification_bar_highlighted);
						if (conversations.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.no_favorites_placeholder);
						}
						// Here conversations is the selected button. With floorplan hidden it is
						// last in the row and takes the bottom-edge variant. Otherwise it takes
						// the single highlighted cell.
						if (floorplan.getVisibility() != View.VISIBLE) {
							conversations.setBackgroundResource(R.drawable.cell_bottom_r);
						} else {
							conversations
									.setBackgroundResource(R.drawable.cell_single_highlighted);
						}

						about.setPadding((int) Calculation.convertDpToPixel(dp,
								getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);

						directions.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						contacts.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);
						floorplan.setPadding((int) Calculation
								.convertDpToPixel(dp, getActivity()), 0,
								(int) Calculation.convertDpToPixel(dp,
										getActivity()), 0);
						conversations.setPadding((int) Calculation.convertDpToPixel(
								dp, getActivity()), 0, (int) Calculation
								.convertDpToPixel(dp, getActivity()), 0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoSponsorsActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		// Each setOnClickListener call above also makes its view clickable, so this reset has to
		// come after them. Until a response is parsed, taps on these buttons are ignored.
		// floorplan is left out, so it responds even before any data arrives.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		conversations.setClickable(false);
		arrow.setClickable(false);

		// The dialog is shown first and its message set afterwards. It stays up until the success
		// path or onError dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();

		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.fill_out_your_profile2));

		// The request starts only after every button field is assigned, because both callback
		// paths touch these views.
		loadData();

		return v;

	}

	/**
	 * Only the superclass state is saved. This fragment adds nothing to the bundle, including
	 * categoryId.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}




	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The one known item id is reported as handled with no other action. Every other item goes to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean f = false;

		switch (item.getItemId()) {
		case R.id.private_conversation_message_list:

			f = true;

			break;
		default:
			f = super.onOptionsItemSelected(item);
		}
		return f;
	}

	/**
	 * The request URL is the service prefix followed by the decimal id. For example, categoryId 7
	 * appends "7". The same string is kept in the callback so a retry requests the identical URL.
	 */
	private void loadData() {

		String req = NetworkUtils.EVENT_CATEGORY_SERVICE + categoryId;

		loading = true;
		WebServiceClient.doGet(req, new WebServiceCallback(req));

	}

	/**
	 * Each request gets its own callback instance that holds the URL it was built for. A retry
	 * creates a fresh one with the same URL.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(final byte[] response) {

			JSonParser parser = new JSonParser();

			// The parser receives the raw response bytes and the category id as a string. A null
			// result is treated the same as a network failure.
			final EventInfo eventInfo = parser.getEventInfo(response, "" + categoryId);

			// Only a parsed result makes the buttons clickable and installs the data-bound listeners.
			// Otherwise the error path dismisses the progress dialog and offers a retry.
			if (eventInfo != null) {

				// The arrow becomes clickable here, but it has a listener only if mainSponsorId
				// was positive when the view was created.
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				conversations.setClickable(true);
				arrow.setClickable(true);

				// A single place opens its details directly, several places open the map
				if (eventInfo.getPlaces().size() == 1) {
					// The first place's id goes to EventInfoPlaceFragment when contentDetails is
					// set, or into the "place_id" extra of EventInfoPlaceActivity otherwise.
					directions.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();

								if (mainA.contentDetails != null) {

									EventInfoPlaceFragment fragment = new EventInfoPlaceFragment(
											eventInfo.getPlaces().get(0).getId());

									mainA.getSupportFragmentManager()
											.beginTransaction()
											.replace(R.id.SRC, fragment)
											.addToBackStack("CategoryDirections")
											.commit();

									int dp = 10;

									about.setBackgroundResource(R.drawable.notification_bar_yellow);
									directions
											.setBackgroundResource(R.drawable.cell_single_highlighted);
									contacts.setBackgroundResource(R.drawable.notification_bar_highlighted);
									if (conversations.getVisibility() != View.VISIBLE) {
										contacts.setBackgroundResource(R.drawable.no_favorites_placeholder);
									}
									if (floorplan.getVisibility() != View.VISIBLE) {
										conversations.setBackgroundResource(R.drawable.no_favorites_placeholder);
									} else {
										conversations
												.setBackgroundResource(R.drawable.notification_bar_highlighted);
									}

									about.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);

									directions.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);
									contacts.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);
									floorplan.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);
									conversations
											.setPadding(
													(int) Calculation
															.convertDpToPixel(
																	dp,
																	getActivity()),
													0,
													(int) Calculation
															.convertDpToPixel(
																	dp,
																	getActivity()),
													0);

								} else {
									Intent intent = new Intent(getActivity(),
											EventInfoPlaceActivity.class);
									intent.putExtra("place_id", eventInfo
											.getPlaces().get(0).getId());
									startActivity(intent);
								}
							}

						}
					});
				} else if (eventInfo.getPlaces().size() > 1) {
					// With more than one place, the behaviour matches the first directions
					// listener: map list tabs, or EventInfoMapActivity. Installing it again here
					// keeps it active after the parsed data arrives.
					directions.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();

								if (mainA.contentDetails != null) {

									mainA.initMapListTabs(
											null,
											true,
											getSherlockActivity()
													.getSupportActionBar()
													.getTitle().toString());

									int dp = 10;

									about.setBackgroundResource(R.drawable.notification_bar_yellow);
									directions
											.setBackgroundResource(R.drawable.cell_single_highlighted);
									contacts.setBackgroundResource(R.drawable.notification_bar_highlighted);
									if (conversations.getVisibility() != View.VISIBLE) {
										contacts.setBackgroundResource(R.drawable.no_favorites_placeholder);
									}
									if (floorplan.getVisibility() != View.VISIBLE) {
										conversations.setBackgroundResource(R.drawable.no_favorites_placeholder);
									} else {
										conversations
												.setBackgroundResource(R.drawable.notification_bar_highlighted);
									}

									about.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);

									directions.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);
									contacts.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);
									floorplan.setPadding(
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0,
											(int) Calculation
													.convertDpToPixel(dp,
															getActivity()), 0);
									conversations
											.setPadding(
													(int) Calculation
															.convertDpToPixel(
																	dp,
																	getActivity()),
													0,
													(int) Calculation
															.convertDpToPixel(
																	dp,
																	getActivity()),
													0);

								} else {
									Intent intent = new Intent(getActivity(),
											EventInfoMapActivity.class);
									getActivity().startActivity(intent);
								}
							}

						}
					});
				}

				// The listener keeps a reference to the final eventInfo, so later taps pass this
				// response's speakers list to the fragment.
				conversations.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getActivity() instanceof MainActivity) {
							MainActivity main = (MainActivity) getActivity();
							main.clearTabs();

							if (main.contentDetails != null) {

								int dp = 10;

								EventInfoSpeakersFragment fragment = new EventInfoSpeakersFragment();
								fragment.setSpeakers(eventInfo.getSpeakers());

								main.getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.SRC, fragment)
										.addToBackStack("CategorySpeakers")
										.commit();

								about.setBackgroundResource(R.drawable.notification_bar_yellow);
								directions
										.setBackgroundResource(R.drawable.notification_bar_highlighted);
								contacts.setBackgroundResource(R.drawable.notification_bar_highlighted);
								if (conversations.getVisibility() != View.VISIBLE) {
									contacts.setBackgroundResource(R.drawable.no_favorites_placeholder);
								}
								if (floorplan.getVisibility() != View.VISIBLE) {
									conversations
											.setBackgroundResource(R.drawable.cell_bottom_r);
								} else {
									conversations
											.setBackgroundResource(R.drawable.cell_single_highlighted);
								}

								about.setPadding(
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0,
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0);

								directions.setPadding(
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0,
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0);
								contacts.setPadding(
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0,
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0);
								floorplan.setPadding(
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0,
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0);
								conversations.setPadding(
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0,
										(int) Calculation.convertDpToPixel(dp,
												getActivity()), 0);

							} else {
								Intent intent = new Intent(getActivity(),
										EventInfoSponsorsActivity.class);
								getActivity().startActivity(intent);
							}
						}
					}
				});

				// The dialog is dismissed only on a successful parse. The failure path dismisses
				// it inside onError.
				progressDialog.dismiss();
			} else {
				onError(new Exception("Event info could not be parsed"));
			}
		}

		/**
		 * The error path dismisses the dialog and tries the cached file first. The retry dialog
		 * appears only when the cache is missing or does not parse. The instanceof test is true
		 * for any non-null exception, so a null argument skips the dialog.
		 */
		@Override
		public void onError(final Exception exception) {

			loading = false;
			progressDialog.dismiss();

			if (!readOfflineState())
				if (exception instanceof Exception) {

					// The dialog is bound to the current activity, and its title, info text and
					// button labels come from string resources.
					final WarningDialog dialog = new WarningDialog(
							getActivity(), getString(R.string.done), true, true);

					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					// OK restarts the progress dialog and reissues the GET with the stored URL and
					// a new callback. If loading is still true, the tap is ignored and the dialog
					// stays open.
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
		}
	};

	// Falls back to the cached event info file; returns true when the file exists and could be parsed
	private boolean readOfflineState() {

		// The cache path is the content directory plus "/eventinfo", the id and ".json". For
		// example, categoryId 7 reads "eventinfo7.json" in that directory.
		String localFolder = null, localFile = null;
		EventInfo eventInfo = null;

		localFolder = SDCardUtil.getContentDir(App.getContext()).getPath();
		localFile = "/eventinfo" + categoryId + ".json";

		File file2 = new File(localFolder + localFile);

		if (file2.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file2);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];

				try {
					// The file is copied into memory in chunks of up to 1024 bytes until read
					// returns -1. A 2500-byte file would typically arrive as 1024, 1024 and 452
					// bytes.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				} finally {
					// The stream is closed whether or not the loop finished. If an IOException is
					// thrown mid-read, the bytes collected so far are still parsed below.
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();

				eventInfo = parser.getEventInfo(bytes, "" + categoryId);

				// Only clickability is restored here. The directions and conversations listeners
				// stay the ones installed in onCreateView, so they do not use this cached data.
				if (eventInfo != null) {

					about.setClickable(true);
					directions.setClickable(true);
					contacts.setClickable(true);
					conversations.setClickable(true);
					arrow.setClickable(true);
				}

				// Returns true only when the cached data parses. Otherwise the caller shows the
				// retry dialog.
				return eventInfo != null;
			} catch (FileNotFoundException e) {
				// A missing file at open time is logged and falls through to return false.
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Callback for a map of places. When a place is chosen it logs whether the activity is gone,
	 * then gives the place to MainActivity.setPlaceDetailsFragment, but only if mainAct, set in
	 * onResume, is a MainActivity.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {

		@Override
		public void onPlaceChosen(Place place) {

			Log.d("PLACE", "onPlaceChosen "
					+ (EventInfoCategoryFragment.this.getActivity() == null));

			new EventInfoPlaceFragment(place.getId());

			if (mainAct instanceof MainActivity) {
				Log.d("PLACE", "onPlaceChosen mainactivity ok");
				MainActivity main = (MainActivity) EventInfoCategoryFragment.this
						.getActivity();
				main.setPlaceDetailsFragment(place);

			}

		}

	};

}
