/*
 * Shows a grid of gallery items fetched from the gallery service, and lets the user add a photo
 * from the camera or from picked content, uploading it to the same service. onResume and the
 * refresh menu item call loadData. loadData shows a progress dialog, sets the shared loading flag
 * and sends a GET. Its WebServiceCallback fills the adapter or shows the no-data panel. When the
 * request fails, it falls back to a cached gallery.json, and if no cache exists it offers a retry
 * dialog. Photo results arrive in onActivityResult under request codes 4 (picker) and 5 (camera),
 * and are posted with WebServiceCallbackSendPhoto, which reports the reply in a dialog or toast.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.GallerySlideActivity;
import com.talnomex.conference.adapter.GalleryAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.ImageUtil;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GalleryFragment extends SherlockFragment {

	FloatingActionsMenu fam;
	GridView grid;
	GalleryAdapter adapter;
	View main;
	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;
	/**
	 * Created only in loadData; the upload and retry callbacks reuse this instance, so loadData
	 * must have run before they show or dismiss it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Destination of the copy kept for a picked image, named after photoUrl.
	 */
	File fTakePhoto;

	String photoUrl = "";
	boolean deletePhoto = false;

	protected boolean return_data = false;
	protected boolean scale = true;
	protected boolean faceDetection = false;

	// NoData actions
	private void initNoData(View v) {
		// Must run before showNoData or hideNoData, which use these three views without null
		// checks.
		noDataLL = (LinearLayout) v
				.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

	/**
	 * showImg toggles only the image; the panel and the text are shown in both cases.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.gallery_menu, menu);
		// The refresh item's icon comes from ActionBarUtil rather than from the menu resource.
		menu.findItem(R.id.question_answers).setIcon(
				ActionBarUtil.getRefreshIcon());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		boolean ret;

		switch (item.getItemId()) {

		case R.id.action_menu_divider:
			ret = super.onOptionsItemSelected(item);
			break;

		// Refresh item; a tap while a request is pending is ignored inside loadData.
		case R.id.question_answers:
			loadData();
			ret = true;
			break;

		case android.R.id.home:
			ret = super.onOptionsItemSelected(item);
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;

		}

		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// main must be assigned before initGui, which looks up the grid through it.
		main = inflater.inflate(R.layout.event_info_list, container, false);

		fam = (FloatingActionsMenu) main
				.findViewById(R.id.element_forum_topic_time);
		initNoData(main);
		initGui();

		FloatingActionButton action_a = new FloatingActionButton(
				App.getContext());
		action_a = (FloatingActionButton) main
				.findViewById(R.id.element_forum_topic_title);

		FloatingActionButton action_b = new FloatingActionButton(
				App.getContext());
		action_b = (FloatingActionButton) main
				.findViewById(R.id.list_view_factory_user_avatar);

		// Camera button: the camera app is told to write the full image to photo.jpg in the
		// content directory, the same path onActivityResult reads for code 5.
		action_a.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				String TEMP_PHOTO_FILE = SDCardUtil
						.getContentDir(App.getContext()) + "/photo.jpg";
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(TEMP_PHOTO_FILE)));

				// Started from the fragment itself, so the result returns to onActivityResult here
				// with request code 5.
				startActivityForResult(intent, 5);
			}
		});

		action_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Picker button: accepts any image type, and the chosen Uri comes back under
				// request code 4.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

				intent.setType("image/*");
				startActivityForResult(intent, 4);

			}
		});

		return main;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Picker result: the Uri is resolved to a file path, ImageUtil supplies a rotated file
		// from it, a copy is kept under a name like tmp_contact_<millis>.jpg, and the rotated
		// file, not the copy, is uploaded.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String selectedImagePath = ImageUtil.getPath(getActivity(), uri);

			// Guardar imagen
			File srcPhoto;
			photoUrl = "tmp_contact_" + System.currentTimeMillis() + ".jpg";

			fTakePhoto = new File( SDCardUtil.getContentDir(App.getContext()), photoUrl);
			deletePhoto = false;

			srcPhoto = ImageUtil.getRotateFile(selectedImagePath);
			
			String url = NetworkUtils.GALLERY_SERVICE;
			try {
				// The copy and the upload share one try, so an IOException from the copy skips the
				// upload as well.
				copyFile(srcPhoto, fTakePhoto);

				
				 WebServiceClient.doPost(url, srcPhoto, "picture", new
				 WebServiceCallbackSendPhoto(url, srcPhoto), true);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Camera result: when the intent carries extras, the "data" bitmap is written over
		// photo.jpg as JPEG at quality 100 before the upload; otherwise the file the camera wrote
		// is uploaded as it is.
		if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
			String path = SDCardUtil.getContentDir(App.getContext()) + "/photo.jpg";
			// data can be null here because an output Uri was supplied to the camera.
			Bundle extras = data != null ? data.getExtras() : null;

			if (extras != null) {
				Bitmap yourImage = extras.getParcelable("data");

				yourImage = yourImage;

				String url = NetworkUtils.GALLERY_SERVICE;

				try {
					FileOutputStream fos = new FileOutputStream(path);
					try {
						yourImage.compress(Bitmap.CompressFormat.JPEG, 100,
								fos);
					} finally {
						fos.close();
					}

					File fl = new File(path);

					WebServiceClient.doPost(url, fl, "picture", new WebServiceCallbackSendPhoto(url, fl), true);

				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				// With an output file the camera has already written the photo to path.
				String url = NetworkUtils.GALLERY_SERVICE;
				File fl = new File(path);
				WebServiceClient.doPost(url, fl, "picture", new WebServiceCallbackSendPhoto(url, fl), true);
			}
		}
	}

	private Uri mImageCaptureUri;
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Returns null when the SD card is not mounted; otherwise returns the file in the content
	 * directory, created if missing (createNewFile leaves an existing file untouched).
	 */
	private File getTempFile() {

		File file = null;

		if (SDCardUtil.isSDMounted()) {
			file = new File(SDCardUtil.getContentDir(App.getContext()),
					TEMP_PHOTO_FILE);

			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(App.getContext(), "FILE TEMP LOCALIZED", Toast.LENGTH_LONG).show();
			}

		} else {

		}
		return file;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including the first display and each return from the camera or the
		// picker.
		loadData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	/**
	 * Guards loadData and the retry button against overlapping GETs; it is set before each request
	 * and cleared on both callback paths of WebServiceCallback.
	 */
	boolean loading = false;

	private void loadData() {

		// While a request is pending, a call does nothing, so each request gets one progress
		// dialog.
		if (!loading) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getSherlockActivity().getString(
					R.string.fill_out_your_profile2));
			progressDialog.show();
			loading = true;

			String url = NetworkUtils.GALLERY_SERVICE;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}

	}

	private void initGui() {
		grid = (GridView) main.findViewById(R.id.icon_time);
		adapter = new GalleryAdapter(grid, getActivity());
		grid.setAdapter(adapter);

		// Passes the whole adapter list and the tapped index, so GallerySlideActivity opens at
		// that item.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(getActivity(), GallerySlideActivity.class);
				i.putExtra("list", adapter.getList());
				i.putExtra("actual", position);
				getActivity().startActivity(i);
			}

		});

	}

	/**
	 * Returns true whenever gallery.json exists in the content directory, whatever it parses to.
	 * If a read fails midway, the bytes read so far are still parsed.
	 */
	private boolean readOfflineState() {
		boolean ret = false;

		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/gallery.json";

		File jsonFile = new File(filename);

		boolean retBool = jsonFile.exists();

		try {

			if (retBool) {
				// create a FileInputStream object to read from our file
				FileInputStream fis = new FileInputStream(jsonFile);

				// create a ByteArrayOutputStream to build our array
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				} finally {
					try {
						fis.close();
					} catch (IOException ex) {

					}
				}

				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				final ArrayList<GalleryItem> resultList = parser
						.getGallery(bytes);

				// Clears the flag here too, since this runs from the error callback of a load.
				loading = false;

				// A null or empty cached list still counts as handled: the grid stays as it was
				// and the no-connection text is shown.
				if (resultList != null && resultList.size() > 0) {
					adapter.setList(resultList);
					hideNoData();
				}
				else
				{
					showNoData(getString(R.string.no_conn), false);
				}

				ret = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/* Servicio al querer hacer refresh */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		/**
		 * Kept so the retry button can send the same GET again.
		 */
		String url;

		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] data) {
			// The flag is cleared first, so a refresh can follow at once. A valid but empty reply
			// shows the empty-gallery message; an invalid reply shows only a toast and leaves the
			// grid unchanged.
			loading = false;
			JSonParser parser = new JSonParser();

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (parser.isValid(data)) {
				final ArrayList<GalleryItem> resultList = parser
						.getGallery(data);

				if (resultList != null && resultList.size() > 0) {
					adapter.setList(resultList);
					hideNoData();
				}
				else
				{
					showNoData(getString(R.string.no_calendar_app), false);
				}

			} else {
				ConnectionError error = parser.getError(data);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void onError(Exception ex) {
			LogUtil.logD("WebServiceCallback on error");
			loading = false;
			if (ex instanceof Exception) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();

				}

				// Falls back to the cached JSON; the retry dialog appears only when no cache file
				// exists.
				if (!readOfflineState()) {
					final WarningDialog dialog = new WarningDialog(
							getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The retry shows the same progress dialog again and builds a fresh
							// callback for the same url; if a load is already pending, the tap
							// does nothing and the dialog stays open.
							if (!loading) {

								loading = true;

								progressDialog.show();
								WebServiceClient.doGet(url,
										new WebServiceCallback(url));
								dialog.dismiss();

							}

						}
					});

				}

			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns a count of zero or less; FileOutputStream
	 * creates dst or truncates it.
	 */
	public void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online; with no active network the result
		// is false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Reports the outcome of one upload: a confirmation dialog with a single OK button on a valid
	 * reply, a toast otherwise.
	 */
	class WebServiceCallbackSendPhoto implements WebServiceClient.IWebserviceCallback {

		String url;
		File file;

		public WebServiceCallbackSendPhoto(String url, File filePhoto) {
			super();
			this.url = url;
			this.file = filePhoto;
		}

		@Override
		public void onResponseReceived(byte[] data) {
			JSonParser parser = new JSonParser();

			// Apago la barra de carga
			progressDialog.dismiss();

			// An invalid response shows the parser's error message instead of the confirmation
			// dialog.
			if (!parser.isValid(data)) {
				ConnectionError error = parser.getError(data);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT)
						.show();
				return;
			}

			final WarningDialog dialog = new WarningDialog(getActivity(),
					getString(R.string.panelists), true, false);
			dialog.show();
			dialog.setTitle(getString(R.string.panelists));
			dialog.setInfoText(getString(R.string.panelists_));

			dialog.setOkButtonText(getString(R.string.no_people));

			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		@Override
		public void onError(Exception ex) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(getActivity(), getString(R.string.no_conn), Toast.LENGTH_SHORT)
					.show();
		}
	}

}
