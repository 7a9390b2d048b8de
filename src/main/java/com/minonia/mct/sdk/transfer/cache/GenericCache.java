package com.minonia.mct.sdk.transfer.cache;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.minonia.mct.sdk.Mct;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GenericCache 
{

	/* Singleton instance*/
	private static GenericCache instance = null;
	
	/**
	 * This reads the Mct singleton when the instance is built, so Mct must already be set up
	 * before the first getInstance call.
	 */
	final Log log = Mct.getInstance().getLog();
	
	/* SQLiteOpenHelper used to help obtain database for access*/
	private final GenericCacheDb db;

	/**
	 * @return GenericCache instance
	 */
	public static GenericCache getInstance() 
	{
		// The lazy creation is not synchronized, unlike the data methods below.
		if (instance == null) instance = new GenericCache();
		
		return instance;
	}
    
	/**
	 * Private consructor
	 */
	private GenericCache() 
	{
		db = new GenericCacheDb(Mct.getInstance().getContext());
	}
	
	/**
	 * Cache multiple data object
	 * 
	 * @param theDataTypes
	 * @param theDataIds
	 * @param theData
	 */
    public final synchronized void storeAll(int[] theDataTypes, String[] theDataIds, byte[][] theData) {

    	log.debug("GenericCache", "store(multi) starts");
    	long theStartTime = System.currentTimeMillis();

        SQLiteDatabase theDatabase = null;
        
        try {        	
            // Open the database
        	theDatabase = this.openDatabase(true);

            // Begin the transaction
            theDatabase.beginTransaction();
            try {
                
            	// The type and id arrays must be at least this long. A shorter array throws an
            	// exception that is not an SQLException, so the batch rolls back and the exception
            	// propagates.
            	int theCount = theData.length;
            	for (int i = 0; i < theCount; i++) {
            		
            		log.debug("GenericCache", "Executing insert %d of %d", (i+1), theCount);
                    
            		// Compile the query statement - Note use the provided data type (not the object's data type)
            		int theDataType = theDataTypes[i];
            		String theDataId = theDataIds[i];
            		byte[] theDataBlock = theData[i];
            		log.debug("GenericCache", "Compiling insert (dataType=%d, dataId=%s, data)", theDataType, theDataId);
                    // A statement is compiled and closed once per row.
                    SQLiteStatement theStatement = theDatabase.compileStatement("insert into generic_cache (data_type, data_id, data) values (?,?,?)");
                    
                    // Bind the values
                    log.debug("GenericCache", "Binding params to insert (dataType=%d, dataId=%s, data)", theDataType, theDataId);
                    theStatement.bindLong(1, theDataType); 	/* type*/
                    // Binding a null id throws IllegalArgumentException.
                    theStatement.bindString(2, theDataId);	/* id*/
                    theStatement.bindBlob(3, theDataBlock);	/* object*/
                    
                    // Run the query - We only care that it was successful.
                    long theRowId = theStatement.executeInsert();
                    // A failed insert is only logged, and the rest of the batch is still
                    // committed.
                    if (theRowId < 0) {
                		log.debug("GenericCache", "Invalid insert return value for (dataType=%d, dataId=%s, data)", theDataType, theDataId);
                    }
                    
                    // Clear the params
                    theStatement.clearBindings();
                    
                    // Release the statement
                    theStatement.close();
                }
            	
                // Commit the transaction
                theDatabase.setTransactionSuccessful();
            
            } catch (SQLException e) {
            	
            } finally {
            	// An SQLException skips setTransactionSuccessful, so the whole batch rolls back
            	// and is ignored without a trace. No row from this call is stored.
            	theDatabase.endTransaction();	
            }
            
        } finally {        	

        	/* Close the database*/
        	if (theDatabase != null) {
        		// Every call closes the database, and the next call reopens it.
        		theDatabase.close();
        	}
        }
        
        // Record the total processing time
        long theProcessingTime = System.currentTimeMillis() - theStartTime;
    	log.debug("GenericCache", "store(multi) took %d ms", theProcessingTime);
    }
    
	/**
	 * Delete cached data matching given parameters
	 * 
	 * @param dataType
	 * @param dataId
	 * @return number of deleted rows
	 */
	public final synchronized int delete(int dataType, String dataId) 
	{
		log.debug("GenericCache", "delete starts");
		long theStart = System.currentTimeMillis();
		
	    SQLiteDatabase database = null;
	    int theResult = 0;

	    try {

	    	// Open the database
	    	database = openDatabase(true);

			WhereData whereData = new WhereData(this, dataType, dataId);

			// Run the query
			theResult = database.delete("generic_cache", 
					TextUtils.isEmpty(whereData.selection) ? "1" : whereData.selection, whereData.selectionArgs);

		}  catch (SQLException e) {
			/* Errors are ignored, no rows are reported as deleted*/
		}  finally {
			if (database != null) {
				database.close();
			}
		}

	    // Record the total processing time
	    long theProcessingTime = System.currentTimeMillis() - theStart;
		log.debug("GenericCache", "delete took %d ms", theProcessingTime);
		
	    return theResult;
	}

	/**
	 * Retrieve cached data objects from database
	 * 
	 * @param dataType
	 * @param dataId
	 * @param processor
	 * @return int record count
	 */
	public final synchronized int read(int dataType, String dataId, DataProcessor<?> processor) 
	{
		log.debug("GenericCache", "read starts");
		long theStart = System.currentTimeMillis();

		Cursor cursor = null;
		SQLiteDatabase database = null;
		int count = 0;

		try 
		{
			// Open the database
			database = openDatabase(false);
			
			// Retrieve the records
			WhereData whereData = new WhereData(this, dataType, dataId);
			// Rows are handed to the processor in order of data type, then id.
			cursor = database.query("generic_cache", 
					GenericCacheDb.CacheTableColumns.READ_COLUMNS, whereData.selection, whereData.selectionArgs, null, null, 
					"data_type, data_id");
			
			// Loop through and process the records
			boolean theProcessFlag = true;
			// Reading stops once the processor returns false, and that row is not counted. For
			// example, if a processor accepts three rows and then returns false, the result is 3.
			while (theProcessFlag && cursor.moveToNext()) {
				int theType;
				String theId;
				byte[] theData;
				try {
					theType = (int)cursor.getLong(0);
					theId = cursor.getString(1);
					theData = cursor.getBlob(2);
				} catch (Exception e) {
					// Read errors are turned into SQLException so the catch below returns the
					// count reached so far.
					throw new SQLException("Column value could not be read");
				}
				theProcessFlag = processor.process(theType, theId, theData);
				if (theProcessFlag) {
					count++;
				}
			}
			
		} catch (SQLException e) {
			/* Errors are ignored, the count so far is returned*/
		} finally {
			
			/* Always close the cursor*/
			if (cursor != null) {
				cursor.close();
			}
			
			/* Close the database*/
			if (database != null) {
				database.close();
			}
		}
		
	    // Record the total processing time
	    long theProcessingTime = System.currentTimeMillis() - theStart;
		log.debug("GenericCache", "read took %d ms (incl. DataProcessor time)", theProcessingTime);

	    return count;
	}

	/**
	 * Open transfer cache database.
	 * 
	 * @return transfer cache database
	 * @throws SQLException
	 */
	private SQLiteDatabase openDatabase(boolean write) 
	throws SQLException
	{
		long startTime = System.currentTimeMillis();
		// Write mode is used by storeAll and delete, and read mode is used by read.
		SQLiteDatabase theDatabase = write ? db.getWritableDatabase() : db.getReadableDatabase();
		log.debug("GenericCache", "- opening db took %d ms", System.currentTimeMillis() - startTime);
		return theDatabase;
	}

	/**
	 * Receives the rows of a cache read one by one; returning false stops the read.
	 */
	public interface DataProcessor<T> {

		boolean process(int dataType, String dataId, byte[] data);

		T getResult();
	}

	/**
	 * Selection for the generic_cache table: by data type when it is above 0 and by data id when it is
	 * given; neither gives no selection (every row).
	 */
	static class WhereData {

		final GenericCache cache;
		final String selection;
		final String[] selectionArgs;

		WhereData(GenericCache cache, int dataType, String dataId) {
			this.cache = cache;
			StringBuilder where = new StringBuilder();
			List<String> args = new ArrayList<String>();
			if (dataType > 0) {
				where.append("data_type=?");
				args.add(String.valueOf(dataType));
			}
			if (dataId != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("data_id=?");
				args.add(dataId);
			}
			this.selection = where.length() == 0 ? null : where.toString();
			this.selectionArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);
		}
	}
}
