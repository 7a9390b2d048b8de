/*
 * Builds a contact UID string from a contact's name and number plus identifiers of the device it
 * runs on. The constructor reads the device ID and line number from the telephony service, or the
 * Android ID when that service is absent, and a sanitized product tag. computeUid then pads and
 * scrambles the name characters, keeps the first 10, appends a 14-hex-digit timestamp, and appends
 * up to 16 scrambled device characters, so a UID is at most 40 characters. The shared Random
 * rotates the device part by random amounts, so repeated calls with the same input differ.
 */
package com.vallevel.sync.client.pim.uid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.device.DeviceTools;

import java.util.Random;

public class UidCalculator {
    
    /**
     * Lookup set of 62 characters: digits at indexes 0-9, A-Z at 10-35, a-z at 36-61.
     */
    private static String allowed = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private String deviceId;
    private String lineNumber;
    private final String productTag;
    
    private final Random random = new Random();

    public UidCalculator(Context context) {
        TelephonyManager telMan = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            // Exceptions from either call are only logged, which leaves the failed values unset.
            try {
                deviceId = telMan.getDeviceId();
                lineNumber = telMan.getLine1Number();
            } catch (Exception exp) {
                Log.e(CoreConfig.logTag, "UidCalculator - UidCalculator: exception ", exp);
            }
        } else {
            // No telephony service: fall back to the Android ID.
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            lineNumber = "";
        }

        productTag = DeviceTools.sanitizeKeyPart(Build.PRODUCT);
    }
    
    public final String computeUid(String firstName, String lastName, String number) {
        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }
        if (number == null) {
            number = "";
        }

        // Left-pad the number with zeros so that the whole input is at least 10 characters long.
        if (number == null || (firstName.length() + lastName.length() + number.length()) < 10) {
            final int tmp_len =
                10 - (firstName.length() + lastName.length()) - number.length();
            final StringBuilder _tmpB = new StringBuilder();
            for (int i = 0; i < tmp_len; i++) {
                _tmpB.append('0');
            }
            number = _tmpB.append(number).toString();
        }

        final StringBuilder bf = new StringBuilder();
        {
            final char[] nameChars = shuffleNameChars(firstName, lastName, number);
            bf.append(copyPrefix(nameChars, 0, 10)).append(timeStamp());
        }
        final char[] deviceChars = shuffleDeviceChars();
        bf.append(copyPrefix(deviceChars, 0, 16));
        return bf.toString();
    }

    private static char[] timeStamp() {
        // Adds a sub-millisecond value from nanoTime to milliseconds times 1000, giving a
        // microsecond-scale count in hex.
        final long tmp = System.currentTimeMillis() * 1000;
        final long j = (System.nanoTime() / 1000) % 1000;
        final String hex = Long.toHexString(tmp + (int) j);
        final StringBuilder _tmpB = new StringBuilder(hex);
        // Left-pads with '0' to 14 digits; insert(0, 0) inserts the int 0 as the text "0", and a
        // longer hex string is kept whole.
        final int tmp_len = 14 - hex.length();
        for (int i = 0; i < tmp_len; i++) {
            _tmpB.insert(0, 0);
        }
        return _tmpB.toString().toCharArray();
    }

    private static char[] shuffleNameChars(String firstName, String lastName, String number) {
        final char[] chars = concatToChars(toAlphanumeric(firstName), toAlphanumeric(lastName),
            toAlphanumeric(number));
        final char[] chars2 = new char[chars.length];

        // Fixed rotation by 3, so the name part is deterministic for a given input.
        rotateCopy(chars, chars2, 3);
        final char[] chars3 = interleaveHalves(chars2, chars);
        final char[] c = interleaveThirds(chars3, chars2);
        return c;
    }

    private char[] shuffleDeviceChars() {
        final char[] chars = concatToChars(toAlphanumeric(deviceId), toAlphanumeric(lineNumber),
            toAlphanumeric(productTag));

        final char[] chars2 = new char[chars.length];
        // The two buffers alternate as source and target, and the result always ends in chars.
        char[] chars3 = interleaveHalves(chars, chars2);

        rotateCopy(chars3, chars, random.nextInt(chars3.length));

        final char[] chars4 = interleaveThirds(chars, chars3);
        rotateCopy(chars4, chars, random.nextInt(chars4.length));
        return chars;
    }

    private static char[] concatToChars(String s1, String s2, String s3) {
        return (s1 + s2 + s3).replaceAll(" ", "").toCharArray();
    }

    private static char[] interleaveHalves(char[] chars, char[] chars2) {
        // Example: "abcde" has half_len 3, so even indexes fill slots 0-2 and odd ones fill slots
        // 3-4, giving "acebd".
        final int half_len = (chars.length + 1) / 2;
        int d;
        for (int i = 0; i < chars.length; i++) {
            d = i / 2;
            if ((i % 2) == 0) {
                // copy even indexes from beginning of chars array
                chars2[d] = chars[i];
            } else {
                // copy odd indexes from middle of chars array
                chars2[d + half_len] = chars[i];
            }
        }
        return chars2;
    }

    private static char[] interleaveThirds(char[] chars, char[] chars2) {
        // Example: length 7 gives thirds of 3, 2 and 2, so "abcdefg" becomes "adgbecf".
        final int thrid1_len = (chars.length + 2) / 3;
        final int third2_len = (chars.length + 1) / 3;
        int d;
        for (int i = 0; i < chars.length; i++) {
            d = i / 3;
            final int m = i % 3;
            if (m == 0) {
                chars2[d] = chars[i];
            } else if (m == 1) {
                chars2[d + thrid1_len] = chars[i];
            } else {
                chars2[d + thrid1_len + third2_len] = chars[i];
            }
        }
        return chars2;
    }

    private static char[] rotateCopy(char[] a, char[] b, int rotationBy) {
        // Example: "abcde" rotated by 3 copies "ab" into slots 3-4 and "cde" into slots 0-2,
        // giving "cdeab".
        int rest = a.length - rotationBy;
        System.arraycopy(a, 0, b, rotationBy, rest);
        System.arraycopy(a, rest, b, 0, a.length - rest);
        return b;
    }

    private static char[] copyPrefix(char[] ref, int offset, int length) {
        // Copying always starts at index 0; offset only widens the length, and callers pass 0.
        final int min = Math.min(offset + length, ref.length - 0);
        final char[] dest = new char[min];
        System.arraycopy(ref, 0 + 0, dest, 0, min);
        return dest;
    }

    private static String toAlphanumeric(String str) {
        String ret = "";
        if (!TextUtils.isEmpty(str)) {
            final StringBuilder bf = new StringBuilder(str.length());
            for (final char c : str.toCharArray()) {
                // Any other char maps to allowed.charAt(c % 62); for example a space (32) becomes
                // 'W' and '-' (45) becomes 'j'.
                if (allowed.indexOf(c) == -1) {
                    bf.append(allowed.charAt(c % allowed.length()));
                } else {
                    bf.append(c);
                }
            }

            ret = bf.toString();
        }
        return ret;
    }
}
