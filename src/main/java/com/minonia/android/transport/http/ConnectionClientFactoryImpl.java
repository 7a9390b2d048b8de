package com.minonia.android.transport.http;

import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.util.Log;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the one ConnectionClient of the application: thread-safe connections, http on port 80,
 * https as ConnectionClient chooses (trust-all only when asked), the given timeout in ms.
 */
public class ConnectionClientFactoryImpl implements ConnectionClientFactory {

    private final Log log;
    private final NetworkStatusProvider networkStatusProvider;
    private final HttpRequestHelper httpRequestHelper;
    private final boolean trustAllCertificates;
    private final int timeout;
    private ConnectionClient connectionClient;

    public ConnectionClientFactoryImpl(Log log, NetworkStatusProvider networkStatusProvider,
            HttpRequestHelper httpRequestHelper, boolean trustAllCertificates, int timeout) {
        this.log = log;
        this.networkStatusProvider = networkStatusProvider;
        this.httpRequestHelper = httpRequestHelper;
        this.trustAllCertificates = trustAllCertificates;
        this.timeout = timeout;
    }

    @Override
    public final synchronized ConnectionClient getConnectionClient() {
        if (connectionClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            ConnManagerParams.setMaxTotalConnections(params, 20);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            try {
                connectionClient = new ConnectionClient(new UsernamePasswordCredentials("", ""),
                        new ThreadSafeClientConnManager(params, schemeRegistry), networkStatusProvider, log, params,
                        schemeRegistry, 443, httpRequestHelper, trustAllCertificates, true);
            } catch (Exception e) {
                log.e("ConnectionClientFactoryImpl", "cannot make the connection client", e);
                throw new IllegalStateException(e);
            }
        }
        return connectionClient;
    }
}
