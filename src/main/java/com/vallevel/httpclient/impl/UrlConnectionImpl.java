package com.vallevel.httpclient.impl;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.tools.Base64;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.IoUtils.IStreamCopyListener;
import com.vallevel.tools.VersionTools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP URL Connection wrapper class
 * 
 */
@SuppressWarnings("resource")
public class UrlConnectionImpl implements IHttpClient {

	/** Debug flag */
	static final boolean debug = false && CoreConfig.DEBUG;
	/**
	 * Shared by doSendData and cancel, so cancel always acts on the most recent connection opened
	 * by this client; one request at a time per instance.
	 */
	private HttpURLConnection connection;
	/**
	 * Set by cancel so the SocketException that follows is logged as expected rather than as an
	 * error; reset at the start of each request.
	 */
	private boolean cancelled = false;
	/**
	 * Used for both connect and read timeouts; a non-positive constructor value falls back to
	 * 60000 ms (60 s).
	 */
	private int timeout;

	/**
	 * Class constructor */
	public UrlConnectionImpl(int a_MaxConnections, int a_connectTimeoutMillisecs) {
		if (debug) {
			Log.d(CoreConfig.logTag, "UrlConnectionImpl - UrlConnectionImpl");
		}

		// Make sure HTTP keep alive is OFF for API < 8
		if (VersionTools.getSdkVersion() < Build.VERSION_CODES.FROYO) {
			// System properties are process-wide, so this and the maxConnections setting below
			// affect every HttpURLConnection in the process, not only this client.
			System.setProperty("http.keepAlive", "false");
		}

		// Set maximum HTTP connections
		System.setProperty("http.maxConnections",
				Integer.toString(a_MaxConnections));

		// Set cookies manager (empty cookies at init)
		CookieHandler.setDefault(new CookieManager());

		// Set timeout
		timeout = a_connectTimeoutMillisecs > 0 ? a_connectTimeoutMillisecs : 60000;

	}

	/**
	 * Set request headers for our connection
	 * 
	 * @param a_Connection
	 * @param a_Headers
	 */
	private void setRequestHeaders(HttpURLConnection a_Connection,
			Map<String, String> a_Headers) {

		// Set default no-cache control
		a_Connection.addRequestProperty("Cache-Control", "no-cache");

		// Set headers
		if ((a_Headers != null) && (a_Headers.size() > 0)) {
			// Entries with a null value are skipped rather than sent, so a caller can suppress a
			// header by mapping it to null.
			for (Map.Entry<String, String> entry : a_Headers.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				if (value != null) {
					if (debug) {
						Log.d(CoreConfig.logTag,
								"UrlConnectionImpl - setRequestHeaders - Field: "
										+ key + "=" + value);
					}
					a_Connection.addRequestProperty(key, value);
				} else {
					if (debug) {
						Log.d(CoreConfig.logTag,
								"UrlConnectionImpl - setRequestHeaders - Field cancelled as key "
										+ key + " is set to null");
					}
				}
			}
		}

		// Add authentication to first request if asked
		if (sendFirstBasicAuth
				&& ((a_Headers == null) || (!a_Headers.containsKey("Authorization")))
				&& (!TextUtils.isEmpty(username))
				&& (!TextUtils.isEmpty(password))) {
			if (debug) {
				Log.d(CoreConfig.logTag,
						"UrlConnectionImpl - setRequestHeaders: send Basic authentication for user "
								+ username);
			}
			// Preemptive Basic header, added only when the caller did not supply Authorization and
			// both username and password are non-empty; e.g. "user:pw" is sent as "Basic
			// dXNlcjpwdw==".
			a_Connection
					.addRequestProperty(
							"Authorization",
							"Basic "
									+ new String(
											Base64.encode((username + ":" + password)
													.toString().getBytes())));
		}

	}

	/**
	 * @see IHttpClient#get(String, Map)
	 */
	@Override
	public final IHttpResponse get(String a_Url, Map<String, String> a_Headers) {
		if (debug) {
			Log.d(CoreConfig.logTag, "UrlConnectionImpl - doGet - a_Url = "
					+ a_Url);
		}
		return sendRequest(a_Url, 1, a_Headers, null);
	}

	/**
	 * @see IHttpClient#post(String, Map, InputStream, long, IStreamCopyListener)
	 */
	@Override
	public final IHttpResponse post(String a_Url,
			Map<String, String> a_Headers, InputStream data,
			long dataLength, IStreamCopyListener listener) {
		if (debug) {
			Log.d(CoreConfig.logTag, "UrlConnectionImpl - doPost - a_Url = "
					+ a_Url);
		}
		return doSendData(a_Url, 2, a_Headers, data,
				dataLength, listener);
	}

	/**
	 * @see IHttpClient#delete(String, Map)
	 */
	@Override
	public final IHttpResponse delete(String a_Url,
			Map<String, String> a_Headers) {
		if (debug) {
			Log.d(CoreConfig.logTag, "UrlConnectionImpl - doDelete - a_Url = "
					+ a_Url);
		}
		return sendRequest(a_Url, 4, a_Headers, null);
	}

	/**
	 * @see IHttpClient#put(String, Map, InputStream, long, IStreamCopyListener)
	 */
	@Override
	public final IHttpResponse put(String a_Url,
			Map<String, String> a_Headers, InputStream data, long dataLength,
			IStreamCopyListener listener) {
		if (debug) {
			Log.d(CoreConfig.logTag, "UrlConnectionImpl - doPut - a_Url = "
					+ a_Url);
		}
		return doSendData(a_Url, 3, a_Headers, data, dataLength,
				listener);
	}

	/**
	 * Send a generic request without data
	 * 
	 * @param a_Url
	 * @param a_Request request type: 1 GET, 2 POST, 3 PUT, 4 DELETE
	 * @param a_Headers
	 * @param a_Data
	 * @return the response, or null on error
	 */
	private IHttpResponse sendRequest(String a_Url, int a_Request,
			Map<String, String> a_Headers, InputStream a_Data) {
		// Always sends without a body: data is null and length -1, so no output stream or
		// fixed-length mode is set up.
		return doSendData(a_Url, a_Request, a_Headers, null, -1, null);
	}

	/**
	 * Send a generic request with data
	 * 
	 * @param a_Url
	 * @param a_Request request type: 1 GET, 2 POST, 3 PUT, 4 DELETE
	 * @param a_Headers
	 * @param data
	 * @param dataLength
	 * @param listener
	 * @return the response, or null on error
	 */
	private IHttpResponse doSendData(String a_Url, int a_Request,
			Map<String, String> a_Headers, InputStream data,
			long dataLength, IStreamCopyListener listener) {

		// Listener and cancelled flag are per request; a new call overwrites the previous call's
		// values.
		this.listener = listener;
		cancelled = false;

		if (debug) {
			Log.d(CoreConfig.logTag,
					"UrlConnectionImpl - doSendData - a_Url = " + a_Url);
		}

		// Open connection
		java.net.URL l_Url;
		try {
			l_Url = new URL(a_Url);
		} catch (MalformedURLException e) {
			Log.e(CoreConfig.logTag, "UrlConnectionImpl - doSendData", e);
			return null;
		}

		try {
			connection = (HttpURLConnection) l_Url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		} catch (SocketException e) {
			// Error! let the caller know
			if (cancelled) {
				// Check if this connection was cancelled by myself
				Log.d(CoreConfig.logTag,
						"UrlConnectionImpl - doSendData: SocketException due to canceling by myself");
			} else {
				Log.e(CoreConfig.logTag,
						"UrlConnectionImpl - doSendData: SocketException", e);
			}
			// Cleared so a later request is not mistaken for a cancelled one.
			cancelled = false;
			return null;
		} catch (Exception e) {
			Log.e(CoreConfig.logTag,
					"UrlConnectionImpl - doSendData: Exception", e);
			return null;
		}

		try {
			// Set headers
			setRequestHeaders(connection, a_Headers);

			// Send request type
			switch (a_Request) {
			case 1:
				connection.setRequestMethod("GET");
				break;

			case 2:
				connection.setRequestMethod("POST");
				break;

			case 3:
				connection.setRequestMethod("PUT");
				break;

			case 4:
				connection.setRequestMethod("DELETE");
				break;

			default:
				break;
			}
			// An unknown request code leaves the HttpURLConnection default method, GET.
			connection.setDoInput(true);
			connection.setUseCaches(false);

			// Send data if any
			if (data != null) {
				connection.setDoOutput(true);

				// Set fixed length streaming mode if required
				if (dataLength != -1) {
					// The cast truncates lengths above Integer.MAX_VALUE; -1 leaves the default
					// buffered mode.
					connection.setFixedLengthStreamingMode((int) dataLength);
				}

				OutputStream l_DataStream = connection.getOutputStream();
				// The copy is bounded to 30 s, independent of the connection timeout.
				IoUtils.copyStreamWithListener(data, l_DataStream, listener,
						30 * 1000); // 30s copy timeout
				l_DataStream.flush();
				l_DataStream.close();
			}

			// Wrap the connection
			return new HttpResponseImpl(this, connection);

		} catch (SocketException e) {
			// Error! let the caller know
			if (cancelled) {
				// Check if this connection was cancelled by myself
				Log.d(CoreConfig.logTag,
						"UrlConnectionImpl - doSendData: SocketException due to canceling by myself");
			} else {
				Log.e(CoreConfig.logTag,
						"UrlConnectionImpl - doSendData: SocketException", e);
			}
			cancelled = false;
			return null;

		} catch (Exception e) {
			Log.e(CoreConfig.logTag,
					"UrlConnectionImpl - doSendData: Exception", e);
			return null;
		}
	}

	/**
	 * HTTP Response implementation of IHttpResponse
	 * 
	 */
	public class HttpResponseImpl implements IHttpResponse {
		private HttpURLConnection connection;
		final UrlConnectionImpl owner;

		private HttpResponseImpl(UrlConnectionImpl owner,
				HttpURLConnection a_Connection) {
			this.owner = owner;
			connection = a_Connection;
		}

		/**
		 * @see IHttpResponse#getStatusCode()
		 */
		@Override
		public final int getStatusCode() {
			// Stays 0 when reading the status throws, matching the "0 on error" contract.
			int l_Result = 0;
			try {
				l_Result = connection.getResponseCode();
				// -1 means the server reply was not a valid HTTP response.
				if (l_Result == -1) {
					Log.e(CoreConfig.logTag,
							"UrlConnectionImpl - HttpResponseImpl - getStatusCode - getResponseCode returns -1");
				}

				if (debug) {
					if ((l_Result >= 200) && (l_Result < 400)) {
						// Log OK
						if (l_Result >= 300) { // Some redirection
							Log.w(CoreConfig.logTag,
									"UrlConnectionImpl - getStatusCode: "
											+ l_Result);
						} else {
							Log.i(CoreConfig.logTag,
									"UrlConnectionImpl - getStatusCode: "
											+ l_Result);
						}
					} else {
						// Just log
						Log.i(CoreConfig.logTag,
								"UrlConnectionImpl - getStatusCode: "
										+ l_Result);
					}
				}

			} catch (IOException e) {
				Log.e(CoreConfig.logTag,
						"UrlConnectionImpl - getStatusCode", e);
			}

			return l_Result;
		}

		/**
		 * @see IHttpResponse#getContent()
		 */
		@Override
		public final InputStream getContent() {
			// On an error status getInputStream throws, so the error stream is returned instead;
			// if that is also null, wrapping it gives a stream that fails on first read.
			BufferedInputStream l_Result = null;
			if (debug){
				Log.d(CoreConfig.logTag,"UrlConnectionImpl - getContent");
			}
			try {
				// Return input stream
				l_Result = new BufferedInputStream(connection.getInputStream());
			} catch (IOException e) {
				// Also returns error stream if any
				l_Result = new BufferedInputStream(connection.getErrorStream());
			}
			return l_Result;
		}

		/**
		 * @see IHttpResponse#close()
		 */
		@Override
		public final void close() {
			if (debug) {
				Log.d(CoreConfig.logTag, "UrlConnectionImpl - close");
			}

			// Disconnect
			try {
				connection.disconnect();
			} catch (Exception e) {
				Log.e(CoreConfig.logTag, "UrlConnectionImpl - close", e);
			}
		}

		/**
		 * @see IHttpResponse#getResponseHeaders()
		 */
		@Override
		public final Map<String, String> getResponseHeaders() {
			// Fills response map headers with HTTP response headers
			Map<String, String> l_Headers = new HashMap<String, String>();

			try {
				// Get headers fields
				Map<String, List<String>> l_HeaderFields = connection.getHeaderFields();
				if (l_HeaderFields != null) {
					// Copy each named header field (last value kept)
					for (Map.Entry<String, List<String>> l_Entry : l_HeaderFields.entrySet()) {
						if (l_Entry.getKey() != null) {
							l_Headers
									.put(l_Entry.getKey(),
											connection.getHeaderField(l_Entry.getKey()));
						}
					}
				}

			} catch (Exception e) {
				Log.e(CoreConfig.logTag,
						"UrlConnectionImpl - getResponseHeaders", e);
				// Null signals failure to the caller, as the interface documents.
				l_Headers = null;
			}

			return l_Headers;
		}

	}

	/** Copy listener of the current request */
	protected IStreamCopyListener listener;
	private String username;
	private String password;
	private boolean sendFirstBasicAuth;

	/**
	 * @see IHttpClient#setCredentials(String, String)
	 */
	@Override
	public final void setCredentials(String a_Username, String a_Password) {
		if (debug) {
			Log.d(CoreConfig.logTag, "UrlConnectionImpl - setCredentials");
		}

		// Set new username & password
		username = a_Username;
		password = a_Password;

	}

	/**
	 * @see IHttpClient#setSendFirstBasicAuthentication(boolean)
	 */
	@Override
	public final void setSendFirstBasicAuthentication(boolean enabled) {
		if (debug) {
			Log.d(CoreConfig.logTag,
					"UrlConnectionImpl - sendFirstBasicAuthentication: "
							+ enabled);
		}
		// Set default client to send first basic authentication
		sendFirstBasicAuth = enabled;

	}

	/**
	 * @see IHttpClient#cancel()
	 */
	@Override
	public final void cancel() {
		if (debug) {
			Log.d(CoreConfig.logTag, "UrlConnectionImpl - cancel");
		}

		// Close socket if any
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				Log.e(CoreConfig.logTag,
						"UrlConnectionImpl - cancel: " + e.getMessage(), e);
			}
			// Set only when a connection exists, so cancelling before any request has no effect.
			cancelled = true;
		}

	}

}
