package com.minonia.mct.sdk.content.extractors;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.Extractor;
import com.minonia.mct.sdk.transfer.File;

import java.util.List;

/**
 * Base class for contact extractors; the subclasses override extraction and cancellation.
 */
abstract public class ContactsExtractor implements Extractor {

	/**
	 * Extracts contacts into files.
	 *
	 * @param progress Progress object to be informed about progress
	 * @return null in this base implementation
	 */
	public List<File> extractFiles(ContentProgress progress) {
		// Callers must handle a null result from extractors that do not override this method.
		return null;
	}

	/**
	 * Returns the number of contacts.
	 *
	 * @return the number of contacts.
	 **/
	public abstract int getContactCount();

	/**
	 * Returns the number of contacts that were skipped.
	 *
	 * @return the number of contacts skipped.
	 **/
	public abstract int getSkippedCount();

	/**
	 * Imports contacts.
	 *
	 * @param progress Progress object to be informed about progress
	 */
	public void importContacts(ContentProgress progress) {}

	/**
	 * This method is designed to cancel ongoing extraction on the parameterised <code>boolean</code>
	 * value.
	 *
	 * @param b - indicates if the extraction should be cancelled.
	 */
	public void setCancelled(boolean cancelled) {}
}
