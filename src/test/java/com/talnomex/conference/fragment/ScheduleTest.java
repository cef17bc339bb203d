package com.talnomex.conference.fragment;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;

import org.junit.Test;

public class ScheduleTest extends AppTestCase {

	@Test
	public void explore() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMain();
		ScheduleViewPagerFragment f = (ScheduleViewPagerFragment) main.getSupportFragmentManager().findFragmentById(com.talnomex.vr.R.id.main_content);
		waitUntil(() -> f.vp.getAdapter() != null);
		System.err.println("PAGES " + f.vp.getAdapter().getCount() + " " + f.vp.getAdapter().getPageTitle(0));
		ExpandableListView list = (ExpandableListView) f.vp.getChildAt(0).findViewById(com.talnomex.vr.R.id.underline);
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) { com.talnomex.conference.model.SessionCategory sc = (com.talnomex.conference.model.SessionCategory) list.getExpandableListAdapter().getGroup(i); System.err.println("GROUP " + sc.isCategory() + " " + sc.getTitle() + " " + sc.getSessions().size() + (sc.getSessions().isEmpty() ? "" : sc.getSessions().get(0).getTitle())); }
	}
}
