// Stand-in for the SyncML sync server (not available here): see the class comment.
package com.vallevel.sync.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallevel.sync.client.engine.parser.BSyncMLReader;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.ISyncHandler;
import com.vallevel.sync.client.engine.parser.TAlert;
import com.vallevel.sync.client.engine.parser.TGet;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TPut;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TStartSync;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;
import com.vallevel.sync.client.engine.parser.TSyncHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the SyncML sync server (not available): an HTTP server on 127.0.0.1 that reads the
 * engine's WBXML messages with the engine's own reader and answers with its writer. It signs the
 * user in by the token of the x-nwb-token header when one is sent, else by the basic credentials
 * of the header; a message without either belongs to a session signed in before (212 accepted,
 * 401 refused, or a forced header status). It keeps
 * the items that the client adds or replaces (by database and client id), answers each command
 * with a status (201 for an add, 200 otherwise), and sends the items put in its store for the
 * client in a Sync of its own once the client's final message arrives. The engine is pointed at
 * it with the server URL of the sync parameters (getUrl()).
 */
public class SyncServer {

    /** Items by database (the client's source URI), then by id. */
    public final Map<String, Map<String, byte[]>> store = new LinkedHashMap<String, Map<String, byte[]>>();
    /** Items waiting to be sent to the client, by database, then by server id. */
    public final Map<String, Map<String, byte[]>> toClient = new LinkedHashMap<String, Map<String, byte[]>>();
    /** Every command name the server received, in order (for checks). */
    public final List<String> received = new ArrayList<String>();

    private final String login;
    private final String password;
    private final HttpServer http;
    /** When not 0, the status returned for the message header instead of 212 (e.g. 503 busy). */
    public volatile int forcedHeaderStatus;
    /** When set, the token of the x-nwb-token header that signs the user in instead of the credentials. */
    public volatile String token;
    private int msgId;
    /** The sessions whose user signed in. */
    private final Set<String> signedIn = new HashSet<String>();
    private int nextServerId = 1;

    public SyncServer(String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sync", this::handle);
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sync";
    }

    public void stop() {
        http.stop(0);
    }

    /** Puts an item in the store for the client (as if another device had sent it). */
    public synchronized void addServerItem(String database, String data) {
        String id = "s" + (nextServerId++);
        toClient.computeIfAbsent(database, k -> new LinkedHashMap<String, byte[]>()).put(id, data.getBytes());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String sentToken = exchange.getRequestHeaders().getFirst("x-nwb-token");
        byte[] answer;
        synchronized (this) {
            try {
                answer = answer(body, sentToken);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.syncml+wbxml");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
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

    /** The commands of one client message. */
    private static final class Message implements ISyncHandler {
        TSyncHeader header;
        final List<TAlert> alerts = new ArrayList<TAlert>();
        final List<TStartSync> syncs = new ArrayList<TStartSync>();
        final List<TSyncCmd> commands = new ArrayList<TSyncCmd>();
        final List<String> databases = new ArrayList<String>();
        final List<Object> others = new ArrayList<Object>();
        boolean finalFlag;

        public void handleAlert(TAlert alert) { alerts.add(alert); }
        public void handleResults(TResults results) { others.add(results); }
        public void handleStartSync(TStartSync sync) { syncs.add(sync); }
        public void handleSyncHeader(TSyncHeader h) { header = h; }
        public void handleGet(TGet get) { others.add(get); }
        public void handleSyncCmd(TSyncCmd cmd) {
            commands.add(cmd);
            TStartSync sync = syncs.isEmpty() ? null : syncs.get(syncs.size() - 1);
            TSourceTarget t = sync == null ? null : sync.sourceTarget != null ? sync.sourceTarget : sync.targetTarget;
            databases.add(t != null && t.locUri != null ? t.locUri : "default");
        }
        public void handlePut(TPut put) { others.add(put); }
        public void handleStatus(TStatus status) { }
        public void handleSyncEnd(boolean flag) { finalFlag |= flag; }
        public void handleEnd() { finalFlag = true; }
    }

    private byte[] answer(byte[] body, String sentToken) throws IOException {
        Message m = new Message();
        BSyncMLReader reader = new BSyncMLReader(m);
        reader.setInput(body, body.length);
        reader.parse();
        msgId++;
        int clientMsg = m.header != null ? m.header.msgId : 0;
        boolean authorized = m.header != null && (sentToken != null ? sentToken.equals(token)
                : m.header.credentials != null ? checkCredentials(m.header.credentials.authScheme)
                : signedIn.contains(m.header.sessionId));
        if (authorized) {
            signedIn.add(m.header.sessionId);
        }

        BSyncMLWriter writer = new BSyncMLWriter(256 * 1024);
        writer.setMaxSize(256 * 1024);
        TSyncHeader h = new TSyncHeader();
        h.verDTD = "1.2";
        h.verProto = "SyncML/1.2";
        h.sessionId = m.header != null ? m.header.sessionId : null;
        h.msgId = msgId;
        h.sourceTarget = m.header != null ? m.header.targetTarget : null;
        h.targetTarget = m.header != null ? m.header.sourceTarget : null;
        writer.writeSyncHeader(h, false);
        int[] cmdId = { 1 };
        int headerStatus = !authorized ? 401 : forcedHeaderStatus != 0 ? forcedHeaderStatus : 212;
        writeStatus(writer, cmdId, clientMsg, 0, 10, headerStatus, null, null);
        received.add("SyncHdr");
        if (headerStatus == 212) {
            for (TAlert a : m.alerts) {
                received.add("Alert" + a.alertDataType);
                writeStatus(writer, cmdId, clientMsg, 0, 1, 200, a.targetSpec.locUri, a.sourceSpec.locUri);
            }
            for (TAlert a : m.alerts) {
                // The server's alert for the database: the same sync mode, source and target swapped.
                TAlert answer = new TAlert();
                answer.alertCode = cmdId[0]++;
                answer.alertDataType = a.alertDataType;
                answer.sourceSpec = a.targetSpec;
                answer.targetSpec = a.sourceSpec;
                answer.alertMetaType = a.alertMetaType;
                answer.displayName = a.displayName;
                writer.writeAlert(answer);
            }
            for (int i = 0; i < m.commands.size(); i++) {
                TSyncCmd c = m.commands.get(i);
                String name = c.cmdSequence == 8 ? "Add" : c.cmdSequence == 4 ? "Replace" : c.cmdSequence == 3 ? "Delete" : "Cmd" + c.cmdSequence;
                received.add(name);
                int code = store(m.databases.get(i), c);
                // The engine's items carry the client id in targetTarget, the server id in sourceTarget.
                TItem first = c.items != null && c.items.length > 0 ? c.items[0] : null;
                writeStatus(writer, cmdId, clientMsg, c.cmdId, c.cmdSequence, code,
                        first != null && first.sourceTarget != null ? first.sourceTarget.locUri : null,
                        first != null && first.targetTarget != null ? first.targetTarget.locUri : null);
            }
            if (m.finalFlag && !m.syncs.isEmpty()) {
                sendServerItems(writer, cmdId);
            }
        }
        writer.writeSyncFooter(true);
        return writer.getBytes();
    }

    private boolean checkCredentials(String data) {
        if (data == null) {
            return false;
        }
        String expected = login + ":" + password;
        try {
            return expected.equals(new String(Base64.getDecoder().decode(data.trim()), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private int store(String db, TSyncCmd c) {
        if (c.items == null) {
            return 200;
        }
        for (TItem item : c.items) {
            String id = item.sourceTarget != null ? item.sourceTarget.locUri : item.targetTarget != null ? item.targetTarget.locUri : null;
            Map<String, byte[]> items = store.computeIfAbsent(db, k -> new LinkedHashMap<String, byte[]>());
            if (c.cmdSequence == 3) {
                items.remove(id);
            } else {
                items.put(id, item.data);
            }
        }
        return c.cmdSequence == 8 ? 201 : 200;
    }

    private void sendServerItems(BSyncMLWriter writer, int[] cmdId) throws IOException {
        for (Map.Entry<String, Map<String, byte[]>> db : toClient.entrySet()) {
            if (db.getValue().isEmpty()) {
                continue;
            }
            TStartSync sync = new TStartSync();
            sync.sessionDepth = cmdId[0]++;
            sync.syncMode = -1;
            sync.sourceTarget = target(db.getKey());
            sync.targetTarget = target(db.getKey());
            writer.writeStartSync(sync);
            for (Map.Entry<String, byte[]> e : db.getValue().entrySet()) {
                TSyncCmd add = new TSyncCmd(8);
                add.cmdId = cmdId[0]++;
                TItem item = new TItem();
                item.sourceTarget = target(e.getKey());
                item.targetTarget = target(e.getKey());
                item.data = e.getValue();
                add.items = new TItem[] { item };
                try {
                    writer.writeReplaceCmd(add);
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            }
            writer.endStartSync();
            db.getValue().clear();
        }
    }

    private static TSourceTarget target(String uri) {
        TSourceTarget t = new TSourceTarget();
        t.locUri = uri;
        return t;
    }

    private static void writeStatus(BSyncMLWriter writer, int[] cmdId, int msgRef, int cmdRef, int cmd, int code,
            String targetRef, String sourceRef) throws IOException {
        TStatus s = new TStatus();
        s.cmdId = cmdId[0]++;
        s.msgRef = msgRef;
        s.cmdRef = cmdRef;
        s.cmd = cmd;
        s.code = code;
        s.targetRef = targetRef;
        s.sourceRef = sourceRef;
        try {
            writer.writeStatus(s);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
