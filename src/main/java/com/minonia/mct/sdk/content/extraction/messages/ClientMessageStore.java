package com.minonia.mct.sdk.content.extraction.messages;

import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;

import java.util.List;

import org.json.JSONObject;

/**
 * Per-type message store: counts, adds and lists messages, and converts them to and from JSON.
 */
public interface ClientMessageStore {

    List<String> listMessageIds(Message message, long optionFlag) throws MessageException;

    String addMessage(Message message) throws MessageException;

    int count(boolean byDate) throws MessageException;

    JSONObject toJson(Message message);

    Message parseMessage(JSONObject jSONMessage);

    interface MessageIdIterator {

    }
}
