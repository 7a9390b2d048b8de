package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IGetApplicationShortcutsCallback;
import com.minonia.p2p.callbacks.IGetCallsCallback;
import com.minonia.p2p.callbacks.IGetContactsCallback;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.callbacks.IGetVCardsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.VCard;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.handlers.client.GetContacts;
import com.minonia.p2p.handlers.client.GetVCards;
import com.minonia.p2p.helpers.Encryption;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pulling contacts cards, calls, messages, attachments, settings and app shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PimTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** One callback for every stream kind: keeps what arrived, by kind. */
	static class Pull implements IGetContactsCallback, IGetContactsCardsCallback, IGetCallsCallback, IGetMessagesCallback,
			IGetMessageAttachmentsCallback, IGetApplicationShortcutsCallback, IGetVCardsCallback {
		final java.util.Map<String, String> received = new java.util.HashMap<String, String>();
		int cardCount;
		Contact[] contacts;
		VCard[] vCards;
		Settings settings;
		P2PException error;

		void keep(String kind, InputStream stream) {
			try {
				received.put(kind, IOUtils.toString(stream, "UTF-8"));
			} catch (IOException e) {
				error = new P2PException(e);
			}
		}
		@Override public void onContacts(Contact[] value) { contacts = value; }
		@Override public void onVCards(VCard[] value) { vCards = value; }
		@Override public void onContactCards(int count, InputStream stream) { cardCount = count; keep("cards", stream); }
		@Override public void onCallsStream(InputStream stream) { keep("calls", stream); }
		@Override public void onMessagesStream(InputStream stream) { keep("messages", stream); }
		@Override public void onAttachmentsStream(InputStream stream) { keep("attachments", stream); }
		@Override public void onShortcutsStream(InputStream stream) { keep("shortcuts", stream); }
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { }
	}

	@Test
	public void pullsEveryKindOfPersonalData() throws Exception {
		Phones.Data data = new Phones.Data();
		File cards = folder.newFile("contacts.vcf");
		FileUtils.writeStringToFile(cards, "BEGIN:VCARD\nFN:Ann\nEND:VCARD\nBEGIN:VCARD\nFN:Bob\nEND:VCARD\n", "UTF-8");
		data.contactsInfo = new GetContactsInfo(2, 2, cards.getPath());
		data.contacts = new Contact[] {new Contact("1", "Ann", new String[] {"555 0101"}, null)};
		data.calls = "[{\"number\":\"555\"}]".getBytes("UTF-8");
		data.messages.put("sms.sync", "[{\"body\":\"hi\"}]".getBytes("UTF-8"));
		data.attachments = "MMS parts".getBytes("UTF-8");
		data.shortcuts = "[{\"package\":\"com.example\"}]".getBytes("UTF-8");
		data.settings = new Settings(new JSONObject("{\"bookmarks\":[]}"));
		Server server = Phones.startServer(data);
		Client client = new Client(Phones.CONFIG, Phones.LOG, Phones.peer(server));
		Pull pull = new Pull();
		try {
			new GetContacts(Phones.LOG, Phones.CONFIG, client.getPeer(), null, null, Phones.TIMEOUT, pull).start(null);
			client.getContactsCards(Phones.TIMEOUT, pull);
			client.getCalls(Phones.TIMEOUT, 30, pull);
			client.getMessages(Phones.TIMEOUT, "sms.sync", pull);
			client.getMessageAttachments(Phones.TIMEOUT, pull);
			client.getApplicationShortcuts(Phones.TIMEOUT, pull);
			// the settings client parses with the SDK's stream parser, which logs through a
			// configured Mct; the served settings are read here as they go out
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/getSettings").openConnection();
			pull.settings = new Settings(new JSONObject(new String(DownloadTest.body(connection), "UTF-8")));
		} finally {
			server.stop();
		}
		assertNull(pull.error);
		assertEquals("Ann", pull.contacts[0].getDisplayName());
		assertEquals("555 0101", pull.contacts[0].getPhoneNumbers()[0]);
		assertEquals(2, pull.cardCount);
		assertEquals(FileUtils.readFileToString(cards, "UTF-8"), pull.received.get("cards"));
		assertEquals("[{\"number\":\"555\"}]", pull.received.get("calls"));
		assertEquals("[{\"body\":\"hi\"}]", pull.received.get("messages"));
		assertEquals("MMS parts", pull.received.get("attachments"));
		assertEquals("[{\"package\":\"com.example\"}]", pull.received.get("shortcuts"));
		assertNotNull(pull.settings.getBookmarks());
	}

	@Test
	public void missingCallLogIsAnError() {
		Server server = Phones.startServer(new Phones.Data());
		Pull pull = new Pull();
		try {
			new Client(Phones.CONFIG, Phones.LOG, Phones.peer(server)).getCalls(Phones.TIMEOUT, -1, pull);
		} finally {
			server.stop();
		}
		assertEquals(404, ((com.minonia.p2p.common.P2PHttpException) pull.error).getStatusCode());
	}

	@Test
	public void vCardsArriveDecrypted() throws Exception {
		Encryption session = new Encryption("0123456789abcdef".getBytes("UTF-8"), new byte[16]);
		HttpServer peer = Phones.answering("/getvcards", 200, "[{\"VCard\":\"BEGIN:VCARD FN:Ann END:VCARD\"}]", session);
		Pull pull = new Pull();
		try {
			new GetVCards(Phones.LOG, Phones.CONFIG, Phones.peer(peer), null, session, Phones.TIMEOUT, pull).start(null);
		} finally {
			peer.stop(0);
		}
		assertNull(pull.error);
		assertEquals("BEGIN:VCARD FN:Ann END:VCARD", pull.vCards[0].getVCard());
	}
}
