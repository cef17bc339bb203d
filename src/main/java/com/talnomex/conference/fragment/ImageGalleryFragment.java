/*
 * Shows one gallery image in a zoomable view with its vote count, and lets the user vote, share or
 * save it. setItem must be called before the view is built, because onCreateView reads the item's
 * image path, votes and voted flag. A tap on the vote area posts to the gallery like endpoint.
 * WebServiceCallback then reads the reply, flips the item's voted flag, adjusts its count and
 * resizes the count badge, or offers a retry dialog on failure. The progressDialog field is shared
 * by the click handlers and the callback: it is created lazily and dismissed when a reply or an
 * error arrives.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.TouchImageView;
import com.talnomex.conference.App;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class ImageGalleryFragment extends Fragment {

	TextView votes, voteText, title;
	LinearLayout votesLayout;
	View voteLayout;
	LinearLayout shareLayout;
	LinearLayout saveLayout;
	GalleryItem item;
	TouchImageView imgView;
	ProgressBar progress;

	/**
	 * Created on the first vote tap and reused afterwards, so the callback dismisses the same
	 * instance that the click showed.
	 */
	private ProgressDialog progressDialog;

	public ImageGalleryFragment() {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home navigation closes the whole hosting activity, and returning true consumes every
		// menu item, not only home.
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.event_info_contacts, container,
				false);

		imgView = (TouchImageView) v.findViewById(R.id.msg_bg_color);
		// Caps pinch zoom at five times the fitted size.
		imgView.setMaxZoom(5);
		progress = (ProgressBar) v.findViewById(R.id.element_private_message_author);

		Color.parseColor(Customization.getActionbarBackground());

		v.findViewById(R.id.element_private_message_text_layout).setBackgroundColor(Color.argb(255,0,0,0));

		// The spinner stays visible until the load listener reports a real image rather than the
		// placeholder.
		progress.setVisibility(View.VISIBLE);

		Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.common_plus_signin_btn_text_dark_focused);
		// The item must already be set through setItem; a null item throws here.
		String url = "http://i3.photos.example/" + item.image;

		ImageManager.getInstance().getImage(imgView, url, 0, placeholder,
                false, new ImageManager.OnImageLoadedListener() {

					@Override
					public void onImageLoaded(boolean placeholder) {
						// The listener can fire with the placeholder first, so only a real image
						// hides the spinner.
						if (!placeholder)
							progress.setVisibility(View.GONE);
					}
				});

		votes = (TextView) v.findViewById(R.id.element_private_message_time);
		votesLayout = (LinearLayout) v
				.findViewById(R.id.element_private_message_text);
		voteText = (TextView) v.findViewById(R.id.element_forum_topic_arrow);
		voteLayout = v.findViewById(R.id.element_forum_topic_avatar);
		shareLayout = (LinearLayout) v
				.findViewById(R.id.element_forum_topic_author);
		saveLayout = (LinearLayout) v.findViewById(R.id.icon_users);

		votes.setText(item.votes + "");

		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		// The badge has three tiers: more than 50 votes gives 60dp and green, 21 to 50 gives 50dp
		// and purple, and 20 or fewer gives 40dp in the action bar colour. Because the tests are
		// strict, exactly 50 votes falls in the middle tier.
		if (item.votes > 50) {
			oval.getPaint().setColor(Color.parseColor("#20890B"));
			votesLayout.getLayoutParams().width = (int) Calculation
					.convertDpToPixel(60, App.getContext());
			votesLayout.getLayoutParams().height = (int) Calculation
					.convertDpToPixel(60, App.getContext());

		} else if (item.votes > 20) {
			oval.getPaint().setColor(Color.parseColor("#790A9A"));
			votesLayout.getLayoutParams().width = (int) Calculation
					.convertDpToPixel(50, App.getContext());
			votesLayout.getLayoutParams().height = (int) Calculation
					.convertDpToPixel(50, App.getContext());
		} else {
			oval.getPaint().setColor(
					Color.parseColor(Customization.getActionbarBackground()));
			votesLayout.getLayoutParams().width = (int) Calculation
					.convertDpToPixel(40, App.getContext());
			votesLayout.getLayoutParams().height = (int) Calculation
					.convertDpToPixel(40, App.getContext());
		}

		oval.getPaint().setStyle(Paint.Style.FILL);
		oval.getPaint().setAntiAlias(true);
		votesLayout.setBackground(oval);

		// One of two strings is chosen by the voted flag, and the callback later sets the same
		// pair.
		if (item.voted) {
			voteText.setText(getString(R.string.internet_connection_error));
		} else {
			voteText.setText(getString(R.string.info_title));
		}

		voteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getActivity().getString(
							R.string.search));
				}

				// The guard keeps a second tap from calling show on a dialog that is already
				// visible.
				if (!progressDialog.isShowing())
					progressDialog.show();

				// Every tap posts to the same endpoint. The server's reply, not the tap, decides
				// whether the vote counts as added or removed.
				String url = NetworkUtils.GALLERY_SERVICE + "/like/" + item.id;
				WebServiceClient.doPost(url, new HashMap(),
                        new WebServiceCallback(url));
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.setType("image/*");

				// The cast requires the view's drawable to be a BitmapDrawable; any other drawable
				// throws ClassCastException.
				BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				// insertImage writes the bitmap into the shared media store, titled with the item
				// id. It returns a content URI string, or null on failure, in which case nothing
				// is shared.
				String pathofBmp = MediaStore.Images.Media.insertImage(
						getActivity().getContentResolver(), bitmap, item.id
						+ "", null);
				if (pathofBmp == null)
					return;
				Uri bmpUri = Uri.parse(pathofBmp);

				shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

				startActivity(shareIntent);
			}
		});

		saveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The image is written as the item id plus .jpg in the public Downloads folder, so
				// saving the same item again overwrites the earlier file.
				File file = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						item.id + ".jpg");

				BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
				Bitmap bitmap = drawable.getBitmap();

				try {
					FileOutputStream out = new FileOutputStream(file);
					// Quality 100 is the highest JPEG setting, chosen because the image is being
					// re-encoded from the displayed bitmap.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();

					// Scanning registers the new file with the media store so gallery apps list
					// it. The intent after it opens the external images collection.
					MediaScannerConnection.scanFile(getActivity(),
							new String[] { file.getPath() },
							new String[] { "image/jpeg" }, null);

					Intent intent = new Intent(Intent.ACTION_VIEW,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivity(intent);

				} catch (IOException e) {
					// An I/O failure is only logged, and the user gets no message.
					e.printStackTrace();
				}
			}
		});

		return v;

	}

	/**
	 * The fragment keeps this reference and changes votes and voted on it in place, so the
	 * caller's object sees those updates.
	 */
	public void setItem(GalleryItem item) {
		this.item = item;
	}

	/**
	 * Handles the reply to a like post and keeps the URL so a retry can reuse it.
	 */
	class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

		@Override
		public void onResponseReceived(byte[] body) {

			// The dialog is dismissed before parsing, so it closes whether the reply is valid or
			// not.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			JSonParser parser = new JSonParser();

			boolean isValid = parser.isValid(body);
			if (isValid) {
				try {

					// The reply body is turned into a string and asked whether the photo is now
					// liked.
					boolean voted = parser
							.getIsLikedPhoto(WebServiceClient
									.convertResponseToString(body));

					// Trace: with 20 votes, a liked reply gives 21 and moves the badge from 40dp
					// to 50dp. An unliked reply gives 19.
					if (voted) {
						voteText.setText(getString(R.string.internet_connection_error));
						item.votes++;
						item.voted = true;
					} else {
						voteText.setText(getString(R.string.info_title));
						item.votes--;
						item.voted = false;
					}

					// The count text is refreshed before the badge is resized from the new total,
					// using the same thresholds as onCreateView.
					votes.setText(item.votes + "");

					if (item.votes > 50) {
						votesLayout.getLayoutParams().width = (int) Calculation
								.convertDpToPixel(60, App.getContext());
						votesLayout.getLayoutParams().height = (int) Calculation
								.convertDpToPixel(60, App.getContext());
					} else if (item.votes > 20) {
						votesLayout.getLayoutParams().width = (int) Calculation
								.convertDpToPixel(50, App.getContext());
						votesLayout.getLayoutParams().height = (int) Calculation
								.convertDpToPixel(50, App.getContext());
					} else {
						votesLayout.getLayoutParams().width = (int) Calculation
								.convertDpToPixel(40, App.getContext());
						votesLayout.getLayoutParams().height = (int) Calculation
								.convertDpToPixel(40, App.getContext());
					}

				} catch (UnsupportedEncodingException e) {
					// An encoding failure is handled the same way as an invalid reply.
					onError(e);
				}

			} else {
				// An invalid body reaches the error path with a plain Exception.
				onError(new Exception());
			}
		}

		@Override
		public void onError(Exception ex) {

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (ex instanceof Exception) {

				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				// The warning dialog's OK button reposts the like request, and its cancel text is
				// set without a listener here.
				final WarningDialog dialog = new WarningDialog(getActivity(),
						getString(R.string.done), true, true);

				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));

				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The progress dialog is recreated if needed and shown again, since the
						// error path dismissed it.
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(getActivity().getString(
									R.string.search));
						}

						if (!progressDialog.isShowing())
							progressDialog.show();

                        String url = NetworkUtils.GALLERY_SERVICE + "/like/"
                                + item.id;
                        // The retry builds a new callback that carries the original URL forward,
                        // so a failure on retry offers the same dialog again.
                        WebServiceClient.doPost(url, new HashMap(),
                                new WebServiceCallback(WebServiceCallback.this.url), true);

						dialog.dismiss();
					}
				});
			}

		}
	}

}
