/*
 * A TabLayout that starts in scrollable mode and, on the first layout pass where every tab view
 * has a nonzero width, chooses fixed or scrollable mode from measured sizes. Fixed mode is chosen
 * only when the widest tab times the tab count is less than the screen width in pixels. Gravity is
 * centered on screens at least 720dp wide and fill otherwise. After that one decision the view
 * widens to match its parent, requests another layout and stops re-deciding.
 */
package com.jalvito.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AdaptiveTabLayout extends TabLayout {

    /**
     * Cleared once mode and gravity have been chosen from real tab widths, so later layout passes
     * keep that choice.
     */
    private boolean mGravityAndModeSetUpNeeded = true;

    private static final int sWIDTH_FOR_BIG_TABLET_IN_DP = 720;

    public AdaptiveTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Scrollable until onLayout has measured widths to decide whether fixed mode fits.
        setTabMode(MODE_SCROLLABLE);
    }

    public AdaptiveTabLayout(@NonNull Context context) {
        this(context, null);
    }

    public AdaptiveTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The check runs after super.onLayout so the tab views already carry their laid-out
        // widths.
        if (mGravityAndModeSetUpNeeded) {
            setModeAndGravity();
        }
    }

    private void setModeAndGravity() {
        int tabCount = getTabCount();

        int screenWidth = getScreenWidth();

        int minWidthNeedForMixedMode = getMinSpaceNeededForFixedMode(tabCount);

        // Example: 3 tabs with the widest at 300px need 900px, so a 1080px screen gets fixed mode
        // and a 720px screen stays scrollable.
        if (minWidthNeedForMixedMode == 0) {
            //Views are not laid out at this time
        } else {
            //Views are laid out; fixed mode only if all tabs fit on the screen
            if (minWidthNeedForMixedMode < screenWidth) {
                setTabMode(TabLayout.MODE_FIXED);
                setTabGravity(isBigTablet() ? TabLayout.GRAVITY_CENTER : TabLayout.GRAVITY_FILL);
            } else {
                setTabMode(TabLayout.MODE_SCROLLABLE);
                setTabGravity(isBigTablet() ? TabLayout.GRAVITY_CENTER : TabLayout.GRAVITY_FILL);
            }
            this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The flag is cleared only in this branch, so a pass with unmeasured tabs retries on
            // the next layout.
            requestLayout();
            mGravityAndModeSetUpNeeded = false;
        }
    }

    /**
     * Walks the first child's children as tab views; any zero width returns 0, and with no tabs
     * the loop is skipped, so 0 is returned then too.
     */
    private int getMinSpaceNeededForFixedMode(int tabCount) {
        int maxViewWidth = 0;
        int minAll = 0;
        LinearLayout tabView = (LinearLayout) getChildAt(0);
        for (int i = 0; i < tabCount; i++) {
            int currentTabViewWidth = tabView.getChildAt(i).getWidth();
            if (currentTabViewWidth == 0) {
                //Views are not laid out yet
                return 0;
            } else if (currentTabViewWidth > maxViewWidth) {
                maxViewWidth = currentTabViewWidth;
            }
        }
        if (maxViewWidth != 0) {
            minAll = maxViewWidth * tabCount;
        }
        return minAll;
    }

    public static int pixelToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Integer truncation: 1080px at density 3.0 gives 360dp.
        return (int) (px / displayMetrics.density);
    }

    public static int getScreenWidth() {
        // Reads the whole display width from system metrics, not this view's own width.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static boolean isBigTablet() {
        // Example: 1920px at density 2.0 is 960dp, which passes the 720dp threshold.
        int screenWidthInDp = pixelToDp(getScreenWidth());
        return screenWidthInDp >= sWIDTH_FOR_BIG_TABLET_IN_DP;
    }

}
