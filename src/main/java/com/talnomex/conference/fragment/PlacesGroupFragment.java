/*
 * Loads the place categories of one group from a web service and shows them in a list, or hands
 * the first category to MainActivity's map/list tabs. The hand-off happens when there is exactly
 * one category, or when the device is xlarge and there is at least one. initData must set groupId
 * and groupName before the view is created, because the adapter and the request URL use them.
 * loadCategories raises the loading flag and sends a GET request. The callback parses the reply,
 * replaces the categories and updates the list, the no-data panel and the load-more state. On a
 * network error with an empty adapter it falls back to a cached JSON file for the group, and if
 * there is none it offers a retry dialog.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PlacesGroupAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacesGroupFragment extends SherlockFragment {

	TabHost mTabHost;
	LinearLayout tabsLayout;
	LoadMoreListView list;
	private PlacesGroupAdapter adapter;
	private boolean loading;
	private ProgressDialog progressDialog;
	/**
	 * A page with fewer results than this marks the list as fully loaded.
	 */
	final int limit = 10;
	List<PlacesCategory> categories = new ArrayList<PlacesCategory>();
	public boolean firstLoaded = false;
	int page = 1;
	public static String tagClick = "";
	int groupId;
	String groupName;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	
	public void initData(int groupId, String groupName){
		this.groupId = groupId;
		this.groupName = groupName;
	}
	
	public String getGroupName(){
		return groupName;
	}

	//NO DATA
	private void initNoData(View view) {
		noDataLL = (LinearLayout) view
				.findViewById(R.id.element_user_company_text);
		noDataImg = view.findViewById(R.id.mail_layout);
		noDataText = (TextView) view.findViewById(R.id.mail_place);
	}

	/**
	 * Needs initNoData to have run in onCreateView; before that the views are null.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		// The retained instance keeps categories and firstLoaded across configuration changes, so
		// onResume can redisplay them without refetching.
		setRetainInstance(true);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.fill_out_your_profile2));
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			System.err.println("onLoadMore");
			// Offline shows the list's offline notice; online starts a fetch only if none is
			// running.
			if (isOnline()) {
				list.displayOnlineInfo();
				if (!loading) {
					loadCategories();
				}
			} else {
				list.DisplayOfflineInfo();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The first resume fetches from the network; later resumes reuse the categories already
		// held.
		if (!firstLoaded) {
			loadCategories();
		} else {
			// For example, one category on a phone opens the tabs only, three on an xlarge device
			// fill the list and open tabs for the first one, and three on a phone fill the list
			// only. get(0) is reached only when the size is at least 1.
			if (categories.size() == 1 || (Util.isIfXlarge()&&categories.size()>0)) {
				if(Util.isIfXlarge()){
					adapter.setItems(categories);
				}
				((MainActivity) getActivity()).initPlacesCategoryMapListTabs(categories.get(0),groupName);
			} else {
				adapter.setItems(categories);
			}
			if (categories.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_conn), false);
			}
		}
		list.setAllLoaded(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.item_gallery, container, false);
		initNoData(v);
		list = (LoadMoreListView) v.findViewById(R.id.SRC_OUT);
		adapter = new PlacesGroupAdapter(getActivity(), groupName);
		MainActivity main = (MainActivity) getActivity();
		// A non-null contentDetails switches the adapter into its xlarge mode.
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(true);
		// A new dialog is built for the current activity, because the one from onCreate may belong
		// to an earlier activity of the retained fragment.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		// Reshows the dialog when a first load was already running as the view was recreated.
		if (loading && !firstLoaded) {
			progressDialog.show();
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		// Dismisses the dialog before the view goes, so it is not left on a departing window.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean onOptionsItemSelected;
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (item.getItemId()) {
		case android.R.id.home:

			onOptionsItemSelected = super.onOptionsItemSelected(item);
			break;
		case R.id.action_menu_divider:

			onOptionsItemSelected = super.onOptionsItemSelected(item);
			break;
		default:
			onOptionsItemSelected = super.onOptionsItemSelected(item);
			break;
		}
		return onOptionsItemSelected;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void loadCategories() {
		// The flag blocks overlapping requests; only the callback paths or the retry button clear
		// or set it again.
		if (!loading) {
			loading = true;
			// Only the very first load shows the blocking dialog.
			if (!firstLoaded) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				progressDialog.setMessage(getSherlockActivity().getString(
						R.string.fill_out_your_profile2));
			}
			// For example, groupId 7 gives PLACES_GROUP_SERVICE followed by "?group_id=7".
			String url = NetworkUtils.PLACES_GROUP_SERVICE
					+ "?group_id="+groupId;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}

	}

	private boolean readOfflineState() {
		// Cache file per group, for example "/placesgroup7.json" under the content directory.
		String path = SDCardUtil.getContentDir(App.getContext())
				+ ("/placesgroup"+groupId+".json");
		File file = new File(path);
		boolean exists = file.exists();
		if (exists) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Copies the file in 1024-byte chunks until read returns -1; an IOException
					// ends the copy and the bytes read so far are still parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						// Writes len bytes from the specified byte array
						// starting at offset off to this byte array output
						// stream.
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
				JSonParser p = new JSonParser();

				List<PlacesCategory> resultList = p.getPlacesGroupCategories(
						bytes, groupId);
				// Replaces the list rather than appending to it.
				categories = resultList;
				page = page + 1;
				loading = false;

				if (!firstLoaded) {
					firstLoaded = true;
				}
				if (categories.size() == 1 || (Util.isIfXlarge()&&categories.size()>0)) {
					if(Util.isIfXlarge()){
						adapter.setItems(categories);
					}
					((MainActivity) getActivity()).initPlacesCategoryMapListTabs(categories.get(0),groupName);
				} else {
					adapter.setItems(categories);
				}
				if (categories.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_conn), false);
				}
				list.onLoadMoreComplete();
				if (categories.size() < limit) {
					list.allLoaded();
				}
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The dialog is dismissed for valid and invalid replies alike.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			JSonParser p = new JSonParser();
			// isValid decides whether the bytes are read as categories or as a server error.
			if (p.isValid(response)) {
                if (page==1){
                }
				List<PlacesCategory> resultList = p.getPlacesGroupCategories(
						response, groupId);
				categories = resultList;
				loading = false;

				if (!firstLoaded) {
					firstLoaded = true;
				}
				if (categories.size() == 1 || (Util.isIfXlarge()&&categories.size()>0)) {
					if(Util.isIfXlarge()){
						adapter.setItems(categories);
					}
					((MainActivity) getActivity()).initPlacesCategoryMapListTabs(categories.get(0),groupName);
				} else {
					adapter.setItems(categories);
				}
				if (categories.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_conn), false);
				}
				list.onLoadMoreComplete();
				if (resultList.size() < limit) {
					list.allLoaded();
				}

			} else {
				// An invalid response shows the server's error message and ends the load.
				loading = false;
				list.onLoadMoreComplete();
				ConnectionError conn = p.getError(response);
				Toast.makeText(getActivity(), conn.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception e) {
			LogUtil.logD("WebServiceCallback on error");

			if (e instanceof Exception) {
				// The cache fallback and the retry dialog apply only while the list shows nothing.
				if (adapter.getCount() == 0) {
					loading = false;
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						System.err.println("progress dismiss");
					}
					// A readable cache file replaces the dialog; the file's contents are shown
					// instead.
					if (!readOfflineState()) {
						final WarningDialog dialog = new WarningDialog(
								getActivity(), "Error", true, true);
						dialog.show();
						dialog.setTitle(getString(R.string.done));
						dialog.setInfoText(getString(R.string.good));
						dialog.setOkButtonText(getString(R.string.question_count_one));
						dialog.setCancelButtonText(getString(R.string.attendee));
						// Retry reuses the same URL with a new callback; the loading check makes
						// repeated taps send one request, and the dialog closes only when a
						// request was sent.
						dialog.setOkButtonOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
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

	}

}
