package com.minonia.mct.sdk.transfer.cache;

/**
 * Columns of generic_cache read back by GenericCache.read, in that order.
 */
class GenericCacheDb$CacheTableColumns {
	static final String[] READ_COLUMNS = {"data_type", "data_id", "data"};
}
