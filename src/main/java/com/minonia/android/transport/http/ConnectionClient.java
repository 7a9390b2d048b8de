package com.minonia.android.transport.http;

import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.params.HttpParams;

/**
 * HTTP client whose https scheme on port 443 is chosen by the trust-all and TLS 1.2 flags.
 */
public class ConnectionClient extends DefaultHttpClientWrapper {

    public ConnectionClient(Credentials defaultCredentials, ClientConnectionManager ccm, NetworkStatusProvider networkStatusProvider,
            Log log, HttpParams params, SchemeRegistry schemeReg, int defaultPort, HttpRequestHelper requestHelper, boolean trustAllCerts,
            boolean useTLS12) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {

        super(ccm, params, networkStatusProvider, log, requestHelper);

        trustAllCertificates = trustAllCerts;
        isTLS12ProtocolEnabled = useTLS12;


        // The trust-all flag takes precedence. When it is set, the TLS 1.2 flag is not consulted.
        if (trustAllCertificates) {
            ConnectionClient$TrustAllSSLSocketFactory trustAllSSLSocketFactory = new ConnectionClient$TrustAllSSLSocketFactory();
            schemeReg.register(new Scheme("https", trustAllSSLSocketFactory, 443));
        } else if (!isTLS12ProtocolEnabled) {
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeReg.register(new Scheme("https", sslSocketFactory, 443));
        } else {
            // An empty trust store for the SNI factory, created with the platform's default
            // keystore type.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // A KeyStore must be loaded before use. Passing null creates it empty instead of
                // reading a stream.
                trustStore.load(null, null);
            } catch (IOException e) {
                // Load errors are only logged, and the factory is still built with this store.
                log.error("ConnectionClient", "IO Exception TLS 1.2 Protocol " + e);
            } catch (CertificateException e) {
                log.error("ConnectionClient", "Certificate Exception TLS 1.2 Protocol " + e);
            }
            // The factory keeps this client so it can log through log2 when it creates sockets.
            ConnectionClient$TlsSniSocketFactory sslSocketFactory = new ConnectionClient$TlsSniSocketFactory(this, trustStore);
            schemeReg.register(new Scheme("https", sslSocketFactory, 443));
        }

        // Assigned after the factory is built. The factory reads it only when it creates sockets,
        // which happens after construction.
        log2 = log;

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host, port and realm that asks.
        credentialsProvider.setCredentials(AuthScope.ANY, defaultCredentials);
        setCredentialsProvider(credentialsProvider);
    }

    @Override
    protected ConnectionReuseStrategy createConnectionReuseStrategy() {
        return super.createConnectionReuseStrategy();
    }

    private final boolean trustAllCertificates;
    private final boolean isTLS12ProtocolEnabled;
    final Log log2;
}
