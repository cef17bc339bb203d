/*
 * A static facade over the app's default SharedPreferences, together with the key names stored
 * there. Each getter supplies a fixed default when its key is absent. Each writer opens an editor,
 * changes one key and commits synchronously before returning. Customization and SDCardManager rely
 * on those defaults ("" and -1) to tell that nothing has been stored yet.
 */
package com.jalvito.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnomex.conference.App;

public class PreferencesUtil {
    public static PreferencesUtil preferenceClass = null;
    /**
     * Obtained at class load from App.getContext(), so the context must exist before any member of
     * this class is first used.
     */
    public static SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());

    /**
     * Removes every key in one commit, including user, token and version entries.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor edit = settings.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * All other members are static, so this instance carries no state of its own.
     */
    public static PreferencesUtil getInstance() {
        if (preferenceClass == null) {
            preferenceClass = new PreferencesUtil();
        }
        return preferenceClass;
    }

    public static boolean contains(String key){
        return settings.contains(key);
    }

    public static String getString(String key){
        // Missing keys yield "" (DEFAULT_STRING), so to a caller a stored empty string and an
        // absent key look the same.
        return settings.getString(key, DEFAULT_STRING);
    }

    public static boolean getBoolean(String key){
        // Absent boolean keys read as true, so a flag that was never written behaves as enabled.
        return settings.getBoolean(key, DEFAULT_BOOLEAN);
    }

    public static int getInt(String key){
        // Absent int keys read as -1, which a caller cannot tell apart from a stored -1.
        return settings.getInt(key, DEFAULT_INT);
    }

    public static long getLong(String key){
        // Uses a literal -1 default; SDCardManager treats -1 as meaning no time has been recorded.
        return settings.getLong(key, -1);
    }

    public static void putString(String key, String value){
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(key, value);
        // commit writes to disk on the calling thread, and its success flag is ignored here.
        edit.commit();
    }

    public static void putInt(String key, int value){
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static void putLong(String key, long value){
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static void putBoolean(String key, boolean value){
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static void remove(String key) {
        SharedPreferences.Editor edit = settings.edit();
        edit.remove(key);
        // Once a key is removed, the getters return their defaults for it again.
        edit.commit();
    }

    // CONSTANTS

    public static final String DEFAULT_STRING = "";
    public static final boolean DEFAULT_BOOLEAN = true;
    public static final int DEFAULT_INT = -1;

    // Settings preferences
    public static final String AB_BACKGROUND_COLOR = "ABBACKGROUNDCOLOR";
    /**
     * Holds the int that Customization.getThemeType reads.
     */
    public static final String AB_THEME = "AB_THEME";
    public static final String API_VERSION = "API_VERSION";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    /**
     * Read by Customization.getEventToken; an empty value there falls back to the compiled token.
     */
    public static final String EVENT_TOKEN = "EVENT_TOKEN";

    // Register Or Login Preferences
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String USER_IMAGE_TIMESTAMP = "USER_IMAGE_TIMESTAMP";
    public static final String USER_COMPANY = "USER_COMPANY";
    public static final String USER_ACCESS_LEVEL = "USER_ACCESS_LEVEL";
    public static final String USER_TOKEN = "USER_TOKEN";
    public static final String USER_CHAT = "USER_CHAT";
    public static final String CLIENT_ID = "CLIENT_ID";

    public static final String FIRST_USE = "FIRST_USE";

    public static final String COLOR = "COLOR";

    // Event Info Preferences
    public static final String TITLE = "TITLE";
    public static final String SUBTITLE = "SUBTITLE";
    /**
     * Unlike its neighbours, this is a boolean value, not a key name.
     */
    public static final boolean FAVORITE_FIRST = true;
    public static final String LAST_SESSION_ID = "LAST_SESSION_ID";
    public static final String EVENT_ID = "EVENT_ID";

    public static final String STARPIN_URL = "STARPIN_URL";

    public static final String FACEBOOK_URL = "FACEBOOK_URL";
    public static final String TWITTER_URL = "TWITTER_URL";
    public static final String TWEET_TAG = "TWEET_TAG";

    public static final String TWITTER_SHARE = "TWITTER_SHARE";
    public static final String INSTAGRAM_SHARE = "INSTAGRAM_SHARE";
    public static final String FACEBOOK_SHARE = "FACEBOOK_SHARE";
    public static final String FOURSQUARE_SHARE = "FOURSQUARE_SHARE";

    public static final String FOURSQUARE_TOKEN = "FOURSQUARE_TOKEN";
    public static final String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
    public static final String TWITTER_TOKEN = "TWITTER_TOKEN";
    public static final String INSTAGRAM_TOKEN = "INSTAGRAM_TOKEN";

    public static final String SEPARATE_PEOPLE = "SEPARATE_PEOPLE";

    public static final String MENU_ELEMENT_COUNT = "MENU_ELEMENT_COUNT";
    public static final String MENU_TITLE = "MENU_TITLE";
    /**
     * Ends in an underscore, so appending text such as an index gives a distinct key per element:
     * MENU_ELEMENT_ID plus "3" gives "MENU_ELEMENT_ID_3". MENU_ELEMENT_COUNT sits alongside.
     */
    public static final String MENU_ELEMENT_ID = "MENU_ELEMENT_ID_";
    public static final String MENU_ELEMENT_NAME = "MENU_ELEMENT_NAME_";
    public static final String MENU_ICON_TIMESTAMP = "MENU_ICON_TIMESTAMP";

    // color Category Preferences
    public static final String COLOR_CATEGORY_COUNT = "COLOR_CAT_COUNT";
    /**
     * Same prefix form as the menu keys, with COLOR_CATEGORY_COUNT beside them.
     */
    public static final String COLOR_CATEGORY_ID = "COLOR_CAT_ID_";
    public static final String COLOR_CATEGORY_NAME = "COLOR_CAT_NAME_";
    public static final String COLOR_CATEGORY_COLOR = "COLOR_CAT_COLOR_";

    // pages Category Preferences
    public static final String PAGE_COUNT = "PAGE_COUNT";
    public static final String PAGE_ID = "PAGE_ID_";
    public static final String PAGE_NAME = "PAGE_NAME_";

    // Place Group Preferences
    public static final String PLACE_GROUP_COUNT = "PLACE_GROUP_COUNT";
    public static final String PLACE_GROUP_ID = "PLACE_GROUP_ID_";
    public static final String PLACE_GROUP_NAME = "PLACE_GROUP_NAME_";

    //Schedule screen Preferences
    public static final String ASK_THE_SPEAKER = "ASK_THE_SPEAKER";

    public static final String XLARGE = "XLARGE";

    public static final String MSG_EXCLAMATION = "MSG_EXCLAMATION";
    public static final String NEWS_EXCLAMATION = "NEWS_EXCLAMATION";

    /**
     * Also a prefix: appending text to it gives a separate key.
     */
    public static final String SESSION_PREFIX = "SESS_";

    public static final String NEWS_VER = "NEWS_VERSION";
    public static final String SESSION_VER = "SESSION_VERSION";
    public static final String PEOPLE_VER = "PEOPLE_VERSION";
    public static final String EVENT_INFO_VER = "EVENT_INFO_VERSION";
    public static final String SLIDE_VER = "SLIDE_DECKS_VERSION";
    public static final String FEEDBACK_VER = "FEEDBACK_VERSION";

    public static final String LAST_TOP = "LAST_TOP";
    public static final String LAST_INDEX = "LAST_INDEX";

    public static final String RADIUS = "RADIUS";
}
