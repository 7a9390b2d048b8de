package com.minonia.mct.android.ui.launcher.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.minonia.android.instrumentation.DataCollectorImplementation;
import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.mct.sdk.MctTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * E16: recorded content details leave with the upload event as analytics rows, one table a row
 * (no Countly key configured: the in-app collector takes them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataCollectionUtilsTest {

    @Test
    public void recordedDetailsAreUploadedAsAnalyticsRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MctTestSupport.initializedMct(app, MctTestSupport.log());
        DataCollectionUtils dc = DataCollectionUtils.getInstance();

        dc.recordEvent(app, DataCollectionEvents.DCEvents.DC_DEVICE_DETAILS, null, null);
        JSONArray contents = new JSONArray().put(new JSONObject().put("name", "contacts.sync").put("available_items", 12)
                .put("available_bytes", 2048L).put("transferred_items", 12).put("transferred_bytes", 2048L));
        dc.recordEvent(app, DataCollectionEvents.DCEvents.DC_CONTENT_DETAILS, null, contents);
        dc.recordEvent(app, DataCollectionEvents.DCEvents.DC_UPLOAD, null, null);

        Field delegate = dc.instrumentationManager.getClass().getDeclaredField("delegate");
        delegate.setAccessible(true);
        List<IEvent> events = ((DataCollectorImplementation) delegate.get(dc.instrumentationManager)).takeEvents();
        List<String> rows = new ArrayList<String>();
        for (IEvent event : events) {
            rows.add(event.getName() + " " + event.getSegmentation());
        }
        String all = rows.toString();
        assertTrue(all, all.contains("MCTContent"));
        assertTrue(all, all.contains("available_items=12"));
        assertTrue(all, all.contains("MCTDevice"));
        assertEquals(0, ((DataCollectorImplementation) delegate.get(dc.instrumentationManager)).takeEvents().size());
    }
}
