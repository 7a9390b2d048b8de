/*
 * Holds stateless static helpers. One hashes text to a lowercase hex SHA-1 string, one closes a
 * cursor while ignoring errors, and one moves a file by running a quoted mv command in a shell and
 * then measuring the destination.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

import android.database.Cursor;
import android.util.Log;

import com.minonia.mct.sdk.otg.Shell;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OTGiosUtil {
    public static String sha1Hex(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        // The text is encoded as UTF-8 and every encoded byte is hashed.
        byte[] textBytes = text.getBytes("UTF-8");
        messageDigest.update(textBytes, 0, textBytes.length);
        byte[] digest = messageDigest.digest();
        StringBuilder builder = new StringBuilder();
        byte[] bytes = digest;
        int length = bytes.length;
        // Each of the 20 digest bytes adds two characters, so the result is always 40 long. The
        // loop ends only through the return, once index reaches the length.
        for (int index = 0; ; index++) {
            if (index >= length) {
                return builder.toString();
            }
            // high nibble first, then low nibble
            int nibble = bytes[index] >>> 4 & 0xF;
            int count = 0;
            while (true) {
                int charCode;
                int offset;
                // Values 0 to 9 map to '0' to '9' and 10 to 15 map to 'a' to 'f'. For byte 0xAB
                // the masked high nibble 10 gives 'a' and the low nibble 11 gives 'b'. The & 0xF
                // masks discard the sign extension a negative byte gets.
                if ((nibble >= 0) && (nibble <= 9)) {
                    charCode = 48 + nibble;
                } else {
                    offset = nibble - 10;
                    charCode = 97 + offset;
                }
                builder.append((char) charCode);
                nibble = 0xF & bytes[index];
                if (count > 0) {
                    break;
                }
                count++;
            }
        }

    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    public static long moveFile(String src, String dest) {
        String cmd = "mv -f \"" + escapeForDoubleQuotes(src) + "\" \"" + escapeForDoubleQuotes(dest) + "\"";
        Log.d("OTGiosUtil", "moveFile() : CMD " + cmd);
        final String[] commands = new String[]{cmd, "echo DONE!", "exit"};
        Shell.SH.run(commands);
        File file = new File(dest);
        // The result is the destination's length, or 0 when no file exists there, so an empty
        // moved file also yields 0.
        return file.exists() ? file.length() : 0L;
    }

    // escapes the characters the shell still interprets inside double quotes
    private static String escapeForDoubleQuotes(String value) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again. For example, a$b"c becomes a\$b\"c.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`");
    }
}
