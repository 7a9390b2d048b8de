/*
 * Stand-in for the app's own remote servers (not reachable here): the configuration server that
 * ApiConfigUpdater reads (SNC config, carrier list, client config), the upgrade page of
 * ApplicationUpgradeActivity, the forgot-password page, the legal notice, terms and privacy pages
 * and the data-collection upload. It listens
 * on 127.0.0.1 only, keeps what it is sent (PUT or POST replace the document at a path) and answers
 * GET from what it keeps; the resource strings (config_server, ...) point the app at it.
 */
package com.bridato.syncdrive.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppServer {

    public static final int PORT = 18087;

    private static final class Doc {
        final String type;
        final byte[] body;

        Doc(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private final Map<String, Doc> docs = new ConcurrentHashMap<String, Doc>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public AppServer() {
        String base = "http://127.0.0.1:" + PORT;
        put("/config/default", "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<snc version=\"1\"><carriers>" + base + "/config/carriers.xml</carriers></snc>\n");
        put("/config/carriers.xml", "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<carriers>"
                + "<carrier key=\"default\" name=\"Default\" url=\"" + base + "/config/client.xml\"/></carriers>\n");
        put("/config/client.xml", "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>"
                + "<upgradeUrl>" + base + "/upgrade/</upgradeUrl></config>\n");
        put("/upgrade/", "text/html", "<html><body><h1>Update</h1><p>A new version is available.</p></body></html>");
        put("/forgot-password", "text/html", "<html><body><h1>Forgot password</h1></body></html>");
        put("/legal.html", "text/html", "<html><body><h1>Legal notice</h1></body></html>");
        put("/terms.html", "text/html", "<html><body><h1>Terms of service</h1></body></html>");
        put("/privacy.html", "text/html", "<html><body><h1>Privacy policy</h1></body></html>");
    }

    /** Keeps a document, as a PUT would. */
    public void put(String path, String type, String body) {
        docs.put(path, new Doc(type, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The document kept at a path, or null. */
    public String get(String path) {
        Doc doc = docs.get(path);
        return doc == null ? null : new String(doc.body, StandardCharsets.UTF_8);
    }

    /** "METHOD /path?query" of every request so far. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Every body POSTed to a path so far, in order (the data-collection upload posts one event each). */
    public List<String> getPosted(String path) {
        List<String> bodies = new ArrayList<String>();
        synchronized (posts) {
            for (String post : posts) {
                if (post.startsWith(path + "\n")) {
                    bodies.add(post.substring(path.length() + 1));
                }
            }
        }
        return bodies;
    }

    public synchronized AppServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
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

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        byte[] answer;
        int status;
        String type = "text/plain";
        if ("PUT".equals(method) || "POST".equals(method)) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            docs.put(path, new Doc(contentType == null ? "application/octet-stream" : contentType, body));
            if ("POST".equals(method)) {
                posts.add(path + "\n" + new String(body, StandardCharsets.UTF_8));
            }
            status = 200;
            answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if ("GET".equals(method) && docs.containsKey(path)) {
            Doc doc = docs.get(path);
            status = 200;
            answer = doc.body;
            type = doc.type;
        } else {
            status = 404;
            answer = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Runs the server until the process is stopped. */
    public static void main(String[] args) throws IOException {
        new AppServer().start();
        System.out.println("app server on http://127.0.0.1:" + PORT);
    }
}
