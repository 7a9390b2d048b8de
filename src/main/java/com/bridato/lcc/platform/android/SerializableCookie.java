package com.bridato.lcc.platform.android;

import org.apache.http.cookie.Cookie;

import java.io.Serializable;
import java.util.Date;

/**
 * A cookie that can be written with ObjectOutputStream (cookie.store) or as provider columns.
 */
public class SerializableCookie implements Cookie, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final String comment;
	private final String commentURL;
	private final Date expiryDate;
	private final boolean persistent;
	private final String domain;
	private final String path;
	private final int[] ports;
	private final boolean secure;
	private final int version;

	public SerializableCookie(Cookie c) {
		this(c.getName(), c.getValue(), c.getComment(), c.getCommentURL(), c.getExpiryDate(), c.isPersistent(),
				c.getDomain(), c.getPath(), c.getPorts(), c.isSecure(), c.getVersion());
	}

	public SerializableCookie(String name, String value, String comment, String commentURL, Date expiryDate,
			boolean persistent, String domain, String path, int[] ports, boolean secure, int version) {
		this.name = name;
		this.value = value;
		this.comment = comment;
		this.commentURL = commentURL;
		this.expiryDate = expiryDate;
		this.persistent = persistent;
		this.domain = domain;
		this.path = path;
		this.ports = ports;
		this.secure = secure;
		this.version = version;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
	public String getComment() { return comment; }
	public String getCommentURL() { return commentURL; }
	public Date getExpiryDate() { return expiryDate; }
	public boolean isPersistent() { return persistent; }
	public String getDomain() { return domain; }
	public String getPath() { return path; }
	public int[] getPorts() { return ports; }
	public boolean isSecure() { return secure; }
	public int getVersion() { return version; }

	public boolean isExpired(Date date) {
		return expiryDate != null && expiryDate.getTime() <= date.getTime();
	}

	@Override
	public String toString() {
		return name + "=" + value + "; domain=" + domain + "; path=" + path;
	}
}
