package com.minonia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.containers.datacollector.DataCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DCHelperTest {

    @Test
    public void mergesTheOtherPhonesCollectionAndKeepsItOnDisk() throws Exception {
        DataCollectionWrapper wrapper = new DataCollectionWrapperImpl();
        DataCollection remote = new DataCollection();
        wrapper.setUpdatedCollection(remote);
        assertSame(remote, wrapper.getRemoteCollection());
        assertSame(wrapper.getCollection(), wrapper.getDataCollection());

        wrapper.getCollection().setOpco("op1");
        DCHelper helper = new DCHelper();
        helper.merge(remote, wrapper.getCollection());
        assertEquals("op1", remote.getString("opco"));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), DCHelper.collectionFileName);
        helper.save(wrapper.getCollection(), file);
        DataCollection loaded = helper.load(file);
        assertEquals("op1", loaded.getDevice().getString("opco"));
    }

    @Test
    public void anErrorKeepsItsTimeOnDisk() throws Exception {
        DataCollection collection = new DataCollection();
        collection.getErrors().recordError(7);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "errors.dat");
        DCHelper helper = new DCHelper();
        helper.save(collection, file);
        JSONObject error = helper.load(file).getErrors().toJson().getJSONArray("MCTErrors").getJSONObject(0);
        assertEquals(1, error.getInt("error_count"));
        assertTrue(error.toString(), error.has("error_timestamp"));
    }

    @Test
    public void loadingAMissingFileGivesAnEmptyCollection() throws Exception {
        DataCollection loaded = new DCHelper().load(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.dat"));
        assertNotNull(loaded);
        assertEquals("", loaded.getString("opco"));
    }
}
