package com.minonia.p2p.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A small HTTP/1.1 server: one thread accepts connections, one thread a connection reads the
 * request line, the headers (names lower-cased) and the query parameters, asks handleRequest for
 * a Response and writes it, then closes the connection.
 */
public abstract class HttpEngine {

	public enum Method {
		GET, POST, PUT, DELETE, HEAD;

		static Method lookup(String name) {
			for (Method m : values()) {
				if (m.name().equalsIgnoreCase(name)) {
					return m;
				}
			}
			return null;
		}
	}

	/**
	 * A status, a mime type, a body stream (or none) and the extra headers to send.
	 */
	public static class Response {
		private final HttpStatus status;
		private final String mimeType;
		private final InputStream data;
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(HttpStatus status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(HttpStatus status, String mimeType, String text) {
			this(status, mimeType, text == null ? null : new ByteArrayInputStream(bytes(text)));
		}

		public final void addHeader(String name, String value) {
			headers.put(name, value);
		}

		public final HttpStatus getStatus() {
			return status;
		}

		public final String getMimeType() {
			return mimeType;
		}

		public final InputStream getData() {
			return data;
		}

		public final Map<String, String> getHeaders() {
			return headers;
		}

		private static byte[] bytes(String text) {
			try {
				return text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				return text.getBytes();
			}
		}
	}

	protected ServerSocket serverSocket;
	private int port;
	private String hostname;
	private Thread acceptThread;

	/**
	 * The socket factory for HTTPS connections to a peer. The keystore that the peers' HTTPS
	 * port needs is not part of this code, so this is the platform default.
	 */
	public static SSLSocketFactory getSslSocketFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	protected abstract Response handleRequest(String url, Method method, Map<String, String> headers, Map<String, String> params);

	protected final void setPort(int port) {
		this.port = port;
	}

	public final int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : port;
	}

	/**
	 * Address to listen on; null (the default) listens on every interface.
	 */
	public final void setHostname(String hostname) {
		this.hostname = hostname;
	}

	protected final void openSocket() throws IOException {
		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(hostname == null ? new InetSocketAddress(port) : new InetSocketAddress(hostname, port));
		serverSocket = socket;
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "p2p-http-request");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// the socket was closed by stop()
					}
				}
			}
		}, "p2p-http-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public final boolean isHttpRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	public void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// already closed
			}
			serverSocket = null;
		}
		if (acceptThread != null) {
			try {
				acceptThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			acceptThread = null;
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.length() == 0) {
				return;
			}
			String[] parts = requestLine.split(" ");
			Method method = Method.lookup(parts[0]);
			String uri = parts.length > 1 ? parts[1] : "/";
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}
			Map<String, String> params = new HashMap<String, String>();
			int question = uri.indexOf('?');
			if (question >= 0) {
				decodeParams(uri.substring(question + 1), params);
				uri = uri.substring(0, question);
			}
			uri = URLDecoder.decode(uri, "UTF-8");
			// a request body (a POST, or a GET that carries one) is read so that the peer is not
			// reset; its text is kept under "postData"
			if (headers.containsKey("content-length")) {
				int length = Integer.parseInt(headers.get("content-length"));
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[65536];
				int read = 0;
				while (read < length) {
					int n = in.read(buffer, 0, Math.min(buffer.length, length - read));
					if (n < 0) {
						break;
					}
					body.write(buffer, 0, n);
					read += n;
				}
				params.put("postData", body.toString("UTF-8"));
			}
			Response response = method == null
					? new Response(HttpStatus.BAD_REQUEST, "text/plain", "Unsupported method")
					: handleRequest(uri, method, headers, params);
			if (response == null) {
				response = new Response(HttpStatus.INTERNAL_ERROR, "text/plain", HttpStatus.INTERNAL_ERROR.getDescription());
			}
			send(socket.getOutputStream(), response, method == Method.HEAD);
		} catch (Exception e) {
			// the peer went away or sent something unreadable
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static void decodeParams(String query, Map<String, String> params) throws UnsupportedEncodingException {
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				params.put(URLDecoder.decode(pair, "UTF-8"), "");
			} else {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	/**
	 * Writes the status line and headers, then the body until its end; the connection is closed
	 * afterwards, which ends a body of unknown length.
	 */
	private static void send(OutputStream out, Response response, boolean headOnly) throws IOException {
		HttpStatus status = response.getStatus();
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(status.getRequestStatus()).append(' ').append(status.getDescription()).append("\r\n");
		if (response.getMimeType() != null && response.getMimeType().length() > 0) {
			head.append("Content-Type: ").append(response.getMimeType()).append("\r\n");
		}
		for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		InputStream data = response.getData();
		if (data != null) {
			try {
				if (!headOnly && status != HttpStatus.NO_CONTENT) {
					byte[] buffer = new byte[65536];
					int n;
					while ((n = data.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				}
			} finally {
				data.close();
			}
		}
		out.flush();
	}
}
