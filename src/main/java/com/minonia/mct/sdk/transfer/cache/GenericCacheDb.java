package com.minonia.mct.sdk.transfer.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The generic_cache database (generic_cache.db): typed, keyed blobs.
 */
public class GenericCacheDb extends SQLiteOpenHelper {

	private static final String DB_NAME = "generic_cache.db";
	private static final int DB_VERSION = 1;

	public GenericCacheDb(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table generic_cache (_id integer primary key autoincrement, data_type integer not null, "
				+ "data_id text not null, data blob)");
		db.execSQL("create index generic_cache_type_id on generic_cache (data_type, data_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists generic_cache");
		onCreate(db);
	}

	/**
	 * Columns of generic_cache read back by GenericCache.read, in that order.
	 */
	static class CacheTableColumns {
		static final String[] READ_COLUMNS = {"data_type", "data_id", "data"};
	}
}
