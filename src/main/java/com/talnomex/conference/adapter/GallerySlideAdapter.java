package com.talnomex.conference.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talnomex.conference.fragment.ImageGalleryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One gallery picture per page. Pictures may be added after the pager got the adapter.
 */
public class GallerySlideAdapter extends FragmentStatePagerAdapter {

	private final List<ImageGalleryFragment> items = new ArrayList<ImageGalleryFragment>();

	public GallerySlideAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addItem(ImageGalleryFragment fragment) {
		items.add(fragment);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
