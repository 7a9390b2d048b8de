package com.vallevel.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.Iterator;

/**
 * SelectInIterator: an iterator that executes several "select" statements with consecutive strings in the selection buffer,
 *    in order to avoid reaching the maximum number of arguments allowed for one select command in DB.
 *   The read items need to be read on the fly, hence the "hasNext" function.
 * This is particularly useful to read all local items for which matching against a varying number of items.
 */
public class SelectInIterator {
	private static final String TAG = "SelectInIterator - ";
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG ? false : false;

	/**
	 * Upper limit of IN() placeholders per query; the selectionArgs are added on top of it.
	 */
	public static final int SELECT_IN_MAXARGS = 500;
	
	// Input information.
	Context context;
	Uri uri;
	String[] projection;
	String selectionIn;
	String[] selectionArgs;
	Iterator<?> setIds;
	int total, step, totalSteps;
	StringBuilder inList;
	
	// Iterator info.
	int indexStart, indexStop, nOtherArgs, iOtherArg;
	String args[];
	Cursor cursor;
	boolean rowConsumed;
	
	// Constructor.
	public SelectInIterator(Context context, Uri uri, String[] projection, String selectionIn, String[] selectionArgs, Iterator<?> setIds, int total) {
		this.total = total;
		this.inList = new StringBuilder(SELECT_IN_MAXARGS * 2);
		this.step = 0;
		
		this.context = context;
		this.uri = uri;
		this.projection = projection;
		this.selectionIn = selectionIn;
		this.selectionArgs = selectionArgs;
		this.setIds = setIds;
		
		// Ceiling division; for example, total 1200 gives 2 full steps plus 1, so 3 queries.
		this.totalSteps = total / SELECT_IN_MAXARGS + (((total % SELECT_IN_MAXARGS) > 0) ? 1 : 0);
		if (totalSteps == 0) {
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.logTag, TAG + "No items in IN() list. Will perform one query anyway for other selection expression.");
			// With no ids, one query still runs, using an empty IN() list.
			totalSteps = 1;
		}
		// Opens the first query at once so hasNext() can report rows before next() is called.
		getNextCursor(); // Look into the first cursor, to enable the first "hasNext()" call to work.
	} 

	/**
	 * Checks whether there is a next entry.
	 * @return true if there are any entries left, false if there are no more entries
	 */
	public boolean hasNext() { 
		// True while queries remain or the current cursor is not past its last row; a step may
		// still yield no rows, so next() can return null.
		return (    (this.step < this.totalSteps) 			// There are some steps left to execute.
				 || ((this.cursor != null) && (!this.cursor.isLast() && (this.cursor.getCount() > 0))) ); // There are rows left in the current cursor.
	}
	
	/**
	 * Gives the global number of entries to read through.
	 * @return number of entries
	 */
	public int size() { 
		if (CoreConfig.DEBUG && LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "size: (value not necessarily exact) " + total);
		return total;
	}

	/**
	 * Retrieves the next element.
	 * @return The next element or null
	 */
	public Cursor next() {
       Cursor result = null;
	   // Skips empty or null cursors and moves on to later steps until a row is found or all steps
	   // are done.
	   while (this.step <= this.totalSteps) {
		   if (CoreConfig.DEBUG && LOCAL_DEBUG)
			   Log.v(CoreConfig.logTag, TAG +  "hasNext: step=" + this.step + ", totalSteps=" + this.totalSteps);
		   if (this.cursor != null) {
			   if (this.cursor.moveToNext()) {
				   if (CoreConfig.DEBUG && LOCAL_DEBUG)
					   Log.v(CoreConfig.logTag, TAG + "hasNext: got one, return it.");
				   // Returns the shared cursor placed on the row; it moves on the next call, so
				   // read values before calling again.
				   result = this.cursor;
				   break;
			   } else {
				   if (CoreConfig.DEBUG && LOCAL_DEBUG)
					   Log.v(CoreConfig.logTag, TAG + "hasNext: cursor end reached.");
				   this.cursor.close();
				   this.cursor = null;
			   }
		   } else {
			   if (CoreConfig.DEBUG)
				   Log.d(CoreConfig.logTag, TAG + "hasNext: current cursor is null.");
		   }
		   
		   if (this.step == this.totalSteps) {
			   break;
		   } else {
			   getNextCursor(); // Initiate next step and look for its first cursor item.
		   }
	   }
	   return result;
	}
	
	/**
	 * Must be called to close the cursor.
	 */
	public void close() {
		if (CoreConfig.DEBUG && LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "close.");
		if (this.cursor != null) {
			this.cursor.close();
			this.cursor = null;
		}
	}

	// Internal method.
	private void getNextCursor() {
		// Get a new Cursor for the next step.
		if (CoreConfig.DEBUG && LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "getNextCursor: step = " + this.step + " / " + this.totalSteps);
		if (this.step < this.totalSteps) {
			// Specify which setIds belongs to this step.
			this.inList.delete(0, this.inList.length());
			
			this.indexStart = this.step * SELECT_IN_MAXARGS;
			this.indexStop = this.indexStart + SELECT_IN_MAXARGS;
			// The last step takes only the remainder; for example, total 1200 gives indexes 1000
			// to 1200.
			if (this.indexStop > this.total) this.indexStop = this.total;
	
			// Prepare the IN() string.
			this.nOtherArgs = (this.selectionArgs == null) ? 0 : this.selectionArgs.length; 
			// The other selection args come first, so their "?" must come before the IN() in
			// selectionIn.
			this.args = new String[this.nOtherArgs + this.indexStop - this.indexStart];
			for (this.iOtherArg = 0; this.iOtherArg < this.nOtherArgs; this.iOtherArg++) {
				this.args[this.iOtherArg] = this.selectionArgs[this.iOtherArg];
			}
	
			for (int i = this.indexStart; i < this.indexStop; i++) {
				if (i > this.indexStart) this.inList.append(",");
				this.inList.append("?");
				// Takes exactly total values from setIds; fewer values make next() throw.
				this.args[this.iOtherArg++] = this.setIds.next().toString();
			}
	
			// Perform SQL query, and keep its Cursor.
	        if (CoreConfig.verbose)
	        	SqlTools.logCall(TAG, "batchQuery query uri=" + this.uri, StackTools.getCallerLocation());
			// selectionIn must end with a column and IN, because the list is added as "
			// (?,?,...)".
			this.cursor = this.context.getContentResolver().query(this.uri, this.projection, this.selectionIn + " (" + this.inList.toString() + ")", this.args, null);
			this.step++;
		} else {
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.logTag, TAG + "getNextCursor: iteration ends.");
		}
	}
}
