/*
 * Runs one query on the contacts provider for the _ID column of visible contacts in ascending
 * order. It hands the ids out one at a time as TSyncId objects and closes the cursor once the last
 * row has been passed. The query is made lazily by populate or count, and only while no cursor is
 * open. An enumeration in progress therefore continues instead of restarting, while one that is
 * exhausted or closed queries again on its next populate. hasMoreElements only reads a flag that
 * initEnumeration and nextId keep in step with the cursor.
 */
package com.vallevel.transfer.client.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;

import java.util.List;

/**
 * Enumerates the ids of the contacts of the visible groups.
 *
 */
public class ContactIdEnumeration
implements ISyncIdEnumeration {
    
    protected Cursor cursor;
    protected BContactList contactList;
    protected Context context;
    protected boolean hasMore;
    /**
     * Set by the first successful query and never reset, so count does not query a second time.
     */
    private boolean queried;
    
    private static String[] idProjection = new String[]{ContactsContract.Contacts._ID};
    /**
     * This is 0 because the projection holds the single _ID column.
     */
    private static int idColumnIndex = 0;
    
    protected int requestPurpose;
    protected IFields fields;
    protected ListIAdditionalPIM additionalPim;
    
    
    public ContactIdEnumeration(Context cx, BContactList list) {
        context = cx;
        contactList = list;
    }
    
    private void initEnumeration() throws PIMException {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "ContactIdEnumeration - initEnumeration, " + (cursor == null ? "not yet initialized" : "already initialized"));
        }
        
        if (cursor == null)
        {
        	
        	// The visible-group condition and the ascending _ID sort define which ids are handed
        	// out and in what order.
        	cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI ,idProjection,
    				ContactsContract.Contacts.IN_VISIBLE_GROUP +">0",
        			null, ContactsContract.Contacts._ID+" ASC");
        	 if (cursor == null) {
                 Log.e(CoreConfig.logTag, "ContactIdEnumeration - initEnumeration: cursor is null.");
                 // A null cursor becomes a PIMException with code 7, and queried stays false.
                 throw new PIMException("RawContacts query returns a null cursor", 7);
             }
             queried = true;
             if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "ContactIdEnumeration - initEnumeration: # of contacts: " + cursor.getCount());
             
             // An empty result closes the cursor at once, so count then returns -1 instead of 0.
             if(cursor.moveToFirst()) {
                 hasMore = true;
             }
             else {
                 hasMore = false;
                 // no data, close the cursor immediately.
                 close2();
             }
        }
        
    }
   
    @Override
    public boolean hasMoreElements() {
        return hasMore;
    }

    @Override
    public Object nextElement() {
    	return nextId();
    }
    
    private TSyncId nextId() {
        TSyncId result = null;
        
        // Once exhausted or closed this returns null instead of throwing.
        if (hasMore && cursor != null) {
            try{
                long id = cursor.getLong(idColumnIndex);
                result = new TSyncId(Long.toString(id), 0L, null);
            } finally {
                // Advancing in finally moves past a row even when reading it throws. Reaching the
                // end closes the cursor, so the next populate queries again.
                hasMore = cursor.moveToNext();
                
                if (!hasMore) {
                    close2();
                } 
            }
        }
        
        return result;
    }
    
    @Override
	public final void close2() {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "ContactIdEnumeration - close()");
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
    
    @Override
	public final void populate(int requestPurpose, IFields fields, ListIAdditionalPIM additionalPim, List<Long> items) throws PIMException{
    	this.requestPurpose = requestPurpose;
    	this.fields = fields;
    	this.additionalPim = additionalPim;
    	
    	initEnumeration();
    }
    
    @Override
	public final int count() throws PIMException{
    	if (!queried) {
    		initEnumeration();
    	}
		// This is -1 whenever the cursor is closed: after the last id has been read, after close2,
		// or straight after a query that found no rows.
		return (cursor != null)?cursor.getCount():-1;
    }

}
