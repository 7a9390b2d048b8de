/*
 * Performs HTTP GET requests for HttpRequestData through ConnectionClient and wraps the result in
 * HttpResponseData. get normalises the URL, splits it into an HttpHost and a relative path, adds
 * authorization, API, gzip and caller headers, and then runs executeWithRetries, which retries I/O
 * failures with growing delays. The one-shot plainRequest flag and the cached authorization header
 * persist on the instance between calls. The caller owns the returned content stream and closes it
 * with release or closeInputStream.
 */
package com.minonia.android.transport.http;

import android.text.TextUtils;

import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.android.transport.TransportException;
import com.minonia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class HttpRequest {

    public HttpRequest(final Log log, final ConnectionClient connectionClient, final NetworkStatusProvider networkStatusProvider,
            final ClientConfiguration clientConfiguration, final AuthenticationHelper authenticationHelper,
            final boolean useRequestAndConnectionStrategy, final boolean disableGzip, final int maxRequests,
            final int maxRequestsPerHost, final int maxConnectionsPerRequest, final int apiVersion, final String clientId) {
        super();
        this.log = log;
        this.connectionClient = connectionClient;
        this.networkStatusProvider = networkStatusProvider;
        this.clientConfiguration = clientConfiguration;
        this.authenticationHelper = authenticationHelper;
        this.disableGzip = disableGzip;
        authCache = new KeyValuePair();
        // Fixed defaults: https port 443 when the URL has none, a 30000 ms socket read timeout, a
        // 1000 ms first back-off and 7 attempts in executeWithRetries.
        defaultPort = 443;
        socketTimeout = 30000;
        retryDelay = 1000;
        maxRetries = 7;
        this.clientId = clientId;
    }

    /**
     * The next request is plain: it carries no authorization header (e.g. the config files).
     */
    public final void setPlainRequest(boolean plain) {
        // Cleared inside setRequestHeaders, so it covers only the next get that gets past URL
        // parsing; an empty URL or a URISyntaxException leaves it set.
        plainRequest = plain;
    }

    /** Same as closeInputStream. */
    public final void release(HttpResponseData httpResponse) {
        closeInputStream(httpResponse);
    }

    public final void requestAuthRefresh(boolean use) {
        authRefreshNeeded = true;
    }

    /**
     * execute a HTTP GET request
     *
     * @return HttpResponseData
     * @throws IOException
     * @throws TransportException
     */
    public final HttpResponseData get(final HttpRequestData request) throws IOException, TransportException {
        HttpResponse httpResponse = null;
        HttpHost httpHostRequest = null;
        HttpGet httpGet = null;
        URI httpUri = null;
        String getUrl;

        if (request.getUrl() == null || request.getUrl().length() == 0) {
            throw new TransportException("err_filenotfound");
        }

        log.debug("HttpRequest", "> get()");

        getUrl = request.getUrl();

        // The headers string is used as the query string, e.g. path a with headers string x=1
        // becomes a?x=1.
        if (request.getHeadersString() != null && request.getHeadersString().length() > 0) {
            getUrl += "?" + request.getHeadersString();
        }

        if (null != getUrl) {
            // Raw spaces would make the URI constructor fail, so they are encoded first.
            getUrl = getUrl.replace(" ", "%20");
        }

        // An encoded port separator is turned back into a colon so the port check below can find
        // it.
        if (getUrl.indexOf("%3A443") != -1) {
            getUrl = getUrl.replaceFirst("%3A443", ":443");
        }

        String tempUrl = getUrl;
        // Drops the first :443 anywhere in the string; the shorter form is adopted only if it
        // still holds a colon, such as the one after the scheme. For example, an https URL with
        // authority h:443 ends up with authority h, and HttpHost later restores port 443 from
        // defaultPort.
        if (getUrl.indexOf(":443") != -1) {
            tempUrl = getUrl.replaceFirst(":443", "");
        }

        // The reference comparison is true only when replaceFirst above ran, since otherwise
        // tempUrl is the same object.
        if (tempUrl != getUrl && tempUrl.indexOf(":") != -1) {
            getUrl = tempUrl;
        }

        log.debug("HttpRequest", "[get] %s", getUrl);

        try {
            httpUri = new URI(getUrl);
            log.verbose("HttpRequest", "uri.getPath() = %s", httpUri.getPath());
            log.verbose("HttpRequest", "uri.getQuery() = %s", httpUri.getQuery());

            // HttpGet receives only the path and raw query; scheme, host and port travel
            // separately in httpHostRequest.
            String uriPath = httpUri.getPath() + (httpUri.getRawQuery() != null ? "?" + httpUri.getRawQuery() : "");

            // getPath returns the decoded path, so an encoded %20 is a space again here and must
            // be re-encoded before HttpGet parses the string.
            if (uriPath.indexOf(" ") != -1) {
                uriPath = uriPath.replaceAll(" ", "%20");
            }

            httpGet = new HttpGet(uriPath);

        } catch (URISyntaxException ex) {
            // URL syntax errors become a TransportException with code err_url and the parser's
            // message.
            throw new TransportException("err_url", ex.getMessage(), ex);
        }

        // add headers
        setRequestHeaders(httpGet, request);

        if (authRefreshNeeded) {
            authRefreshNeeded = false;
        }

        // http host for http client
        final int port = httpUri.getPort();
        // An explicit port is kept with the URL's scheme; without one, http leaves the port at -1
        // for the client to resolve and https uses defaultPort. An empty host or any other scheme
        // leaves httpHostRequest null, which ends in err_conn.
        if (!TextUtils.isEmpty(httpUri.getHost())) {
            if (-1 != port) {
                httpHostRequest = new HttpHost(httpUri.getHost(), port, httpUri.getScheme());
            } else if (httpUri.getScheme().equalsIgnoreCase("http")) {
                httpHostRequest = new HttpHost(httpUri.getHost());
            } else if (httpUri.getScheme().equalsIgnoreCase("https")) {
                httpHostRequest = new HttpHost(httpUri.getHost(), defaultPort, "https");
            }
        }

        if (null != httpHostRequest) {
            log.debug("HttpRequest", "server: %s\nquery: %s", httpHostRequest.toURI(), httpGet.getURI());

            HttpParams parameters = httpGet.getParams();
            // The 30000 ms read timeout is set on this request's parameters only.
            parameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
            httpResponse = executeWithRetries(this.connectionClient, httpHostRequest, httpGet, request.hasBody());
        }

        // Null here covers a missing host, an aborted request, no network after the last retry, an
        // interrupted back-off, or executeWrapper giving up.
        if (httpResponse == null) {
            throw new TransportException("err_conn");
        }

        final HttpResponseData responseData = new HttpResponseData();
        responseData.setRequest(httpGet);
        responseData.setResponseCode(httpResponse.getStatusLine().getStatusCode());
        responseData.setResponseMessage(httpResponse.getStatusLine().getReasonPhrase());
        copyResponseHeaders(httpResponse, responseData);

        // If opening the content fails, the exception is dropped and the response is returned with
        // status and headers but without content.
        try {
            // Only a Content-Encoding of gzip is unwrapped; any other entity is passed on
            // unchanged. Constructing GZIPInputStream reads the gzip header, so a bad header fails
            // here.
            if (httpResponse.getEntity() != null && isGzipEncoded(httpResponse)) {
                responseData.setContent(new GZIPInputStream(httpResponse.getEntity().getContent()));
            } else if (httpResponse.getEntity() != null) {
                responseData.setContent(httpResponse.getEntity().getContent());
            }
        } catch (IOException xcp) {
        }

        log.debug("HttpRequest", "< get(): reponseCode= %d", responseData.getResponseCode());

        return responseData;
    }

    /**
     * add authorization, api, gzip and custom headers
     *
     * @param httpGet
     */
    private void setRequestHeaders(final HttpGet httpGet, final HttpRequestData request) {
        log.debug("HttpRequest", "setRequestHeaders(HttpGet)");

        String headerValue = null;
        String authorizationHeaderName = null;

        log.debug("HttpRequest", "addDefaultRequestHeaders(httpRequest)");

        // Three authorization cases: a plain request gets none and clears the flag, a request with
        // a body is signed from the body on every call, and any other request uses the token
        // header cached in authCache.
        if (plainRequest) {
            plainRequest = false;
            log.debug("HttpRequest", "plain request, no authorization");
        } else if (request.hasBody()) {
            authorizationHeaderName = authenticationHelper.getAuthorizationHeaderName();
            headerValue = authenticationHelper.formatAuthorization(request.getBody());

            log.debug("HttpRequest", "getShareAuthorizationHeaderValue: %s", headerValue);

            ((HttpRequestBase) httpGet).addHeader(authorizationHeaderName, headerValue);

        } else {
            authorizationHeaderName = authenticationHelper.getAuthorizationHeaderName();

            // TextUtils.equals treats two nulls as equal, so the header is rebuilt only when the
            // token changes; e.g. the first call with token T misses the empty cache, and later
            // calls with T reuse the stored value.
            if (!TextUtils.equals(authCache.getKey(), authenticationHelper.getToken())) {
                log.debug("HttpRequest", "not equal, generate new!");
                authCache.setKey(authenticationHelper.getToken());
                authCache.setValue(authenticationHelper.formatAuthorization(authenticationHelper.getToken()));
            }

            ((HttpRequestBase) httpGet).addHeader(authorizationHeaderName, authCache.getValue());
        }

        // add extended api-header
        clientConfiguration.applyHeaders(httpGet);

        // add gzip header unless disabled
        if (disableGzip || request.isCancelled()) {
            log.verbose("HttpRequest", "Using DISABLE_GZIP or request.getDisableGzip(): no gzip header added");
        } else {
            log.verbose("HttpRequest", "adding GZIP");
            ((HttpRequestBase) httpGet).addHeader("Accept-encoding", "gzip, deflate");
        }

        // Caller headers are added, not set, so one sharing a name with an earlier header is sent
        // alongside it; null values are skipped.
        ArrayList<HttpElement> headerInfos = request.getHeaderElements();
        for (HttpElement headerInfo : headerInfos) {
            String headerName = headerInfo.getName();
            if (headerInfo.getValue() != null) {
                httpGet.addHeader(headerName, headerInfo.getValue().toString());
            }
        }

        // Removals run last and drop every header of that name, so they override anything added
        // above, authorization and gzip included.
        ArrayList<String> removeInfos = request.getRemovedHeaders();
        for (String removeInfo : removeInfos) {
            httpGet.removeHeaders(removeInfo);
        }
    }

    /**
     * copy reponse headers to the response object
     *
     * @param httpResponse
     * @param base
     * @return HttpResponseData
     */
    private HttpResponseData copyResponseHeaders(HttpResponse httpResponse, HttpResponseData base) {
        log.debug("HttpRequest", "getResponseHeaders(HttpResponse)");

        // Each header is copied one by one, repeated names included.
        for (Header header : httpResponse.getAllHeaders()) {
            base.addHeader(header.getName(), header.getValue());
        }
        return base;
    }

    public final void closeInputStream(HttpResponseData httpResponse) {
        log.debug("HttpRequest", "closeInputStream(HttpResponseData)");
        // Accepts null data or null content; close errors are ignored.
        if (httpResponse != null) {
            final InputStream is = httpResponse.getContent();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * check if response is compressed with gzip
     *
     * @param response
     * @return true, if gzip encoded
     */
    private static boolean isGzipEncoded(HttpResponse response) {
        boolean isGzipEncoded = false;

        for (Header header : response.getHeaders("Content-Encoding")) {
            // Exact case-insensitive match, so a header value listing gzip together with another
            // coding does not count.
            if (header != null && header.getValue() != null && header.getValue().equalsIgnoreCase("gzip")) {
                isGzipEncoded = true;
                break;
            }
        }
        return isGzipEncoded;
    }

    // ---------------------
    // Request Abort support
    // ---------------------
    private HttpResponse executeWithRetries(final ConnectionClient client, final HttpHost host, final HttpRequestBase httpRequestBase,
            final boolean hasBody) throws TransportException {
        HttpResponse response = null;
        try {
            // The request is listed in activeRequests before the first attempt and removed in the
            // finally block, whatever the outcome.
            if (trackActiveRequests) {
                trackRequest(httpRequestBase);
            }

            int retryDelay = this.retryDelay;
            int attempt = 0;
            int maxRetries = this.maxRetries;
            boolean isFirstRetry = true;

            // With maxRetries 7, the first failure retries at once, later ones wait 1000, 2000,
            // 4000, 8000 and 16000 ms, and the seventh failure ends the loop: at most seven
            // attempts and 31000 ms of waiting.
            while (attempt < maxRetries) {
                try {
                    // An aborted request is never started; the loop ends with a null response.
                    if (httpRequestBase.isAborted()) {
                        log.debug("HttpRequest", "Request is already aborted. Will not attempt to execute.");
                        break;
                    }

                    log.verbose("HttpRequest", "Attempt #%d...", attempt + 1);
                    // The authentication-error check runs only for requests without a body; a null
                    // from executeWrapper also ends the loop without another attempt.
                    response = client.executeWrapper(host, httpRequestBase, !hasBody);
                    break;
                } catch (IOException e) {
                    // An I/O error caused by aborting the request stops retrying at once.
                    if (httpRequestBase.isAborted()) {
                        log.debug("HttpRequest", ABORTED_DO_NOT_RETRY);
                        response = null;
                        break;
                    }

                    log.warning("HttpRequest", "%s caught: %s", e.getClass().getSimpleName(), e.getMessage());
                    if (attempt >= maxRetries - 1) {

                        // On the last failure, having no network gives a null response, which get
                        // turns into err_conn. Having a network throws a TransportException
                        // instead.
                        if (!networkStatusProvider.isNetworkAvailable()) {
                            log.debug("HttpRequest", "no network, set app in offline mode!");
                            response = null;
                            break;
                        }

                        log.error("HttpRequest", "no more retries, and has network, throw exception");
                        throw new TransportException(e.toString(), e.getMessage());
                    }

                    if (isFirstRetry) { // try again immediately
                        isFirstRetry = false;
                        attempt++;
                    } else {
                        try {
                            // An InterruptedIOException, which includes socket timeouts, skips the
                            // wait but still doubles the delay and uses up an attempt.
                            if (!(e instanceof InterruptedIOException)) {
                                log.verbose("HttpRequest", "Waiting for %dms", retryDelay);
                                Thread.sleep(retryDelay);
                            }

                            retryDelay *= 2;
                            attempt++;

                        } catch (InterruptedException ie) {
                            // An interrupt during the back-off ends the loop with null, which get
                            // reports as err_conn.
                            ie.printStackTrace();
                            log.warning("HttpRequest", "Thread.sleep(...) interrupted, abort");
                            response = null;
                            break;
                        }
                    }
                }
            }
        } finally {
            if (trackActiveRequests) {
                untrackRequest(httpRequestBase);
            }
        }

        return response;
    }

    private void trackRequest(final HttpRequestBase httpRequestBase) {
        synchronized (activeRequests) {
            activeRequests.add(httpRequestBase);
        }
    }

    private void untrackRequest(final HttpRequestBase httpRequestBase) {
        synchronized (activeRequests) {
            activeRequests.remove(httpRequestBase);
        }
    }

    private final Log log;
    private final ConnectionClient connectionClient;
    private final NetworkStatusProvider networkStatusProvider;
    private final AuthenticationHelper authenticationHelper;
    private final ClientConfiguration clientConfiguration;

    private final boolean disableGzip;
    /** Authentication */
    private final KeyValuePair authCache;
    private final String clientId;

    /**
     * Requests currently inside executeWithRetries; each add and remove locks this list.
     */
    private final ArrayList<HttpRequestBase> activeRequests = new ArrayList<HttpRequestBase>();

    private final boolean trackActiveRequests = true;

    private final int defaultPort;
    private final int socketTimeout;
    private final int retryDelay;
    private final int maxRetries;
    private boolean authRefreshNeeded = false;
    /**
     * One-shot flag, read and cleared by setRequestHeaders.
     */
    private boolean plainRequest = false;
    final static String ABORTED_DO_NOT_RETRY = "Request is already aborted. Will not retry.";
}
