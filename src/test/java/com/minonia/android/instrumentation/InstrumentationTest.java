package com.minonia.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonia.android.instrumentation.countly.CountlyConfiguration;
import com.minonia.android.instrumentation.countly.CountlyImplementation;
import com.minonia.android.instrumentation.events.Event;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import ly.count.android.api.Countly;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InstrumentationTest {

    @Test
    public void eventsWaitUntilCountlyStartsThenAreRecorded() {
        InstrumentationManager manager = new InstrumentationManager();
        CountlyImplementation countly = new CountlyImplementation();
        manager.setDelegate(countly);
        int before = Countly.sharedInstance().getRecordedEvents().size();
        // no app key: Countly refuses to start, events wait
        manager.init(new CountlyConfiguration(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/"), new LogImpl());

        assertTrue(manager.sendEvent(new Event("early", Collections.singletonMap("type", "otg"))));
        assertEquals(before, Countly.sharedInstance().getRecordedEvents().size());

        manager.init(new CountlyConfiguration(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/,appkey1"), new LogImpl());
        assertTrue(manager.sendNamedEvent("MandatoryUpdateActionTaken"));
        List<String> events = Countly.sharedInstance().getRecordedEvents();
        assertEquals(before + 2, events.size());
        assertEquals("early{type=otg}", events.get(before));
        assertEquals("MandatoryUpdateActionTaken{}", events.get(before + 1));
        assertFalse(manager.sendEvent(null));
    }

    @Test
    public void withoutCountlyTheDataCollectorTakesNamedEvents() {
        InstrumentationManager manager = new InstrumentationManager();
        assertFalse(manager.sendNamedEvent("nobody listens"));
        DataCollectorImplementation collector = new DataCollectorImplementation("http://127.0.0.1:9/");
        manager.setDelegate(collector);
        manager.init(null, new LogImpl());
        assertTrue(manager.sendNamedEvent("transfer_done"));
        assertFalse(manager.sendEvent(new Event(null, Collections.<String, String>emptyMap())));
    }
}
