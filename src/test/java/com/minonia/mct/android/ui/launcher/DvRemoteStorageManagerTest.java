package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridato.lcc.cloudserver.CloudServer;
import com.bridato.lcc.cloudserver.MctDvService;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager$RemoteStorageManagerException;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * E5: the cloud fallback's vault storage against the vault replacement on 127.0.0.1: connecting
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
        assertEquals("MCT", cloud.getRepository().getObjId());
    }

    /**
     * What one phone uploads (its inventory and a photo) the other lists and fetches back: the
     * inventory becomes the item collection of the restore, the photo comes back byte for byte.
     */
    @Test
    public void whatOnePhoneUploadsTheOtherListsAndFetches() throws Exception {
        Mct mct = MctTestSupport.initializedMct(RuntimeEnvironment.getApplication(), log, server.getBaseUrl() + "/dv/api");
        RemoteStorageManager cloud = mct.getRemoteStorageManagers().get("cloud");
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        dir.mkdirs();
        java.io.File photo = new java.io.File(dir, "beach.jpg");
        java.nio.file.Files.write(photo.toPath(), "JPEG beach".getBytes("UTF-8"));
        ItemCollection inventory = new ItemCollection();
        inventory.addItem(new Item("1", photo.getPath(), "pending", photo.length(), 1), "photos.sync");
        java.io.File list = new java.io.File(dir, "9c892fbd-8cac-4476-adfa-11799eac6ba9inventory.txt");
        java.nio.file.Files.write(list.toPath(), new JSONHelper().collectionToJson(inventory).toString().getBytes("UTF-8"));
        // the SDK's upload is downloadFile2 (its download is uploadFile)
        cloud.downloadFile2(new File(photo.getPath()), null);
        cloud.downloadFile2(new File(list.getPath()), null);
        assertEquals(2, vault.files.get("MCT").size());

        ItemCollection restored = mct.getItemCollection("cloud", new ContentProgress() {
            @Override
            public boolean hasPermission() {
                return true;
            }
        });
        assertNotNull(restored);
        assertEquals(photo.getPath(), restored.findItem("photos.sync", photo.getPath()).getPath());
        File fetched = null;
        for (StorageObject child : cloud.createFolder(new Folder("/")).getChildren()) {
            if (photo.getPath().equals(child.getObjId())) {
                fetched = cloud.uploadFile((File) child, null);
            }
        }
        assertEquals("JPEG beach", new String(java.nio.file.Files.readAllBytes(new java.io.File(fetched.getObjId()).toPath()), "UTF-8"));
    }

    @Test
    public void withoutATokenTheCallFailsBeforeReachingTheVault() throws Exception {
        RemoteStorageManager cloud = new DvRemoteStorageManager(log,
                MctTestSupport.dvConfiguration(server.getBaseUrl() + "/dv/api", RuntimeEnvironment.getApplication().getCacheDir()),
                forceNew -> null);
        try {
            cloud.connect();
            fail("no token, no vault call");
        } catch (RemoteStorageManager$RemoteStorageManagerException expected) {
            assertTrue(server.log.isEmpty());
        }
    }
}
