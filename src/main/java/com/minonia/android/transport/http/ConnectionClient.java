/*
 * Builds an Apache DefaultHttpClient whose https scheme on port 443 uses one of three socket
 * factories, chosen by the trustAllCerts and useTLS12 flags, and whose credentials provider
 * answers every auth scope with one set of credentials. The nested TlsSniSocketFactory opens each
 * TLS socket itself, enables every supported protocol, sets the SNI host name by reflection and
 * checks the peer's host name strictly. The nested TrustAllSSLSocketFactory layers TLS over an
 * existing socket and checks the host name with the browser-compatible verifier. Requests then run
 * through executeWrapper in the base class.
 */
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
import android.net.SSLCertificateSocketFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import javax.net.ssl.SSLContext;

public class ConnectionClient extends DefaultHttpClientWrapper {

    public ConnectionClient(Credentials defaultCredentials, ClientConnectionManager ccm, NetworkStatusProvider networkStatusProvider,
            Log log, HttpParams params, SchemeRegistry schemeReg, int defaultPort, HttpRequestHelper requestHelper, boolean trustAllCerts,
            boolean useTLS12) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {

        super(ccm, params, networkStatusProvider, log, requestHelper);

        trustAllCertificates = trustAllCerts;
        isTLS12ProtocolEnabled = useTLS12;


        // trustAllCerts takes precedence over useTLS12; register replaces any https scheme already
        // in schemeReg.
        if (trustAllCertificates) {
            ConnectionClient.TrustAllSSLSocketFactory trustAllSSLSocketFactory = new ConnectionClient.TrustAllSSLSocketFactory();
            schemeReg.register(new Scheme("https", trustAllSSLSocketFactory, 443));
        } else if (!isTLS12ProtocolEnabled) {
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeReg.register(new Scheme("https", sslSocketFactory, 443));
        } else {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // Loading from null creates an empty key store of the platform's default type; a
                // failure is only logged and construction goes on.
                trustStore.load(null, null);
            } catch (IOException e) {
                log.error("ConnectionClient", "IO Exception TLS 1.2 Protocol " + e);
            } catch (CertificateException e) {
                log.error("ConnectionClient", "Certificate Exception TLS 1.2 Protocol " + e);
            }
            // The factory keeps this client so it can log through its log field when it creates sockets.
            ConnectionClient.TlsSniSocketFactory sslSocketFactory = new ConnectionClient.TlsSniSocketFactory(this, trustStore);
            schemeReg.register(new Scheme("https", sslSocketFactory, 443));
        }

        // Assigned after the TLS factory has received this; the factory reads log only while
        // creating sockets, which happens once requests run.
        this.log = log;

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY makes the same credentials answer a challenge from any host, port and
        // realm.
        credentialsProvider.setCredentials(AuthScope.ANY, defaultCredentials);
        setCredentialsProvider(credentialsProvider);
    }

    @Override
    protected ConnectionReuseStrategy createConnectionReuseStrategy() {
        return super.createConnectionReuseStrategy();
    }

    private final boolean trustAllCertificates;
    private final boolean isTLS12ProtocolEnabled;
    final Log log;

    /**
     * Socket factory for the TLS 1.2 path; its layered createSocket does not reuse the given
     * socket but connects anew to host and port.
     */
    public static class TlsSniSocketFactory extends SSLSocketFactory {

        /**
         * StrictHostnameVerifier lets a wildcard match only one subdomain level, unlike the
         * browser-compatible verifier.
         */
        HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

        final ConnectionClient client;

        public TlsSniSocketFactory(ConnectionClient connectionClient, KeyStore trustStore)
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
              super(trustStore);
              client = connectionClient;
        }

        public Socket connectSocket (Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
                throws IOException {
            return null;
        }

        public Socket createSocket() throws IOException {
            return null;
        }

        /**
         * True only for an SSLSocket that is connected; any other socket type counts as not
         * secure.
         */
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                return (sslSocket.isConnected());
            }
            return false;
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

            // The incoming socket is closed only when autoClose is set; either way it is not used
            // for the TLS connection.
            if (autoClose) {
                socket.close();
            }

            // Opens a fresh TLS socket straight to the resolved host and port; 0 is the handshake
            // timeout given to Android's factory, which treats it as none.
            SSLSocket sslSocket = (SSLSocket) ((SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0))
                    .createSocket(InetAddress.getByName(host), port);

            // Turns on every protocol the socket supports rather than only the default-enabled
            // set, so TLS 1.2 can be offered wherever the platform supports it.
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());

            try {
                // Sets the SNI host name through reflection; if the method is missing or fails,
                // the error is logged and the handshake goes ahead without SNI.
                sslSocket.getClass().getMethod("setHostname", String.class).invoke(sslSocket, host);
            } catch (InvocationTargetException e){
                client.log.error("TlsSniSocketFactory", "Invocation Exception TLS 1.2 Protocol " + e);
            } catch (NoSuchMethodException e) {
                client.log.error("TlsSniSocketFactory", "No Such Method Exception TLS 1.2 Protocol " + e);
            } catch (IllegalAccessException e) {
                client.log.error("TlsSniSocketFactory", "Illegal Access Exception TLS 1.2 Protocol " + e);
            }

            // getSession runs the handshake if it has not happened yet, so the host check below
            // sees the negotiated peer certificate.
            SSLSession session = sslSocket.getSession();
            if (!hostnameVerifier.verify(host, session)) {
                throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
            }

            return sslSocket;
        }
    }

    /**
     * Layers TLS over an already connected socket using a delegate from a TLS SSLContext, then
     * checks the host name.
     */
    static class TrustAllSSLSocketFactory extends SSLSocketFactory {

        private final javax.net.ssl.SSLSocketFactory delegate;

        public TrustAllSSLSocketFactory()
                throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
            // The Apache base class is built with a null key store; socket creation goes through
            // delegate instead.
            super((KeyStore) null);

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslcontext.init(null, null, null);
            delegate = sslcontext.getSocketFactory();
            // Browser-compatible checking lets a wildcard match any number of subdomain levels;
            // createSocket reads it back through getHostnameVerifier.
            setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }

        @Override
        public Socket createSocket() throws IOException {
            return delegate.createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            Socket sslSocket = delegate.createSocket(socket, host, port, autoClose);
            try {
                // verify throws an IOException on mismatch; the socket is closed before the
                // exception is rethrown, so the caller never receives an unverified socket.
                getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            } catch (IOException e) {
                sslSocket.close();
                throw e;
            }
            return sslSocket;
        }

    }
}
