package com.bridato.syncdrive.android.ui.cloudfallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.bridato.lcc.cloudserver.CloudServer;
import com.bridato.lcc.cloudserver.MctDvService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity;
import com.minonia.mct.android.ui.launcher.DvRemoteStorageManager;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.TMOAuthenticator;
import com.minonia.mct.android.ui.launcher.TMODvConfiguration;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.util.LogImpl;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.mct.sdk.MCTBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

/**
 * F14/F15 cloud upload and restore starts, E5: the launcher started for a cloud transfer opens the
 * upload or the restore screen, which talk to the vault (the stand-in on the port that the
 * dv_api_url resource names) for a signed-in user; a launch without credentials is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTransferTest {

    private CloudServer server;
    private MctDvService vault;

    @Before
    public void startTheVault() throws Exception {
        server = CloudServer.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.dv_api_url)).getPort());
        vault = MctDvService.register(server);
    }

    /** The launcher keeps what it started in static fields: later tests start without it. */
    @After
    public void stop() throws Exception {
        server.stop();
        for (String field : new String[] {"helper", "startThread", "mobileContentTransfer",
                "transferServiceRemote", "serviceConnection"}) {
            ReflectionHelpers.setStaticField(LauncherIntentService.class, field, null);
        }
        ReflectionHelpers.setStaticField(LauncherIntentService.class, "running", false);
    }

    @Test
    public void theUploadScreenSetsUpTheAppsRepositoryForTheSignedInUser() throws Exception {
        ContentUploadActivity screen = openUploadScreen(signIn());

        assertEquals("1000.0 MB", ((TextView) screen.findViewById(R.id.mct_selection_limit_text)).getText().toString());
        assertTrue(vault.repositories.toString(), vault.repositories.containsKey("MCT"));
    }

    @Test
    public void aLaunchWithoutCredentialsIsRefusedByTheVault() throws Exception {
        openUploadScreen(null);

        // asked, refused (the vault issued no token "null"), and the screen still opens
        assertTrue(server.log.contains("GET /dv/api/user/me/repository"));
        assertTrue(vault.repositories.isEmpty());
    }

    /**
     * F15 start: the first phone's vault storage (as the launcher builds it) uploads its inventory
     * and a photo; the second phone's cloud restore start lists the vault and reads the inventory,
     * and its restore screen opens on it.
     */
    @Test
    public void theRestoreScreenOpensOnWhatTheFirstPhonePutInTheVault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = signIn();
        TMOAuthenticator signedIn = new TMOAuthenticator(new LogImpl());
        signedIn.setCredentials(token, "lcid-jane");
        DvRemoteStorageManager firstPhone = new DvRemoteStorageManager(new LogImpl(), new TMODvConfiguration(app), signedIn);
        File dir = new File(app.getFilesDir(), "DCIM");
        dir.mkdirs();
        File photo = new File(dir, "beach.jpg");
        Files.write(photo.toPath(), "JPEG beach".getBytes("UTF-8"));
        ItemCollection inventory = new ItemCollection();
        inventory.addItem(new Item("1", photo.getPath(), "pending", photo.length(), 1), "photos.sync");
        File list = new File(dir, "9c892fbd-8cac-4476-adfa-11799eac6ba9inventory.txt");
        Files.write(list.toPath(), new JSONHelper().collectionToJson(inventory).toString().getBytes("UTF-8"));
        firstPhone.getRepository();
        // the SDK's upload is downloadFile2
        firstPhone.downloadFile2(new com.minonia.mct.sdk.transfer.File(photo.getPath()), null);
        firstPhone.downloadFile2(new com.minonia.mct.sdk.transfer.File(list.getPath()), null);
        photo.delete();

        Activity screen = open(token, "target");
        for (int i = 0; i < 200 && !(Boolean) ReflectionHelpers.getField(screen, "isInitialized"); i++) {
            Thread.sleep(50);
            Screens.idle(50);
        }

        assertTrue(screen instanceof ContentRestoreActivity);
        assertTrue((Boolean) ReflectionHelpers.getField(screen, "isInitialized"));
        List<TransferableCategory> pending = LauncherIntentService.getMobileContentTransfer().getCategories(0, false);
        assertEquals(1, pending.size());
        assertEquals("photos.sync", pending.get(0).getName());
        assertEquals(1, pending.get(0).getCount());
    }

    private ContentUploadActivity openUploadScreen(String token) throws Exception {
        ContentUploadActivity screen = (ContentUploadActivity) open(token, "source");
        TextView limit = (TextView) screen.findViewById(R.id.mct_selection_limit_text);
        for (int i = 0; i < 300 && limit.getText().length() == 0; i++) {
            Thread.sleep(50);
            Screens.idle(50);
        }
        return screen;
    }

    /** The launcher's cloud start as its caller sends it, then the content selection it shows. */
    private Activity open(String token, String mode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.grantManifestPermissions();
        Screens.bindTransferServiceOnBind();
        Intent start = new Intent(app, LauncherIntentService.class).putExtra("UI_MODE", "show")
                .putExtra("TRANSFER_TYPE", "cloud").putExtra("TRANSFER_MODE", mode)
                .putExtra("CATEGORY_SELECTION_MODE", "show").putExtra("LCID", "lcid-jane");
        app.startService(token == null ? start : start.putExtra("ACCESS_TOKEN", token));
        // the launcher's services run; its helper binds the transfer service and scans the phone
        for (int i = 0; i < 10; i++) {
            Screens.runServices();
            Screens.idle(500);
            Thread.sleep(200);
        }
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.sendBroadcast2(new Intent("com.minonia.mct.android.ui.show_content_selection"));
        Screens.idle(100);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNotNull(shown);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(shown.getComponent().getClassName());
        return Robolectric.buildActivity(type, shown).setup().get();
    }

    /** The user's sign-in, as the host app does it before the launch: an access token. */
    private String signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/atp/oauth2/token").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write("grant_type=password&username=jane&password=secret".getBytes("UTF-8"));
        out.close();
        return new org.json.JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getString("access_token");
    }
}
