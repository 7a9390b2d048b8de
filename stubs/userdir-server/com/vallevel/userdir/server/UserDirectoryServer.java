/*
 * Stand-in for the user-directory and provisioning server that the core services talk to
 * (com.vallevel.service.userdirectory.request.*): a JDK HttpServer on 127.0.0.1. It keeps the
 * accounts it is sent (provisioning POST, or addAccount) with their device agents and push
 * tokens, and answers the requests in the XML that the connectors parse; a user's resources only
 * to that user, signed in by password or token (401 to a caller not signed in).
 */
package com.vallevel.userdir.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserDirectoryServer {

    /** One account of the directory. */
    public static class Account {
        public final String login;
        public String password;
        /** Authentication token that the account may log in with instead of its password. */
        public String token;
        /** Set when a forgotten-password request names this account. */
        public volatile boolean passwordResetRequested;
        public String msisdn;
        public String email;
        public String firstName;
        public String lastName;
        public long contactCount;
        public long availableSpace = 1000000L;
        public long usedSpace;
        /** When each contact of the address book was last changed (ms). */
        public final List<Long> contactChanges = new CopyOnWriteArrayList<Long>();
        public final List<Map<String, String>> deviceAgents = new CopyOnWriteArrayList<Map<String, String>>();

        Account(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
    /** "METHOD path" of each request received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile int failuresToSend;
    private final Map<String, String> registrations = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** SMS codes that the server "sent", in order. */
    public final List<String> smsCodes = new CopyOnWriteArrayList<String>();
    private volatile int dropsToDo;
    /** The address of the SyncML server (its stand-in) that the deployment hands out; unset, one nothing answers. */
    public volatile String syncMlService;

    public UserDirectoryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "<error>" + e + "</error>");
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The service URL to give the client. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ud";
    }

    public Account addAccount(String login, String password) {
        Account account = new Account(login, password);
        accounts.put(login, account);
        return account;
    }

    public Account getAccount(String login) {
        return accounts.get(login);
    }

    /** The next n requests are answered 503, as an unavailable back end would. */
    public void failNext(int n) {
        failuresToSend = n;
    }

    /** The connection of the next n requests is closed with no answer, as a lost network would. */
    public void dropNext(int n) {
        dropsToDo = n;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        requests.add(method + " " + path + (query != null ? "?" + query : ""));
        if (dropsToDo > 0) {
            dropsToDo--;
            exchange.close();
            return;
        }
        if (failuresToSend > 0) {
            failuresToSend--;
            send(exchange, 503, "");
            return;
        }
        String base = getUrl();
        if (path.equals("/ud") || path.equals("/ud/")) {
            Account account = authenticate(exchange);
            if (account == null) {
                send(exchange, 401, "");
                return;
            }
            send(exchange, 200, "<userResponse><user uri=\"" + base + "/users/" + account.login + "\"/></userResponse>");
        } else if (path.equals("/ud/deployment")) {
            send(exchange, 200, "<deployment><provisionningUrl>" + base + "/provisioning</provisionningUrl>"
                    + "<forgotPasswordUrl>" + base + "/forgotpassword</forgotPasswordUrl>"
                    + "<dmService>" + base + "/dm</dmService><syncMlService>" + (syncMlService != null ? syncMlService : base + "/syncml") + "</syncMlService></deployment>");
        } else if (path.startsWith("/ud/users/")) {
            String[] parts = path.substring("/ud/users/".length()).split("/");
            Account account = accounts.get(parts[0]);
            Account caller = authenticate(exchange);
            if (caller == null) {
                send(exchange, 401, "");
            } else if (account == null) {
                send(exchange, 404, "");
            } else if (caller != account) {
                send(exchange, 403, "");
            } else if (parts.length == 1) {
                send(exchange, 200, userXml(account, base + "/users/" + account.login));
            } else if (parts[1].equals("deviceagents")) {
                deviceAgents(exchange, account, method, base + "/users/" + account.login + "/deviceagents", parts, params(query, body));
            } else if (parts[1].equals("accounts")) {
                send(exchange, 200, "<accounts><account>" + text("login", account.login) + text("msisdn", account.msisdn)
                        + text("contactNb", String.valueOf(account.contactCount)) + "</account></accounts>");
            } else if (parts[1].equals("summary")) {
                send(exchange, 200, "<summary>" + text("contactNb", String.valueOf(account.contactCount))
                        + text("availableSpace", String.valueOf(account.availableSpace))
                        + text("usedSpace", String.valueOf(account.usedSpace)) + "</summary>");
            } else {
                send(exchange, 404, "");
            }
        } else if (path.equals("/ud/batch")) {
            Account account = authenticate(exchange);
            if (account == null) {
                send(exchange, 401, "");
                return;
            }
            send(exchange, 200, batch(account, base + "/users/" + account.login, params(null, body).get("batch")));
        } else if (path.startsWith("/ud/provisioning") && method.equals("POST")) {
            provisioning(exchange, base, path.substring("/ud/provisioning".length()), params(query, body));
        } else if (path.equals("/ud/forgotpassword")) {
            String email = params(query, body).get("email");
            Account found = null;
            synchronized (accounts) {
                for (Account account : accounts.values()) {
                    if (email != null && (email.equalsIgnoreCase(account.email) || email.equals(account.login))) {
                        found = account;
                    }
                }
            }
            if (found == null) {
                send(exchange, 404, "");
            } else {
                found.passwordResetRequested = true;
                send(exchange, 200, "");
            }
        } else if (path.equals("/ud/dm")) {
            Account account = authenticate(exchange);
            send(exchange, 200, "devicekey-" + (account != null ? account.login : "anonymous"));
        } else {
            send(exchange, 404, "");
        }
    }

    private static String text(String tag, String value) {
        return value == null ? "" : "<" + tag + ">" + escape(value) + "</" + tag + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String userXml(Account account, String userUrl) {
        return "<User etag=\"" + account.deviceAgents.size() + "\">" + text("userStatus", "ACTIVE") + text("cosId", "1")
                + text("login", account.login) + text("email", account.email) + text("firstName", account.firstName)
                + text("lastName", account.lastName) + text("msisdn", account.msisdn)
                + text("deviceAgent", userUrl + "/deviceagents") + text("dataSummary", userUrl + "/summary")
                + text("account", userUrl + "/accounts")
                + "<services><service uri=\"" + userUrl + "/services/addressbook\" etag=\"1\" data-uri=\"" + userUrl
                + "/addressbook\">" + text("serviceStatus", "ACTIVE") + text("serviceType", "ADDRESSBOOK") + "</service></services>"
                + "</User>";
    }

    /** Lists the account's device agents (GET), creates one (POST) or updates one (PUT). */
    private void deviceAgents(HttpExchange exchange, Account account, String method, String listUrl, String[] parts,
            Map<String, String> params) throws IOException {
        if (method.equals("GET") && parts.length == 2) {
            StringBuilder xml = new StringBuilder("<deviceAgents>");
            for (int i = 0; i < account.deviceAgents.size(); i++) {
                Map<String, String> agent = account.deviceAgents.get(i);
                xml.append("<deviceAgent uri=\"").append(listUrl).append('/').append(i).append("\" etag=\"1\">");
                for (String key : new String[] { "label", "deviceId", "appId", "deviceType", "addressMsisdn",
                        "addressMsisdnStatus", "addressTokenStatus", "addressPreference" }) {
                    xml.append(text(key, agent.get(key)));
                }
                xml.append("</deviceAgent>");
            }
            send(exchange, 200, xml.append("</deviceAgents>").toString());
        } else if (method.equals("POST") && parts.length == 2) {
            account.deviceAgents.add(new LinkedHashMap<String, String>(params));
            exchange.getResponseHeaders().set("Location", listUrl + "/" + (account.deviceAgents.size() - 1));
            send(exchange, 201, "");
        } else if (parts.length == 3 && Integer.parseInt(parts[2]) < account.deviceAgents.size()) {
            account.deviceAgents.get(Integer.parseInt(parts[2])).putAll(params);
            send(exchange, 200, "");
        } else {
            send(exchange, 404, "");
        }
    }

    private static final java.util.regex.Pattern QUERY = java.util.regex.Pattern.compile(
            "\\{\"name\":\"([^\"]+)\"[^}]*?\"uri\":\"([^\"]*)\"");
    private static final java.util.regex.Pattern SINCE = java.util.regex.Pattern.compile("GTE\\+([0-9T:Z-]+)");

    /**
     * Answers a batch of queries: the data URIs of the account's services, or, for the contact
     * activity queries, how many contacts changed since the date that each query gives.
     */
    private String batch(Account account, String userUrl, String json) {
        StringBuilder xml = new StringBuilder("<batch-result><queries>");
        java.util.regex.Matcher query = QUERY.matcher(json == null ? "" : json);
        while (query.find()) {
            String name = query.group(1);
            xml.append("<query name=\"").append(name).append("\"><status>200</status>");
            if (name.equals("qGetAddressbookUrl")) {
                xml.append("<body><contacts uri=\"").append(userUrl).append("/addressbook/contacts\" etag=\"1\"/></body>");
            } else if (name.startsWith("qRetrievePeriod")) {
                java.util.regex.Matcher since = SINCE.matcher(query.group(2));
                long from = Long.MAX_VALUE;
                if (since.find()) {
                    java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                    iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    try {
                        from = iso.parse(since.group(1)).getTime();
                    } catch (java.text.ParseException e) {
                        from = Long.MAX_VALUE;
                    }
                }
                int count = 0;
                for (Long change : account.contactChanges) {
                    if (change >= from) {
                        count++;
                    }
                }
                xml.append("<response-headers><response-header><name>Content-Range</name><value>items 0-1/").append(count)
                        .append("</value></response-header></response-headers>");
            }
            xml.append("</query>");
        }
        return xml.append("</queries></batch-result>").toString();
    }

    /**
     * Account creation in two steps: a first POST opens a registration and "sends" its SMS code
     * (kept in smsCodes); the POST to the registration URL with that code creates the account.
     */
    private void provisioning(HttpExchange exchange, String base, String registration, Map<String, String> fields) throws IOException {
        if (registration.isEmpty() || registration.equals("/")) {
            String id = String.valueOf(registrations.size() + 1);
            String code = String.valueOf(1000 + registrations.size());
            registrations.put(id, code);
            smsCodes.add(code);
            exchange.getResponseHeaders().set("Location", base + "/provisioning/" + id);
            send(exchange, 201, "");
            return;
        }
        String code = registrations.get(registration.substring(1));
        String login = fields.get("login");
        if (code == null || !code.equals(fields.get("smscode"))) {
            send(exchange, 403, "");
        } else if (login == null || fields.get("password") == null) {
            send(exchange, 400, "");
        } else if (accounts.containsKey(login)) {
            send(exchange, 409, "");
        } else {
            Account account = addAccount(login, fields.get("password"));
            account.email = fields.get("email");
            account.firstName = fields.get("firstName");
            account.lastName = fields.get("lastName");
            account.msisdn = fields.get("msisdn");
            exchange.getResponseHeaders().set("Location", base + "/users/" + login);
            send(exchange, 201, "");
        }
    }

    private static Map<String, String> params(String query, byte[] body) {
        Map<String, String> params = parseQuery(query);
        String form = new String(body, StandardCharsets.UTF_8);
        if (form.indexOf('=') > 0 && !form.trim().startsWith("<")) {
            params.putAll(parseQuery(form));
        }
        return params;
    }

    private Account authenticate(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("NWB token=\"")) {
            String token = auth.substring("NWB token=\"".length(), auth.indexOf('"', "NWB token=\"".length()));
            synchronized (accounts) {
                for (Account account : accounts.values()) {
                    if (token.equals(account.token)) {
                        return account;
                    }
                }
            }
            return null;
        }
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        Account account = accounts.get(decoded.substring(0, colon));
        return (account != null && account.password.equals(decoded.substring(colon + 1))) ? account : null;
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }
}
