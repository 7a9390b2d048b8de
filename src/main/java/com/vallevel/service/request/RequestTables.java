package com.vallevel.service.request;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, creation SQL and URIs for the request provider's two tables.
 */
public class RequestTables {
	// --------------------------------------------------------------------------------------
	// CONSTANTS
	// --------------------------------------------------------------------------------------

	/**
	 * Constants used for the requests
	 */
	public static class RequestData implements BaseColumns {

		/**
		 * This name is the URI path segment only; the table itself is named by DATABASE_TABLE.
		 */
		public static final String TABLE_NAME = "request_data";

		/**
		 * The stored table is named after the provider id, "request", not after TABLE_NAME.
		 */
		public static final String DATABASE_TABLE = RequestProvider.PROVIDER_ID;

		public static final String OPERATION_ID = "_operation_id";

		public static final String REQUEST_TYPE = "_request_type";

		/** the request mode */
		public static final String REQUEST_MODE = "_request_mode";

		/** the transfer in progress size */
		public static final String TRANSFER_SIZE = "_transfer_size";

		/** the request uploaded size */
		public static final String UPLOADED_SIZE = "_uploaded_size";

		/** the request creation time */
		public static final String CREATED = "_created";

		public static final String REQUEST_FACTORY = "_request_factory";
		/** the request data general parameter String 1 */
		public static final String STRING_PARAM1 = "_string_param1";
		/** the request data general parameter String 2 */
		public static final String STRING_PARAM2 = "_string_param2";
		/** the request data general parameter String 3 */
		public static final String STRING_PARAM3 = "_string_param3";
		/** the request data general parameter String 4 */
		public static final String STRING_PARAM4 = "_string_param4";
		/** the request data general parameter String 5 */
		public static final String STRING_PARAM5 = "_string_param5";
		/** the request data general parameter Int 1 */
		public static final String INTEGER_PARAM1 = "_integer_param1";
		/** the request data general parameter Int 2 */
		public static final String INTEGER_PARAM2 = "_integer_param2";
		/** the request data general parameter Int 3 */
		public static final String INTEGER_PARAM3 = "_integer_param3";
		/** the request data general parameter Long 1 */
		public static final String LONG_PARAM1 = "_long_param1";
		/** the request data general parameter Long 2 */
		public static final String LONG_PARAM2 = "_long_param2";
		/** the request data general parameter bundle */
		public static final String BUNDLE_PARAM = "_bundle_param";
		/** the request data general status */
		public static final String STATUS = "_status";
		/** the request result value */
		public static final String RESPONSE_VALUE = "_response_value";
		/** the request data error code */
		public static final String ERROR_TYPE = "_error_type";
		/** the request retry policy */
		public static final String RETRY_POLICY = "_retry_policy";
		/** the request has been retried */
		public static final String RETRIED = "_retried";
		/** the request data parameter */
		public static final String REQUEST_DATA = "_request_data";

		/**
		 * the content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + RequestProvider.getProviderAuthorities() + "/" + RequestProvider.PROVIDER_ID + "/" + TABLE_NAME);
		/**
		 * IF NOT EXISTS lets the statement run again without error when the table already exists.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " (" + _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + OPERATION_ID + " INTEGER, " + REQUEST_TYPE + " INTEGER, " + REQUEST_MODE + " INTEGER, " + STRING_PARAM1
				+ " TEXT, " + STRING_PARAM2 + " TEXT, " + STRING_PARAM3 + " TEXT, " + STRING_PARAM4 + " TEXT, " + STRING_PARAM5 + " TEXT, " + INTEGER_PARAM1
				+ " INTEGER, " + INTEGER_PARAM2 + " INTEGER, " + INTEGER_PARAM3 + " INTEGER, " + LONG_PARAM1 + " INTEGER, " + LONG_PARAM2 + " INTEGER, "
				+ BUNDLE_PARAM + " BLOB, " + STATUS + " INTEGER, " + RESPONSE_VALUE + " TEXT, " + ERROR_TYPE + " INTEGER, " + CREATED + " INTEGER, "
				+ UPLOADED_SIZE + " INTEGER, " + REQUEST_FACTORY + " TEXT, " + RETRY_POLICY + " INTEGER, " + RETRIED + " INTEGER" + ");";

		/**
		 * These indexes match the order of PROJECTION, not the order of columns in the creation
		 * SQL, where created and uploaded size come before retry policy.
		 */
		public static final int ID_COLUMN_INDEX = 0;

		public static final int OPERATION_ID_COLUMN_INDEX = 1;

		public static final int REQUEST_TYPE_COLUMN_INDEX = 2;

		public static final int REQUEST_MODE_COLUMN_INDEX = 3;

		public static final int STRING_PARAM1_COLUMN_INDEX = 4;

		public static final int STRING_PARAM2_COLUMN_INDEX = 5;

		public static final int STRING_PARAM3_COLUMN_INDEX = 6;

		public static final int STRING_PARAM4_COLUMN_INDEX = 7;

		public static final int STRING_PARAM5_COLUMN_INDEX = 8;

		public static final int INTEGER_PARAM1_COLUMN_INDEX = 9;

		public static final int INTEGER_PARAM2_COLUMN_INDEX = 10;

		public static final int INTEGER_PARAM3_COLUMN_INDEX = 11;

		public static final int LONG_PARAM1_COLUMN_INDEX = 12;

		public static final int LONG_PARAM2_COLUMN_INDEX = 13;

		public static final int BUNDLE_PARAM_COLUMN_INDEX = 14;

		public static final int STATUS_COLUMN_INDEX = 15;

		public static final int RESPONSE_VALUE_COLUMN_INDEX = 16;

		public static final int ERROR_TYPE_COLUMN_INDEX = 17;

		public static final int RETRY_POLICY_COLUMN_INDEX = 18;

		public static final int RETRIED_COLUMN_INDEX = 19;

		public static final int CREATED_COLUMN_INDEX = 20;

		public static final int UPLOADED_SIZE_COLUMN_INDEX = 21;

		public static final int REQUEST_FACTORY_COLUMN_INDEX = 22;

		/**
		 * Null means request data queries come back with no ORDER BY unless the caller gives one.
		 */
		public final static String DEFAULT_SORT_ORDER = null;

		/**
		 * Names are qualified with the table so the projection still works when other tables are
		 * joined.
		 */
		public final static String[] PROJECTION = new String[] { DATABASE_TABLE + "." + _ID, DATABASE_TABLE + "." + OPERATION_ID, DATABASE_TABLE + "." + REQUEST_TYPE,
				DATABASE_TABLE + "." + REQUEST_MODE, DATABASE_TABLE + "." + STRING_PARAM1, DATABASE_TABLE + "." + STRING_PARAM2, DATABASE_TABLE + "." + STRING_PARAM3,
				DATABASE_TABLE + "." + STRING_PARAM4, DATABASE_TABLE + "." + STRING_PARAM5, DATABASE_TABLE + "." + INTEGER_PARAM1, DATABASE_TABLE + "." + INTEGER_PARAM2,
				DATABASE_TABLE + "." + INTEGER_PARAM3, DATABASE_TABLE + "." + LONG_PARAM1, DATABASE_TABLE + "." + LONG_PARAM2, DATABASE_TABLE + "." + BUNDLE_PARAM,
				DATABASE_TABLE + "." + STATUS, DATABASE_TABLE + "." + RESPONSE_VALUE, DATABASE_TABLE + "." + ERROR_TYPE, DATABASE_TABLE + "." + RETRY_POLICY,
				DATABASE_TABLE + "." + RETRIED, DATABASE_TABLE + "." + CREATED, DATABASE_TABLE + "." + UPLOADED_SIZE, DATABASE_TABLE + "." + REQUEST_FACTORY };
	}

	/**
	 * constants used for filecache
	 */
	public static final class FileCache implements BaseColumns {

		public static final String DATABASE_TABLE = "filecache";

		/** name of the url column */
		public static final String URL = "_url";
		/** name of the guid column */
		public static final String GUID = "_guid";

		/** guid file status = doesnt exist */
		public static final int STATUS_NOT_EXIST = 0;
		/** guid file status = pending */
		public static final int STATUS_PENDING = 1;
		/** guid file status = downloaded */
		public static final int STATUS_DOWNLOADED = 2;
		/**
		 * name of the status column
		 */
		public static final String STATUS = "_status";

		/**
		 * Values stored in the type column; rows without a type get -1 from the column default.
		 */
		public static final int TYPE_THUMBNAIL = 0;
		public static final int TYPE_PREVIEW = 1;
		public static final int TYPE_NOT_APPLICABLE = -1;
		public static final String TYPE = "_type";
		/**
		 * Added in version 5; the upgrade gives it a default of -1, while a freshly created table
		 * has no default.
		 */
		public static final String TYPE_SIZE = "_typeSize";

		/** preview path */
		public static final String DATA = "_data";
		public static final String LAST_ACCESS_DATE = "_last_access_date";

		/**
		 * the content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + RequestProvider.getProviderAuthorities() + "/" + RequestProvider.PROVIDER_ID + "/"
				+ DATABASE_TABLE);
		/**
		 * The id has no AUTOINCREMENT, so ids of deleted rows can be reused.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY, " + URL + " TEXT, " + GUID
				+ " TEXT, " + STATUS + " INTEGER, " + TYPE + " INTEGER default '" + TYPE_NOT_APPLICABLE + "', " + TYPE_SIZE + " INTEGER, " + DATA + " TEXT, "
				+ LAST_ACCESS_DATE + " INTEGER);";

		/**
		 * An empty string sort order is treated as empty by query, so the caller's order or none
		 * is used.
		 */
		public static final String DEFAULT_SORT_ORDER = "";

	}
}
