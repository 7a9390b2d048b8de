package com.minonia.p2p;

import com.minonia.p2p.callbacks.IGetApplicationShortcutsCallback;
import com.minonia.p2p.callbacks.IGetCallsCallback;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.handlers.client.GetApplicationShortcuts;
import com.minonia.p2p.handlers.client.GetCalls;
import com.minonia.p2p.handlers.client.GetContactsCards;
import com.minonia.p2p.handlers.client.GetItem;
import com.minonia.p2p.handlers.client.GetItems;
import com.minonia.p2p.handlers.client.GetMessageAttachments;
import com.minonia.p2p.handlers.client.GetMessages;
import com.minonia.p2p.handlers.client.GetSettings;
import com.minonia.p2p.handlers.client.Ping;
import com.minonia.p2p.utilities.Version;

import java.util.Map;

/**
 * The receiving side of a transfer: runs the client requests against one peer, one at a time on
 * the calling thread, so each callback has run when its call returns. Version headers of the
 * answers fill in the peer's version.
 */
public class Client extends Engine {

	/** Adjustment state shared with the storage manager between retried reads. */
	public int retryCount;
	public int threadCount;

	private final IPeer peer;
	private final Logger logger;

	/** The log lines of the transfer layer go through here. */
	public static final class Logger {
		private final ILogging logging;

		Logger(ILogging logging) {
			this.logging = logging;
		}

		public void log(String message) {
			logging.logMessage(message);
		}

		public void logException(Exception e) {
			logging.logException(e);
		}
	}

	public Client(IConfiguration configuration, ILogging logging, IPeer peer) {
		super(configuration, logging);
		this.peer = peer;
		this.logger = new Logger(logging);
	}

	/** A client serves no requests. */
	@Override
	protected final Response handleRequest(String url, Method method, Map<String, String> headers, Map<String, String> params) {
		return null;
	}

	public final Logger getLogger() {
		return logger;
	}

	public final Engine getEngine() {
		return this;
	}

	public final IPeer getPeer() {
		return peer;
	}

	/** The peer's version, zero until an answer has told it. */
	public final Version getVersion() {
		return getCompatibility().getRemoteVersion();
	}

	public final Version getClientVersion() {
		return getCompatibility().getLocalVersion();
	}

	public final Version getServerVersion() {
		return getCompatibility().getRemoteVersion();
	}

	public final void getItems(int timeout, String folder, int limit, boolean refresh, IItemCollectionCallback callback) {
		new GetItems(logging, configuration, peer, null, encryption, timeout, folder, limit, refresh, callback).start(compatibilityCallback);
	}

	public final void getItem(Item item, int timeout, IGetItemCallback callback) {
		new GetItem(logging, configuration, peer, null, null, encryption, timeout, item, callback).start(compatibilityCallback);
	}

	public final void getContactsCards(int timeout, IGetContactsCardsCallback callback) {
		new GetContactsCards(logging, configuration, peer, null, encryption, timeout, callback).start(compatibilityCallback);
	}

	public final void getCalls(int timeout, int ageInDays, IGetCallsCallback callback) {
		new GetCalls(logging, configuration, peer, null, encryption, timeout, ageInDays, callback).start(compatibilityCallback);
	}

	public final void getMessages(int timeout, String messageType, IGetMessagesCallback callback) {
		new GetMessages(logging, configuration, peer, null, encryption, timeout, messageType, callback).start(compatibilityCallback);
	}

	public final void getMessageAttachments(int timeout, IGetMessageAttachmentsCallback callback) {
		new GetMessageAttachments(logging, configuration, peer, null, encryption, timeout, callback).start(compatibilityCallback);
	}

	public final void getSettings(int timeout, IGetSettingsCallback callback) {
		new GetSettings(logging, configuration, peer, null, encryption, callback, timeout).start(compatibilityCallback);
	}

	public final void getApplicationShortcuts(int timeout, IGetApplicationShortcutsCallback callback) {
		new GetApplicationShortcuts(logging, configuration, peer, null, encryption, timeout, callback).start(compatibilityCallback);
	}

	public final void ping(int timeout, int length, String filePath, IRequestCallback callback) {
		new Ping(logging, configuration, peer, null, encryption, timeout, callback, length, filePath).start(compatibilityCallback);
	}
}
