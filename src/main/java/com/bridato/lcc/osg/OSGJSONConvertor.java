package com.bridato.lcc.osg;

import com.bridato.lcc.osg.model.Content;
import com.bridato.lcc.osg.model.Link;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the JSON answers of the object storage into models.
 */
final class OSGJSONConvertor {

	private OSGJSONConvertor() {
	}

	/** The whole stream as UTF-8 text. */
	static String read(InputStream is) throws IOException {
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[2048];
		int r;
		while ((r = reader.read(buf)) != -1) {
			sb.append(buf, 0, r);
		}
		return sb.toString();
	}

	/**
	 * A Content from {"content":{...}} or from the content object itself: checksum, contentToken,
	 * size, name, contentType and the "link" array of {rel, href}.
	 */
	static Content convert(JSONObject json) {
		JSONObject o = json.optJSONObject("content");
		if (o == null) {
			o = json;
		}
		Content content = new Content();
		content.setChecksum(o.optString("checksum", null));
		content.setContentToken(o.optString("contentToken", null));
		content.setSize(o.has("size") ? Long.valueOf(o.optLong("size")) : null);
		content.setName(o.optString("name", null));
		content.setContentType(o.optString("contentType", null));
		JSONArray links = o.optJSONArray("link");
		if (links != null) {
			for (int i = 0; i < links.length(); i++) {
				JSONObject l = links.optJSONObject(i);
				if (l != null) {
					Link link = new Link();
					link.setProperty("rel", l.optString("rel", null));
					link.setProperty("href", l.optString("href", null));
					content.setProperty("link", link);
				}
			}
		}
		return content;
	}
}
