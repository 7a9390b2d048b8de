package com.minonia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogImplTest {

    @Test
    public void writesFormattedThreadTaggedLinesOnceEnabled() {
        Log log = new LogImpl();
        assertEquals(0, log.debug("B1", "hidden %d", 1));
        log.setEnabled(true);
        log.d("B1", "item %d of %s", 3, "list");
        log.e("B1", "failed", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("B1");
        assertEquals(2, items.size());
        assertEquals("[" + Thread.currentThread().getId() + "]\t item 3 of list", items.get(0).msg);
        assertEquals(android.util.Log.DEBUG, items.get(0).type);
        assertEquals(android.util.Log.ERROR, items.get(1).type);
        assertNotNull(items.get(1).throwable);
    }

    @Test
    public void nullMessagesAreSkippedAndPercentWithoutArgsIsKept() {
        Log log = new LogImpl();
        log.setEnabled(true);
        assertEquals(0, log.info("B1b", null));
        log.w("B1b", "100% done");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("B1b");
        assertEquals(1, items.size());
        assertTrue(items.get(0).msg.endsWith("100% done"));
    }
}
