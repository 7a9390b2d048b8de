/*
 * Exposes two SQLite tables, queued request rows and a file cache, through content URIs, and
 * creates and migrates their schema. A shared UriMatcher turns each URI into one of four codes: a
 * whole table or one row of it. query, insert, delete, update, getType and the two lookup helpers
 * all switch on that code. Row URIs add an equality filter built from the numeric last path
 * segment, joined to any caller filter with AND. Only update notifies observers, and only when
 * rows changed.
 */
package com.vallevel.service.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;

public class RequestProvider extends BAbstractDatabaseComponent {

	/**
	 * Used both as the first URI path segment and, through
	 * RequestTables.RequestData.DATABASE_TABLE, as the SQL name of the request table, so the
	 * request_data path segment differs from the table it reaches.
	 */
	public static final String PROVIDER_ID = "request";
	/**
	 * Reported by getProviderVersion; the steps in onUpgrade end at this version.
	 */
	public static final int PROVIDER_VERSION = 6;

	/**
	 * Codes 1 and 3 address a whole table and codes 2 and 4 one row; getContentUri and
	 * getTableName fold each pair to one table.
	 */
	public static final int REQUEST_DATA = 1;
	public static final int REQUEST_DATA_OPERATION_ID = 2;
	private static final int FILECACHE = 3;
	private static final int FILECACHE_ID = 4;

	/**
	 * Copied once when the class loads, so later changes to RequestManager.LOCAL_DEBUG are not
	 * seen here.
	 */
	private static boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;
	/**
	 * Combined with false, so it is always false and dump() logs nothing whatever CoreConfig.DEBUG
	 * is.
	 */
	private static boolean LOCAL_DUMP_DEBUG = CoreConfig.DEBUG && false;
	public static UriMatcher URL_MATCHER;
	/**
	 * Joins a column and the path segment in row filters; the '#' wildcard only matches digits, so
	 * that segment is a number by the time it is concatenated.
	 */
	private static final String EQUAL = "=";

	private static final String TAG = "RequestProvider - ";

	static {
		// With NO_MATCH, unknown URIs give -1, which delete, getType and the helpers reject with
		// IllegalArgumentException; query and update have no default case.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI(getProviderAuthorities(), PROVIDER_ID + "/" + RequestTables.RequestData.TABLE_NAME, REQUEST_DATA);
		URL_MATCHER.addURI(getProviderAuthorities(), PROVIDER_ID + "/" + RequestTables.RequestData.TABLE_NAME + "/#", REQUEST_DATA_OPERATION_ID);
		URL_MATCHER.addURI(getProviderAuthorities(), PROVIDER_ID + "/" + RequestTables.FileCache.DATABASE_TABLE, FILECACHE);
		// The file cache row form filters on _ID instead.
		URL_MATCHER.addURI(getProviderAuthorities(), PROVIDER_ID + "/" + RequestTables.FileCache.DATABASE_TABLE + "/#", FILECACHE_ID);
	}

	// --------------------------------------------------------------------------------------
	// METHODS Content Providers
	// --------------------------------------------------------------------------------------
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String orderBy = null;
		// The row cases fall through into their table case on purpose: they add the row filter,
		// then share setTables and the default order.
		switch (URL_MATCHER.match(uri)) {
			case REQUEST_DATA_OPERATION_ID:
				String operationId = uri.getLastPathSegment();
				// Selects by operation id, so one URI can return several rows sharing that id.
				qb.appendWhere(RequestTables.RequestData.OPERATION_ID + EQUAL + operationId);
			case REQUEST_DATA:
				qb.setTables(RequestTables.RequestData.DATABASE_TABLE);
				orderBy = RequestTables.RequestData.DEFAULT_SORT_ORDER;
				break;
			case FILECACHE_ID:
				qb.appendWhere(RequestTables.FileCache._ID + EQUAL + uri.getLastPathSegment());
			case FILECACHE:
				qb.setTables(RequestTables.FileCache.DATABASE_TABLE);
				orderBy = RequestTables.FileCache.DEFAULT_SORT_ORDER;
				break;
		}

		String sort = null;
		// A non-empty caller order wins; otherwise the table default is used, which is null for
		// requests and empty for the file cache, so neither adds an ordering.
		if (!TextUtils.isEmpty(sortOrder)) {
			sort = sortOrder;
		} else {
			sort = orderBy;
		}

		// The builder joins its appended filter and the caller's selection with AND, so a row URI
		// still narrows any caller selection.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sort);

		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "query() URI=" + uri + ": number of rows = " + c.getCount());

		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "insert() URI=" + uri);
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		ContentValues mValues;
		Uri returnUri;
		// Copies the caller's values so the CREATED stamp below never changes the caller's object,
		// and turns null into an empty set.
		if (values != null) {
			mValues = new ContentValues(values);
		} else {
			mValues = new ContentValues();
		}
		long rowId;
		// Only the whole-table request URI gets a creation stamp; a request row URI or any file
		// cache URI takes the else branch with the values as given.
		if (URL_MATCHER.match(uri) == REQUEST_DATA) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "insert() URL matching");
			// Wall-clock milliseconds, stored in the CREATED column that the version 1 upgrade
			// step adds.
			mValues.put(RequestTables.RequestData.CREATED, System.currentTimeMillis());
			rowId = db.insert(RequestTables.RequestData.DATABASE_TABLE, RequestTables.RequestData.DATABASE_TABLE, mValues);
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "insert() rowID       = " + rowId);

			Uri contentUri = null;
			// SQLiteDatabase.insert returns -1 on failure, so any non-positive id leaves
			// contentUri null and ends in an SQLException.
			if (rowId > 0) {
				contentUri = getContentUri(uri);
			}
			if (contentUri == null) {
				throw new SQLException("Failed to insert row into " + uri);
			}

			// For example, new row id 7 gives CONTENT_URI/7, where the number is the new _ID.
			returnUri = Uri.withAppendedPath(contentUri, Long.toString(rowId));
		} else {
			// getTableName throws for an unknown URI before anything is inserted.
			rowId = db.insert(getTableName(uri), getTableName(uri), mValues);

			Uri contentUri = null;
			if (rowId > 0) {
				contentUri = getContentUri(uri);
			}
			if (contentUri == null) {
				throw new SQLException("Failed to insert row into " + uri);
			}

			returnUri = Uri.withAppendedPath(contentUri, Long.toString(rowId));
		}

		return returnUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		String rowId;
		switch (URL_MATCHER.match(uri)) {
			case REQUEST_DATA:
				count = db.delete(RequestTables.RequestData.DATABASE_TABLE, where, whereArgs);
				break;
			// The caller's where is wrapped in parentheses so an OR inside it stays bound: id 5
			// with a=1 OR b=2 gives _operation_id=5 AND (a=1 OR b=2). whereArgs fill only
			// placeholders in that where.
			case REQUEST_DATA_OPERATION_ID:
				rowId = uri.getLastPathSegment();
				count = db.delete(RequestTables.RequestData.DATABASE_TABLE,
						RequestTables.RequestData.OPERATION_ID + EQUAL + rowId
								+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			case FILECACHE:
				count = db.delete(RequestTables.FileCache.DATABASE_TABLE, where, whereArgs);
				break;
			case FILECACHE_ID:
				rowId = uri.getLastPathSegment();
				count = db.delete(RequestTables.FileCache.DATABASE_TABLE,
						RequestTables.FileCache._ID + EQUAL + rowId
								+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			// Unlike update, an unmatched URI fails here instead of returning 0.
			default:
				throw new IllegalArgumentException("delete() Unknown URL " + uri);
		}

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Logs nothing, since LOCAL_DUMP_DEBUG is constant false.
		dump(_context);

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		// Starts at 0 because the switch has no default; an unmatched URI updates nothing, returns
		// 0 and triggers no notification.
		int count = 0;
		String rowId;
		switch (URL_MATCHER.match(uri)) {
			case REQUEST_DATA:
				count = db.update(RequestTables.RequestData.DATABASE_TABLE, values, where, whereArgs);
				break;
			case REQUEST_DATA_OPERATION_ID:
				rowId = uri.getLastPathSegment();
				// Same filter shape as delete: operation id first, with the caller's where added
				// in parentheses.
				StringBuilder request_query = new StringBuilder(RequestTables.RequestData.OPERATION_ID + EQUAL + rowId);
				if (!TextUtils.isEmpty(where)) {
					request_query.append(" AND (" + where + ")");
				}
				count = db.update(RequestTables.RequestData.DATABASE_TABLE, values, request_query.toString(), whereArgs);
				break;
			case FILECACHE:
				count = db.update(RequestTables.FileCache.DATABASE_TABLE, values, where, whereArgs);
				break;
			case FILECACHE_ID:
				rowId = uri.getLastPathSegment();
				count = db.update(RequestTables.FileCache.DATABASE_TABLE, values,
						RequestTables.FileCache._ID + EQUAL + rowId
								+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
		}

		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "update() count = " + count);

		// The exact URI passed in is notified, so a row update is announced on the row URI and a
		// table update on the table URI.
		if (count > 0) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "update() notifyChange on Uri = " + uri);
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public String getType(Uri uri) {

		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getType() URI=" + uri);

		// Directory types for table URIs and item types for row URIs; unknown URIs throw.
		switch (URL_MATCHER.match(uri)) {
			case REQUEST_DATA:
				return "vnd.voxmobili.cursor.dir/vnd.voxsync.request";
			case REQUEST_DATA_OPERATION_ID:
				return "vnd.voxmobili.cursor.item/vnd.voxsync.request_id";
			case FILECACHE:
				return "vnd.voxmobili.cursor.dir/vnd.voxsync.filecache";
			case FILECACHE_ID:
				return "vnd.voxmobili.cursor.item/vnd.voxsync.filecache";
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	// --------------------------------------------------------------------------------------
	// INTERNAL METHODS
	// --------------------------------------------------------------------------------------

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate() request table");
		// A fresh database gets the full current schema at once; the two indexes serve file cache
		// lookups by URL and by GUID.
		db.execSQL(RequestTables.RequestData.DATABASE_CREATE);
		db.execSQL(RequestTables.FileCache.DATABASE_CREATE);
		db.execSQL("CREATE INDEX " + "urlCacheIdx" + " ON " + RequestTables.FileCache.DATABASE_TABLE + " (" + RequestTables.FileCache.URL + ");");
		db.execSQL("CREATE INDEX " + "guidCacheIdx" + " ON " + RequestTables.FileCache.DATABASE_TABLE + " (" + RequestTables.FileCache.GUID + ");");
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onUpgrade() oldVersion " + oldVersion + " newVersion " + newVersion);

		// The steps run in sequence, each raising oldVersion so the next one fires. From 2,
		// UPLOADED_SIZE is added, then version 3 rebuilds the file cache and jumps to 6, which
		// adds REQUEST_FACTORY.
		if (oldVersion == 1) {
			db.execSQL("ALTER TABLE " + RequestTables.RequestData.DATABASE_TABLE + " ADD COLUMN " + RequestTables.RequestData.CREATED + " INTEGER");
			db.execSQL("ALTER TABLE " + RequestTables.FileCache.DATABASE_TABLE + " ADD COLUMN " + RequestTables.FileCache.TYPE + " INTEGER");
			oldVersion++;
		}
		if (oldVersion == 2) {
			db.execSQL("ALTER TABLE " + RequestTables.RequestData.DATABASE_TABLE + " ADD COLUMN " + RequestTables.RequestData.UPLOADED_SIZE + " INTEGER");
			oldVersion++;
		}
		if (oldVersion == 3 || oldVersion == 4) {
			// Dropping the table discards every cached file row; the recreate and both indexes
			// mirror onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + RequestTables.FileCache.DATABASE_TABLE);
			db.execSQL(RequestTables.FileCache.DATABASE_CREATE);
			db.execSQL("CREATE INDEX " + "urlCacheIdx" + " ON " + RequestTables.FileCache.DATABASE_TABLE + " (" + RequestTables.FileCache.URL + ");");
			db.execSQL("CREATE INDEX " + "guidCacheIdx" + " ON " + RequestTables.FileCache.DATABASE_TABLE + " (" + RequestTables.FileCache.GUID + ");");
			// the recreated file cache table already has the type size column
			oldVersion = 6;
		}
		if (oldVersion == 5) {
			// Existing rows receive -1 in the new column.
			db.execSQL("ALTER TABLE " + RequestTables.FileCache.DATABASE_TABLE + " ADD COLUMN " + RequestTables.FileCache.TYPE_SIZE + " INTEGER default '-1'");
			oldVersion++;
		}
		// Final step; the 3 or 4 rebuild path also jumps straight here.
		if (oldVersion == 6) {
			db.execSQL("ALTER TABLE " + RequestTables.RequestData.DATABASE_TABLE + " ADD COLUMN " + RequestTables.RequestData.REQUEST_FACTORY + " TEXT");
		}
	}

	/**
	 * Debug aid that logs every request row through the content resolver; it takes a context
	 * because the method is static.
	 */
	public static void dump(Context ctx) {
		if (LOCAL_DUMP_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "dump() =====================================================");

			if (ctx == null) {
				Log.d(CoreConfig.logTag, "dump() context is null");
				Log.d(CoreConfig.logTag, TAG + "dump() =====================================================");
				return;
			}

			ContentResolver resolver = ctx.getContentResolver();

			Cursor cursor = resolver.query(RequestTables.RequestData.CONTENT_URI, null, null, null, null);
			if (cursor == null) {
				Log.d(CoreConfig.logTag, "dump() cursor is null");
				Log.d(CoreConfig.logTag, TAG + "dump() =====================================================");
				return;
			}

			// Reads fixed positions that follow the *_COLUMN_INDEX constants in RequestTables,
			// from a query with a null projection; the blob at position 14 is read but not
			// printed.
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int operationId = cursor.getInt(1);
				int requestType = cursor.getInt(2);
				int requestMode = cursor.getInt(3);
				String stringParam1 = cursor.getString(4);
				String stringParam2 = cursor.getString(5);
				String stringParam3 = cursor.getString(6);
				String stringParam4 = cursor.getString(7);
				String stringParam5 = cursor.getString(8);
				int integerParam1 = cursor.getInt(9);
				int integerParam2 = cursor.getInt(10);
				int integerParam3 = cursor.getInt(11);
				long longParam1 = cursor.getLong(12);
				long longParam2 = cursor.getLong(13);
				byte[] bundleParam = cursor.getBlob(14);
				int status = cursor.getInt(15);
				String responseValue = cursor.getString(16);
				int errorType = cursor.getInt(17);
				int retryPolicy = cursor.getInt(18);
				int retried = cursor.getInt(19);
				int created = cursor.getInt(20);
				int uploadedSize = cursor.getInt(21);

				StringBuilder b = new StringBuilder();
				b.append(TAG + "DUMP: ID             = " + id);
				b.append("DUMP: OPERATION_ID   = " + operationId);
				b.append("DUMP: REQUEST_TYPE   = " + requestType);
				b.append("DUMP: REQUEST_MODE   = " + requestMode);
				b.append("DUMP: STRING_PARAM1  = " + stringParam1);
				b.append("DUMP: STRING_PARAM2  = " + stringParam2);
				b.append("DUMP: STRING_PARAM3  = " + stringParam3);
				b.append("DUMP: STRING_PARAM4  = " + stringParam4);
				b.append("DUMP: STRING_PARAM5  = " + stringParam5);
				b.append("DUMP: INTEGER_PARAM1 = " + integerParam1);
				b.append("DUMP: INTEGER_PARAM2 = " + integerParam2);
				b.append("DUMP: INTEGER_PARAM3 = " + integerParam3);
				b.append("DUMP: LONG_PARAM1    = " + longParam1);
				b.append("DUMP: LONG_PARAM2    = " + longParam2);
				b.append("DUMP: STATUS         = " + status);
				b.append("DUMP: RESPONSE_VALUE = " + responseValue);
				b.append("DUMP: ERROR_TYPE     = " + errorType);
				b.append("DUMP: RETRY_POLICY   = " + retryPolicy);
				b.append("DUMP: RETRIED        = " + retried);
				b.append("DUMP: CREATED        = " + created);
				b.append("DUMP: UPLOADED_SIZE  = " + uploadedSize);

				Log.d(CoreConfig.logTag, b.toString());
				Log.d(CoreConfig.logTag, TAG + "dump() =====================================================");
			}

			// Counted after the loop; the cursor is closed only on this path, after logging.
			int count = cursor.getCount();
			Log.d(CoreConfig.logTag, TAG + "dump() number of requests = " + count);

			Log.d(CoreConfig.logTag, TAG + "dump() =====================================================");

			cursor.close();
		}
	}

	/**
	 * Maps row and table URIs alike to the table's CONTENT_URI, which insert uses to build the
	 * returned row URI.
	 */
	public Uri getContentUri(Uri uri) {

		switch (URL_MATCHER.match(uri)) {
			case REQUEST_DATA:
			case REQUEST_DATA_OPERATION_ID:
				return RequestTables.RequestData.CONTENT_URI;
			case FILECACHE:
			case FILECACHE_ID:
				return RequestTables.FileCache.CONTENT_URI;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	/**
	 * Used by insert's generic branch to pick the SQL table for a URI.
	 */
	public String getTableName(Uri uri) {
		switch (URL_MATCHER.match(uri)) {
			case REQUEST_DATA:
			case REQUEST_DATA_OPERATION_ID:
				return RequestTables.RequestData.DATABASE_TABLE;
			case FILECACHE:
			case FILECACHE_ID:
				return RequestTables.FileCache.DATABASE_TABLE;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}
}
