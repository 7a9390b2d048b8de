package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import java.io.InputStream;
import java.util.Map;

/**
 * Supplies the data behind each request the server handles. The server creates its handlers with
 * this callback, so one implementation answers every route. Streams and other results are returned
 * to the handlers that serve them. Because handleRequest catches exceptions, a method that throws
 * turns that request into an internal-error response instead of stopping the server.
 */
public interface IServerCallback {

	/**
	 * Return items based on filter requested by client
	 * @param headers request headers
	 * @param filter filter for items to retrieve
	 * @return filtered itemCollection
	 */
	IGetItemCollectionResult getItemCollection(Map<String, String> headers, Map<String, String> filter);

	/**
	 * Returns feedback score
	 *
	 * @return feedback score
	 */
	FeedbackScore getFeedbackScore();

	Item getItem(String itemId);

	String generatePin(int length);

	InputStream getMessagesOfType(String messageType);

	void updateStatus(Status newStatus);

	/**
	 * Return SourceInfo for the request
	 *
	 * @param headers request headers
	 * @return source info
	 */
	SourceInfo getSourceInfo(Map<String, String> headers);

	/**
	 * Return settings of the source
	 */
	Settings getSettings();


	InputStream getApplicationShortcuts();

	InputStream getCalls();

	InputStream getMessages();


	Content getContent();

	/**
	 * @return raw content result
	 */
	RawContentResult getRawContent();

	/**
	 * Called when client requests contacts info
	 */
	GetContactsInfo getContactsInfo();

	/**
	 * Return array of contacts
	 */
	Contact[] getContacts();

	/**
	 * Return contact cards as binary stream
	 *
	 * @return contacts binary stream
	 */
	InputStream getVCards();

	/**
	 * Return message attachments as binary stream
	 *
	 * @return message attachments binary stream
	 */
	InputStream getMessageAttachments();

	/**
	 * Return requested item chunked content
	 *
	 * @return item chunked content
	 */
	ChunkedResponse getChunkedResponse();

	/**
	 * Return data collection
	 *
	 * @return data collection
	 */
	DataCollection getDataCollection();

	/**
	 * Return binary stream with raw data payload
	 *
	 * @return raw data stream
	 */
	InputStream getRawStream();

	/**
	 * Allows the server to clear its state.
	 */
	void release();

	/**
	 * Nested marker type with no members.
	 */
	public interface IRawStreamResponse {

	}


}
