package com.minonia.p2p;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.handlers.BaseHandler.ICompatibilityCallback;
import com.minonia.p2p.handlers.BaseHandler.IJsonTransformer;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.utilities.Compatibility;
import com.minonia.p2p.utilities.Version;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What both ends of a transfer share: configuration, logging, the optional encryption, the
 * session id, the version compatibility with the peer and the time of the last activity.
 */
public abstract class Engine extends HttpEngine {
	protected final IConfiguration configuration;
	protected final ILogging logging;
	protected Encryption encryption;

	private final String sessionId = UUID.randomUUID().toString();
	private volatile long lastActivity = System.currentTimeMillis();
	private final Compatibility compatibility = new Compatibility();

	protected final ICompatibilityCallback compatibilityCallback = new ICompatibilityCallback() {
		@Override
		public Compatibility getCompatibility() {
			return compatibility;
		}

		@Override
		public IJsonTransformer getJsonTransformer() {
			// payloads are only rewritten when the local side is ahead of the peer
			if (compatibility.getRemoteVersion().isZero() || !compatibility.isClientAhead()) {
				return null;
			}
			return new IJsonTransformer() {
				@Override
				public JSONObject transform(JSONObject json) throws JSONException {
					return compatibility.adaptForVersion(json);
				}
			};
		}
	};

	protected Engine(IConfiguration configuration, ILogging logging) {
		this.configuration = configuration;
		this.logging = logging;
	}

	public final void setEncryption(Encryption encryption) {
		this.encryption = encryption;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void updateLastActivity() {
		lastActivity = System.currentTimeMillis();
	}

	public final long getLastActivity() {
		return lastActivity;
	}

	public final Compatibility getCompatibility() {
		return compatibility;
	}

	/**
	 * Compares the local version with the given one: 1 when the given one is higher, -1 when it
	 * is lower, 0 when they are the same.
	 */
	public final int compareVersion(Version version) {
		return compatibility.getLocalVersion().compareTo(version);
	}
}
