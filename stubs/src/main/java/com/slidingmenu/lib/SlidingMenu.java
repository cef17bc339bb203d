// A stand-in for the SlidingMenu library's SlidingMenu, written from this app's calls: a frame that holds the
// activity's content and a menu beside it; the menu is shown over the content, leaving the behind offset free,
// and a horizontal swipe (where the touch mode allows it) or a tap on the uncovered content shows or hides it.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;

    public static final int SLIDING_CONTENT = 1;

    /** Only a swipe starting near the menu's edge of the content opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A swipe anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout menuFrame;
    private final int touchSlop;
    private final int marginWidth;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private float downX;
    private boolean tracking;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        menuFrame.setClickable(true);
        addView(menuFrame);
        updateMenuLayout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateMenuLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** Width in pixels of the content left uncovered while the menu is showing. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        updateMenuLayout();
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        menuFrame.addView(LayoutInflater.from(getContext()).inflate(layoutResId, null),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Moves the views of the activity's content area into this view and puts this view there instead. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View content = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            addView(content, indexOfChild(menuFrame));
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return menuFrame.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        if (!isMenuShowing()) {
            menuFrame.setVisibility(VISIBLE);
            menuFrame.bringToFront();
        }
    }

    public void showContent() {
        menuFrame.setVisibility(GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void updateMenuLayout() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                mode == LEFT ? Gravity.LEFT : Gravity.RIGHT);
        if (mode == LEFT) {
            params.rightMargin = behindOffset;
        } else {
            params.leftMargin = behindOffset;
        }
        menuFrame.setLayoutParams(params);
    }

    /** True where x (in this view) lies on the content outside the showing menu. */
    private boolean outsideMenu(float x) {
        return mode == LEFT ? x > menuFrame.getRight() : x < menuFrame.getLeft();
    }

    /** True where a swipe starting at x may open the menu. */
    private boolean inOpeningZone(float x) {
        return touchModeAbove == TOUCHMODE_FULLSCREEN
                || (mode == LEFT ? x < marginWidth : x > getWidth() - marginWidth);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                tracking = isMenuShowing() ? outsideMenu(downX) : inOpeningZone(downX);
                // A touch on the uncovered content while the menu shows belongs to the menu.
                return tracking && isMenuShowing();
            case MotionEvent.ACTION_MOVE:
                return tracking && Math.abs(ev.getX() - downX) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (tracking && action == MotionEvent.ACTION_UP) {
            float towardsOpen = mode == LEFT ? ev.getX() - downX : downX - ev.getX();
            if (towardsOpen > touchSlop) {
                showMenu();
            } else {
                showContent();
            }
            tracking = false;
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
        }
        return tracking;
    }
}
