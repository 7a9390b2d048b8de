package com.vallevel.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Plays Android's part for the core service in tests: hands DeviceService the intents that the
 * code starts it with, binds it, and runs the main looper while the request threads work.
 */
public class CoreServiceRunner {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<DeviceService> controller = Robolectric.buildService(DeviceService.class).create();
    private final ShadowApplication shadowApp = shadowOf(app);
    /** Started intents of the other services, for the test to run. */
    public final java.util.List<Intent> otherStarted = new java.util.ArrayList<Intent>();

    public CoreServiceRunner() {
        // The API launcher is a process-wide singleton; each test starts like a new process.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.vallevel.api.impl.DefaultApiLauncher.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.vallevel.api.impl.DefaultApiLauncher.class, "instanceCount", 0);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.vallevel.api.impl.DefaultApiLauncher.class, "apiInstances", null);
        // The device the service runs on: a phone with an IMEI, on mains power.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100)
                .putExtra("plugged", 1));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                controller.get().onBind(new Intent().putExtra(DeviceServiceApi.PARAM_SERVICE_NAME, DeviceServiceApi.ROOT_SERVICE_NAME)));
    }

    /** Delivers the pending start intents to DeviceService and runs the main looper once. */
    public void step() {
        Intent next;
        while ((next = shadowApp.getNextStartedService()) != null) {
            String action = next.getAction();
            if (action != null && action.equals(app.getPackageName() + DeviceServiceApi.SERVICE_NAME)) {
                controller.withIntent(next).startCommand(0, 0);
            } else {
                otherStarted.add(next);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the core service with the SDK's configuration, as ApiLauncherFactory does. */
    public void startCoreService() throws Exception {
        DeviceServiceApi.startService(app, com.minonia.syncdrive.android.nab.vox.R.xml.service_factory,
                com.minonia.syncdrive.android.nab.vox.R.xml.contact_account_config, null);
        step();
    }

    /** A component that the running core service built from its configuration. */
    public IServiceComponent component(String name) {
        Object factory = org.robolectric.util.ReflectionHelpers.getField(controller.get(), "serviceFactory");
        java.util.Map<String, IServiceComponent> components = org.robolectric.util.ReflectionHelpers.getField(factory, "components");
        return components.get(name);
    }

    /** Steps until the condition holds; false after timeoutMs. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
