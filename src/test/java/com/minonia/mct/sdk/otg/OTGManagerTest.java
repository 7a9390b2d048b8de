package com.minonia.mct.sdk.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * With no phone on the USB port no OTG device is found, the manager reports none present and
 * no transfer is pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OTGManagerTest {

    @Test
    public void withoutAnAttachedPhoneNoDeviceIsFound() {
        Application app = RuntimeEnvironment.getApplication();
        MctTestSupport.initializedMct(app, MctTestSupport.log());
        assertNull(OTGManager.findOtgDevice(app));

        OTGManager manager = OTGManager.initialize(app, MctTestSupport.log(), new DB_TARGET_SIDE(app));
        assertTrue(OTGManager.isCreated());
        assertFalse(manager.isOtgDevicePresent());
        assertFalse(manager.isOtgDeviceReady());
        assertNull(manager.getOtgDevice());
        manager.release();
        assertFalse(OTGManager.isCreated());
    }

    /** Mend Shell.java: a command that writes much to its error stream still ends. */
    @Test
    public void aShellCommandWithMuchErrorOutputEnds() throws Exception {
        FutureTask<List<String>> run = new FutureTask<>(() -> Shell.SH.run(new String[]{"i=0; while [ $i -lt 5000 ]; do echo \"mv: cannot stat file $i\" >&2; i=$((i+1)); done", "echo DONE!"}));
        new Thread(run).start();
        List<String> lines = run.get(20, TimeUnit.SECONDS);
        assertEquals("DONE!", lines.get(lines.size() - 1));
    }
}
