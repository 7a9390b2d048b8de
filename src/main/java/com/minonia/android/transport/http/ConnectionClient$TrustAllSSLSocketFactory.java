package com.minonia.android.transport.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Wraps a JSSE TLS socket factory and checks hostnames with the browser-compatible verifier.
 */
class ConnectionClient$TrustAllSSLSocketFactory extends SSLSocketFactory {

    private final javax.net.ssl.SSLSocketFactory delegate;

    public ConnectionClient$TrustAllSSLSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // A null keystore is passed because the delegate below does the TLS work.
        super((KeyStore) null);

        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // Null managers make SSLContext use the platform's default key and trust managers and its
        // default random source.
        sslcontext.init(null, null, null);
        delegate = sslcontext.getSocketFactory();
        setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket. The hostname is checked only in the layered overload.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket sslSocket = delegate.createSocket(socket, host, port, autoClose);
        try {
            // On a mismatch verify throws an SSLException. The socket is closed before rethrowing
            // so it does not leak.
            getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        } catch (IOException e) {
            sslSocket.close();
            throw e;
        }
        return sslSocket;
    }

}
