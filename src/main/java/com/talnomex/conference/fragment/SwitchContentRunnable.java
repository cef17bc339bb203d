/*
 * Holds an activity and a fragment and, when run, passes the fragment to
 * MainActivity.switchContent, so a content switch can be queued as a Runnable.
 */
package com.talnomex.conference.fragment;

import android.support.v4.app.Fragment;

import com.talnomex.conference.activity.MainActivity;

class SwitchContentRunnable implements Runnable
{
	final MenuListFragment menuListFragment;
	final MainActivity mainActivity;
	final Fragment fragment;
	SwitchContentRunnable(MenuListFragment menuListFragment,
			MainActivity activity, Fragment fragment)
	{
		this.menuListFragment = menuListFragment;
		this.mainActivity = activity;
		this.fragment = fragment;
	}
	@Override
	public void run()
	{
		mainActivity.switchContent(fragment);
	}
}
