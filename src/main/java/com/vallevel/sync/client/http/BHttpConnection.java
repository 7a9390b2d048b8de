/*
 * Sends one sync packet over HTTP with the Apache client and turns the outcome into bytes read, a
 * response stream or a numbered exception. onStart must run before sendData, because it builds the
 * httpClient and the empty schemeRegistry that sendData uses. sendData picks PUT, POST or GET,
 * sets headers, registers the scheme for the URL's port, executes the request, and maps failures
 * and non-2xx codes to codes. The instance also serves as response interceptor and redirect
 * handler. It records the Location of 301, 302 and 307 responses and refuses automatic redirects,
 * so a redirect reaches sendData as HttpRedirectException. When packet logging is on, request and
 * response bytes are written to numbered files under the app's external files directory.
 */
package com.vallevel.sync.client.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class BHttpConnection extends BAbstractHttpConnection implements
		HttpResponseInterceptor, RedirectHandler {

	/**
	 * Null until onStart runs, then reused by every sendData call on this instance.
	 */
	protected DefaultHttpClient httpClient;
	/**
	 * Set at the start of each sendData and cleared in its finally block, so addHeader only works
	 * while a send is in progress.
	 */
	private HttpRequestBase request;
	/**
	 * Filled only when sendData is called with writeResponse false.
	 */
	private InputStream responseStream;
	
	private final static boolean logEnabled = CoreConfig.DEBUG && false;

	// index of the currently logged HTTP packet
	private int packetIndex;
	private static String settingsName = "bHttpconnectionSettings";
	/**
	 * Holds the persistent packet counter that numbers the logged request and response files.
	 */
	private SharedPreferencesManager preferences = null;
	
	/**
	 * Assigned by the response interceptor from a Location header and read by sendData when the
	 * status is 301, 302 or 307.
	 */
	private String redirectUrl;

	/**
	 * Starts empty in onStart; sendData registers http and https schemes for each request's port.
	 */
	SchemeRegistry schemeRegistry;

	/**
	 * Set through processResponse when a buffer is read back; non-2xx error messages are built
	 * from it.
	 */
	private byte[] responseData;

	private byte[] requestBody;

	/**
	 * Create a new Http connection instance
	 * 
	 * @param _context
	 * @param request
	 * @param transportParams
	 */
	public BHttpConnection(Context _context, byte[] request, ITransportParams transportParams) {
		super(_context, transportParams);
		preferences = new SharedPreferencesManager(context, settingsName);
		this.requestBody = request;
		this.context = _context;
	}

	@Override
	public final void onStart() {
		super.onStart();

		HttpParams params = new BasicHttpParams();

		// The proxy is used by default. Only an active Wi-Fi network turns it off, so a missing
		// connectivity service or no active network keeps it on.
		boolean useProxy = true;
		if (context != null) {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						useProxy = false;
					}
				}
			}
		}

		// The system proxy is applied only if compression is also in use and the default host is
		// non-empty with a positive port.
		if (useProxy && usesCompression()) {
			final String proxyHost = Proxy.getDefaultHost();
			final int proxyPort = Proxy.getDefaultPort();

			if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {

				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.logTag, "SYNC - BHttpConnection use proxy : "
							+ proxyHost + " proxy port " + proxyPort);
				}

				HttpHost httpHost = new HttpHost(proxyHost, proxyPort);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
			}
		}

		// The connect timeout comes from transportParams when present, while the socket timeout
		// always comes from getTimeout().
		int connectTimeout = (transportParams != null) ? transportParams
				.getConnectTimeout() : getTimeout();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, getTimeout());
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// TCP_NODELAY sends small packets at once. Turning off expect-continue sends the body with
		// the headers instead of waiting for a 100 Continue reply.
		params.setParameter(CoreConnectionPNames.TCP_NODELAY, true);
		params.setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		schemeRegistry = new SchemeRegistry();
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, params);
	}

	@Override
	protected final DefaultHttpClient createHttpClient() {
		return httpClient;
	}

	@Override
	protected final void connect() {
		if (request != null){
			request.abort();
		}
	}

	@Override
	protected final void addHeader(String name, String value) {
		if (logEnabled)
			Log.d(CoreConfig.logTag,
					"SYNC - addHTTPHeaderField: HTTP Header Field: " + name
							+ ":" + value);

		request.setHeader(name, value);
	}

	@Override
	protected final byte[] allocateBuffer(boolean writing) {
		// Only the writing direction has a preset buffer, the request body. The reading side gets
		// null.
		return writing ? requestBody : null;
	}

	@Override
	protected final void processResponse(boolean writing, byte[] buffer) {
		if (writing) {
			requestBody = buffer;
		} else {
			responseData = buffer;
		}
	}

	@Override
	protected final void handleResponse(final int contextLen, byte[] respPacket) {
		FileOutputStream fis;
		try {
			fis = new FileOutputStream(
					getLogFile("logServeur", packetIndex));
			fis.write(respPacket, 0, contextLen);
			fis.close();
		} catch (IOException e) {
			Log.e(CoreConfig.logTag, "", e);
		}
	}

	@Override
	protected final int sendData(final String url, final byte[] contextData, boolean writeResponse) throws BHttpException,
			IOException {

		// sentDataSize stays 0 for a null or empty body, which leads to GET unless SSL or
		// keep-alive is set.
		int sentDataSize = 0;
		int bytesRead = 0;

		try {
			// A finished connection returns 0 without touching the network.
			if (finished) {
				return bytesRead;
			}

			if (contextData != null && contextData.length > 0) {
				sentDataSize = contextData.length;

				if (CoreConfig.enabled) {
					try {
						// init packet index
						int currentCounter = preferences.getInt(
								"httppacketcounter", 1);
						preferences.putInt("httppacketcounter",
								(currentCounter + 1));
						preferences.commit();

						packetIndex = currentCounter;

						String path = context.getExternalFilesDir(null).getAbsolutePath();
						File directory = new File(path,"http_packets_logs");
						if (!directory.exists()) {
							directory.mkdir();
						}

						// log client request
						if (logEnabled)
							Log.d(CoreConfig.logTag,
									"SYNC - BHttpConnection.send(): logging client request "
											+ packetIndex);

						FileOutputStream fos = new FileOutputStream(getLogFile("logClient", packetIndex));
						fos.write(contextData);
						fos.close();
					} catch (IOException e) {
						Log.e(CoreConfig.logTag, "", e);
					} // end try
				}
			} // end if

			// SSL forces PUT even with no body. Otherwise a body or keep-alive selects POST, and
			// anything else is a GET with size 0.
			if ((transportParams != null && transportParams.isSslEnabled())) {
				request = new HttpPut(url);
			} else if (sentDataSize > 0 || (transportParams != null && transportParams.isKeepAlive())) {
				request = new HttpPost(url);
			} else {
				request = new HttpGet(url);
				sentDataSize = 0;
			}
			request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					getTimeout());

			// request is already assigned here, which setHeaders needs because addHeader writes
			// into it.
			setHeaders(sentDataSize);

			redirectCount += sentDataSize;

			// A positive size only reaches this point with PUT or POST, both of which are
			// entity-enclosing, so the cast matches.
			if (sentDataSize > 0) {
				((HttpEntityEnclosingRequestBase) request)
						.setEntity(new ByteArrayEntity(contextData));
			}

			HttpResponse response;
			try {
				boolean found = false;
				// The client lives across sends, so the interceptor is added only when it is not
				// already registered, which avoids duplicate callbacks.
				for (int i = 0; i < httpClient.getResponseInterceptorCount(); i++) {
					if (httpClient.getResponseInterceptor(i) == this) {
						found = true;
						break;
					}
				}
				if (!found) {
					httpClient.addResponseInterceptor(this);
				}

				// The handler reports no redirect, so the client returns the 3xx response instead
				// of following it.
				httpClient.setRedirectHandler(this);

				URI uri = request.getURI();

				if (logEnabled)
					Log.d(CoreConfig.logTag, "HTTP SYNC - Send url " + uri);

				int portPattern = uri.getPort();
				String scheme = uri.getScheme();

				if (scheme.equalsIgnoreCase("https")) {
					if (portPattern == -1) {
						portPattern = 443;
					}

					SSLSocketFactory sslSocketFactory = SSLSocketFactory
							.getSocketFactory();
					schemeRegistry.register(new Scheme("https", sslSocketFactory,
							portPattern));
					schemeRegistry.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), portPattern));

					if (logEnabled)
						Log.d(CoreConfig.logTag, "HTTP SYNC - send scheme & port => " + scheme + " : " + portPattern);

					HttpHost httpHost = new HttpHost(uri.getHost(), portPattern,
							scheme);

					// For https the target HttpHost is passed explicitly with the resolved port
					// and scheme.
					response = httpClient.execute(httpHost, request);
				} else {
					if (portPattern == -1) {
						portPattern = 80;
					}
					schemeRegistry.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), portPattern));
					
					response = httpClient.execute(request);
				}
				
			} catch (SSLException e) {
				Log.e(CoreConfig.logTag, "HTTP SYNC - send() SSLException.", e);
				throw new SyncException(28,
						e.toString());
			} catch (Exception e) {
				Log.e(CoreConfig.logTag, "HTTP SYNC - send() Exception.", e);
				// read timeout gets its own error code
				if (!TextUtils.isEmpty(e.getMessage())
						&& e.getMessage().contains(
								"java.net.SocketTimeoutException: Read timed out")) {
					throw new BHttpException(30,
							e.toString());
				}
				throw new BHttpException(16, e.toString());
			}

			// finished is checked again because it may have been set while the request executed.
			if (!finished) {

				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();

				// A response may carry no entity (e.g. 204), in which case there is no encoding
				// and no body to read.
				Header contentEncodingHeader = entity != null ? entity.getContentEncoding() : null;
				String contentEncoding = contentEncodingHeader != null ? contentEncodingHeader
						.getValue()
						: null;

				// A custom "contentSize" header, if present, is passed to readResponse alongside
				// the entity length.
				Header contentSizeHeader = response.getFirstHeader("contentSize");
				String contentSize = contentSizeHeader != null ? contentSizeHeader
						.getValue() : null;

				int code = -1;
				if (statusLine != null) {
					code = statusLine.getStatusCode();

					if (logEnabled)
						Log
								.d(CoreConfig.logTag,
										"HTTP SYNC - Response code has been get = "
												+ code);

					if (transportParams != null) {
						
						// Cookies are saved for every status code, before the success check, and
						// this call may itself throw BHttpException.
						transportParams.saveResponseCookies(getContext(), httpClient, code);
						
						if (transportParams.isTraceEnabled()
								|| transportParams.isUseCookies()) {
							storeHeaders(response);
						}
					}

					// On a non-2xx status the body is read first so its text can go into the
					// exception. The request is then aborted to release the connection.
					if (!(code >= 200 && code < 300)) {
						if (entity != null) {
							readResponse(entity.getContent(),
									(int) entity.getContentLength(), contentSize,
									contentEncoding, false);
						}

						request.abort();
						request = null;
						
						String receivedContent = "";
						if (responseData != null) {
							receivedContent = new String(responseData);
						}
						// A redirect exception needs both a 301, 302 or 307 status and a Location
						// captured by process(); a redirect without Location falls through to code
						// 16. The other mappings are 401→25 with content, 403→26, 412→29,
						// 500/502/503/504→27, and anything else→16.
						if (redirectUrl != null	&& (code == HttpStatus.SC_TEMPORARY_REDIRECT || code == HttpStatus.SC_MOVED_TEMPORARILY || code == HttpStatus.SC_MOVED_PERMANENTLY)) {
							throw new HttpRedirectException(24, redirectUrl);
						} else if( code == HttpStatus.SC_UNAUTHORIZED){
							throw new BHttpException( 25, code, "Bad credentials (401)", receivedContent );
						} else if( code == HttpStatus.SC_FORBIDDEN){
							throw new BHttpException( 26, code, "Forbidden (403)" );
						} else if (code == HttpStatus.SC_PRECONDITION_FAILED) {
							throw new BHttpException( 29, "PRECONDITION_FAILED (412)" );
						} else if(code == HttpStatus.SC_INTERNAL_SERVER_ERROR || code == HttpStatus.SC_BAD_GATEWAY || code == HttpStatus.SC_SERVICE_UNAVAILABLE || code == HttpStatus.SC_GATEWAY_TIMEOUT){
							throw new BHttpException( 27, code, "Forbidden (500, 502, 503, 504), content=" + receivedContent );
						} else {
							throw new BHttpException(16, code, "Commnunication error: " + code + ", content=" + receivedContent );
						}
					}
				}

				// Reached only on a 2xx status or when the status line is null.
				onComplete();

				// either read the whole response or keep a stream on it
				if (writeResponse) {

					// bytesRead stays 0 when the response has no entity.
					if (entity != null) {
						bytesRead = readResponse(entity.getContent(), (int) entity
								.getContentLength(), contentSize, contentEncoding, true);
					}

					if (CoreConfig.DEBUG) {
						Log.d(CoreConfig.logTag, "HTTP SYNC - RECEIVE - retcode : " + code + " size :" + bytesRead);
					}

				} else {
					// An entity-less response yields an empty stream rather than null.
					responseStream = entity != null ? uncompressResponse(entity.getContent(),contentEncoding)
							: new ByteArrayInputStream(new byte[0]);
				}

			}

			return bytesRead;
		} catch (BHttpException e) {
			// BHttpException is rethrown unchanged so its specific code is not replaced by the
			// generic handlers below.
			throw e;
		} catch (IOException e) {
			Log.e(CoreConfig.logTag, "HTTP SYNC - IOException", e);
			// I/O failures map to code 23, and any other exception maps to 16.
			throw new BHttpException(23, e.toString());
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, "HTTP SYNC - UnknownException.", e);
			throw new BHttpException(16, e.toString());
		} finally {
			if (logEnabled)
				Log.d(CoreConfig.logTag, "HTTP SYNC - BHttpConnection.send(): bytesRead = " + bytesRead);
			request = null;
		}
	}

	private File getLogFile(final String prefix, final int packetIndex) {
		// The index is zero-padded to three digits, so 7 becomes "007" while 1234 stays "1234".
		String strPacketGlobbed = String.format("%1$03d", packetIndex);
		String path = context.getExternalFilesDir(null).getAbsolutePath();
		File f = new File(
				path,
				"http_packets_logs/"+prefix+"_" + strPacketGlobbed + ".wbxml");
		return f;
	}

	/**
	 * Response interceptor callback: records the location of a redirect
	 * response (301, 302, 307).
	 * 
	 * @param response
	 * @param context
	 * @throws HttpException
	 * @throws IOException
	 */
	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {

		if (logEnabled) {
			Log.d(CoreConfig.logTag,
					"SYNC - BHttpConnection process response");
		}
		// This runs for every response on the client because the instance is registered as an
		// interceptor, and only 301, 302 and 307 touch redirectUrl.
		final int httpResult = response.getStatusLine().getStatusCode();
		if (httpResult == HttpStatus.SC_TEMPORARY_REDIRECT || httpResult == HttpStatus.SC_MOVED_TEMPORARILY || httpResult == HttpStatus.SC_MOVED_PERMANENTLY) {
			if (logEnabled) {
				Log.d(CoreConfig.logTag,
						"SYNC - BHttpConnection process redirect response");
			}
			// get the location header to find out where to redirect to
			Header header = response.getFirstHeader("Location");
			if (header != null) {
				redirectUrl = header.getValue();

				if (logEnabled) {
					Log.d(CoreConfig.logTag,
							"SYNC - BHttpConnection process redirect url is "
									+ redirectUrl);
				}
			}
		}
	}

	/*
	 * RedirectHandler
	 * 
	 * @see org.apache.http.client.RedirectHandler#getLocationURI(org.apache.http.HttpResponse
	 * , org.apache.http.protocol.HttpContext)
	 */
	public URI getLocationURI(HttpResponse response, HttpContext context)
			throws ProtocolException {

		if (logEnabled) {
			Log.d(CoreConfig.logTag,
					"SYNC - BHttpConnection getLocationURI return null");
		}
		// The client never asks for this because isRedirectRequested always returns false.
		return null;
	}

	public boolean isRedirectRequested(HttpResponse response,
			HttpContext context) {

		if (logEnabled) {
			Log.d(CoreConfig.logTag,
					"SYNC - BHttpConnection isRedirectRequested return false");
		}

		// Returning false makes the client hand the 3xx response back to sendData unchanged.
		return false;
	}

	private void storeHeaders(HttpResponse response) {
		Header[] headers = response.getAllHeaders();

		// Headers with the same name collapse to the last value. A response with no headers leaves
		// the extra params untouched.
		if (headers != null && headers.length > 0) {

			Map<String, String> extraParamsTmp = new HashMap<String, String>();

			for (Header header : headers) {
				extraParamsTmp.put(header.getName(), header.getValue());
			}

			transportParams.setExtraParams(extraParamsTmp);
		}
	
	}

	/**
	 * Initialises the cookies with an empty Http client.
	 */
	public static void initCookies(Context context) {
		// Cookies are loaded into a fresh client that is not kept.
		BCookiesManager manager = new BCookiesManager();
		manager.loadCookies(new DefaultHttpClient());
	}
	
}
