// Stand-in for android.support.v4.content.pm.ShortcutInfoCompat (support-compat 26, the build
// serves 25.3.1): id, label, icon and intent of a launcher shortcut.
package android.support.v4.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.support.v4.graphics.drawable.IconCompat;

public class ShortcutInfoCompat {

    Context context;
    String id;
    CharSequence shortLabel;
    IconCompat icon;
    Intent intent;

    public String getId() {
        return id;
    }

    public ShortcutInfo toShortcutInfo() {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id).setShortLabel(shortLabel).setIntent(intent);
        if (icon != null) {
            builder.setIcon(icon.toIcon());
        }
        return builder.build();
    }

    public static class Builder {
        private final ShortcutInfoCompat info = new ShortcutInfoCompat();

        public Builder(Context context, String id) {
            info.context = context;
            info.id = id;
        }

        public Builder setShortLabel(CharSequence label) {
            info.shortLabel = label;
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            info.icon = icon;
            return this;
        }

        public Builder setIntent(Intent intent) {
            info.intent = intent;
            return this;
        }

        public ShortcutInfoCompat build() {
            return info;
        }
    }
}
