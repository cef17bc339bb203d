/*
 * Lists feedback categories read from SharedPreferences through PreferencesUtil. In a two-pane
 * layout, where MainActivity.contentDetails is non-null, it marks the first category and places a
 * FeedbackFragment in R.id.SRC. Otherwise a tap opens FeedbackActivity with the category id and
 * name. showNoData and hideNoData use views bound by initNoData at the end of onCreateView, so
 * they work only after the view exists.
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
import com.talnomex.conference.activity.FeedbackActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventCategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackCategoriesFragment extends SherlockFragment {

	EventCategoriesListAdapter adapter;
	private TextView noDataText;
	private View noDataImg;
	private LinearLayout noDataLL;
	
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notification_template_big_media, container, false);
		
		// Both views belong to the reused layout and are hidden here.
		v.findViewById(com.facebook.R.id.open_graph).setVisibility(View.GONE);
		((TextView)v.findViewById(com.facebook.R.id.page)).setVisibility(View.GONE);
		
		
		MainActivity main = (MainActivity) getActivity();
		
		adapter = new EventCategoriesListAdapter(getActivity());
		
		// xlarge tells the adapter it is in the two-pane layout.
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		
		ListView listView = (ListView)v.findViewById(R.id.underline);
		listView.setAdapter(adapter);
		
		
		// GET CATEGORIES FROM PREFS
		List<ColorCategory> categories = new ArrayList<ColorCategory>();
		
		// Preferences hold a count, an id for each position i, and name and color keyed by that
		// id. With count 2 and COLOR_CAT_ID_0 = 7, the first entry reads COLOR_CAT_NAME_7 and
		// COLOR_CAT_COLOR_7. A count of zero leaves the list empty.
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		
		for (int i=0; i < count; i++) 
		{
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i) ;
			ColorCategory cc = new ColorCategory(id,PreferencesUtil.getString("COLOR_CAT_NAME_" + id), PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id) );
			categories.add(cc);
		}
		adapter.setItems(categories);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// The tapped category is marked in the adapter before navigating.
				adapter.checkAndSetId(((ColorCategory)adapter.getItem(position)).getId());
				MainActivity main = (MainActivity) getActivity();
				if (main.contentDetails != null) {
					FeedbackFragment fragment = new FeedbackFragment();
						// In two-pane mode the detail pane is replaced with a new FeedbackFragment
						// built without arguments.
						main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
				} else {
					Intent in = new Intent(getActivity(), FeedbackActivity.class); 
					in.putExtra("categoryId", ((ColorCategory)adapter.getItem(position)).getId());
					in.putExtra("name", ((ColorCategory)adapter.getItem(position)).getName());
					
					getActivity().startActivity(in);
				}
			}
		});
		
		
		
		// The first category is preselected only when at least one exists, since getItem(0) needs
		// a row.
		if (main.contentDetails != null && adapter.getCount() > 0) {
			FeedbackFragment fragment = new FeedbackFragment();
			main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
			
			adapter.checkAndSetId(((ColorCategory)adapter.getItem(0)).getId());
		}
			
		
		// The no-data views are bound last, so the panel helpers fail if called before this point.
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
