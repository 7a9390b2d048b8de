package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;

import java.util.Date;

/**
 * The token of an ATP Auth: its value, when it was created and expires, and whether it expired.
 */
public class Token extends LCCObject {

	private Date created;
	private Date expires;
	private Boolean expired;
	private String value;

	public Token() {
		this.typeName = "token";
	}

	public final void setCreated(Date created) { this.created = created; }
	public final void setExpires(Date expires) { this.expires = expires; }
	public final void setExpired(Boolean expired) { this.expired = expired; }
	public final void setValue(String value) { this.value = value; }

	public final Date getCreated() { return created; }
	public final Date getExpires() { return expires; }
	public final Boolean getExpired() { return expired; }
	public final String getValue() { return value; }
}
