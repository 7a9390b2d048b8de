/*
 * Singleton that builds reusable conversion data once at construction. This data is a list of
 * SimpleDateFormat patterns, all set to UTC, and a list of escape tokens. It also offers a static
 * string-to-int parse that falls back to zero. The lists are plain fields filled in the
 * constructor and are not changed afterwards by the code here.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;

import com.minonia.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Converter {

    private final Context context;

    private final List<SimpleDateFormat> dateFormats = new ArrayList<SimpleDateFormat>();

    private final Log log;

    private final ArrayList<String> escapeTokens = new ArrayList<String>();

    @Inject
    public Converter(Context context, Log log) {
        this.context = context;
        this.log = log;

        // The date formats are built once per instance and shared by every later use of this
        // singleton.
        initDateFormats();

        // Tokens are kept in insertion order, and "&&" and "||" are stored as whole two-character
        // entries rather than as single characters.
        escapeTokens.add("\\");
        escapeTokens.add("+");
        escapeTokens.add("-");
        escapeTokens.add("&&");
        escapeTokens.add("||");
        escapeTokens.add("!");
        escapeTokens.add("(");
        escapeTokens.add(")");
        escapeTokens.add("{");
        escapeTokens.add("}");
        escapeTokens.add("[");
        escapeTokens.add("]");
        escapeTokens.add("^");
        escapeTokens.add("\"");
        escapeTokens.add("~");
        escapeTokens.add("*");
        escapeTokens.add("?");
        escapeTokens.add(":");
        escapeTokens.add(" ");

    }

    private void initDateFormats() {
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SS'Z'", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
        // This pattern uses a 12-hour clock (hh) with an AM/PM marker (aa), unlike the 24-hour HH
        // patterns above.
        dateFormats.add(new SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.US));

        // Every pattern parses and formats in UTC rather than the device's default time zone.
        for (SimpleDateFormat sdf : dateFormats) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    /**
     * Any input Integer.valueOf rejects yields 0: null, "", "4.2" and out-of-range "3000000000"
     * all give 0, while "42" gives 42.
     */
    public static int parseIntOrZero(String in) {
        try {
            return Integer.valueOf(in);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
