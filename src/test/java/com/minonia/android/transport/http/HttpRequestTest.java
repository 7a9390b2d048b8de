package com.minonia.android.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.android.transport.TransportException;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpRequestTest {

    private HttpServer server;
    private final List<String> seen = new ArrayList<String>();
    private final List<String> savedTokens = new ArrayList<String>();
    private String token = "tok1";
    private HttpRequest httpRequest;

    class TokenHelper implements AuthenticationHelper {
        public void saveToken(String t) {
            savedTokens.add(t);
        }

        public String extractToken(String headerValue) {
            return headerValue == null ? null : headerValue.replaceAll("^NWB token=\"(.*?)\".*$", "$1");
        }

        public String getAuthorizationHeader(org.apache.http.HttpRequest request) {
            Header header = request.getFirstHeader("Authorization");
            return header == null ? null : header.getValue();
        }

        public String getToken() {
            return token;
        }

        public String formatAuthorization(String t) {
            return "NWB token=\"" + t + "\" authVersion=\"1.0\"";
        }

        public String getAuthorizationHeaderName() {
            return "Authorization";
        }
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                seen.add(exchange.getRequestURI() + " auth=" + exchange.getRequestHeaders().getFirst("Authorization"));
                if (exchange.getRequestURI().getPath().equals("/denied")) {
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                if (exchange.getRequestURI().getPath().equals("/unchanged")) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write("<snc version=\"1\"/>".getBytes("UTF-8"));
                gzip.close();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, zipped.size());
                OutputStream out = exchange.getResponseBody();
                out.write(zipped.toByteArray());
                out.close();
            }
        });
        server.start();
        Log log = new LogImpl();
        AuthenticationHelper auth = new TokenHelper();
        NetworkStatusProvider online = new NetworkStatusProvider() {
            public boolean isNetworkAvailable() {
                return true;
            }
        };
        ConnectionClient client = new ConnectionClientFactoryImpl(log, online, new HttpRequestHelper(log, auth), false, 5000)
                .getConnectionClient();
        ClientConfiguration configuration = new ClientConfiguration(log) {
            public int getTos() { return 0; }
            public int getTrafficClass() { return 0; }
            public String getProvisioningServerAddress() { return "https://127.0.0.1"; }
            public int getProvisionningPort() { return 443; }
            public int getTimeout() { return 5000; }
            public int getMinRetryInterval() { return 1000; }
            public int getMaxRetryInterval() { return 8000; }
            public String getHeaderTransformation() { return "none"; }
        };
        httpRequest = new HttpRequest(log, client, online, configuration, auth, true, false, 443, 30000, 1000, 7, "x");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void getSendsTokenAndQueryAndUnzipsTheBody() throws Exception {
        HttpRequestData request = new HttpRequestData(url("/config/default"));
        request.addParameter("version", "0");
        HttpResponseData response = httpRequest.get(request);
        assertEquals(200, response.getStatusCode());
        assertEquals("<snc version=\"1\"/>", read(response.getContent()));
        httpRequest.release(response);
        assertEquals("/config/default?version=0 auth=NWB token=\"tok1\" authVersion=\"1.0\"", seen.get(0));

        httpRequest.setPlainRequest(true);
        HttpRequestData plain = new HttpRequestData(url("/config/op1"));
        plain.removeHeader("Accept-encoding");
        httpRequest.get(plain);
        assertEquals("/config/op1 auth=null", seen.get(1));
        httpRequest.get(new HttpRequestData(url("/files")));
        assertEquals("/files auth=NWB token=\"tok1\" authVersion=\"1.0\"", seen.get(2));
    }

    @Test
    public void anAnswerWithoutABodyComesBackWithoutContent() throws Exception {
        HttpResponseData response = httpRequest.get(new HttpRequestData(url("/unchanged")));
        assertEquals(304, response.getStatusCode());
        assertNull(response.getContent());
    }

    @Test
    public void refusedTokenIsRecordedAndAnEmptyUrlIsRejected() throws Exception {
        HttpResponseData response = httpRequest.get(new HttpRequestData(url("/denied")));
        assertEquals(401, response.getStatusCode());
        assertEquals("tok1", savedTokens.get(0));
        try {
            httpRequest.get(new HttpRequestData(""));
            throw new AssertionError("no TransportException");
        } catch (TransportException e) {
            assertEquals("err_filenotfound", e.getCode());
            assertNull(e.getException());
        }
    }
}
