/*
 * Endpoint addresses for the backend, each assembled once at class load. BASE_URL comes from the
 * system property backend.url when it is set, otherwise from the built-in default. Most service
 * URLs then append a slash, the API version from Customization.getAPI_VERSION() and a path.
 * Loading this class therefore initializes Customization, which needs the application context.
 */
package com.jalvito.util;

public class NetworkUtils {


    /**
     * Read only once; setting backend.url after this class has loaded changes none of the derived
     * URLs.
     */
    public static final String BASE_URL = System.getProperty("backend.url", "http://backend.example/api");
    public static final String BASE_URL_IMG = "http://i.backend.example";
    public static final String BASE_URL_IMG_NEW = "http://i3.backend.example";
    
    
    /**
     * With the "v2" returned by Customization, this is BASE_URL followed by "/v2/config"; every
     * versioned constant below follows the same pattern.
     */
    public static final String CONFIG_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/config";
    /**
     * Unversioned: it has no API version segment, unlike the versioned services.
     */
    public static final String CLIENT_LOGIN_SERVICE = BASE_URL + "/all/auth/signin";

    /**
     * Not final, so this and the other non-final service URLs can be reassigned at run time, and
     * every later reader sees the new value.
     */
    public static String EVENT_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/event";
    /**
     * Ends in a slash, so an appended value becomes the next path segment.
     */
    public static String EVENT_CATEGORY_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/schedule/category/";

    
    public static final String FEEDBACK_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/feedback";
    public static final String SURVEY_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/survey";
    
    public static final String GET_POLL_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/vote/questions";
    public static final String NEWS_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/news";
    public static final String PIN_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/auth/pin";
    public static final String USE_PIN_SERVICE = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/auth/usepin";
    /**
     * Built on BASE_URL_IMG_NEW, not BASE_URL, so the backend.url property does not affect image
     * requests.
     */
    public static final String IMAGE_SERVICE = BASE_URL_IMG_NEW + "/";
    public static final String SIGNUP_SERVICE = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/auth/signup";
    public static final String SIGNIN_SERVICE = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/auth/signin";
    /**
     * The trailing slash means MESSAGES_SERVICE plus an identifier forms a sub-path with no
     * separator to add.
     */
    public static final String MESSAGES_SERVICE = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/messages/";
    public static final String FORUM_SERVICE = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/forum/";
    /**
     * Unversioned path under /users, as are the social connect endpoints further down; the
     * versioned connect calls live under /auth/connect.
     */
    public static final String LOGIN_SERVICE = BASE_URL + "/users/login";
    
    public static final String CONNECT_SERVICE = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/auth/connect";
    public static final String CONNECT_FB_SERVICE = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/auth/connect/facebook";
    public static final String CONNECT_LINKEDIN = BASE_URL +  "/"+Customization.getAPI_VERSION()+"/auth/connect/linkedin";    
    public static final String LOGIN_FACEBOOK = BASE_URL + "/users/connect/facebook";
        
    public static final String SET_PW_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/people/passwd/set";
    public static final String CHANGE_PASSWORD_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/people/passwd/change";
    public static final String DELETE_AVATAR = BASE_URL + "/"+Customization.getAPI_VERSION()+"/people/profile/avatar";
    public static final String DELETE_DEVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/people/device/";
    
    public static final String CONNECT_FOURSQUARE = BASE_URL + "/users/connect/foursquare";
    public static final String CONNECT_TWITTER = BASE_URL + "/users/connect/twitter";
    public static final String CONNECT_INSTAGRAM = BASE_URL + "/users/connect/instagram";
    public static final String DISCONNECT_INSTAGRAM = BASE_URL + "/users/disconnect/instagram";
    
    
    public static final String PW_REMIND_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/people/passwd/remind";
    
    public static final String PAGES_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/pages";
    public static final String PLACES_GROUP_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/places/categories";
    public static final String PLACES_CATEGORY_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/places";

    public static final String PEOPLE_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/people";
    /**
     * Derived from PEOPLE_SERVICE, so it resolves to BASE_URL followed by "/v2/people/search" and
     * changes whenever that constant's definition does.
     */
    public static final String PEOPLE_SEARCH_SERVICE = PEOPLE_SERVICE + "/search";
    public static final String PROFILE_SERVICE = PEOPLE_SERVICE + "/profile";

    public static final String SCHEDULE_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/schedule";
    public static final String SESSION_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/session";

    public static final String POLL_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/vote";

    public static final String CALENDAR_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/calendar2";

    public static final String MAPS_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/maps";
    public static String GALLERY_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/gallery";

    public static final String SLIDE_DECKS_SERVICE = BASE_URL + "/"+Customization.getAPI_VERSION()+"/slide_decks";


    public static final String PARAM_MEDIA_BODY = "avatar";
    public static final String PARAM_THUMB_BODY = "thumb";
    
}
