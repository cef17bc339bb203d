/*
 * Returns a localized string for a lookup key by choosing between two string resources, depending
 * on whether Customization.getEVENT_TYPE() reports 2 at the moment of the call. The Activity
 * overload only casts to Context and delegates, so both entry points share one lookup table. Keys
 * are matched case-insensitively, and a key missing from the table yields an empty string rather
 * than an exception.
 */
package com.jalvito.util;

import android.app.Activity;
import android.content.Context;

import com.talnomex.vr.R;

public class StringManager {
    /**
     * An Activity is a Context, so this overload adds no behavior of its own and returns exactly
     * what the Context version does.
     */
    public static String getString(Activity act, String name) {
        return getString((Context) act, name);
    }

    /**
     * Tests each key in turn with equalsIgnoreCase, so "Skills" and "SKILLS" resolve the same way
     * as "skills". A null name throws NullPointerException on the first comparison. If a key
     * appears twice in the chain, only its first branch is ever taken.
     */
    public static String getString(Context ctx, String name) {
        if (name.equalsIgnoreCase("skills")) {
            // The event type is read again in every branch rather than cached, so a change in
            // Customization shows up on the very next call.
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.sign_in);
            } else {
                return ctx.getString(R.string.sightseeing);
            }
        } else if (name.equalsIgnoreCase("fill_out_your_profile")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.feedback_desc);
            } else {
                return ctx.getString(R.string.feedback);
            }
        } else if (name.equalsIgnoreCase("messages_menu")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.cannot_sign_in_with_this_facebook_account_);
            } else {
                return ctx.getString(R.string.login_dialog);
            }
        } else if (name.equalsIgnoreCase("forum_menu")) {
            if (Customization.getEVENT_TYPE() == 2) {
                // Both event types resolve to the same resource for this key, so the event-type
                // check does not change the result here.
                return ctx.getString(R.string.file_count_two);
            } else {
                return ctx.getString(R.string.file_count_two);
            }
        } else if (name.equalsIgnoreCase("new_private_message")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.map);
            } else {
                return ctx.getString(R.string.message);
            }
        } else if (name.equalsIgnoreCase("rate_panels_sessions")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.push_beacon_nearby5);
            } else {
                return ctx.getString(R.string.push_invp);
            }
        } else if (name.equalsIgnoreCase("chat_show")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.cancel_meeting);
            } else {
                return ctx.getString(R.string.cancel);
            }
        } else if (name.equalsIgnoreCase("panelists")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.add_to_contacts_btn);
            } else {
                return ctx.getString(R.string.one_minute_ago);
            }
        } else if (name.equalsIgnoreCase("thank_you_for_attending")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.socials_menu);
            } else {
                return ctx.getString(R.string.socials);
            }
        } else if (name.equalsIgnoreCase("rate_panels_sessions")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.push_beacon_nearby5);
            } else {
                return ctx.getString(R.string.push_invp);
            }
        } else if (name.equalsIgnoreCase("speakers")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.add_to_contacts_btn);
            } else {
                return ctx.getString(R.string.sign_in_with_linkedin_title);
            }
        } else if (name.equalsIgnoreCase("attendees")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.open_settings);
            } else {
                return ctx.getString(R.string.additional_questions);
            }
        } else if (name.equalsIgnoreCase("chat_disabled")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.camera);
            } else {
                return ctx.getString(R.string.calendar);
            }
        } else if (name.equalsIgnoreCase("no_speakers")) {
            if (Customization.getEVENT_TYPE() == 2) {
                return ctx.getString(R.string.new_chat);
            } else {
                return ctx.getString(R.string.no_files);
            }
        }

        // Reached for any key the chain does not list. Callers get "" instead of null, so they can
        // pass the result straight to a TextView.
        return "";
    }
}
