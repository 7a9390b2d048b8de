package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridato.lcc.cloudserver.CloudServer;
import com.bridato.lcc.cloudserver.MctDvService;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The cloud fallback's vault storage against the vault replacement on 127.0.0.1: connecting
 * creates the app's repository, usage comes from the vault; without a token nothing is called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DvRemoteStorageManagerTest {

    private CloudServer server;
    private MctDvService vault;
    private Log log;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
        vault = MctDvService.register(server);
        server.atp.tokens.put("token-1", "user-1"); // the token MctTestSupport's cloud sends, as if signed in
        log = MctTestSupport.log();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void connectCreatesTheRepositoryAndUsageComesFromTheVault() throws Exception {
        vault.used = 1000;
        Mct mct = MctTestSupport.initializedMct(RuntimeEnvironment.getApplication(), log, server.getBaseUrl() + "/dv/api");
        RemoteStorageManager cloud = mct.getRemoteStorageManagers().get("cloud");

        cloud.connect();
        assertTrue(vault.repositories.containsKey("MCT"));

        // as the upload screen asks for it
        UsageInfo usage = mct.getUsageInfo("cloud");
        assertEquals(vault.quota, usage.getTotal());
        assertTrue(usage.toString(), usage.toString().endsWith("Available=" + (vault.quota - 1000)));
        assertEquals("MCT", cloud.createRepository().getObjId());
    }

    /** A photo one phone uploads the other finds in the listing and fetches back byte for byte. */
    @Test
    public void anUploadedPhotoIsListedAndComesBackTheSame() throws Exception {
        RemoteStorageManager cloud = MctTestSupport.cloud(log, server.getBaseUrl() + "/dv/api",
                RuntimeEnvironment.getApplication().getCacheDir());
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        java.nio.file.Files.write(photo.toPath(), "JPEG beach".getBytes("UTF-8"));
        cloud.uploadFile(new File(photo.getPath()), null);
        assertEquals(1, vault.files.get("MCT").size());

        File fetched = null;
        for (StorageObject child : cloud.getFolder(new Folder("/")).getChildren()) {
            if (photo.getPath().equals(child.getObjId())) {
                fetched = cloud.downloadFile((File) child, null);
            }
        }
        assertEquals("JPEG beach", new String(java.nio.file.Files.readAllBytes(new java.io.File(fetched.getObjId()).toPath()), "UTF-8"));
    }

    /** A listing longer than a page (20 files) holds each file once. */
    @Test
    public void aFolderOfTwoPagesListsEachFileOnce() throws Exception {
        java.util.Map<String, byte[]> photos = new java.util.LinkedHashMap<String, byte[]>();
        for (int i = 0; i < 21; i++) {
            photos.put("/photos/p" + i + ".jpg", new byte[1]);
        }
        vault.files.put("MCT", photos);
        RemoteStorageManager cloud = MctTestSupport.cloud(log, server.getBaseUrl() + "/dv/api",
                RuntimeEnvironment.getApplication().getCacheDir());

        assertEquals(21, cloud.getFolder(new Folder("/photos/")).getChildren().size());
    }

    @Test
    public void withoutATokenTheCallFailsBeforeReachingTheVault() throws Exception {
        RemoteStorageManager cloud = new DvRemoteStorageManager(log,
                MctTestSupport.dvConfiguration(server.getBaseUrl() + "/dv/api", RuntimeEnvironment.getApplication().getCacheDir()),
                forceNew -> null);
        try {
            cloud.connect();
            fail("no token, no vault call");
        } catch (RemoteStorageManager.RemoteStorageManagerException expected) {
            assertTrue(server.log.isEmpty());
        }
    }
}
