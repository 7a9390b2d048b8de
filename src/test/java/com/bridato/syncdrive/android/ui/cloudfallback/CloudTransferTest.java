package com.bridato.syncdrive.android.ui.cloudfallback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.lcc.cloudserver.CloudServer;
import com.bridato.lcc.cloudserver.MctDvService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadEndSummaryActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadInProgressActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreCompletedActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreInProgressActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreStoppedSummaryActivity;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.TMODvConfiguration;
import com.minonia.p2p.containers.ItemCategory;
import com.vallevel.transfer.FakeContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cloud upload and restore: the launcher started for a cloud transfer scans the phone
 * and opens the upload or the restore screen; the user's Transfer opens the progress screen, whose
 * transfer service moves the content to or from the vault (the stand-in on the port that the
 * dv_api_url resource names) and ends on the summary. A launch without credentials is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTransferTest {

    /** The phone's photos as MediaStore lists them (their files). */
    public static class Photos extends ContentProvider {
        static final java.util.List<String> PATHS = new java.util.ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            if (uri.getPath().contains("images")) {
                for (String path : PATHS) {
                    c.addRow(new Object[] {path});
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private CloudServer server;
    private MctDvService vault;
    private File photo;
    /** What the progress screen showed as it opened. */
    private java.util.List<String> progressShown;
    /** The time-remaining line of the progress screen as the transfer left it. */
    private String etaShown;

    /** The vault, and a phone on Wi-Fi with a photo and a contact. */
    @Before
    public void startTheVault() throws Exception {
        Screens.stopTheLauncher();
        app = RuntimeEnvironment.getApplication();
        server = CloudServer.start(new URL(app.getString(R.string.dv_api_url)).getPort());
        vault = MctDvService.register(server);
        Screens.joinWifi();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Photos.class, "media");
        FakeContactsProvider.addContact(app.getContentResolver(), "Ann", "Lee", "+33600000001");
        photo = new File(app.getFilesDir(), "DCIM/beach.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "JPEG beach".getBytes("UTF-8"));
        Photos.PATHS.clear();
        Photos.PATHS.add(photo.getPath());
    }

    /** The launcher keeps what it started in static fields: later tests start without it. */
    @After
    public void stop() throws Exception {
        server.stop();
        Screens.stopTheLauncher();
    }

    @Test
    public void thePhotoAndTheContactGoToTheVault() throws Exception {
        ContentUploadActivity screen = (ContentUploadActivity) open(signIn(), "source");
        assertEquals("1000.0 MB", ((TextView) screen.findViewById(R.id.mct_selection_limit_text)).getText().toString());
        // the limit as the screen shows it, and the scan that has ended
        assertTrue(Screens.visibleTexts(screen).toString(), Screens.visibleTexts(screen).containsAll(
                java.util.Arrays.asList("Upload limit: 1000.0 MB", "Scan complete")));
        assertTrue(vault.repositories.toString(), vault.repositories.containsKey("MCT"));
        // the scan as the list shows it
        assertEquals(1, screen.contentAdapter.findByKey("contacts.sync").getCount());
        assertEquals(1, screen.contentAdapter.findByKey("photos.sync").getCount());

        Activity end = transfer(screen);

        assertTrue(String.valueOf(end), end instanceof ContentUploadEndSummaryActivity);
        assertTrue(progressShown.toString(), progressShown.contains("Sending your content to the cloud"));
        // the upload's progress reached the screen: a time left, not the label that it opens with
        assertTrue(etaShown, etaShown.matches("Time remaining: \\d+:\\d\\d left"));
        assertArrayEquals("JPEG beach".getBytes("UTF-8"), vault.files.get("MCT").get(photo.getPath()));
        assertTrue(new String(vault.files.get("MCT").get("/contacts.sync.vcf"), "UTF-8").contains("Lee"));
        assertTrue(new String(vault.files.get("MCT").get("/inventory.txt"), "UTF-8").contains("photos.sync"));
    }

    @Test
    public void aSecondPhoneRestoresWhatTheFirstUploaded() throws Exception {
        String token = signIn();
        transfer(open(token, "source"));
        Screens.stopTheLauncher();
        // the second phone: no contact, no photo
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        photo.delete();
        // the vault's contact carries a field that the phone's contacts can't store (as another phone's app writes it)
        java.util.Map<String, byte[]> files = vault.files.get("MCT");
        files.put("/contacts.sync.vcf", new String(files.get("/contacts.sync.vcf"), "UTF-8")
                .replace("END:VCARD", "X-SNAPI;TYPE=TWITTER:@annlee\r\nEND:VCARD").getBytes("UTF-8"));

        Activity restore = open(token, "target");
        assertTrue(restore instanceof ContentRestoreActivity);
        assertTrue(Screens.visibleTexts(restore).toString(), Screens.visibleTexts(restore).contains("Scan complete"));
        Activity end = transfer(restore);

        assertTrue(String.valueOf(end), end instanceof RestoreCompletedActivity);
        File restored = new File(new TMODvConfiguration(app).getTempDir(), photo.getPath());
        assertEquals("JPEG beach", new String(Files.readAllBytes(restored.toPath()), "UTF-8"));
        Cursor names = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " = ?", new String[] {"Lee"}, null);
        assertEquals(1, names.getCount());
        names.close();
        // the summary's contacts, opened, tell what was restored only in part
        ExpandableListView list = (ExpandableListView) end.findViewById(R.id.cb);
        for (int i = 0; i < 50 && list.getExpandableListAdapter() == null; i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        String shown = Screens.visibleTexts(end).toString();
        assertTrue(shown, shown.contains("1 Contacts (1 partly transferred)"));
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int g = 0; g < rows.getGroupCount(); g++) {
            if ("contacts.sync".equals(((ItemCategory) rows.getGroup(g)).getName())) {
                // the row under it, as the list draws it once opened
                View row = rows.getChildView(g, rows.getChildrenCount(g) - 1, true, null, list);
                shown = ((TextView) row.findViewById(com.minonia.mct.sdk.R.id.E)).getText().toString();
            }
        }
        assertTrue(shown, shown.matches("Contact \\S+: X_SNAPI_TWITTER not transferred \\(unknow field\\)"));
    }

    @Test
    public void stoppingTheUploadMidwayShowsTheStoppedSummary() throws Exception {
        // a slow network: each file reaches the vault only once the user has answered
        CountDownLatch answered = new CountDownLatch(1);
        server.override("POST", "/dv/api/user/{uid}/repository/{repository}/file", q -> {
            answered.await(10, TimeUnit.SECONDS);
            return null;
        });
        Activity progress = Screens.next(tapTransfer(open(signIn(), "source")));
        assertTrue(progress instanceof ContentUploadInProgressActivity);

        progress.findViewById(R.id.aW).performClick();
        assertTrue(Screens.click(ShadowDialog.getLatestDialog(), "Yes"));
        Screens.idle(100);
        answered.countDown();

        Intent stopped = shadowOf(app).getNextStartedActivity();
        assertEquals(ContentUploadStoppedSummaryActivity.class.getName(), stopped.getComponent().getClassName());
        assertStoppedSummaryTitle(stopped);
        Thread.sleep(500);
        assertFalse(vault.files.toString(), vault.files.get("MCT").containsKey("/inventory.txt"));
    }

    @Test
    public void stoppingTheRestoreMidwayShowsTheStoppedSummary() throws Exception {
        String token = signIn();
        transfer(open(token, "source"));
        Screens.stopTheLauncher();
        Activity restore = open(token, "target");
        CountDownLatch answered = new CountDownLatch(1);
        server.override("GET", "/dv/api/user/{uid}/repository/{repository}/content/{id}", q -> {
            answered.await(10, TimeUnit.SECONDS);
            return null;
        });
        Activity progress = Screens.next(tapTransfer(restore));
        assertTrue(progress instanceof RestoreInProgressActivity);

        progress.findViewById(R.id.aW).performClick();
        assertTrue(Screens.click(ShadowDialog.getLatestDialog(), "Yes"));
        Screens.idle(100);
        answered.countDown();

        Intent stopped = shadowOf(app).getNextStartedActivity();
        assertEquals(RestoreStoppedSummaryActivity.class.getName(), stopped.getComponent().getClassName());
        assertStoppedSummaryTitle(stopped);
    }

    @Test
    public void aLaunchWithoutCredentialsIsRefusedByTheVault() throws Exception {
        open(null, "source");

        // asked, refused (the vault issued no token "null"), and the screen still opens
        assertTrue(server.log.contains("GET /dv/api/user/me/repository"));
        assertTrue(vault.repositories.isEmpty());
    }

    /** The stopped summary, once its list is drawn, does not call the stopped transfer complete. */
    private static void assertStoppedSummaryTitle(Intent stopped) throws Exception {
        Activity summary = Robolectric.buildActivity(
                Class.forName(stopped.getComponent().getClassName()).asSubclass(Activity.class), stopped).setup().get();
        Screens.idle(300);
        assertFalse(Screens.visibleTexts(summary).toString(), Screens.visibleTexts(summary).contains("Transfer complete"));
    }

    /** The selection as it opened: everything found is checked; Transfer opens the progress screen. */
    private static Activity tapTransfer(Activity selection) {
        ListView list = (ListView) selection.findViewById(R.id.mct_selection_listViewMedia);
        assertTrue(String.valueOf(list.getAdapter()), list.getAdapter() != null && list.getAdapter().getCount() > 0);
        selection.findViewById(R.id.mct_selection_transfer).performClick();
        Screens.idle(100);
        return selection;
    }

    /** Transfer, then the progress screen until it opens the next one and closes. */
    private Activity transfer(Activity selection) throws Exception {
        Intent next = shadowOf(tapTransfer(selection)).getNextStartedActivity();
        ActivityController<?> progress = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        progressShown = Screens.visibleTexts(progress.get());
        Activity end = null;
        for (int i = 0; i < 300 && end == null; i++) {
            Thread.sleep(50);
            Screens.idle(50);
            end = Screens.next(progress.get());
        }
        etaShown = ((TextView) progress.get().findViewById(R.id.ab)).getText().toString();
        progress.pause().stop().destroy();
        return end;
    }

    /**
     * The launcher's cloud start as its caller sends it; the launcher scans the phone (or reads the
     * vault) and shows its selection screen, which sets itself up.
     */
    private Activity open(String token, String mode) throws Exception {
        Screens.grantManifestPermissions();
        Screens.bindTransferServiceOnBind();
        Intent start = new Intent(app, LauncherIntentService.class).putExtra("UI_MODE", "show")
                .putExtra("TRANSFER_TYPE", "cloud").putExtra("TRANSFER_MODE", mode)
                .putExtra("CATEGORY_SELECTION_MODE", "show").putExtra("LCID", "lcid-jane");
        app.startService(token == null ? start : start.putExtra("ACCESS_TOKEN", token));
        Intent shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Screens.runServices();
            Screens.idle(100);
            Thread.sleep(100);
            shown = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(shown);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(shown.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, shown).setup().get();
        for (int i = 0; i < 200 && !(Boolean) ReflectionHelpers.getField(screen, "isInitialized"); i++) {
            Thread.sleep(50);
            Screens.idle(50);
        }
        return screen;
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
