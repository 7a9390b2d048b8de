/*
 * Holds the settings an HTTP sync connection reads: timeouts, retry count, user agent, content
 * type, gzip and cookie switches, custom headers and credentials. The constructor gives them fixed
 * defaults and the setters change them. Through a BCookiesManager, loadCookies and
 * saveResponseCookies move cookies between stored state and the Apache client's cookie store, and
 * applyCookies pushes them into a client. setupAuthentication either adds a Basic Authorization
 * entry to the header map or registers credentials on the client. The connection reads that header
 * map after setupAuthentication, so an entry added there goes out with the same request.
 */
package com.vallevel.sync.client.http;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.Base64;
import com.vallevel.tools.device.DeviceTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class BBasicTransportParams implements ITransportParams {

    /**
     * Extra tracing switch, kept off unless CoreConfig.DEBUG is also true.
     */
    protected static boolean verbose = false & CoreConfig.DEBUG;

    /**
     * Cookie state keyed by cookie name; this class reads and rewrites its cookieMap directly.
     */
    BCookiesManager cookies;
    private boolean useCookies;
    private boolean persistCookies;
    private int maxRetries;
    /**
     * The map handed out by getHeaders; setupAuthentication writes into it, so replacing it
     * through setHeaders also changes where the Authorization entry goes.
     */
    private Map<String, String> headers;
    private int maxAttempts;
    private int minDelay;
    private int maxDelay;
    private int currentAttempt;
    private String userAgent;
    private boolean compressionEnabled;
    private int connectTimeout;
    private int socketTimeout;
    private int requestTimeout;
    private String contentType;
    private boolean allowEmptyResponse;
    private boolean keepAlive;
    private boolean sslEnabled;
    private boolean traceEnabled;
    private int syncVersion;
    private String username;
    private String password;
    private String realm;
    private int port;
    private int authType;
    private boolean gzipEnabled;
    private Map<String, String> extraParams;
    /**
     * Last status passed to saveResponseCookies, or -1 after loadCookies until the next reply.
     */
    private int responseCode;

    public static String encodeForDevice(String s) {
        return DeviceTools.encodeForDevice(s);
    }

    public final void setUseCookies(boolean useCookies) {
        this.useCookies = useCookies;
    }

    public final void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public final void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public final void setMinDelay(int minDelay) {
        this.minDelay = minDelay;
    }

    public final void setMaxDelay(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    public final void setCurrentAttempt(int currentAttempt) {
        this.currentAttempt = currentAttempt;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public final void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public final void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public final void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    @Override
    public final String getContentType() {
        return contentType;
    }

    @Override
    public final int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public final int getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public final int getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public final boolean isUseCookies() {
        return useCookies;
    }

    @Override
    public final int getMaxRetries() {
        return maxRetries;
    }

    @Override
    public final Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public final int getMaxAttempts() {
        return maxAttempts;
    }

    @Override
    public final int getMinDelay() {
        return minDelay;
    }

    @Override
    public final int getMaxDelay() {
        return maxDelay;
    }

    @Override
    public final int getCurrentAttempt() {
        return currentAttempt;
    }

    @Override
    public final String getUserAgent() {
        return userAgent;
    }

    @Override
    public final boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    @Override
    public final boolean isAllowEmptyResponse() {
        return allowEmptyResponse;
    }

    @Override
    public final void setExtraParams(Map<String, String> map) {
        extraParams = map;
    }

    @Override
    public final boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public final boolean isSslEnabled() {
        return sslEnabled;
    }

    @Override
    public final boolean isTraceEnabled() {
        return traceEnabled;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    @Override
    public final void loadCookies(Context context) {
        // Resets the recorded response code before each attempt, then loads the stored cookies
        // into the manager.
        responseCode = -1;
        // Either cookie mode loads the stored cookies, so persistent cookies are available even
        // when in-session cookies are off.
        if (useCookies || persistCookies) {
            cookies.loadCookies(context);
        }
    }

    @Override
    public final void saveResponseCookies(Context context, DefaultHttpClient httpClient, int responseCode)
            throws BHttpException {
        // The status is recorded even when cookies are off.
        this.responseCode = responseCode;
        // Only useCookies triggers saving; persistCookies alone loads cookies but never stores
        // reply cookies here.
        if (useCookies) {
            if (verbose) {
                Log.d(CoreConfig.logTag, "BBasicTransportParams - setupResponse(): saving cookies");
            }
            BCookiesManager manager = cookies;
            // The manager's map is cleared and rebuilt from the client's store, so cookies missing
            // from the store are dropped, and a repeated name keeps the last cookie listed.
            manager.cookieMap.clear();
            for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
                manager.cookieMap.put(cookie.getName(), cookie);
            }
            cookies.saveCookies(context);
        }
    }

    @Override
    public final void setupAuthentication(DefaultHttpClient httpclient) {
        // authType 0, the constructor default, and any value other than 1 or 2 add no credentials.
        switch (authType) {
            case 1:
                byte encoded[] = null;
                // Basic needs both a non-empty user name and a non-empty password; the pair is
                // joined as user:password, turned into bytes with the platform charset and
                // Base64-encoded.
                if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                    encoded = Base64.encode((username + ":" + password)
                            .getBytes());
                }
                if (encoded != null) {
                    // Written into the shared header map rather than onto the client, so it is
                    // sent when the connection copies getHeaders after this call.
                    headers.put("Authorization", "Basic " + new String(encoded));
                } else if (verbose) {
                    Log.d(CoreConfig.logTag, "BBasicTransportParams - setupAuthentication() - Basic: no credentials to send.");
                }
                break;
            case 2:
                // Digest needs the user name, password and realm all non-null; unlike the Basic
                // case, empty strings pass this check.
                if (username != null && password != null && realm != null) {
                    // Scoped to any host, any port (-1) and only the given realm.
                    AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1, realm);
                    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
                    httpclient.getCredentialsProvider().setCredentials(authScope, creds);
                } else if (verbose) {
                    Log.d(CoreConfig.logTag, "BBasicTransportParams - setupAuthentication() - Digest: no credentials to send.");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void applyCookies(Context context, DefaultHttpClient httpClient) {
        // The context argument is not used here; the manager works on the client alone.
        cookies.applyCookies(httpClient);
    }

    public final void setPort(int port) {
        this.port = port;
    }

    @Override
    public final boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public final void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }

    @Override
    public final boolean isPersistCookies() {
        return persistCookies;
    }

    public final void setPersistCookies(boolean persistCookies) {
        this.persistCookies = persistCookies;
    }

    @Override
    public final String getCookieDebugString() {
        // Builds " cookie: name N value V" for each stored cookie in map order; cookies a=1 and
        // b=2 give " cookie: name a value 1 cookie: name b value 2". Without DEBUG or a manager
        // the result is the empty string.
        String text = "";
        String result = text;
        if (CoreConfig.DEBUG && cookies != null) {
            Map<String, Cookie> map = cookies.cookieMap;
            result = text;
            if (map != null) {
                Iterator<Cookie> iterator = map.values().iterator();
                do {
                    // result is set to the text so far before each hasNext check, so it ends up
                    // holding every cookie appended.
                    result = text;
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Cookie cookie = iterator.next();
                    text = (new StringBuilder()).append(text).append(" cookie: name ").append(cookie.getName()).append(" value ").append(cookie.getValue()).toString();
                } while (true);
            }
        }
        return result;
    }

    public BBasicTransportParams() {
        // Defaults are cookies off and no retries, so sendRequest sends once; 30 s connect and
        // socket timeouts; a 60 s request timeout; no content type, so the connection uses its own
        // default; empty replies refused; gzip off; and no authentication.
        cookies = new BCookiesManager();
        useCookies = false;
        persistCookies = false;
        maxRetries = 0;
        // A fresh mutable map, so setupAuthentication can add an Authorization entry without a
        // prior setHeaders call.
        headers = new HashMap<>();
        maxAttempts = -1;
        minDelay = -1;
        maxDelay = -1;
        currentAttempt = 0;
        userAgent = "";
        compressionEnabled = false;
        connectTimeout = 30000;
        socketTimeout = 30000;
        requestTimeout = 60000;
        contentType = null;
        allowEmptyResponse = false;
        keepAlive = false;
        sslEnabled = false;
        traceEnabled = false;
        syncVersion = 0;
        username = null;
        password = null;
        realm = null;
        port = -1;
        authType = 0;
        gzipEnabled = false;
        extraParams = null;
        // -1 means no reply recorded yet; loadCookies resets the field to this before each
        // attempt.
        responseCode = -1;
    }
}
