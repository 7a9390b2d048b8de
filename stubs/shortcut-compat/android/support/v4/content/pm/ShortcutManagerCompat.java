// Stand-in for android.support.v4.content.pm.ShortcutManagerCompat (support-compat 26, the build
// serves 25.3.1): pinned shortcuts through the platform ShortcutManager (API 26+).
package android.support.v4.content.pm;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutManager;
import android.os.Build;

public class ShortcutManagerCompat {

    public static boolean isRequestPinShortcutSupported(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported();
    }

    public static boolean requestPinShortcut(Context context, ShortcutInfoCompat shortcut, IntentSender callback) {
        if (!isRequestPinShortcutSupported(context)) {
            return false;
        }
        return context.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut.toShortcutInfo(), callback);
    }
}
