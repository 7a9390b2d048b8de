/*
 * Stand-in for the voucher server that VoucherHandler asks (R.string.fu points here): GET
 * /voucher/<code>?output=json answers 200 with a small JSON body for a code it was given with
 * add(), 404 for any other code. It listens on 127.0.0.1 only and keeps the paths it was asked.
 */
package com.bridato.syncdrive.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VoucherServer {

    public static final int PORT = 18089;

    private final Set<String> codes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /** Makes a code valid. */
    public VoucherServer add(String code) {
        codes.add(code);
        return this;
    }

    /** "path?query" of every request so far. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public synchronized VoucherServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/voucher/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getQuery();
                requests.add(path + (query == null ? "" : "?" + query));
                String code = path.substring("/voucher/".length());
                boolean valid = codes.contains(code);
                byte[] body = (valid ? "{\"voucher\":\"" + code + "\",\"valid\":true}" : "{\"valid\":false}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(valid ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
