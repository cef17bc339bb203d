/*
 * Sets the top padding of the menu's list_top_ll view to the status bar height, taken as the top
 * of the window's visible display frame, and keeps the other three paddings. It needs the fragment
 * attached and its root inflated.
 */
package com.talnomex.conference.fragment;

import android.graphics.Rect;
import android.view.Window;
import android.widget.LinearLayout;

import com.talnomex.vr.R;

class StatusBarPaddingRunnable implements Runnable
{
	final MenuListFragment menuListFragment;
	StatusBarPaddingRunnable(
			final MenuListFragment menuListFragment)
	{
		this.menuListFragment = menuListFragment;
	}
	@Override
	public void run ()
	{
		Rect rectangle = new Rect();
		Window window = this.menuListFragment.getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;
		int contentViewTop =
				window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		 LinearLayout topLayout =
				(LinearLayout) this.menuListFragment.root.findViewById(R.id.list_top_ll);
		topLayout.setPadding(topLayout.getPaddingLeft(), statusBarHeight,
				topLayout.getPaddingRight(), topLayout.getPaddingBottom());

	}
}
