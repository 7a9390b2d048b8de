/*
 * Holds the set of setting keys used during a transfer as a map whose values are all empty
 * strings, so only the keys carry information.
 */
package com.minonia.mct.sdk.content.transfer;

import java.util.HashMap;

public interface TransferConstants {

    /** keys of the settings taking part in a transfer */
    public final static HashMap<String, String> settingKeys = new HashMap<String, String>() {{
       	// An instance initializer of an anonymous HashMap subclass fills the map. A key added
       	// twice keeps a single entry, and lookups are case-sensitive, so "Ringer_mode" must be
       	// looked up with its capital R.
       	put("wifi",                ""); 

    	put("wallpapers",          "");

       	put("wallpaper_settings",           "");

        put("sound_settings",               "");
        put("ringtone_settings",            "");
        put("screen_settings",             "");
        put("notification_settings",        "");
        put("settings_restore_failed",      "");

        put("Ringer_mode",              "");
        put("media_volume",     "");
        put("notification_volume",  "");
        put("ring_volume",  "");
        put("system_volume",    "");
        put("voice_call_volume",     "");
        put("alarm_volume",     "");
        put("sound_profile_on",           "");
        put("sound_profile_mute",         "");
        put("sound_profile_vibrate",      "");

        put("custom_restore_settings",                   "");
	
    }};
}
