// Part of the stand-in for the maker's cloud REST services (see CloudServer): CloudServer answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's cloud REST services, on 127.0.0.1 (plain ServerSocket, HTTP/1.1, one
 * request a connection; header names are sent exactly as given, e.g. "ETag").
 * Services under one base URL: /atp (auth and provisioning), /cs (share service), /dv (digital
 * vault), /mm (message store), /osg (object storage). Each keeps what it is sent in memory and
 * answers from it. An X-Http-Method-Override header gives the method. Handlers are registered
 * by method and path pattern ("{name}" matches one segment), so other clients' calls can be added
 * with handle() (or put before the others with override()).
 *
 * Start: CloudServer s = CloudServer.start(0); base URL s.getBaseUrl() ("http://127.0.0.1:PORT");
 * the library's Configuration "defaultServer" is that base plus the service prefix, e.g.
 * s.getBaseUrl() + "/cs". Run alone: java com.bridato.lcc.cloudserver.CloudServer [port].
 */
public class CloudServer {

	/** One incoming request. */
	public static class Request {
		public String method;
		public String path;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		/** Query and form (application/x-www-form-urlencoded body) values, each name a list. */
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		public final Map<String, String> vars = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];

		public String header(String name) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
			return null;
		}

		public String param(String name) {
			List<String> v = params.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		public List<String> params(String name) {
			List<String> v = params.get(name);
			return v == null ? new ArrayList<String>() : v;
		}

		public String var(String name) {
			return vars.get(name);
		}

		public String text() {
			try {
				return new String(body, "UTF-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/** The token of an "Authorization: Bearer TOKEN" header, or null. */
		public String bearer() {
			String a = header("Authorization");
			return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
		}
	}

	/** An answer: status, headers in order and body. */
	public static class Response {
		public int status;
		public final List<String[]> headers = new ArrayList<String[]>();
		public byte[] body = new byte[0];

		public Response(int status) {
			this.status = status;
		}

		public static Response of(int status, String contentType, String text) {
			Response r = new Response(status);
			try {
				r.body = text.getBytes("UTF-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			r.header("Content-Type", contentType);
			return r;
		}

		public Response header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}
	}

	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	private static class Route {
		String method;
		Pattern pattern;
		List<String> names = new ArrayList<String>();
		Handler handler;
	}

	private final List<Route> routes = new ArrayList<Route>();
	/** Every request received, in order ("METHOD path"). */
	public final List<String> log = new ArrayList<String>();
	private ServerSocket socket;
	private volatile boolean running;

	public final AtpService atp = new AtpService(this);
	public final CsService cs = new CsService(this);
	public final OsgService osg = new OsgService(this);
	public final DvService dv = new DvService(this);
	public final MmService mm = new MmService(this);

	public static CloudServer start(int port) throws IOException {
		CloudServer s = new CloudServer();
		s.listen(port);
		return s;
	}

	public static void main(String[] args) throws IOException {
		CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("cloud server at " + s.getBaseUrl());
	}

	/** Registers a handler; the routes registered first are tried first. */
	public synchronized void handle(String method, String pathPattern, Handler handler) {
		routes.add(route(method, pathPattern, handler));
	}

	/**
	 * Registers a handler tried before all others (e.g. to answer differently once); a handler that
	 * answers null passes the request on to the next matching route.
	 */
	public synchronized void override(String method, String pathPattern, Handler handler) {
		routes.add(0, route(method, pathPattern, handler));
	}

	private static Route route(String method, String pathPattern, Handler handler) {
		Route r = new Route();
		r.method = method;
		StringBuffer re = new StringBuffer();
		Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(pathPattern);
		int last = 0;
		while (m.find()) {
			re.append(Pattern.quote(pathPattern.substring(last, m.start()))).append("([^/]+)");
			r.names.add(m.group(1));
			last = m.end();
		}
		re.append(Pattern.quote(pathPattern.substring(last)));
		r.pattern = Pattern.compile(re.toString());
		r.handler = handler;
		return r;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	public void stop() throws IOException {
		running = false;
		socket.close();
	}

	private void listen(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		running = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket c = socket.accept();
						Thread w = new Thread(new Runnable() {
							public void run() {
								serve(c);
							}
						});
						w.setDaemon(true);
						w.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "cloud-server");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket c) {
		try {
			InputStream in = c.getInputStream();
			Request req = new Request();
			String line = readLine(in);
			if (line == null || line.length() == 0) {
				c.close();
				return;
			}
			String[] parts = line.split(" ");
			req.method = parts[0];
			String target = parts[1];
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				req.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			req.body = readBody(in, req);
			if (req.header("X-Http-Method-Override") != null) {
				req.method = req.header("X-Http-Method-Override");
			}
			int q = target.indexOf('?');
			req.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				parseForm(target.substring(q + 1), req.params);
			}
			String ct = req.header("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
				parseForm(req.text(), req.params);
			}
			Response resp = dispatch(req);
			write(c.getOutputStream(), req, resp);
			c.close();
		} catch (IOException e) {
			try {
				c.close();
			} catch (IOException e2) {
				// nothing left to do
			}
		}
	}

	private Response dispatch(Request req) {
		synchronized (this) {
			log.add(req.method + " " + req.path);
		}
		List<Route> copy;
		synchronized (this) {
			copy = new ArrayList<Route>(routes);
		}
		for (Route r : copy) {
			Matcher m = r.pattern.matcher(req.path);
			if (r.method.equals(req.method) && m.matches()) {
				for (int i = 0; i < r.names.size(); i++) {
					req.vars.put(r.names.get(i), decode(m.group(i + 1)));
				}
				try {
					Response resp;
					synchronized (this) {
						resp = r.handler.handle(req);
					}
					if (resp != null) {
						return resp;
					}
				} catch (Exception e) {
					return Response.of(500, "text/plain", String.valueOf(e));
				}
			}
		}
		return Response.of(404, "text/plain", "no route for " + req.method + " " + req.path);
	}

	private static void write(OutputStream out, Request req, Response resp) throws IOException {
		StringBuffer sb = new StringBuffer("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status))
				.append("\r\n");
		for (String[] h : resp.headers) {
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		sb.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
		if (!"HEAD".equals(req.method)) {
			out.write(resp.body);
		}
		out.flush();
	}

	private static String reason(int status) {
		return status < 300 ? "OK" : status < 400 ? "Redirect" : status < 500 ? "Client Error" : "Server Error";
	}

	private static byte[] readBody(InputStream in, Request req) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String te = req.header("Transfer-Encoding");
		if (te != null && te.equalsIgnoreCase("chunked")) {
			while (true) {
				String size = readLine(in);
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					while ((size = readLine(in)) != null && size.length() > 0) {
						// trailers
					}
					break;
				}
				copy(in, body, n);
				readLine(in);
			}
		} else {
			String cl = req.header("Content-Length");
			if (cl != null) {
				copy(in, body, Integer.parseInt(cl));
			}
		}
		return body.toByteArray();
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int r = in.read(buf, 0, Math.min(buf.length, n));
			if (r < 0) {
				throw new IOException("body cut short");
			}
			out.write(buf, 0, r);
			n -= r;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				break;
			}
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		return b == -1 && sb.length() == 0 ? null : sb.toString();
	}

	static void parseForm(String s, Map<String, List<String>> into) {
		for (String pair : s.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			List<String> l = into.get(k);
			if (l == null) {
				l = new ArrayList<String>();
				into.put(k, l);
			}
			l.add(v);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** XML text escaping for the services' answers. */
	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Texts of every &lt;name&gt;..&lt;/name&gt; element of xml (simple, unnested elements). */
	static List<String> elements(String xml, String name) {
		List<String> out = new ArrayList<String>();
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			out.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
		}
		return out;
	}

	static String element(String xml, String name) {
		List<String> l = elements(xml, name);
		return l.isEmpty() ? null : l.get(0);
	}
}
