// Stand-in for com.crashlytics.android.Crashlytics (crash reporting kit, not served): a kit that
// reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
