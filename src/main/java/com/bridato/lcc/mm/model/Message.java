package com.bridato.lcc.mm.model;

import java.util.Date;
import java.util.Vector;

/**
 * One message of the store (SMS, MMS, call log entry or setting): its kind, parties, times and
 * body, plus attributes and attachments.
 */
public class Message extends MMObject {

	private String id;
	private String type;
	private String subtype;
	private String title;
	private String sender;
	private String body;
	private String direction;
	private Date sent;
	private Date received;
	private String correlationId;
	private String deviceId;
	private String language;
	private String status;
	private String key;
	private Long duration;
	private final Vector<String> recipients = new Vector<String>();
	private final Vector<Attribute> attributes = new Vector<Attribute>();
	private final Vector<Attachment> attachments = new Vector<Attachment>();

	public Message() {
		this.typeName = "message";
	}

	public final String getId() { return id; }
	public final void setId(String id) { this.id = id; }
	public final void setId(Long id) { this.id = id == null ? null : id.toString(); }
	/** The key of the message in the phone's store. */
	public final String getKey() { return key; }
	public final void setKey(String key) { this.key = key; }
	/** The creation date of an outgoing message is its received time: one field, as the JSON carries it. */
	public final Date getCreationDate() { return received; }
	public final void setCreationDate(Date creationDate) { this.received = creationDate; }
	public final String getType() { return type; }
	public final void setType(String type) { this.type = type; }
	public final String getSubtype() { return subtype; }
	public final void setSubtype(String subtype) { this.subtype = subtype; }
	public final String getTitle() { return title; }
	public final void setTitle(String title) { this.title = title; }
	/** The subject is the title under its SMS/MMS name. */
	public final String getSubject() { return title; }
	public final void setSubject(String subject) { this.title = subject; }
	public final String getSender() { return sender; }
	public final void setSender(String sender) { this.sender = sender; }
	public final String getBody() { return body; }
	public final void setBody(String body) { this.body = body; }
	/** setText is the other spelling of setBody. */
	public final void setText(String text) { this.body = text; }
	public final String getDirection() { return direction; }
	public final void setDirection(String direction) { this.direction = direction; }
	public final Date getSent() { return sent; }
	public final void setSent(Date sent) { this.sent = sent; }
	/** setSentDate is the other spelling of setSent. */
	public final void setSentDate(Date sent) { this.sent = sent; }
	public final Date getSentDate() { return sent; }
	public final Date getReceivedDate() { return received; }
	public final void setReceivedDate(Date received) { this.received = received; }
	public final Date getReceived() { return received; }
	public final void setReceived(Date received) { this.received = received; }
	public final String getCorrelationId() { return correlationId; }
	public final void setCorrelationId(String correlationId) { this.correlationId = correlationId; }
	public final String getDeviceId() { return deviceId; }
	public final void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public final String getLanguage() { return language; }
	public final void setLanguage(String language) { this.language = language; }
	public final String getStatus() { return status; }
	public final void setStatus(String status) { this.status = status; }
	public final Long getDuration() { return duration; }
	public final void setDuration(Long duration) { this.duration = duration; }
	public final Vector<String> getRecipients() { return recipients; }
	public final Vector<Attribute> getAttributes() { return attributes; }
	public final Vector<Attachment> getAttachments() { return attachments; }
}
