package com.jalvito.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.vr.R;

/**
 * Colours the action bar, tabs and search fields after the event's colour. Theme type 0 (a dark
 * event colour) uses light fonts, every other value dark fonts; see {@link #analyzeColor(int)}.
 */
public class ActionBarUtil {

	/** What the home button of an AppCompat screen shows. */
	public enum IconType {
		NONE, BACK
	}

	/** Theme for the next setTheme call of an activity; refreshed by {@link #setTheme()}. */
	public static int THEME = R.style.AppThemeLight;

	/** Picks the theme from the stored theme type. */
	public static void setTheme() {
		THEME = isDark() ? R.style.AppTheme : R.style.AppThemeLight;
	}

	/** Stores theme type 0 for a dark event colour and 1 for a light one. */
	public static void analyzeColor(int color) {
		int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		Customization.setThemeType(brightness < 128 ? 0 : 1);
	}

	public static void initActionBar(ActionBar actionBar) {
		int color = getBackgroundColor();
		actionBar.setBackgroundDrawable(new IcsColorDrawable(color));
		actionBar.setStackedBackgroundDrawable(new IcsColorDrawable((color & 0x00FFFFFF)
				| (Customization.actionbarStackedBackgroundAlpha << 24)));
	}

	/** Layout of a TabHost tab; its label is R.id.ll_logo_confrenz_bg. */
	public static int getTabBg() {
		return R.layout.tab_bg;
	}

	public static void setTabTheme(TabHost tabHost) {
		TabWidget tabs = tabHost.getTabWidget();
		tabs.setStripEnabled(false);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(R.id.ll_logo_confrenz_bg);
			label.setTextColor(getTabTextColors());
		}
	}

	public static void initTabIndicator(ExceptionFriendlyTabIndicator indicator, RelativeLayout indicatorLayout) {
		indicatorLayout.setBackgroundColor(getBackgroundColor());
		indicator.setTabTextColors(getTabTextColors());
	}

	public static void initTabLayout(TabLayout tabLayout, View indicatorLayout) {
		int color = getBackgroundColor();
		tabLayout.setBackgroundColor(color);
		indicatorLayout.setBackgroundColor(color);
		tabLayout.setTabTextColors(getTabTextColors());
	}

	public static int getTabIndicatorColor() {
		return getFontColor();
	}

	public static void setTitleTheme(TextView title) {
		title.setTextColor(getFontColor());
	}

	public static void setEditTextTheme(EditText editText, int lines) {
		editText.setMaxLines(lines);
		editText.setTextColor(getFontColor());
		editText.setHintTextColor(Customization.actionBarSearchEditTextHintColor);
	}

	public static int getSearchIcon() {
		return android.R.drawable.ic_menu_search;
	}

	public static int getXIcon() {
		return android.R.drawable.ic_menu_close_clear_cancel;
	}

	public static int getRefreshIcon() {
		return android.R.drawable.ic_menu_rotate;
	}

	public static int getComposeIcon() {
		return android.R.drawable.ic_menu_edit;
	}

	public static int getSettingsIcon() {
		return android.R.drawable.ic_menu_preferences;
	}

	/** A map pin in the event colour: a round head with a white dot and a point at the bottom. */
	public static Bitmap getMapPin() {
		int size = (int) Calculation.convertDpToPixel(32, App.getContext());
		float r = size / 2f;
		Bitmap pin = Bitmap.createBitmap(size, (int) (size * 1.5f), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pin);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getBackgroundColor() | 0xFF000000);
		Path point = new Path();
		point.moveTo(r * 0.3f, r * 1.4f);
		point.lineTo(r, size * 1.5f);
		point.lineTo(r * 1.7f, r * 1.4f);
		point.close();
		canvas.drawPath(point, paint);
		canvas.drawCircle(r, r, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(r, r, r / 3, paint);
		return pin;
	}

	/** The category stored by ConferenceListAdapter under COLOR_CAT_NAME_/COLOR_CAT_COLOR_ + id. */
	public static ColorCategory getColorCategory(int id) {
		return new ColorCategory(id, PreferencesUtil.getString(PreferencesUtil.COLOR_CATEGORY_NAME + id),
				PreferencesUtil.getInt(PreferencesUtil.COLOR_CATEGORY_COLOR + id));
	}

	public static boolean containsColorCategory(int id) {
		return PreferencesUtil.contains(PreferencesUtil.COLOR_CATEGORY_COLOR + id);
	}

	private static boolean isDark() {
		return Customization.getThemeType() == 0;
	}

	private static int getBackgroundColor() {
		return Color.parseColor(Customization.getActionbarBackground());
	}

	private static int getFontColor() {
		Resources res = App.getContext().getResources();
		return res.getColor(isDark() ? R.color.actiobar_light_font : R.color.actiobar_very_dark_font);
	}

	/** The font colour for the selected tab, the same at 60% for the others. */
	private static ColorStateList getTabTextColors() {
		int font = getFontColor();
		return new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { font, (font & 0x00FFFFFF) | 0x99000000 });
	}
}
