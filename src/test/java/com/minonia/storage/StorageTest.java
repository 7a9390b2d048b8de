package com.minonia.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minonia.storage.configuration.ExcludePathsHelper;
import com.minonia.storage.configuration.ExcludePathsHelper.ContentType;
import com.minonia.storage.configuration.PathsConfig;
import com.minonia.storage.exceptions.FallbackException;
import com.minonia.storage.factory.impl.CustomFileInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.FileFactoryImpl;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.factory.impl.StatFsFactoryImpl;
import com.minonia.storage.io.CustomFileInputStream;
import com.minonia.storage.io.StreamInputCollection;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageTest {

    private Context context;
    private Log log;
    private Storage storage;
    private DataStorage dataStorage;
    private StreamInputCollection inputs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        log = new LogImpl();
        HandsetStorageHandler handler = new HandsetStorageHandler(log, context, false, new FileFactoryImpl(), new Environment());
        storage = new Storage(log, handler);
        inputs = new StreamInputCollection();
        ShadowStatFs.registerStats(new File(context.getExternalFilesDir(null), "config"), 100, 100, 100);
        ShadowStatFs.registerStats(new File(context.getFilesDir(), "config"), 100, 100, 100);
        dataStorage = new DataStorage(log, context, storage, new StatFsFactoryImpl(), new FileFactoryImpl(),
                new FileOutputStreamFactoryImpl(new StreamOutputCollection()), new CustomFileInputStreamFactoryImpl(inputs),
                "clientconfig", "carrier", "sncconfig");
    }

    @Test
    public void handsetWithoutOemApiUsesTheOfficialDirectories() {
        HandsetStorageDetails details = new HandsetStorageDetails();
        new HandsetStorageHandler(log, context, false, new FileFactoryImpl(), new Environment())
                .getHandsetStorageDetails("t", HandsetStorageDetectionReason.READ_ONLY_ACCESS, details);
        assertFalse(storage.isPhoneStorageSupported("t", HandsetStorageDetectionReason.READ_ONLY_ACCESS));
        assertEquals(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(),
                storage.getExternalStorageDirectoryPath("t", HandsetStorageDetectionReason.READ_WRITE_ACCESS));
        assertEquals(context.getExternalFilesDir(null),
                storage.getApplicationStorageDirectory("t", HandsetStorageDetectionReason.READ_WRITE_ACCESS));
        assertEquals("", storage.getPhoneStorageState("t", HandsetStorageDetectionReason.READ_ONLY_ACCESS));
    }

    @Test
    public void configFilesAreWrittenUnderTheApplicationStorageAndReadBack() throws Exception {
        byte[] data = "<config/>".getBytes("UTF-8");
        ArrayList chunks = new ArrayList();
        int size = dataStorage.saveStreamToArrayList(new ByteArrayInputStream(data), chunks);
        assertEquals(data.length, size);
        dataStorage.saveArrayListToFile(chunks, dataStorage.getConfigFile(), size);
        assertTrue(dataStorage.getConfigFile().startsWith(context.getExternalFilesDir(null).getAbsolutePath()));

        CustomFileInputStream in = dataStorage.getFileInputStream(dataStorage.getConfigFile());
        assertEquals(1, inputs.size());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            read.write(b);
        }
        in.close();
        assertEquals(0, inputs.size());
        assertArrayEquals(data, read.toByteArray());
    }

    @Test
    public void failedWriteThrowsFallbackAndFallBackMovesToPrivateFiles() throws Exception {
        ArrayList chunks = new ArrayList();
        chunks.add(new byte[]{1});
        File blocker = new File(context.getCacheDir(), "blocker");
        blocker.createNewFile();
        try {
            dataStorage.saveArrayListToFile(chunks, new File(blocker, "x").getAbsolutePath(), 1);
            throw new AssertionError("no FallbackException");
        } catch (FallbackException expected) {
            // a file stands where the folder should be
        }
        dataStorage.fallBack("t", HandsetStorageDetectionReason.READ_WRITE_ACCESS, "");
        assertTrue(dataStorage.getSncConfigFile().startsWith(context.getFilesDir().getAbsolutePath()));
        dataStorage.saveArrayListToFile(chunks, dataStorage.getSncConfigFile(), 1);
        assertTrue(new File(dataStorage.getSncConfigFile()).isFile());
    }

    @Test
    public void excludeRulesFollowTheStorageRoots() {
        String root = storage.getExternalStorageDirectoryPath("t", HandsetStorageDetectionReason.READ_ONLY_ACCESS);
        PathsConfig paths = new PathsConfig("/Android", "", "//DCIM/.thumbnails,*.tmp", "//DCIM", "", "", "", "", "");
        ExcludePathsHelper helper = new ExcludePathsHelper(log, storage, dataStorage, new String[0]);

        assertTrue(helper.isExcluded(root + "/DCIM/.thumbnails/a.jpg", ExcludePathsHelper.ContentType.PICTURES, paths));
        assertTrue(helper.isExcluded(root + "/Pictures/b.TMP", ExcludePathsHelper.ContentType.PICTURES, paths));
        assertFalse(helper.isExcluded(root + "/DCIM/Camera/a.jpg", ExcludePathsHelper.ContentType.PICTURES, paths));
        assertFalse(helper.isExcluded(root + "/DCIM/Camera/v.mp4", ExcludePathsHelper.ContentType.VIDEOS, paths));
        assertTrue(helper.isExcluded(root + "/Movies/v.mp4", ExcludePathsHelper.ContentType.VIDEOS, paths));
        assertTrue(helper.isInStorageRoot(root + "/Android/data/x.jpg", "/Android"));
        assertFalse(helper.isInStorageRoot(root + "/DCIM/x.jpg", "/Android"));
    }

    @Test
    public void theFileFilterTakesKnownExtensionsOutsideTheExcludedFolder() throws Exception {
        String root = storage.getExternalStorageDirectoryPath("t", HandsetStorageDetectionReason.READ_ONLY_ACCESS);
        PathsConfig paths = new PathsConfig("/Android", "", "", "", "", "", "", "", "");
        HandsetFileFilterImpl filter = new HandsetFileFilterImpl(new HandsetFileBrowser("jpg"),
                new ExcludePathsHelper(log, storage, dataStorage, new String[0]), paths, false);
        File photo = new File(root, "DCIM/a.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();

        assertTrue(filter.accept(photo));
        assertFalse(filter.accept(new File(root, "DCIM/a.txt")));
        assertFalse(filter.accept(new File(root, "Android/data/a.jpg")));
    }
}
