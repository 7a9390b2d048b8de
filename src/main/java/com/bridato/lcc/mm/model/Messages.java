package com.bridato.lcc.mm.model;

import java.util.Vector;

/**
 * A page of messages; nextPageToken names the next page, if any.
 */
public class Messages extends MMObject {

	private final Vector<Message> messages = new Vector<Message>();
	private String nextPageToken;

	public Messages() {
		this.typeName = "messages";
	}

	public final Vector<Message> getMessages() { return messages; }
	public final String getNextPageToken() { return nextPageToken; }
	public final void setNextPageToken(String nextPageToken) { this.nextPageToken = nextPageToken; }
}
