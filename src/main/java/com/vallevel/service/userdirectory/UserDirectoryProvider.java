/*
 * Stores user directory data in four SQLite tables and serves them through content-provider calls.
 * Each call matches its URI against the static uriMatcher. Codes 1 to 4 pick users, services,
 * deviceagents or storage, and any other URI throws IllegalArgumentException. onCreate builds the
 * schema and onUpgrade migrates older databases step by step. Only inserts into users send a
 * change notification.
 */
package com.vallevel.service.userdirectory;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

public class UserDirectoryProvider extends BAbstractDatabaseComponent {

	private static boolean localDebug = UserDirectoryManager.LOCAL_DEBUG;
	/**
	 * Maps the four table paths to codes 1 to 4. It is built once in the static block at the end
	 * of the class and shared by all instances.
	 */
	private static final UriMatcher uriMatcher;

	@Override
	public String getProviderId() {
		return "userdirectory";
	}

	@Override
	public int getProviderVersion() {
		// Schema version; the steps in onUpgrade lead up to version 10.
		return 10;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call onCreate again, so only dropped or missing tables are
		// recreated and existing ones stay intact.
		db.execSQL("create table IF NOT EXISTS users (_id INTEGER PRIMARY KEY, blacklisted INTEGER, classofservice INTEGER, featuretype INTEGER, syncstatus INTEGER, userclassstatus INTEGER, userstatus STRING, devicekey STRING, email STRING, etag STRING, firstname STRING, middlename STRING, lastname STRING, locate STRING, etagdeviceagentlist STRING, authenticationstate INTEGER);");

		db.execSQL("create table IF NOT EXISTS deviceagents (_id INTEGER PRIMARY KEY, label STRING, deviceid STRING, appid STRING, devicetype STRING, addresstoken STRING, addresstokenstatus STRING, addressmsisdn STRING, addressmsisdnstatus STRING, addresspreference STRING, physicaldeviceuri STRING, etag STRING, currentdevice INTEGER, lastsyncdate STRING, iconurl STRING);");

		db.execSQL("create table IF NOT EXISTS services (_id INTEGER PRIMARY KEY, servicestatus STRING, servicetype STRING, uri STRING, etag STRING, datauri STRING);");
		
		db.execSQL("create table IF NOT EXISTS storage (_id INTEGER PRIMARY KEY, type INTEGER,availablespace INTEGER, occupiedspace INTEGER, number INTEGER);");
	}

	/**
	 * Steps run in sequence, each bumping oldVersion, so an old database passes through every
	 * later step it still needs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Example: a version 3 database gets etag on deviceagents and becomes 4. Users is then
		// dropped and recreated at 4, 5 and 6, and the version jumps to 10, so the remaining steps
		// are skipped.
		if (oldVersion == 3) {
			db.execSQL("ALTER TABLE deviceagents ADD COLUMN etag TEXT");
			oldVersion++;
		}

		if (oldVersion == 4) {
			db.execSQL("DROP TABLE IF EXISTS users");
			onCreate(db);
			oldVersion++;
		}

		if (oldVersion == 5) {
			db.execSQL("DROP TABLE IF EXISTS users");
			onCreate(db);
			oldVersion++;
		}
		if (oldVersion == 6) {
			db.execSQL("DROP TABLE IF EXISTS users");
			onCreate(db);
			// The recreated users table already has the columns that steps 7 to 9 add.
			oldVersion = 10;
		}
		if (oldVersion == 7) {
			db.execSQL("ALTER TABLE users ADD COLUMN authenticationstate TEXT");
			oldVersion++;
		}
		if (oldVersion == 8) {
			// At version 8, onCreate adds any table that is missing; existing tables are
			// untouched.
			onCreate(db);
			oldVersion++;
		}
		// The last step does not bump oldVersion because no step follows it.
		if (oldVersion == 9) {
			db.execSQL("ALTER TABLE users ADD COLUMN middlename TEXT");
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {

		case 1:
			qb.setTables("users");
			break;

		case 2:
			qb.setTables("services");
			break;

		case 3:
			qb.setTables("deviceagents");
			break;
			
		case 4:
			qb.setTables("storage");
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		String orderBy;
		// A null or empty sortOrder becomes an empty string, so the query runs with no ORDER BY
		// clause.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "";
		} else {
			orderBy = sortOrder;
		}

		// A readable database is enough for a query. The returned cursor stays open for the caller
		// to close.
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor c = qb.query(
				db, projection, selection, selectionArgs, null, null, orderBy);

		return c;
	}

	@Override
	public Uri insert(final Uri initialValues, final ContentValues contentValues) {
		ContentValues values;
		boolean needUpdateUser = false;
		long rowId;
		Uri insertUri;
				// Make a copy
		if (contentValues != null) {
			// Copying leaves the caller's ContentValues unchanged; a null argument inserts a row
			// with no supplied values.
			values = new ContentValues(contentValues);
		} else {
			values = new ContentValues();
		}

		// Uses the same code mapping as query: 1 users, 2 services, 3 deviceagents, 4 storage.
		if (uriMatcher.match(initialValues) == 1) {
			rowId = _openHelper.getWritableDatabase().insert("users", "users", values);
			insertUri = UserDirectoryTables.User.CONTENT_URI;
			needUpdateUser = true;

		} else if (uriMatcher.match(initialValues) == 2) {
			rowId = _openHelper.getWritableDatabase().insert("services", "services", values);
			insertUri = UserDirectoryTables.Services.CONTENT_URI;

		} else if (uriMatcher.match(initialValues) == 3) {
			rowId = _openHelper.getWritableDatabase().insert("deviceagents", "deviceagents", values);
			insertUri = UserDirectoryTables.DeviceAgents.CONTENT_URI;
			
		} else if (uriMatcher.match(initialValues) == 4) {
			rowId = _openHelper.getWritableDatabase().insert("storage", "storage", values);
			insertUri = UserDirectoryTables.Storage.CONTENT_URI;

		} else {
			throw new IllegalArgumentException("Unknown URL " + initialValues);
		}

		// SQLiteDatabase.insert returns -1 on failure. Only a positive row id yields a URI, for
		// example row 7 gives .../userdirectory/users/7; anything else throws SQLException.
		if (rowId > 0) {
			Uri uri = Uri.withAppendedPath(insertUri, Long.toString(rowId));
			// Only new user rows notify observers, using the row's URI; inserts into the other
			// tables are silent.
			if (needUpdateUser) {
				getContext().getContentResolver().notifyChange(uri, null);
			}

			return uri;
		}

		throw new SQLException("Failed to insert row into " + initialValues);
	}

	@Override
	public int delete(final Uri uri, final String where, final String[] whereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;

		// Returns the number of rows removed; a null where clause deletes every row of the matched
		// table.
		switch (uriMatcher.match(uri)) {

		case 1:
			count = db.delete("users", where, whereArgs);
			break;

		case 2:
			count = db.delete("services", where, whereArgs);
			break;

		case 3:
			count = db.delete("deviceagents", where, whereArgs);
			break;
			
		case 4:
			count = db.delete("storage", where, whereArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		return count;
	}

	@Override
	public int update(final Uri uri, final ContentValues contentValues, final String where,
			final String[] whereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		// Returns the number of rows changed; contentValues goes to the database without being
		// copied.
		switch (uriMatcher.match(uri)) {

		case 1:
			count = db.update("users", contentValues, where, whereArgs);
			break;

		case 2:
			count = db.update("services", contentValues, where, whereArgs);
			break;

		case 3:
			count = db.update("deviceagents", contentValues, where, whereArgs);
			break;

		case 4:
			count = db.update("storage", contentValues, where, whereArgs);
			break;
		
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		return count;
	}

	@Override
	public String getType(final Uri uri) {
		// Only directory types are returned. The matcher has no per-row patterns, so a URI with an
		// appended row id throws here.
		switch (uriMatcher.match(uri)) {

		case 1:
			return "vnd.sample.cursor.dir/vnd.samplesync.users";

		case 2:
			return "vnd.sample.cursor.dir/vnd.samplesync.services";

		case 3:
			return "vnd.sample.cursor.dir/vnd.samplesync.deviceagents";
			
		case 4:
			return "vnd.sample.cursor.dir/vnd.samplesync.storage";
			
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	static {
		// NO_MATCH makes match return -1 for unregistered URIs, which each switch sends to its
		// default branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(BAbstractDatabaseComponent.getProviderAuthorities(),
				"userdirectory/users", 1);
		uriMatcher.addURI(BAbstractDatabaseComponent.getProviderAuthorities(),
				"userdirectory/services", 2);
		uriMatcher.addURI(BAbstractDatabaseComponent.getProviderAuthorities(),
				"userdirectory/deviceagents", 3);
		uriMatcher.addURI(BAbstractDatabaseComponent.getProviderAuthorities(),
				"userdirectory/storage", 4);
	}
}
