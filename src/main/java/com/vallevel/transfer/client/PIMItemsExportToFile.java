package com.vallevel.transfer.client;

import java.io.IOException;

/**
 * Cursor over source entries: call open() first, then next() before each getId() or getData(), and
 * close() at the end.
 */
public interface PIMItemsExportToFile
{
    /** Open the data connector in read mode, this method must be call just after creating the data connector */
	void open() throws IOException;

	/** @return the number of entry */
	int getCount();

	/** @return true if there is a data to process */
	boolean hasNext();

	/** @return return the id of the current entry */
	long getId();

	/** This method must be call just you finish to use the data connector */
	void close();

	/** Move to the next entry
	 * @return true if there is another entry after it, false in other case
	 */
	boolean next();

	/**
	 * @return The data of the current entry
	 */
	byte[] getData();
}
