/*
 * Shows a list of colour categories that is rebuilt from stored preferences each time the fragment
 * resumes, plus a no-data panel that callers can show or hide. onCreateView inflates the layout,
 * finds the no-data views and attaches a new CategoriesListAdapter to the list, turning on the
 * adapter's xlarge flag when the host MainActivity has a non-null contentDetails. onResume then
 * fills that adapter, so it depends on onCreateView having run first. The instance is retained
 * across configuration changes, and onPause turns off the action bar's custom view.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.CategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends SherlockFragment {
	
	MainActivity mainAct;
	CategoriesListAdapter adapter;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	@Override
	public void onPause() {
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both listed ids reach the same super call as any other id, so this fragment never
		// consumes a menu item itself.
		switch (item.getItemId()) {
		case R.id.action_menu_divider:
			break;
		case android.R.id.home:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		List<ColorCategory> categories = new ArrayList<ColorCategory>();
		// Name and colour are keyed by the category id, not by the loop index; e.g. with
		// COLOR_CAT_COUNT = 2 and COLOR_CAT_ID_0 = 7, the first entry reads COLOR_CAT_NAME_7 and
		// COLOR_CAT_COLOR_7.
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i = 0; i < count; i++) {
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			categories.add(new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_" + id), PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id)));
		}
		// The adapter is created in onCreateView, which the fragment lifecycle runs before
		// onResume.
		adapter.setItems(categories);
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance skips onCreate on recreation, but onCreateView still runs and builds
		// a fresh adapter.
		setRetainInstance(true);
		// mainAct stays null when the host is some other activity.
		if (getActivity() instanceof MainActivity) {
			mainAct = (MainActivity) getActivity();
		}
		setHasOptionsMenu(true);
	}
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}
	/**
	 * Needs the views found by initNoData; passing false for showImg removes the image from the
	 * layout, not just hides it.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notification_template_big_media, container, false);
		initNoData(v);
		ListView listView = (ListView) v.findViewById(R.id.underline);
		adapter = new CategoriesListAdapter(getActivity());
		// This cast, unlike the one in onCreate, assumes the host is a MainActivity.
		MainActivity main = (MainActivity) getActivity();
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		listView.setAdapter(adapter);
		
		return v;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
