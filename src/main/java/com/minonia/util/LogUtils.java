package com.minonia.util;

public final class LogUtils {

    private LogUtils() {

    }

    public static String format(String format,
                                Object... args) {
        String result = format;

        // With no arguments the string is returned unchanged, so a literal "%" is safe in that
        // case.
        if (args != null && args.length > 0 && result != null) {
            try {
                result = String.format(format, args);
            } catch (OutOfMemoryError error) {
                // On out-of-memory the raw format string is returned; format errors from
                // String.format are not caught.
                error.printStackTrace();
            }
        }

        return result;
    }

}
