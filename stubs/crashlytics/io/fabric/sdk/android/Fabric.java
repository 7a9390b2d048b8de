// Stand-in for io.fabric.sdk.android.Fabric (Fabric/Crashlytics SDK, not served): crash reporting
// is not sent anywhere; with() only keeps the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] kits = new Kit[0];

    public static Fabric with(Context context, Kit... given) {
        kits = given;
        return new Fabric();
    }

    public static boolean isInitialized() {
        return kits.length > 0;
    }

    /** A Fabric kit (Crashlytics is one). */
    public abstract static class Kit {
    }
}
