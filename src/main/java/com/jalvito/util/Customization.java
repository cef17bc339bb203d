/*
 * Per-client configuration: fixed identifiers, image base addresses, and a few settings whose
 * getters read PreferencesUtil first and fall back to the compiled default when the stored value
 * is the empty string, which is also what PreferencesUtil returns for a missing key. Setters write
 * through to preferences so later getters see the new value. Static initialization calls
 * App.getCurrentEvent() and reads a color through App.getContext(), so the class must not be
 * touched before the application context is available.
 */
package com.jalvito.util;

import com.talnomex.conference.App;
import com.talnomex.vr.R;

public class Customization {
    public static final String API_VERSION = "v2";

    public static int CLIENT_ID = 432;
    public static int EVENT_ID = 2;
    public static String STATIC_USER = "http://i.backend.example/people/"+CLIENT_ID+"/";
    public static String STATIC_SPONSOR = "http://i.backend.example/sponsor/"+CLIENT_ID+"/";
    public static String STATIC_ICON = "http://i.backend.example/menuicon/"+CLIENT_ID+"/";
    public static String STATIC_PLACE = "http://i.backend.example/place/"+CLIENT_ID+"/";
    public static String STATIC_NEWS = "http://i.backend.example/news/"+CLIENT_ID+"/";
    public static String STATIC_CONTACT = "http://i.backend.example/contact/"+CLIENT_ID+"/";
    /**
     * Built once at class load, so the event segment holds App.getCurrentEvent() as it was at that
     * moment and does not follow later event changes.
     */
    public static String STATIC_FLOORPLAN = "http://i.backend.example/floorplan/"+CLIENT_ID+"/"+App.getCurrentEvent()+"/";


    private static String EVENT_TOKEN = "YOUR_EVENT_TOKEN";
    private static int themeType = 1;


    public static final int actionbarStackedBackgroundAlpha = 0xA8;
    public static final int actionBarSearchEditTextHintColor = App.getContext().getResources().getColor(R.color.answer_correct);
    private static String actionbarBackground = "#ffc99950";
	public static boolean oneEvent = true;

    public static String getEventToken() {
        // A stored token wins only if it is non-empty; with nothing stored, getString yields ""
        // and the compiled EVENT_TOKEN is returned.
        return (!PreferencesUtil.getString(PreferencesUtil.EVENT_TOKEN).equalsIgnoreCase("")) ? PreferencesUtil.getString(PreferencesUtil.EVENT_TOKEN) : EVENT_TOKEN;
    }

    public static String getActionbarBackground() {
        return (!PreferencesUtil.getString(PreferencesUtil.AB_BACKGROUND_COLOR).equalsIgnoreCase("")) ? PreferencesUtil.getString(PreferencesUtil.AB_BACKGROUND_COLOR) : actionbarBackground;
    }

    public static void setActionbarBackground(String actionbarBackground) {
        PreferencesUtil.putString(PreferencesUtil.AB_BACKGROUND_COLOR, actionbarBackground);
        Customization.actionbarBackground = actionbarBackground;
    }

    public static String getAPI_VERSION() {
        return API_VERSION;
    }

    public static int getThemeType() {
        // Reads only preferences, so an unset theme yields -1 (PreferencesUtil.DEFAULT_INT), not
        // the field's initial value of 1.
        return PreferencesUtil.getInt(PreferencesUtil.AB_THEME);
    }

    public static void setThemeType(int themeType) {
        PreferencesUtil.putInt(PreferencesUtil.AB_THEME, themeType);
        Customization.themeType = themeType;
    }

    public static void setAPI_VERSION(String API_VERSION) {
        PreferencesUtil.putString(PreferencesUtil.API_VERSION, API_VERSION);
    }

    public static void setEVENT_TYPE(String EVENT_TYPE) {
        PreferencesUtil.putString(PreferencesUtil.EVENT_TYPE, EVENT_TYPE);
    }

    public static int getEVENT_TYPE() {
        return PreferencesUtil.getInt(PreferencesUtil.EVENT_TYPE);
    }
}
