package com.minonia.storage.util;

public class TextUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
