package com.minonia.mct.sdk.nearby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sending phone publishes its address, port and session over Nearby; the receiving
 * phone's subscription takes the newest message as the peer's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NearbyMsgManagerTest {

    @Test
    public void publishedSessionDetailsReachTheSubscriber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Log log = MctTestSupport.log();
        MctTestSupport.initializedMct(app, log);
        Activity sourceActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity targetActivity = Robolectric.buildActivity(Activity.class).setup().get();
        NearbyMsgManager source = new NearbyMsgManager(log, app, new DB_SOURCE_SIDE(app));
        NearbyMsgManager target = new NearbyMsgManager(log, app, new DB_TARGET_SIDE(app));
        source.setSessionId("session-7");
        target.setSessionId("session-7");
        source.getLocalMessage().putString("CT_IP_ADDRESS", "192.168.0.5");
        source.getLocalMessage().putInt("CT_PORT", 9999);

        target.startSubscribing(targetActivity);
        source.startPublishing(sourceActivity);
        for (int i = 0; i < 20 && android.text.TextUtils.isEmpty(target.getRemoteMessage().getString("CT_IP_ADDRESS")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        source.unsubscribe();
        target.unsubscribe();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("192.168.0.5", target.getRemoteMessage().getString("CT_IP_ADDRESS"));
        assertEquals(9999, target.getRemoteMessage().getInt("CT_PORT"));
        assertEquals(1, target.getRemoteMessage().getInt("CT_MESSAGE_COUNTER"));
    }
}
