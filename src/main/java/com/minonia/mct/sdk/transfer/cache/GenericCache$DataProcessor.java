package com.minonia.mct.sdk.transfer.cache;

/**
 * Receives the rows of a cache read one by one; returning false stops the read.
 */
public interface GenericCache$DataProcessor<T> {

	boolean process(int dataType, String dataId, byte[] data);

	T getResult();
}
