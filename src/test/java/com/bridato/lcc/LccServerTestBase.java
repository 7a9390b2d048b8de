package com.bridato.lcc;

import android.app.Application;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.cloudserver.CloudServer;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.rest.RESTDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;

/**
 * Starts the cloud stand-in on 127.0.0.1 for each test and builds the library's plumbing
 * (Configuration "defaultServer" = the stand-in, Android HTTP manager, dispatcher). The library
 * needs no app of its own, so a plain Application hosts the tests.
 */
@Config(application = Application.class)
public abstract class LccServerTestBase {

	protected CloudServer server;
	protected final HttpUtils httpUtils = new HttpUtils();

	@Before
	public void startServer() throws Exception {
		server = CloudServer.start(0);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** The settings the library reads, with "defaultServer" at the stand-in's service prefix. */
	protected Configuration configuration(String servicePrefix) {
		final Map<String, String> values = new HashMap<String, String>();
		values.put("defaultServer", server.getBaseUrl() + servicePrefix);
		values.put("service", "mct");
		values.put("applicationIdentifier", "com.bridato.syncdrive");
		values.put("sendAuthorizationHeader", "true");
		values.put("authorizationHttpHeaderName", "Authorization");
		values.put("authorizationHttpHeaderValue", "Bearer {token}");
		values.put("logLevel", "6");
		return new Configuration() {
			public String getStringValue(String key) {
				return values.get(key);
			}
		};
	}

	protected RESTDispatcher dispatcher(Configuration configuration) {
		return new RESTDispatcher(AndroidPlatformFactory.createHttpManager(configuration,
				AndroidPlatformFactory.createLog(configuration)));
	}

	/** Keeps what an operation reported. */
	public static class Result implements LCCCallback {
		public LCCResponse response;
		public Throwable error;

		public void onResponse(LCCResponse response) {
			this.response = response;
		}

		public void onError(Throwable error) {
			this.error = error;
		}

		/** The answer's object; fails with the reported error if there was one. */
		public Object object() {
			if (error != null) {
				throw new AssertionError("operation failed: " + error, error);
			}
			return response.getObject();
		}

		public String text() {
			return (String) object();
		}
	}
}
