package com.vallevel.service.impl;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.ServiceParserConfig;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public abstract class BAbstractDatabaseComponent implements IDatabaseComponent 
{
	private static final String TAG = "BAbstractDatabaseComponent - ";
	private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
	
	public static final String PREFS_COREDB_NAME				= "coredb";
	public static final String PARAMETER_NOTIFY 	            = "notify";
	public static final String PARAMETER_MODIFIED				= "modified";
	
	/** Column value types used by the bulk insert **/
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_NULL = 1;
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_STRING = 3;
	private static final int TYPE_LONG = 4;
	
	/** Url descriptor given by the System **/
	static private String 		PROVIDER_AUTHORITIES = "";
	
	/** Id of the table associated of each database Component reference **/
	protected int[] _databaseId;
	
	/** The Database opener helper **/
	protected SQLiteOpenHelper _openHelper;
	
	/** The Application Context **/
	protected Context _context;
	
	/** Url matcher **/
	protected UriMatcher _urlMatcher;
	
	/**
	 * 	static final method to init the content Provider Url
	 */
	public static final void initProviderAuthorities(Context c)
	{
		if ( c != null )
		{
			PROVIDER_AUTHORITIES = c.getPackageName() + ".sync.core.provider";
		}
	}

	/**
	 * @return the content provider authority
	 */
	public static final String getProviderAuthorities() 
	{
		return PROVIDER_AUTHORITIES;
	}
	
	/**
	 * Returns the {@link Uri} for the specified table.
	 * 
	 * @param providerId
	 *            Provides the provider id.
	 * @param tableHandle
	 *            Provides the table name.
	 */
	public static Uri getContentUri(String providerId, String tableHandle) 
	{
	    return Uri.parse("content://" + getProviderAuthorities() + "/" + providerId + "/" + tableHandle);
	} 
	
	/**
	 * Get the table handles for this IDatabaseComponent. The default implementation 
	 * returns null. You must override this method in your concrete implementation.
	 * 
	 * @return the array of table name
	 */
	protected  String[] getTables()
	{
		return null;
	}
	 
	/**
	 * Get the default order for a table. The default implementation return an empty String.
	 * 
	 * @param table the table name
	 * 
	 * @return the default string for a table
	 */
	protected  String getDefaultOrder(String table)
	{
		return "";
	}
	
	/** 
	 * Open the content provider. This function initialize the privates fields 
	 * of the abstract class.
	 * 
	 * @param c	the application Context
	 * 
	 * @param sqliteopenhelper current database
	 */
	@Override
	public void open(Context c, SQLiteOpenHelper sqliteopenhelper) 
	{
		_openHelper	= sqliteopenhelper;
		_context  	= c;
		_urlMatcher 	= new UriMatcher(UriMatcher.NO_MATCH);
		initUrlMatcher();
	}
	
	/**
	 * the method match the couple (tableHandle,&operation) with an integer.
	 */
	protected void initUrlMatcher()
	{
		int count=0; 
		String[] table = getTables();
		if ( table != null )
		{
			// Each table takes two consecutive match codes: 2n for the collection URI and 2n+1 for
			// the single-row URI ending in a numeric id. For example, the third table gets codes 4
			// and 5.
			_databaseId = new int[(table.length * 2)];
			for (String tableHandle : table)
			{
				//provider/tablehandler
				_urlMatcher.addURI(getProviderAuthorities(), getProviderId() + "/" + tableHandle, count);
				
				//provider/tablehandler/contactid
				_urlMatcher.addURI(getProviderAuthorities(), getProviderId() + "/" + tableHandle + "/#", count+1);
				
				count +=2;
			}
		}
	}
	
	/**
	 * return the table identifier associated for the specified match
	 * @param match the match value
	 */
	protected String getTable(int match)
	{
		String[] table = getTables();
		// This reverses the pairing made in initUrlMatcher: codes 4 and 5 both give index 2. If
		// the matcher returns UriMatcher.NO_MATCH (-1), then -1/2 is 0 in Java, so the first table
		// is returned unless the caller rejects negative matches first.
		int index = match/2;
		if (table == null)
		{
			throw new IllegalArgumentException("You must implement getTable in your Database provider : " + this.getClass().getName());
		}
		return (index < table.length)?table[index]:null;
	}
	
	/**
	 * return true if the match is for a row id uri
	 * @param match the match value
	 */
	protected boolean isId(int match)
	{
		// Integer division drops the low bit, so this is true only for odd match codes, which are
		// the single-row URIs.
		int i = (match/2) * 2;
		if (i != match)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Return the content type of the url by reading the url table provider/tablehandler or 
	 * provider/tablehandler/contactid
	 */
	@Override
	public String getType(Uri uri) 
	{
		int	match	= _urlMatcher.match(uri);
		String table = getTable(match);
		if (table == null) 
		{
		    throw new IllegalArgumentException("Unknown URL " + uri);
		}

		if (isId(match))
		{
			return "vnd.onmobile.core.cursor.item/vnd.onmobile.core." + table;
		}
		else
		{
			return "vnd.onmobile.core.cursor.dir/vnd.onmobile.core." + table;
		}
	}
	
	
	/**
	 * Delete useless row 
	 * Send a notification to the content observer if the parameters {@link #PARAMETER_NOTIFY} 
	 * is not specified or equal to "true"
	 * @see IDatabaseComponent#delete(Uri, String, String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		int 	match	= _urlMatcher.match(uri);
		String table = getTable(match);
		if (match < 0 || table == null) 
		{
		    throw new IllegalArgumentException("Unknown URL " + uri);
		}
		SQLiteDatabase sqlitequery = _openHelper.getWritableDatabase();
		int rowEffectd		= 0;
		if (isId(match)) 
		{
		    String segment = uri.getLastPathSegment();
		    rowEffectd	= sqlitequery.delete(table, "_id=" + segment
	                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
		    // After a single-row delete, the notification goes to the table URI rather than the
		    // row URI. Because the rebuilt URI has no query string, the notify parameter of the
		    // caller's URI is ignored here.
		    uri = getContentUri(getProviderId(), table);
		} 
		else 
		{
		    rowEffectd = sqlitequery.delete(table, selection, selectionArgs);
		}
		
		sendNotify(uri);
		
		return rowEffectd;
	}

	/**
	 *	Does nothing by default
	 */
	public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	
	/**
	 * @return The ApplicationContext 
	 */
	protected Context getContext()
	{
		return _context;
	}
	
	
	/**
	 * Check if the parameter {@link BAbstractDatabaseComponent#PARAMETER_NOTIFY} is defined,
	 * if not or if the value is equal to "true" then send a notification to the contentObserver.
	 * 
	 * @param uri	the uri that the notification will be send
	 */
	protected void sendNotify(Uri uri) 
	{
		if ( uri != null )
		{
			final String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
		    
			// A missing parameter counts as "true", so only an explicit notify=false suppresses
			// the notification.
			if (notify == null || "true".equals(notify)) 
			{
				_context.getContentResolver().notifyChange(uri, null);
		    }
		}
	}
	
	/**
	 * @see Helper method to set URI should notify or not
	 * @param withNotify true if the notification is enabled
	 * @return modified Uri with new value of PARAMETER_NOTIFY
	 */
	public static Uri appendNotification(Uri uri, boolean withNotify) 
	{
	    return appendUriParameter(uri, PARAMETER_NOTIFY, withNotify);
	}
	 
	 
	/**
	 * @see Helper method to set URI should set the modified or not
	 * @param withUpdateModified true if the modified flag is set
	 * @return modified Uri with new value of PARAMETER_MODIFIED
	 */
	public static Uri appendModified(Uri uri, boolean withUpdateModified) 
	{
	    return appendUriParameter(uri, PARAMETER_MODIFIED, withUpdateModified);
	}
	
	/**
	 * Helper method that appends a boolean parameter to a Uri.
	 * @param uri	the Uri based
	 * @param parameter the key of the parameter
	 * @param value the new value of the parameter
	 * @return modified Uri, or null if the uri is null
	 */
	protected static Uri appendUriParameter(Uri uri, String parameter, boolean value)
	{
		Uri returnUri = null;
		if ( uri != null )
		{
			Uri.Builder builder = uri.buildUpon();
	
		    if (value) 
		    {
		    	builder.appendQueryParameter(parameter, "true");
		    } 
		    else 
		    {
		    	builder.appendQueryParameter(parameter, "false");
		    }
		    
		    returnUri = builder.build();
		}
		return returnUri;
	}

	/**
	 * @see IDatabaseComponent#insert(Uri, ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) 
	{
		int match = _urlMatcher.match(uri);
		String table = getTable(match);
		if (table == null || isId(match)) 
		{
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// The values are copied so that the caller's ContentValues is never modified by the
		// insert.
		ContentValues values = initialValues != null ? new ContentValues(initialValues)
		                : new ContentValues();
		// The table name is passed as the null-column hack, so empty values still produce a valid
		// INSERT.
		long rowID = this._openHelper.getWritableDatabase().insert(table, table,values);
		// insert returns -1 on failure. Any rowID of 0 or below ends in the SQLException below
		// instead of a null Uri.
		Uri newUri = (rowID > 0)?getContentUri(getProviderId(), table):null;
		if ( rowID > 0 && newUri != null )
		{
			sendNotify(newUri);
		    	return Uri.withAppendedPath(newUri, Long.toString(rowID));
		}
		throw new SQLException("Failed to insert row into " + uri);
	}
	
	/**
	 * @see IDatabaseComponent#query(android.net.Uri, String[], String, String[], String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) 
	{
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		int match = _urlMatcher.match(uri);
		// Negative matches are rejected here because getTable would otherwise map -1 to the first
		// table.
		if ( match < 0)
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag, TAG + "query, bad matching, match = " + match);
			}
			throw new IllegalArgumentException("Unknown URL " + uri );
		}
		
		String table = getTable(match);

		if (table == null) 
		{
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		if (isId(match)) 
		{
			query.setTables(table);			
			// The row id comes from the last path segment. The "/#" pattern has already limited it
			// to digits.
			query.appendWhere("_id=" + uri.getLastPathSegment());
		} 
		else 
		{
			query.setTables(table);
		}
		
		if (TextUtils.isEmpty(sortOrder))
		{
			sortOrder = getDefaultOrder(table);
		}
		
		Cursor c =  query.query(this._openHelper.getReadableDatabase(),	projection, where, whereArgs, null, null, sortOrder);
		
		if ( c != null )
		{
			// Observers of this cursor are tied to the exact URI queried, including any row id or
			// query parameters.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * @see IDatabaseComponent#update(Uri, ContentValues, String, String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) 
	{
		int 	match	= _urlMatcher.match(uri);
		String table = getTable(match);
		if (match < 0 || table == null) 
		{
		    throw new IllegalArgumentException("Unknown URL " + uri);
		}
		SQLiteDatabase sqlitequery = _openHelper.getWritableDatabase();
		int rowEffectd		= 0;
		if (isId(match)) 
		{
		    String segment = uri.getLastPathSegment();
		    rowEffectd	= sqlitequery.update(table, values, "_id=" + segment
	                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
		} 
		else 
		{
		    rowEffectd = sqlitequery.update(table, values, where, whereArgs);
		    // A collection update notifies directly and then again through sendNotify. When
		    // notify=false is set, this direct call still fires.
		    getContext().getContentResolver().notifyChange(uri, null);
		}
		
		sendNotify(uri);
		return rowEffectd;
	}

    /**
     * Inserts the rows through an InsertHelper, binding each column by the type
     * of its first non-null value.
     */
    public int bulkInsert(Uri uri, ContentValues[] values, String tableName) 
    {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        final DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db,
                tableName);
        
        // Column names and order come from the first row only. Keys that appear only in later rows
        // are never bound, and an empty array throws here.
        int[] columnIdx = new int[values[0].size()];
        Object colValue;
        int[] types = new int[columnIdx.length];
        int index = 0;
        int columnIndex = 0;
        Set<Map.Entry<String, Object>> st = values[0].valueSet();
        String[] names = new String[columnIdx.length];
        for(Map.Entry<String, Object> e : st) 
        {
            columnIdx[index] = inserter.getColumnIndex(e.getKey());
            colValue = e.getValue();
            names[index] = e.getKey();
            // A column's bind type is fixed by the first row's value class. A null in the first
            // row leaves the type to be chosen by the first non-null value in a later row.
            if(colValue != null) 
            {
                Class c = colValue.getClass();
                if(c == String.class) 
                {
                    types[index] = TYPE_STRING;
                } 
                else if(c == Integer.class) 
                {
                    types[index] = TYPE_INTEGER;
                } 
                else if(c == Long.class) 
                {
                    types[index] = TYPE_LONG;
                }
            } 
            else 
            {
                types[index] = TYPE_UNKNOWN;
            }
            index++;
        }
        int ret = 0, j = 0, k = 0;
        for (int i = 0; i < values.length; i++) 
        {
            inserter.prepareForInsert();
            for(j = 0; j < names.length; j++) 
            {
                colValue = values[i].get(names[j]);
                columnIndex = columnIdx[j];
                // Null values, and absent keys, bind NULL whatever the column type.
                if(colValue == null) 
                {
                    inserter.bindNull(columnIndex);
                } 
                else 
                {
                    // Once a type is chosen it stays for every later row. A value whose class does
                    // not fit that type is bound by its own class instead.
                    if(types[j] == TYPE_UNKNOWN) 
                    {
                        Class c = colValue.getClass();
                        if(c == String.class) 
                        {
                            types[j] = TYPE_STRING;
                        } 
                        else if(c == Integer.class) 
                        {
                            types[j] = TYPE_INTEGER;
                        } 
                        else if(c == Long.class) 
                        {
                            types[j] = TYPE_LONG;
                        }
                    }
                    if (!(colValue instanceof String && types[j] == TYPE_STRING)
                            && !(colValue instanceof Integer && types[j] == TYPE_INTEGER)
                            && !(colValue instanceof Long && types[j] == TYPE_LONG))
                    {
                        bindValue(inserter, columnIndex, colValue);
                        continue;
                    }
                    switch(types[j]) 
                    {
                    case TYPE_INTEGER: 
                    {
                        k = (Integer) colValue;
                        inserter.bind(columnIndex, k);
                    }
                    break;
                    
                    case TYPE_STRING: 
                    {
                        inserter.bind(columnIndex, (String) colValue);
                    }
                    break;
                    
                    case TYPE_LONG: 
                    {
                        long l = (Long) colValue;
                        inserter.bind(columnIndex, l);
                    }
                    break;
                    
                    }
                }
            }
            // Each row is counted as inserted whether or not execute succeeds. This path opens no
            // transaction of its own.
            inserter.execute();
            ret++;
        }
        inserter.close();
        return ret;
    }

    private static void bindValue(DatabaseUtils.InsertHelper inserter, int columnIndex, Object value)
    {
        if (value instanceof String) inserter.bind(columnIndex, (String) value);
        else if (value instanceof Integer || value instanceof Short || value instanceof Byte) inserter.bind(columnIndex, ((Number) value).intValue());
        else if (value instanceof Long) inserter.bind(columnIndex, ((Long) value).longValue());
        else if (value instanceof Float) inserter.bind(columnIndex, ((Float) value).floatValue());
        else if (value instanceof Double) inserter.bind(columnIndex, ((Double) value).doubleValue());
        else if (value instanceof Boolean) inserter.bind(columnIndex, ((Boolean) value).booleanValue());
        else if (value instanceof byte[]) inserter.bind(columnIndex, (byte[]) value);
        else inserter.bind(columnIndex, value.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.service.IDatabaseComponent#onOpen(android.database.sqlite
     * .SQLiteDatabase, com.vallevel.service.ServiceParserConfig.TDatabaseComponentClass,
     * boolean)
     */
    @Override
    public void onOpen(SQLiteDatabase db, ServiceParserConfig.TDatabaseComponentClass dc, boolean userdatacleared) 
    {
    	int oldVersion = -1;
    	final int newVersion = getProviderVersion(); 
    	if ( dc != null )
    	{
	        String dcClass = null;
	        // The preference key for the stored schema version is the alias when one is set,
	        // otherwise the class name.
	        if ( dc._alias != null )
	        {
	        	dcClass = dc._alias;
	        }
	        else
	        {
	        	dcClass = dc._class;
	        }
	        // When user data has been cleared, the stored version is ignored, so the component is
	        // always treated as new.
	        if ( !userdatacleared )
	        {
	        	oldVersion = getPrefInt(_context, PREFS_COREDB_NAME, dcClass, -1);
	        }
	        if (LOCAL_DEBUG)
		    {
		        Log.d(CoreConfig.logTag, TAG + "onCreate, providerId = " + getProviderId() + ", last version = " + oldVersion
	                    + ", new version = " + newVersion);	
		    }
		        
	        if (newVersion > oldVersion)
	        {
	        	// With no stored version (-1) or a version of 0 or below, the tables are created
	        	// instead of upgraded. An equal or lower newVersion does nothing.
	        	if (oldVersion <= 0)
	            {
	        		onCreate(db);
	        	}
	        	else
	        	{
	        		onUpgrade(db, oldVersion, newVersion);
	        	}
	            
	            // The new version is saved only after onCreate or onUpgrade returns. If one of
	            // them throws, it runs again on the next open.
	            setPrefInt(_context, PREFS_COREDB_NAME, dcClass, newVersion);
	        }
	        else if(LOCAL_DEBUG)
	        {
	        	Log.i(CoreConfig.logTag, "Same version for the providerid : " + getProviderId());
	        }
    	}
    	else
    	{
    		Log.e(CoreConfig.logTag, "No version for the providerid : " + getProviderId());
    	}
    }
    
    private int getPrefInt(Context context, String prefName, String leg, int defaultValue) 
    {
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getInt(leg, defaultValue);
    }
    
    private synchronized void setPrefInt(Context context, String prefName, String leg, int val) 
    {
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(leg, val);
        editor.apply();
    }

    @Override
    public ContentProviderResult[] applyBatch(ContentProvider cp, ArrayList<ContentProviderOperation> operations) 
    {
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        db.beginTransaction();
        try 
        {
            int i = 0;
            for (ContentProviderOperation operation : operations) 
            {
                // The back-reference index is the count of operations applied so far, because ++i
                // runs before the call. The results array is passed so later operations can read
                // earlier results.
                results[i] = operation.apply(cp, results, ++i);
            }
            db.setTransactionSuccessful();
        } 
        catch (OperationApplicationException ex) 
        {
            Log.e(CoreConfig.logTag, TAG + "batch failed: " + ex.getLocalizedMessage());
            throw new IllegalStateException("Batch failed", ex);
        } 
        finally 
        {
            db.endTransaction();
        }
        return results;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.service.IDatabaseComponent#bulkInsert(android.net.Uri,
     * android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) 
    {
        int match = _urlMatcher.match(uri);
        String table = getTable(match);
        if (match < 0 || table == null) 
        {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        db.beginTransaction();
        try 
        {
            for (ContentValues v : values) 
            {
                // insertOrThrow aborts the loop on the first failing row. Without
                // setTransactionSuccessful, endTransaction then rolls back every row inserted so
                // far.
                long id = db.insertOrThrow(table, null, v);
                if (id <= 0) 
                {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
            // The notification is sent before the transaction is committed in the finally block.
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        } 
        finally 
        {
            db.endTransaction();
        }
    }

}
