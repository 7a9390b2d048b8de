/*
 * Sends and listens for identity announcements over UDP port 2934 on a background thread.
 * broadcast serializes an Identity to JSON and resends it every 250 ms to the given address with
 * its last octet set to 255. discover joins the fixed multicast group, also with its last octet
 * set to 255, and hands each datagram to receive, which reports matching identities to the
 * callback. Both share one thread field and the volatile stopRequested flag, so only one of them
 * runs per instance at a time, and stop must end one before the other can start.
 */
package com.minonia.p2p.discovery;

import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.helpers.JSONHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPPairing {

    /**
     * Worker for whichever of broadcast or discover started last; while it is non-null both
     * methods ignore new calls, and only a completed join in stop clears it.
     */
    Thread thread;
    /**
     * Read by the worker loop on each pass; volatile so the worker sees the write made by stop
     * without any locking.
     */
    volatile boolean stopRequested = false;

    final ILogging logger = null;
    private UDPPairing(ILogging logger) {
    }

    public UDPPairing() {
        this(null);
    }

    final void log(String msg) {
        if (logger != null) {
            logger.logMessage(UDPPairing.class.getSimpleName() + " " + msg);
        }
    }

    final void log(String msg, Exception e) {
        if (logger != null) {
            logger.logMessageWithException(UDPPairing.class.getSimpleName() + " " + msg, e);
        }
    }

    /**
     * Sets the flag, then waits for the worker to finish. The wait lasts up to one 250 ms sleep
     * for broadcast, or one receive timeout for discover; with a timeout of 0 it lasts until a
     * packet arrives. If the join is interrupted, thread stays set and later broadcast or discover
     * calls are ignored.
     */
    public final void stop() {
        stopRequested = true;
        if (thread != null) {
            try {
                thread.join();
                thread = null;
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public final void broadcast(final InetSocketAddress address, final Identity identity, final int timeout) {
        log("broadcast");
        if (thread == null) {
            // Reset here because a previous stop left it true.
            stopRequested = false;
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        new JSONHelper();
                        String packet = JSONHelper.identityToJson(identity).toString();
                        log("packet is " + packet);

                        byte buf[] = packet.getBytes();
                        DatagramPacket data = new DatagramPacket(buf, buf.length);
                        MulticastSocket s = new MulticastSocket();
                        data.setAddress(toBroadcastAddress(address));
                        // The port matches the one discover binds, so a broadcaster and a listener
                        // meet on it.
                        data.setPort(2934);

                        s.setBroadcast(true);
                        s.setSoTimeout(timeout);

                        // Each pass resends the same packet, then sleeps 250 ms; the flag is
                        // checked only between sends, and any exception ends the loop through the
                        // outer catch.
                        while (!stopRequested) {
                            log("Sending packet");
                            s.send(data);
                            Thread.sleep(250);
                        }
                        closeSocket(s);
                    } catch (Exception e) {
                        log("broadcast failed", e);
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            log("thread is not null, ignore");
        }
    }

    public final void discover(final Identity identity, final int timeout, final DiscoveryCallback callback) {
        log("discover");
        if (thread == null) {
            // Cleared again because an earlier stop left it set.
            stopRequested = false;
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    MulticastSocket m = null;
                    try {
                        m = new MulticastSocket(2934);

                            InetAddress address = toBroadcastAddress(new InetSocketAddress("239.255.255.250", 2934));
                            InetSocketAddress source = new InetSocketAddress(address, 2934);

                        m.joinGroup(source.getAddress());
                        // With a nonzero timeout, receive throws SocketTimeoutException, an
                        // IOException caught inside the loop, so the loop wakes to recheck
                        // stopRequested even when no packet comes.
                        m.setSoTimeout(timeout);
                        byte buf[] = new byte[5 * 1024];
                        DatagramPacket data = new DatagramPacket(buf, buf.length);

                        while (!stopRequested) {
                            try {
                                m.receive(data);
                                UDPPairing.this.receive(identity, callback, new String(data.getData(), 0, data.getData().length));
                            } catch (IOException e) {
                                log("discovery failed", e);
                            }
                        }
                        // The group is left and the socket closed only after the loop ends; the
                        // finally closes the socket even when leaveGroup throws.
                        try {
                            m.leaveGroup(source.getAddress());
                        } catch (Exception e) {
                            log("discovery failed", e);
                        } finally {
                            closeSocket(m);
                        }
                    } catch (IOException e) {
                        log("discovery failed", e);
                        if (m != null) {
                            closeSocket(m);
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Parses the text as JSON into an Identity and calls the callback only when its key compares
     * equal to the given identity's key. Packets that fail to parse are logged and dropped, so one
     * bad datagram doesn't end discovery.
     */
    private void receive(Identity identity, DiscoveryCallback callback, String packet) {
        try {
            new JSONHelper();
            Identity receivedIdentity = JSONHelper.identityFromJson(new JSONObject(packet));
            if (receivedIdentity.getKey().compareTo(identity.getKey()) == 0) {
                callback.onDiscovered(receivedIdentity);
            }
        } catch (P2PJsonException e) {
            log("parsePacket failed", e);
        } catch (JSONException e) {
            log("parsePacket failed", e);
        }
    }

    // sets the last octet of an IPv4 address to 255; null for any other address
    static InetAddress toBroadcastAddress(InetSocketAddress source) throws UnknownHostException {
        byte[] bytes = source.getAddress().getAddress();
        InetAddress result = null;
        if (bytes != null && bytes.length == 4) {
            // For example, an address ending in .250 becomes the same address ending in .255.
            bytes[3] = (byte) 255;
            result = InetAddress.getByAddress(bytes);
        }
        return result;
    }

    /**
     * Close errors are only logged, so cleanup paths can call this without handling exceptions.
     */
    final void closeSocket(MulticastSocket mSocket) {
        try {
            mSocket.close();
        } catch (Exception e) {
            log("safeClose failed", e);
        }
    }
}
