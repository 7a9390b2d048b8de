package com.minonia.p2p;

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
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.handlers.server.ChunkedResponse;
import com.minonia.p2p.helpers.Encryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The two phones of a transfer in one JVM: a Server on 127.0.0.1 that answers from the sending
 * phone's data (Data, the app's side of IServerCallback, which no class of the app provides), and
 * the configuration, log and peer address that the receiving phone's client handlers use.
 */
final class Phones {
	static final int TIMEOUT = 5000;

	private Phones() {
	}

	static final ILogging LOG = new ILogging() {
		@Override public void logException(Exception e) { }
		@Override public void logMessage(String message) { }
		@Override public void logMessageWithException(String string, Exception e) { }
		@Override public void logDebug(String string) { }
		@Override public void logWarning(String message) { }
	};

	static IConfiguration config(final Os os, final boolean debug) {
		final IInstanceIdentity identity = new IInstanceIdentity() {
			@Override public Os getOs() { return os; }
			@Override public String getInstanceId() { return "instance-" + os; }
			@Override public String getInstanceToken() { return null; }
			@Override public String getClientIdentifier() { return "phone-" + os; }
			@Override public String getUserAgent() { return "MCT/" + os; }
		};
		return new IConfiguration() {
			@Override public boolean isSecureConnection() { return false; }
			@Override public IInstanceIdentity getInstanceIdentity() { return identity; }
			@Override public String getApiVersion() { return "1"; }
			@Override public boolean isDebugMode() { return debug; }
		};
	}

	static final IConfiguration CONFIG = config(Os.android, false);

	/** The sending phone's content, as its app hands it to the server. */
	static class Data implements IServerCallback {
		String pin = "4711";
		final Map<String, Item> items = new HashMap<String, Item>();
		IGetItemCollectionResult collection;
		final List<Status> statuses = new ArrayList<Status>();
		SourceInfo sourceInfo;
		Settings settings;
		byte[] calls;
		final Map<String, byte[]> messages = new HashMap<String, byte[]>();
		byte[] attachments;
		byte[] shortcuts;
		GetContactsInfo contactsInfo;
		Contact[] contacts;
		DataCollection dataCollection;
		FeedbackScore feedbackScore;
		int rawContentRequests;

		@Override public IGetItemCollectionResult getItemCollection(Map<String, String> headers, Map<String, String> filter) { return collection; }
		@Override public FeedbackScore getFeedbackScore() { return feedbackScore; }
		@Override public Item getItem(String itemId) { return items.get(itemId); }
		@Override public String generatePin(int length) { return pin; }
		@Override public InputStream getMessagesOfType(String messageType) { return stream(messages.get(messageType)); }
		@Override public void updateStatus(Status newStatus) { statuses.add(newStatus); }
		@Override public SourceInfo getSourceInfo(Map<String, String> headers) { return sourceInfo; }
		@Override public Settings getSettings() { return settings; }
		@Override public InputStream getApplicationShortcuts() { return stream(shortcuts); }
		@Override public InputStream getCalls() { return stream(calls); }
		@Override public InputStream getMessages() { return null; }
		@Override public Content getContent() { return null; }
		@Override public RawContentResult getRawContent() { rawContentRequests++; return new RawContentResult(true); }
		@Override public GetContactsInfo getContactsInfo() { return contactsInfo; }
		@Override public Contact[] getContacts() { return contacts; }
		@Override public InputStream getVCards() { return null; }
		@Override public InputStream getMessageAttachments() { return stream(attachments); }
		@Override public ChunkedResponse getChunkedResponse() { return null; }
		@Override public DataCollection getDataCollection() { return dataCollection; }
		@Override public InputStream getRawStream() { return null; }
		@Override public void release() { }

		private static InputStream stream(byte[] bytes) {
			return bytes == null ? null : new ByteArrayInputStream(bytes);
		}
	}

	/** Starts the sending phone's server on a free loopback port. */
	static Server startServer(Data data) {
		return startServer(data, CONFIG);
	}

	static Server startServer(Data data, IConfiguration config) {
		BaseHandler.resetHttpsState();
		BaseHandler.sourceOs = "";
		Server server = new Server(config, LOG);
		server.setHostname("127.0.0.1");
		server.start(0, data);
		return server;
	}

	/** A peer, on a free loopback port, that answers path with status and body, unencrypted. */
	static HttpServer answering(String path, final int status, final String body) throws IOException {
		return answering(path, status, body, null);
	}

	/** As above, with the body encrypted under the session cipher when one is given. */
	static HttpServer answering(String path, final int status, final String body, final Encryption session) throws IOException {
		BaseHandler.resetHttpsState();
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext(path, new HttpHandler() {
			@Override public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = body.getBytes("UTF-8");
				if (session == null) {
					exchange.getResponseHeaders().add("x-encrypted", "no");
				} else {
					bytes = IOUtils.toByteArray(Encryption.encryptingStream(new ByteArrayInputStream(bytes), 4096, 0, null, null));
				}
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		peer.start();
		return peer;
	}

	static IPeer peer(final HttpServer peer) {
		return new IPeer() {
			@Override public String getAddress() { return "127.0.0.1"; }
			@Override public int getPort() { return peer.getAddress().getPort(); }
		};
	}

	/** The receiving phone's view of the server: its address and port. */
	static IPeer peer(final Server server) {
		return new IPeer() {
			@Override public String getAddress() { return "127.0.0.1"; }
			@Override public int getPort() { return server.getPort(); }
		};
	}
}
