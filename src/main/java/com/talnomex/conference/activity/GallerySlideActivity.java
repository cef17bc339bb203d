/*
 * Shows a list of GalleryItem objects as swipeable pages, with one ImageGalleryFragment per item.
 * The list comes from the intent extra "list", and the page to open first comes from "actual".
 * onCreate sets orientation and theme before super.onCreate and builds the action bar. It then
 * calls initNoData and initGui to look up views and attach an empty GallerySlideAdapter, and only
 * after that fills the adapter. showNoData and hideNoData toggle a placeholder block, and both
 * handled menu items close the screen.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.adapter.GallerySlideAdapter;
import com.talnomex.conference.fragment.ImageGalleryFragment;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.vr.R;

import java.util.List;

public class GallerySlideActivity extends SherlockFragmentActivity {

	ViewPager viewPager;
	View main;

	private TextView noDataText;
	private LinearLayout noDataLL;
	private View noDataImg;

	/**
	 * Must run after setContentView, because it looks up views in that layout; showNoData and
	 * hideNoData dereference these fields.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		// When showImg is false the image is set to GONE, so it takes no space in the placeholder
		// block.
		noDataImg.setVisibility(!showImg ? View.GONE : View.VISIBLE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Both the home button and action_menu_divider finish the activity; the method returns false
	 * for every item, handled or not.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				finish();
				break;
			case R.id.action_menu_divider :
				finish();
				break;
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Orientation is requested before super.onCreate; when Util.isIfXlarge is true rotation is
		// left free, otherwise the screen is locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The theme chosen by ActionBarUtil.setTheme is applied before super.onCreate so the
		// window is built with it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_info_sponsor_details);
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.files));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		initNoData();
		initGui();
		// Unchecked cast: the caller must put a List of GalleryItem under "list".
		items = (List<GalleryItem>) getIntent().getSerializableExtra("list");
		// Defaults to 0, the first page, when the caller gives no index.
		int actual = getIntent().getIntExtra("actual", 0);

		// Fragments are added in list order, so page i shows items.get(i); for example actual = 2
		// opens on the third item.
		for (GalleryItem gi : items) {
			ImageGalleryFragment igf = new ImageGalleryFragment();
			igf.setItem(gi);
			adapter.addItem(igf);
		}

		viewPager.setCurrentItem(actual);

	}

	GallerySlideAdapter adapter;

	List<GalleryItem> items;

	/**
	 * Creates the adapter on the support fragment manager and attaches it while still empty;
	 * onCreate adds the pages afterwards.
	 */
	private void initGui() {

		viewPager = (ViewPager) findViewById(R.id.list_view_factory_user_textView_nick);
		adapter = new GallerySlideAdapter(getSupportFragmentManager());

		viewPager.setAdapter(adapter);

	}

}
