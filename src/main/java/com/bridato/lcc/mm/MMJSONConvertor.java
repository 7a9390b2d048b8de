package com.bridato.lcc.mm;

import com.bridato.lcc.atp.model.Error;
import com.bridato.lcc.atp.model.Errors;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the message-store JSON (application/vnd.bridato.message-1.0+json):
 * {"messages":[message...],"nextPageToken"}; a message {"id","type","subtype","title","sender",
 * "body","direction","sent","received","duration","recipients":[..],"attributes":[{"name",
 * "value"}],"attachments":[{"name","filename","contentType","content","contentToken","checksum",
 * "size","attributes"}]}; counts {"counts":{type:n},"total"}; import results {"imported",
 * "failed","ids"}; errors {"errors":[{"code","message"}]}.
 */
final class MMJSONConvertor {

	private MMJSONConvertor() {
	}

	/** A page of messages. */
	static Messages toMessages(JSONObject o) throws JSONException {
		Messages messages = new Messages();
		JSONArray a = o.optJSONArray("messages");
		for (int i = 0; a != null && i < a.length(); i++) {
			messages.getMessages().add(toMessage(a.getJSONObject(i)));
		}
		messages.setNextPageToken(o.optString("nextPageToken", null));
		return messages;
	}

	/** One message, from the object itself or from {"message":{...}}. */
	static Message toMessage(JSONObject o) throws JSONException {
		if (o.has("message")) {
			o = o.getJSONObject("message");
		}
		Message m = new Message();
		m.setId(o.optString("id", null));
		m.setType(o.optString("type", null));
		m.setSubtype(o.optString("subtype", null));
		m.setTitle(o.optString("title", null));
		m.setSender(o.optString("sender", null));
		m.setBody(o.optString("body", null));
		m.setDirection(o.optString("direction", null));
		m.setSent(o.has("sent") ? new Date(o.getLong("sent")) : null);
		m.setReceived(o.has("received") ? new Date(o.getLong("received")) : null);
		m.setDuration(o.has("duration") ? Long.valueOf(o.getLong("duration")) : null);
		JSONArray r = o.optJSONArray("recipients");
		for (int i = 0; r != null && i < r.length(); i++) {
			m.getRecipients().add(r.getString(i));
		}
		attributes(o, m.getAttributes());
		JSONArray at = o.optJSONArray("attachments");
		for (int i = 0; at != null && i < at.length(); i++) {
			JSONObject j = at.getJSONObject(i);
			Attachment att = new Attachment();
			att.setName(j.optString("name", null));
			att.setFilename(j.optString("filename", null));
			att.setContentType(j.optString("contentType", null));
			att.setContent(j.optString("content", null));
			att.setContentToken(j.optString("contentToken", null));
			att.setChecksum(j.optString("checksum", null));
			att.setSize(j.has("size") ? Long.valueOf(j.getLong("size")) : null);
			attributes(j, att.getAttributes());
			m.getAttachments().add(att);
		}
		return m;
	}

	/** Message counts. */
	static MessagesCounts toMessagesCounts(JSONObject o) throws JSONException {
		MessagesCounts counts = new MessagesCounts();
		JSONObject c = o.optJSONObject("counts");
		if (c != null) {
			for (Iterator it = c.keys(); it.hasNext();) {
				String k = (String) it.next();
				counts.getCounts().put(k, Long.valueOf(c.getLong(k)));
			}
		}
		counts.setTotal(o.optLong("total"));
		return counts;
	}

	/** Import results. */
	static MMObject toImportResults(JSONObject o) throws JSONException {
		ImportResults results = new ImportResults();
		results.setImported(o.optInt("imported"));
		results.setFailed(o.optInt("failed"));
		JSONArray ids = o.optJSONArray("ids");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			results.getIds().add(ids.getString(i));
		}
		return results;
	}

	/** The errors of an error answer. */
	static Errors toErrors(JSONObject o) throws JSONException {
		Errors errors = new Errors();
		JSONArray a = o.optJSONArray("errors");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Error error = new Error();
			error.setCode(j.optString("code", null));
			error.setMessage(j.optString("message", null));
			errors.getErrors().addElement(error);
		}
		return errors;
	}

	/** The JSON text of messages to import. */
	static String toJson(Messages messages) throws JSONException {
		JSONArray a = new JSONArray();
		for (Message m : messages.getMessages()) {
			JSONObject o = new JSONObject();
			o.putOpt("id", m.getId());
			o.putOpt("type", m.getType());
			o.putOpt("subtype", m.getSubtype());
			o.putOpt("title", m.getTitle());
			o.putOpt("sender", m.getSender());
			o.putOpt("body", m.getBody());
			o.putOpt("direction", m.getDirection());
			o.putOpt("sent", m.getSent() == null ? null : Long.valueOf(m.getSent().getTime()));
			o.putOpt("received", m.getReceived() == null ? null : Long.valueOf(m.getReceived().getTime()));
			o.putOpt("duration", m.getDuration());
			o.put("recipients", new JSONArray((java.util.Collection) m.getRecipients()));
			o.put("attributes", attributes(m.getAttributes()));
			JSONArray at = new JSONArray();
			for (Attachment att : m.getAttachments()) {
				JSONObject j = new JSONObject();
				j.putOpt("name", att.getName());
				j.putOpt("filename", att.getFilename());
				j.putOpt("contentType", att.getContentType());
				j.putOpt("content", att.getContent());
				j.putOpt("contentToken", att.getContentToken());
				j.putOpt("checksum", att.getChecksum());
				j.putOpt("size", att.getSize());
				j.put("attributes", attributes(att.getAttributes()));
				at.put(j);
			}
			o.put("attachments", at);
			a.put(o);
		}
		return new JSONObject().put("messages", a).toString();
	}

	private static void attributes(JSONObject o, List<Attribute> into) throws JSONException {
		JSONArray a = o.optJSONArray("attributes");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			into.add(new Attribute(j.optString("name", null), j.optString("value", null)));
		}
	}

	private static JSONArray attributes(List<Attribute> list) throws JSONException {
		JSONArray a = new JSONArray();
		for (Attribute attr : list) {
			a.put(new JSONObject().putOpt("name", attr.getName()).putOpt("value", attr.getValue()));
		}
		return a;
	}
}
