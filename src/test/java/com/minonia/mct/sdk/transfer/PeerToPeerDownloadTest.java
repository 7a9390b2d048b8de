package com.minonia.mct.sdk.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.Client;
import com.minonia.p2p.Server;
import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.RawContentResult;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The receiving phone downloads the sending phone's call log file from its server on
 * 127.0.0.1 (the second phone in this JVM) into local storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeerToPeerDownloadTest {

    private static final String CALLS = "{\"messages\":[{\"type\":\"call\",\"direction\":\"in\",\"duration\":42,\"sender\":\"+15550100\"}]}";

    private static final ILogging P2P_LOG = new ILogging() {
        public void logException(Exception e) { }
        public void logMessage(String message) { }
        public void logMessageWithException(String string, Exception e) { }
        public void logDebug(String string) { }
        public void logWarning(String message) { }
    };

    private static final IConfiguration CONFIG = new IConfiguration() {
        public boolean isSecureConnection() { return false; }
        public IInstanceIdentity getInstanceIdentity() {
            return new IInstanceIdentity() {
                public Os getOs() { return Os.android; }
                public String getInstanceId() { return "phone-a"; }
                public String getInstanceToken() { return null; }
                public String getClientIdentifier() { return "phone-a"; }
                public String getUserAgent() { return "MCT/test"; }
            };
        }
        public String getApiVersion() { return "1"; }
        public boolean isDebugMode() { return false; }
    };

    /** The sending phone's photo, when it has one. */
    private static File photo;

    /** The sending phone's contacts file, when it has one. */
    private static File contacts;

    /** The sending phone: it serves its call log and its photo. */
    private static final IServerCallback SOURCE = new IServerCallback() {
        public IGetItemCollectionResult getItemCollection(Map<String, String> headers, Map<String, String> filter) { return null; }
        public FeedbackScore getFeedbackScore() { return null; }
        public Item getItem(String itemId) {
            return photo == null ? null : new Item(itemId, photo.getPath(), "image/jpeg", "pending", photo.length(), new Date());
        }
        public String generatePin(int length) { return null; }
        public InputStream getMessagesOfType(String messageType) { return null; }
        public void updateStatus(Status newStatus) { }
        public SourceInfo getSourceInfo(Map<String, String> headers) { return null; }
        public Settings getSettings() { return null; }
        public InputStream getApplicationShortcuts() { return null; }
        public InputStream getCalls() { return new ByteArrayInputStream(CALLS.getBytes()); }
        public InputStream getMessages() { return null; }
        public Content getContent() { return null; }
        public RawContentResult getRawContent() { return null; }
        public GetContactsInfo getContactsInfo() { return contacts == null ? null : new GetContactsInfo(1, 1, contacts.getPath()); }
        public Contact[] getContacts() { return null; }
        public InputStream getVCards() { return null; }
        public InputStream getMessageAttachments() { return null; }
        public ChunkedResponse getChunkedResponse() { return null; }
        public DataCollection getDataCollection() { return null; }
        public InputStream getRawStream() { return null; }
        public void release() { }
    };

    @Test
    public void callLogFileIsDownloadedFromThePeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Server server = new Server(CONFIG, P2P_LOG);
        server.setHostname("127.0.0.1");
        server.start(0, SOURCE);
        try {
            final File local = new File(app.getCacheDir(), "peer");
            local.mkdirs();
            PeerToPeerRemoteStorageManager peer = peer(server, local);

            final List<String> events = new ArrayList<String>();
            com.minonia.mct.sdk.transfer.File target = new com.minonia.mct.sdk.transfer.File(
                    new File(local, RemoteStorageManager.callLogsFileName).getPath());
            com.minonia.mct.sdk.transfer.File received = peer.downloadFile(target, recording(events));

            assertNotNull(events.toString(), received);
            assertTrue(events.toString(), events.contains("start"));
            assertEquals(CALLS, FileUtils.readFileToString(new File(received.getObjId()), "UTF-8"));
        } finally {
            server.stop();
        }
    }

    /** The sending phone's contacts, plain vCards with no XML header, arrive whole. */
    @Test
    public void contactsFileIsDownloadedWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String cards = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nTEL:+15550100\r\nEND:VCARD\r\n";
        contacts = new File(app.getCacheDir(), "contacts.vcf");
        FileUtils.writeStringToFile(contacts, cards, "UTF-8");
        final Server server = new Server(CONFIG, P2P_LOG);
        server.setHostname("127.0.0.1");
        server.start(0, SOURCE);
        try {
            final File local = new File(app.getCacheDir(), "peer");
            local.mkdirs();
            final List<String> events = new ArrayList<String>();
            com.minonia.mct.sdk.transfer.File received = peer(server, local).downloadFile(new com.minonia.mct.sdk.transfer.File(
                    new File(local, RemoteStorageManager.contactsFileName).getPath()), recording(events));

            assertNotNull(events.toString(), received);
            assertEquals("[start]", events.toString());
            assertEquals(cards, FileUtils.readFileToString(new File(received.getObjId()), "UTF-8"));
        } finally {
            contacts = null;
            server.stop();
        }
    }

    /** A photo (a media item) comes over when no OTG manager was set up first (SDK alone). */
    @Test
    public void aPhotoIsDownloadedWithNoOtgManagerSetUp() throws Exception {
        ReflectionHelpers.setStaticField(OTGManager.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        photo = new File(app.getCacheDir(), "IMG_0001.jpg");
        FileUtils.writeStringToFile(photo, "jpeg bytes", "UTF-8");
        final Server server = new Server(CONFIG, P2P_LOG);
        server.setHostname("127.0.0.1");
        server.start(0, SOURCE);
        try {
            final File local = new File(app.getCacheDir(), "peer");
            PeerToPeerRemoteStorageManager peer = peer(server, local);

            Item item = new Item("7", "DCIM/IMG_0001.jpg", "image/jpeg", "pending", photo.length(), new Date());
            final List<String> errors = new ArrayList<String>();
            com.minonia.mct.sdk.transfer.File received = peer.downloadFile(new PeerToPeerFile(item, item.getPath()),
                    new RemoteStorageManager.TransferCallback() {
                        public boolean isPaused() { return false; }
                        public boolean isCancelled() { return false; }
                        public void onStart() { }
                        public void onProgress(ProgressInfo progressInfo) { }
                        public void onSettings(Settings settings) { }
                        public void onError(Exception e) { errors.add(String.valueOf(e)); }
                    });

            assertTrue(errors.toString(), errors.isEmpty());
            assertEquals("jpeg bytes", FileUtils.readFileToString(new File(local, "DCIM/IMG_0001.jpg"), "UTF-8"));
            assertNotNull(received);
        } finally {
            photo = null;
            ReflectionHelpers.setStaticField(OTGManager.class, "instance", null);
            server.stop();
        }
    }

    /** The receiving phone's p2p storage, linked to the sending phone's server; files land below local. */
    private static PeerToPeerRemoteStorageManager peer(final Server server, final File local) {
        Client client = new Client(CONFIG, P2P_LOG, new IPeer() {
            public String getAddress() { return "127.0.0.1"; }
            public int getPort() { return server.getPort(); }
        });
        PeerToPeerRemoteStorageManager peer = new PeerToPeerRemoteStorageManager(MctTestSupport.log());
        peer.configure(client, remotePath -> new File(local, remotePath).getPath(), 5000, new byte[8192]);
        return peer;
    }

    /** A transfer callback that records its start and its errors. */
    private static RemoteStorageManager.TransferCallback recording(final List<String> events) {
        return new RemoteStorageManager.TransferCallback() {
            public boolean isPaused() { return false; }
            public boolean isCancelled() { return false; }
            public void onStart() { events.add("start"); }
            public void onProgress(ProgressInfo progressInfo) { }
            public void onSettings(Settings settings) { }
            public void onError(Exception e) { events.add("error " + e); }
        };
    }
}
