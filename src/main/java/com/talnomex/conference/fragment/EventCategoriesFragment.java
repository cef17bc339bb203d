/*
 * Lists the stored colour categories whose type matches this fragment's type and opens the one
 * tapped. When the host MainActivity has a non-null contentDetails, the category opens in its SRC
 * container as an EventInfoCategoryFragment; otherwise it opens in EventInfoCategoryActivity. In
 * the two-pane case the first category is opened and marked as selected as soon as the view is
 * built.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.EventInfoCategoryActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventCategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class EventCategoriesFragment extends SherlockFragment {

	EventCategoriesListAdapter adapter;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	// --- by type ---
	private int type = 1;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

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
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.notification_template_big_media, container, false);
		// Hides two views of the layout this list shares with CategoriesFragment.
		v.findViewById(com.facebook.R.id.open_graph).setVisibility(View.GONE);
		((TextView) v.findViewById(com.facebook.R.id.page)).setVisibility(View.GONE);

		final MainActivity main = (MainActivity) getActivity();
		adapter = new EventCategoriesListAdapter(getActivity());

		// The xlarge flag marks the two-pane layout, where a detail container is present.
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}

		ListView listView = (ListView) v.findViewById(R.id.underline);
		listView.setAdapter(adapter);

		// Uses the same preference keys as CategoriesFragment but keeps only matching types; e.g.
		// with type 1, a stored category of type 2 is skipped. The list is loaded once here and is
		// not refreshed on resume.
		List<ColorCategory> categories = new ArrayList<ColorCategory>();
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i = 0; i < count; i++) {
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			ColorCategory cc = new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_" + id),
					PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id));
			if (cc.getType() == type)
				categories.add(cc);
		}

		adapter.setItems(categories);
		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {

				// The tapped id is marked in the adapter before navigating, so the row shows as
				// selected.
				adapter.checkAndSetId(((ColorCategory) adapter.getItem(position)).getId());

				final MainActivity main = (MainActivity) getActivity();
				if (main.contentDetails != null) {

					final EventInfoCategoryFragment fragment = new EventInfoCategoryFragment();
					fragment.setCategoryId(((ColorCategory) adapter.getItem(position)).getId());

					// replace leaves only one detail fragment in SRC; commit runs asynchronously.
					main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();

				} else {
					Intent in = new Intent(getActivity(), EventInfoCategoryActivity.class);
					in.putExtra("categoryId", ((ColorCategory) adapter.getItem(position)).getId());
					getActivity().startActivity(in);
				}
			}

		});

		// With no matching categories, the detail pane is left as it was.
		if (main.contentDetails != null && adapter.getCount() > 0) {

			EventInfoCategoryFragment fragment = new EventInfoCategoryFragment();
			fragment.setCategoryId(((ColorCategory) adapter.getItem(0)).getId());

			main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();

			adapter.checkAndSetId(((ColorCategory) adapter.getItem(0)).getId());
		}
		// showNoData and hideNoData work only after this runs.
		initNoData(v);
		return v;

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
