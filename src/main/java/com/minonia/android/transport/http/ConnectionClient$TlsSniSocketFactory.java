package com.minonia.android.transport.http;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

/**
 * Opens a fresh TLS connection for each layered socket, setting SNI when the platform supports it
 * and checking the hostname strictly.
 */
public class ConnectionClient$TlsSniSocketFactory extends SSLSocketFactory {

    HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

    final ConnectionClient client;

    public ConnectionClient$TlsSniSocketFactory(ConnectionClient connectionClient, KeyStore trustStore)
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
     * Only a connected SSLSocket counts as secure. Any other socket returns false.
     */
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            return (sslSocket.isConnected());
        }
        return false;
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

        // The socket passed in is closed when autoClose is set, and a new direct connection to
        // host and port replaces it.
        if (autoClose) {
            socket.close();
        }

        // Uses the platform's default SSLCertificateSocketFactory, called with a timeout argument
        // of 0.
        SSLSocket sslSocket = (SSLSocket) ((SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0))
                .createSocket(InetAddress.getByName(host), port);

        // Enables every protocol the platform supports, so TLS 1.2 can be negotiated wherever it
        // is available.
        sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());

        try {
            // Called by reflection because setHostname exists only on some socket implementations.
            // It sets the SNI server name.
            sslSocket.getClass().getMethod("setHostname", String.class).invoke(sslSocket, host);
        } catch (InvocationTargetException e){
            client.log2.error("TlsSniSocketFactory", "Invocation Exception TLS 1.2 Protocol " + e);
        } catch (NoSuchMethodException e) {
            client.log2.error("TlsSniSocketFactory", "No Such Method Exception TLS 1.2 Protocol " + e);
        } catch (IllegalAccessException e) {
            client.log2.error("TlsSniSocketFactory", "Illegal Access Exception TLS 1.2 Protocol " + e);
        }

        // getSession runs the handshake if it has not happened yet. A failed handshake gives an
        // invalid session, which fails the check below.
        SSLSession session = sslSocket.getSession();
        // Strict matching: a wildcard covers exactly one label.
        if (!hostnameVerifier.verify(host, session)) {
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
        }

        return sslSocket;
    }
}
