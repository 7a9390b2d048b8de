// Stand-in for android.support.v4.graphics.drawable.IconCompat (support-compat 26, the build
// serves 25.3.1): an icon made from a bitmap.
package android.support.v4.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {

    private final Bitmap bitmap;

    private IconCompat(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        return new IconCompat(bitmap);
    }

    public Icon toIcon() {
        return Icon.createWithBitmap(bitmap);
    }
}
