package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.common.HttpManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the requests that HttpManagerImpl prepares over HttpURLConnection, synchronously in run().
 */
public class AndroidHttpManager extends HttpManagerImpl {

	public AndroidHttpManager(Configuration configuration, Log log) {
		this.configuration = configuration;
		this.log = log;
	}

	@Override
	protected HttpOperation executeRequest(final String method, final String url, final KeyValuePair[] headers,
			final InputStream is, final byte[] data, final HttpCallback callback) {
		return new HttpOperation() {
			private volatile HttpURLConnection connection;

			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					connection = c;
					c.setRequestMethod(method);
					c.setInstanceFollowRedirects(false);
					int length = -1;
					for (int i = 0; i < headers.length; i++) {
						if ("Content-length".equalsIgnoreCase(headers[i].getKey())) {
							length = Integer.parseInt(headers[i].getValue());
						} else {
							c.addRequestProperty(headers[i].getKey(), headers[i].getValue());
						}
					}
					if (data != null || is != null) {
						c.setDoOutput(true);
						InputStream in = data != null ? new ByteArrayInputStream(data) : is;
						// Byte bodies are buffered (HttpURLConnection sets their length), so a 401
						// answer keeps its error body; streams are sent as they are read.
						if (data == null && length >= 0) {
							c.setFixedLengthStreamingMode(length);
						} else if (data == null) {
							c.setChunkedStreamingMode(8192);
						}
						OutputStream out = c.getOutputStream();
						byte[] buf = new byte[8192];
						int r;
						while ((r = in.read(buf)) != -1) {
							out.write(buf, 0, r);
						}
						out.close();
					}
					int status = c.getResponseCode();
					Vector h = new Vector();
					for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
						if (e.getKey() != null) {
							for (String v : e.getValue()) {
								h.addElement(new KeyValuePair(e.getKey(), v));
							}
						}
					}
					KeyValuePair[] responseHeaders = new KeyValuePair[h.size()];
					h.copyInto(responseHeaders);
					InputStream body = status >= 400 ? c.getErrorStream() : c.getInputStream();
					if (body == null) {
						body = new ByteArrayInputStream(new byte[0]);
					}
					callback.onResponse(this, status, responseHeaders, body);
				} catch (IOException e) {
					callback.onError(this, e);
				}
			}

			public void cancel() {
				HttpURLConnection c = connection;
				if (c != null) {
					c.disconnect();
				}
			}
		};
	}
}
