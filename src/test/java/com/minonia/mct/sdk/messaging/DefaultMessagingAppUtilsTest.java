package com.minonia.mct.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.messaging.activities.ComposeSmsActivity;
import com.minonia.mct.sdk.messaging.receivers.PushReceiver;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

/**
 * E12: taking the default SMS role enables the SMS/MMS components and remembers the previous
 * default app to give the role back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultMessagingAppUtilsTest {

    @Test
    public void defaultRoleEnablesTheMessagingComponentsAndRemembersThePreviousApp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        PackageManager pm = app.getPackageManager();
        DefaultMessagingAppUtils utils = new DefaultMessagingAppUtils(app, MctTestSupport.log(), pm);

        assertTrue(utils.ensureDefaultMessagingApp(true));
        assertTrue(utils.enableMessagingComponents2());

        for (Class<?> component : new Class<?>[]{SmsReceiver.class, PushReceiver.class, ComposeSmsActivity.class,
                NoConfirmationSendService.class}) {
            assertEquals(component.getSimpleName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, component)));
        }
        assertEquals("com.android.messaging", MessagingUtils.getPreviousDefaultSmsApp(app));
    }
}
