package com.minonia.mct.sdk.transfer.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.minonia.mct.sdk.MctTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfer cache keeps typed, keyed rows; reads select by type and id, deletes remove
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenericCacheTest {

    @Test
    public void rowsAreStoredReadByTypeAndIdAndDeleted() {
        MctTestSupport.initializedMct(RuntimeEnvironment.getApplication(), MctTestSupport.log());
        GenericCache cache = GenericCache.getInstance();
        cache.storeAll(new int[]{1, 1, 2}, new String[]{"/inventory.txt", "/settings.txt", "/inventory.txt"},
                new byte[][]{"{\"a\":1}".getBytes(), "{\"s\":2}".getBytes(), "other".getBytes()});

        final List<String> rows = new ArrayList<String>();
        GenericCache.DataProcessor<Void> collect = new GenericCache.DataProcessor<Void>() {
            public boolean process(int dataType, String dataId, byte[] data) {
                rows.add(dataType + " " + dataId + " " + new String(data));
                return true;
            }

            public Void getResult() {
                return null;
            }
        };
        assertEquals(2, cache.read(1, null, collect));
        assertEquals(1, cache.read(1, "/settings.txt", collect));
        assertEquals("1 /settings.txt {\"s\":2}", rows.get(2));

        assertEquals(2, cache.delete(0, "/inventory.txt"));
        assertEquals(1, cache.read(0, null, collect));
    }
}
