/*
 * Opens HTTP or HTTPS connections to a peer and prepares their headers, encryption flags and
 * version data for subclasses. openConnection probes HTTPS once on the peer's port plus one and
 * records the outcome in process-wide state. It then builds a connection on the chosen scheme and
 * falls back to HTTP when the HTTPS connection can't be opened. buildConnection sets request
 * headers and decides requestEncrypt, and checkResponse reads the status and the x-encrypted
 * header into responseEncrypt, which openInputStream uses to decide on decryption. Calls go in
 * that order: openConnection, checkResponse, then openInputStream, with setCipherCallback first
 * when the cipher streams need a position or callback.
 */
package com.minonia.p2p.handlers;

import android.os.Build;
import android.text.TextUtils;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.SNCRCipherInputStream.Callback;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Compatibility;
import com.minonia.p2p.utilities.Version;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 *  Base class for handlers talking to a peer.
 *  Checks for HTTP or HTTPS.
 */
public abstract class BaseHandler {
	/**
	 * Static and shared by every handler; openConnection compares it to the iOS name to pick the
	 * HTTP-only case.
	 */
	static public String sourceOs = "";
	/**
	 * Shared setting read by buildConnection: "no" never encrypts, "yes" always encrypts when an
	 * Encryption exists, and any other value encrypts only over plain HTTP.
	 */
	static public String encryptRequests ="yes";


	// https support
	enum HTTPS_STATE {UNKNOWN, AVAILABLE, DISABLED}
	/**
	 * Process-wide probe result; it stays AVAILABLE or DISABLED until resetHttpsState, so the
	 * probe runs once per reset rather than once per request.
	 */
	static private HTTPS_STATE httpsState = HTTPS_STATE.UNKNOWN;

	protected final IPeer peer;
	protected final int timeout;
	protected final String token;
	public final ILogging logger;
	protected final Encryption encryption;
	protected IConfiguration configuration;


	/**
	 * Overwritten by every buildConnection with the x-encrypt value sent; the initial "yes"
	 * applies only before a connection is built.
	 */
	protected String requestEncrypt = "yes";
	/**
	 * Replaced by checkResponse with the x-encrypted response header. A missing header gives null,
	 * which is not "no", so the response is still decrypted.
	 */
	protected String responseEncrypt = "yes";
	protected HttpURLConnection connection;


	protected ICompatibilityCallback compatibilityCallback;

	/**
	 * Passed to both cipher streams; 0 and null until setCipherCallback is called.
	 */
	long streamPosition;
	Callback cipherCallback;
	
	public interface ICompatibilityCallback
	{
		Compatibility getCompatibility();

		/** The rewrite for an older peer, or null when payloads go as they are. */
		IJsonTransformer getJsonTransformer();
	}

	public interface IJsonTransformer
	{
		JSONObject transform(JSONObject json) throws JSONException;
	}

	/**
	 * Leaves peer null and timeout 0, so a handler made this way can't use openConnection, whose
	 * probe and URL need peer.
	 */
	protected BaseHandler(final ILogging logger, IConfiguration configuration, final String token, final Encryption encryption) {
		this(logger, configuration, token, encryption, null, 0);
	}

	protected BaseHandler(final ILogging logger, IConfiguration configuration, final String token, final Encryption encryption, final IPeer peer, final int timeout) {
		this.logger = logger;
		this.configuration = configuration;
		this.token = token;
		this.encryption = encryption;
		this.peer = peer;
		this.timeout = timeout;
	}

	/**
	 * uses requestEncrypt to decide whether this InputStream, likely reflecting
	 * an incoming HttpRequest, will be wrapped or not
	 * @param is is an InputStream that will either be left as is or will be wrapped
	 * @return the wrapped stream, or the given one
	 */
	protected final InputStream wrapEncryptedInput(InputStream is)
	{
		final InputStream x;
		// Encrypts unless there is no Encryption or the x-encrypt value last sent was "no",
		// compared without case.
		if(encryption != null && !"no".equalsIgnoreCase(requestEncrypt))
		{
			x = Encryption.encryptingStream(is,
							262144,
							streamPosition,
							logger,
							cipherCallback);
		}
		else
		{
			x = is;
		}

		return x;
	}

	/**
	 * uses responseEncrypt to decide whether this InputStream, likely reflecting an incoming HttpResponse,
	 * will be wrapped or not
	 * @param is is an InputStream that will either be left as is or will be wrapped
	 * @return the wrapped stream, or the given one
	 */
	protected final InputStream wrapDecryptedInput(InputStream is)
	{
		final InputStream x;
		// Depends on responseEncrypt, so it reflects the peer's answer only after checkResponse
		// has stored the x-encrypted header.
		if(encryption != null && !"no".equalsIgnoreCase(responseEncrypt))
		{
			x = Encryption.decryptingStream(is,
								262144,
								streamPosition,
								logger,
								cipherCallback);
		}
		else
		{
			x = is;
		}
		
		return x;
	}


	public final void setCipherCallback(final long streamPosition, final Callback cipherCallback)
	{
		this.streamPosition = streamPosition;
		this.cipherCallback = cipherCallback;		
	}

    protected final void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            try {

                try {
                    // getInputStream can throw, for example on error responses; that is only
                    // logged so that disconnect still runs.
                    connection.getInputStream().close();
                } catch(Exception e) {
                    logger.logDebug("P2P-STREAM CONNECTION GET/CLOSE InputStream: exception=" + (e == null ? "null" : e.getMessage()));
                }

                connection.disconnect();
                logger.logDebug("P2P-STREAM CONNECTION DISCONNECTED " + connection.toString());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	protected final void applyVersionHeaders(Map<String, String> responseHeaders)
	{
		// Without a Compatibility object there is nowhere to store a version.
		if (compatibilityCallback == null || compatibilityCallback.getCompatibility() == null)
		{
			return;
		}
		// check for version header
		Version version = null;
		for (final Map.Entry<String, String> entry : responseHeaders.entrySet())
		{
			if (entry.getKey().compareToIgnoreCase("X-Application-Version") == 0)
			{
				version = new Version(entry.getValue());
				break;
			}
			else if(entry.getKey().compareToIgnoreCase("ADDRESS-BOOK-COMPATIBLITY") == 0)
			{
				String version_string = entry.getValue();
				if(version_string != null && version_string.equals("1"))
				{
					version = new Version("14.3.0.0");
				}
				else
				{
					version = new Version("");
				}
				break;
			}
		}

		// The remote version is set only while it is still zero, so the first version learned from
		// any response is kept.
		if (version != null && compatibilityCallback.getCompatibility().getRemoteVersion().isZero())
		{
			compatibilityCallback.getCompatibility().setRemoteVersion(version);
		}
		
	}

    private void applyVersionHeaderFields(Map<String, List<String>> responseHeaders) {
        if (compatibilityCallback == null || compatibilityCallback.getCompatibility() == null) {
            return;
        }
        // check for version header
        Version version = null;
        if (responseHeaders != null) {
            for (final Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
				// HttpURLConnection reports the status line under a null key, which is skipped
				// here.
				if (entry.getKey() == null) {
					continue;
				}
                String key = entry.getKey().toLowerCase();
                if (key.compareToIgnoreCase("X-Application-Version") == 0) {
                    // An empty value list gives an empty version string instead of failing.
                    version = new Version((entry.getValue().size() > 0) ? entry.getValue().get(0) : "");
                    break;
                } else if (key.compareToIgnoreCase("ADDRESS-BOOK-COMPATIBLITY") == 0) {
                    if (entry.getValue().size() > 0 && entry.getValue().get(0).equals("1")) {
                        version = new Version("14.3.0.0");
                    } else {
                        version = new Version("");
                    }
                    break;
                }
            }
        }

        if (version != null && compatibilityCallback.getCompatibility().getRemoteVersion().isZero()) {
            compatibilityCallback.getCompatibility().setRemoteVersion(version);
        }
    }


	private synchronized HostnameVerifier createHostnameVerifier() {
		return new HostnameVerifier() {
			@Override
			public boolean verify(String src, SSLSession session) {
				logger.logDebug("HV: Sure we want to verify src=" + src + " vs server.getAddress()=" + peer.getAddress() + " and valid sslSession=" +session.isValid());
				// Accepts only a valid session whose requested host equals the peer's address
				// string exactly, the same string the URL was built from.
				return session.isValid() && src.equals(peer.getAddress());
			}
		};
	}

	public static synchronized void resetHttpsState() {
		httpsState = HTTPS_STATE.UNKNOWN;
	}

	public static synchronized boolean isHttpsAvailable() {
		return HTTPS_STATE.AVAILABLE == httpsState;
	}

	protected final synchronized HttpURLConnection openConnection(String request) throws IOException {

		final int httpPortToUse = this.peer.getPort();
		// Probes only while no result is recorded; for example, a peer on port 8080 is probed with
		// HTTPS on 8081 with a 2 second connect timeout.
		if (httpsState == HTTPS_STATE.UNKNOWN) {
			final String url = this.peer.getAddress() + ":" + (httpPortToUse+1);

			try {
				logger.logDebug("HTTPS PROBE on " + url);
				URL httpsURL = new URL("https://" + url);
				HttpsURLConnection httpsClient = (HttpsURLConnection) httpsURL.openConnection();
				httpsClient.setSSLSocketFactory(HttpEngine.getSslSocketFactory());
				httpsClient.setHostnameVerifier(createHostnameVerifier());
				httpsClient.setRequestMethod("GET");
				httpsClient.setConnectTimeout(2000);

				logger.logDebug("HTTPS PROBE connect()");
				httpsClient.connect();
				logger.logDebug("HTTPS PROBE after connect() - success...");

				{
					Principal localPrincipal = httpsClient.getLocalPrincipal();
					logger.logDebug("SSL: " + (localPrincipal == null
                            ? "no local principal?!"
                            : ("local principal=" + localPrincipal.getName())));
					Principal remotePrincipal = httpsClient.getPeerPrincipal();
					logger.logDebug("SSL: " + (remotePrincipal == null
                            ? "no remote principal!!"
                            : ("remote principal=" + remotePrincipal.getName())));

					Certificate[] localCerts = httpsClient.getLocalCertificates();
					logger.logDebug("SSL: " + (localCerts == null
                            ? "no local certs?!"
                            : ("#local certs=" + localCerts.length)));
					Certificate[] serverCerts = httpsClient.getServerCertificates();
					logger.logDebug("SSL: " + (serverCerts == null
                            ? "no server certs?!"
                            : ("#server certs=" + serverCerts.length)));
					
					// will actually attempt the connection
					int responseCode = httpsClient.getResponseCode();
					logger.logDebug("HTTPS PROBE after getResponseCode()!, got responseCode=" + responseCode);
				}

				// Getting any response code, whatever its value, marks HTTPS as available.
				httpsState = HTTPS_STATE.AVAILABLE;
			} catch (EOFException eofe) {
				// the SSL connection worked, only reading the response failed
				logger.logDebug("Problem reading response, no biggie..." + eofe);
				httpsState = HTTPS_STATE.AVAILABLE;
			} catch (IOException ioe) {
				// this attempt will fail for various reasons - unexpected end of stream being a common one
				logger.logDebug("IO problem: " + ioe);
				// A message containing "unexpected end" is taken as a handshake that got through
				// before the stream ended, so it counts as success; any other IO failure disables
				// HTTPS.
				if(ioe.getMessage() != null && ioe.getMessage().contains("unexpected end")){
					// SSL is taken as working
					httpsState = HTTPS_STATE.AVAILABLE;
					logger.logDebug("was a problem reading response, BUT https_state_available!");
				} else {
					httpsState = HTTPS_STATE.DISABLED;
					logger.logDebug("No luck, https_state_disabled...");
				}
			} catch (Exception e) {
				logger.logDebug("Exception, no HTTPS client... " + e);
				httpsState = HTTPS_STATE.DISABLED;
			}
		}

		final boolean specialCaseToUseHTTPOnly;
		{
			// A RIM device talking to an iOS source always uses HTTP, even when the probe found
			// HTTPS.
			if(Build.MANUFACTURER.equalsIgnoreCase("RIM") && SourceInfo.Os.ios.toString().equalsIgnoreCase(sourceOs))
			{
				specialCaseToUseHTTPOnly = true;
				logger.logDebug("specialCaseToUseHTTPOnly: " + specialCaseToUseHTTPOnly
						+ ", source==iOS and target==BB10");
			}
			else
			{
				specialCaseToUseHTTPOnly = false;
			}
		}
		if(!specialCaseToUseHTTPOnly && httpsState == HTTPS_STATE.AVAILABLE) {
			final HttpURLConnection connection;

			// preferred:
			try {
				// buildConnection has already chosen the x-encrypt value for HTTPS; the socket
				// factory and verifier are set afterwards, still before the connection opens.
				HttpsURLConnection httpsClient = (HttpsURLConnection) buildConnection("https://", httpPortToUse+1, request);
				connection = httpsClient;
				httpsClient.setSSLSocketFactory(HttpEngine.getSslSocketFactory());
				httpsClient.setHostnameVerifier(createHostnameVerifier());
				return connection;
			} catch(IOException e) {
				// https client suddenly being unavailable.
				httpsState = HTTPS_STATE.DISABLED;
				// The shared state is now DISABLED, so every later openConnection goes straight to
				// HTTP until resetHttpsState.
				logger.logMessage("UNABLE to getBaseConnection for HTTPS. Trying HTTP...");
			}
		}

		// Rebuilding over HTTP recomputes requestEncrypt for a plain connection.
		final HttpURLConnection connection = buildConnection("http://", httpPortToUse, request);
		return connection;
	}

	private HttpURLConnection buildConnection(String protocol, int httpPortToUse, String request) throws IOException {
		StringBuilder connectionStringBuilder = new StringBuilder(protocol);
		connectionStringBuilder.append(peer.getAddress());
		connectionStringBuilder.append(":");
		connectionStringBuilder.append(httpPortToUse);
		if (request != null) {
			connectionStringBuilder.append(request);
		}
		HttpURLConnection connection = (HttpURLConnection) (new URL(connectionStringBuilder.toString())).openConnection();
		Compatibility compatibility = compatibilityCallback != null ? compatibilityCallback.getCompatibility() : null;
		if (compatibility != null) {
			connection.setRequestProperty("X-Application-Version",
                    compatibility.getLocalVersion().toString()); // add header to all requests
			connection.setRequestProperty("ADDRESS-BOOK-COMPATIBLITY", "1"); // add header to all requests
		}

        // configuration is dereferenced here without a check, so a handler needs one to open
        // connections.
        connection.setRequestProperty("ApiVersion", configuration.getApiVersion());

        if (configuration.getInstanceIdentity() != null) {
            // Identity headers are added only for known values; an unknown os or null identifiers
            // are left out.
            if (configuration.getInstanceIdentity().getOs() != Os.unknown) {
                connection.setRequestProperty("os", configuration.getInstanceIdentity().getOs()
                        .toString());
            }
            if (configuration.getInstanceIdentity().getClientIdentifier() != null) {
                connection.setRequestProperty("client-identifier", configuration.getInstanceIdentity().getClientIdentifier());
            }
            if (configuration.getInstanceIdentity().getUserAgent() != null) {
                connection.setRequestProperty("user-agent", configuration.getInstanceIdentity().getUserAgent());
            }
        }

        boolean isHttpS = connection instanceof HttpsURLConnection;
		// no encryption when disabled or unavailable; over HTTPS only when forced with "yes"
		requestEncrypt = "no".equalsIgnoreCase(encryptRequests) || encryption == null
            ? "no"
            : ("yes".equalsIgnoreCase(encryptRequests) || !isHttpS
                ? "yes"
                : "no");
		// For example, with encryptRequests set to some other value, HTTPS sends "no" and HTTP
		// sends "yes"; "yes" sends "yes" on both, and "no" or a missing Encryption sends "no".
		logger.logDebug("isHttpS=" + isHttpS + ", request encrypt header=" + requestEncrypt);
		connection.setRequestProperty("x-encrypt", requestEncrypt);

        logger.logDebug("P2P-STREAM CONNECTION " + connection.toString() + ", TIMEOUT=" + timeout);
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        // The same timeout covers connecting and reading; 0, as the short constructor sets, means
        // no timeout for HttpURLConnection.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

	/**
	 * @return the response code
	 * @throws P2PAuthException authorization exception, if not authorized
	 */
	protected final int checkResponse(HttpURLConnection connection) throws IOException, P2PAuthException {
		if (this.token != null) {
			connection.setRequestProperty("token", this.token);
		}

		// getResponseCode sends the request if that hasn't happened yet and blocks until the
		// status arrives.
		final int responseCode = connection.getResponseCode();
		logger.logDebug("P2P-STREAM HTTP-REQUEST responseCode= " + responseCode);

        // Version headers are read before the 401 check, so even an unauthorized response can set
        // the remote version.
        applyVersionHeaderFields(connection.getHeaderFields());
		if (responseCode == HttpStatus.UNAUTHORIZED.getRequestStatus()) {
			throw new P2PAuthException();
		}

		responseEncrypt = connection.getHeaderField("x-encrypted");
		logger.logDebug("P2P-STREAM HTTP-REQUEST responseEncryptHeader= " + (TextUtils.isEmpty(responseEncrypt) ? "empty" : responseEncrypt));
		return responseCode;
	}

	protected final InputStream openInputStream(HttpURLConnection connection) throws IOException {
		// Decryption follows responseEncrypt, so checkResponse should run before this; the
		// DataInputStream wrapper gives typed reads.
		return new DataInputStream(wrapDecryptedInput(connection.getInputStream()));
	}
}
