package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.ui.application.Graph;
import com.minonia.android.instrumentation.IConfiguration;
import com.minonia.android.instrumentation.IImplementation;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A stored crash goes out with the transfer report and is then forgotten. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectorHandlerTest {

    private final List<IEvent> sent = new ArrayList<IEvent>();

    private InstrumentationManager manager() {
        InstrumentationManager manager = new InstrumentationManager();
        manager.setDelegate(new IImplementation() {
            @Override
            public void init(IConfiguration configuration, Log log) {
            }

            @Override
            public boolean addEvent(IEvent event) {
                sent.add(event);
                return true;
            }
        });
        return manager;
    }

    private DataCollectorHandler handler(DataCollection collection, UncaughtExceptionHelper helper, Graph graph) {
        return new DataCollectorHandler(graph.log(), "", "opco", collection, new DataCollection(),
                RuntimeEnvironment.getApplication(), "1", "2", "3", manager(), helper);
    }

    @Test
    public void aCrashReportIsUploadedAndTheCrashCleared() {
        Graph graph = new Graph();
        UncaughtExceptionHelper helper = graph.uncaughtExceptionHelper();
        helper.setUncaughtException(new IllegalStateException("boom"));
        DataCollection collection = new DataCollection();
        collection.getErrors().recordError(1003);

        handler(collection, helper, graph).prepareCrashUpload();

        assertFalse(sent.isEmpty());
        assertNull(helper.getUncaughtException());
    }

    @Test
    public void aReportWithoutTheCrashErrorKeepsTheCrash() {
        Graph graph = new Graph();
        UncaughtExceptionHelper helper = graph.uncaughtExceptionHelper();
        helper.setUncaughtException(new IllegalStateException("boom"));

        handler(new DataCollection(), helper, graph).prepareCrashUpload();

        assertFalse(sent.isEmpty());
        assertNotNull(helper.getUncaughtException());
    }
}
