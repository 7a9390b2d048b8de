/*
 * Keeps two pieces of static state: a config string that decides whether a key is allowed, and a
 * cache of typefaces built by loadFont. setConfig must be called before isAllowed gets a non-empty
 * config, because setConfig creates the map that isAllowed fills.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UiUtils {

    public static HashMap valueMap;

    private static String TAG = UiUtils.class.getSimpleName();
    private static String config = null;

    private static final String fontNames[] = { "Roboto_Rg", "Roboto_Md", "Roboto_It" };

    private static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    public static void setConfig(String configStr) {
        valueMap = new HashMap();
        UiUtils.config = configStr;
    }

    /**
     * The config is a ';'-separated list of 'key:number:value' entries, with spaces around
     * separators ignored. Entries are added to valueMap in order, and the method returns false as
     * soon as the map holds the key with value 3. Example: with 'a:1:3; b:1:0', "a" gives false
     * and "b" gives true. Entries without exactly three parts are skipped, and a non-numeric part
     * throws NumberFormatException.
     */
    public static boolean isAllowed(String key) {
        if (config != null && !config.isEmpty()) {
            List<String> list = Arrays.asList(config.split("\\s*;\\s*"));
            int l = list.size();
            for (int i = 0; i < l; i++) {
                String str = list.get(i);
                List<String> parts = Arrays.asList(str.split("\\s*:\\s*"));
                if (parts.size() == 3) {
                    String entryKey = parts.get(0);
                    Integer integer = Integer.parseInt(parts.get(1));
                    Integer ValueInt = Integer.parseInt(parts.get(2));
                    valueMap.put(entryKey, ValueInt);
                    if (valueMap.containsKey(key)) {
                        if (((Integer) valueMap.get(key)) == 3) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Names matching a base font (case ignored) give the sans-serif family with the style equal to
     * the name's position: 0, 1 or 2, that is normal, bold or italic. Other names load from assets
     * under fonts/. The cache key is the name exactly as given, so 'roboto_rg' and 'Roboto_Rg' get
     * separate entries.
     */
    public static Typeface loadFont(Context context, String font) {
        Typeface tf = null;
        if (font == null) {
            Log.d("getAppFont", "could not find/load font=" + font);
            return null;
        }
        try {
            // are we in the cache
            if (typefaceCache.containsKey(font)) {
                return typefaceCache.get(font);
            }
            // no, then try to create it...

            // first see if it is one of the basics
            for (int i = 0; i < fontNames.length; ++i) {
                if (font.equalsIgnoreCase(fontNames[i])) {
                    tf = Typeface.create(Typeface.SANS_SERIF, i);
                    if (tf != null) {
                        typefaceCache.put(font, tf);
                    } else {
                        Log.d("getAppFont", "could not create a styled SERIF font!!");
                    }
                    return tf;
                }
            }

            // no, must be a custom font
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
            if (tf != null) {
                // remember it for the next time
                typefaceCache.put(font, tf);
            }
        } catch (Exception e) {
            // A missing asset ends up here. Null results are never cached, so later calls try to
            // load again.
            Log.d("getAppFont", "something went wrong...", e);
        }

        if (tf != null) {
            return tf;
        } else {
            Log.d("getAppFont", "could not find/load font=" + font);
            return null;
        }
    }

}
