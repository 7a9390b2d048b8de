/*
 * Represents one mobile data access point and moves it to and from the Android telephony carriers
 * provider. loadCurrent first reads the preferred-APN entry to get its id, then copies that
 * carrier row's columns into the public fields. setSelectedApn works the other way: it finds a
 * carrier row by apn (and by proxy when one is set) and writes that row's id as the preferred APN.
 * Both rely on the Context given to the constructor. loadCurrent returns false and changes no
 * fields when it finds no preferred entry or no carrier row.
 */
package com.vallevel.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class Apn implements BaseColumns {

    private static Uri carriersUri = Uri.parse("content://telephony/carriers");
    private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
    
    public  String name;
    public  String mcc;
    public  String mnc;
    public  String apn;
    public  String user;
    public  String server;
    public  String password;
    public  String proxy;
    public  String port;
    public  String mmsProxy;
    public  String mmsPort;
    public  String mmsc;
    public  String apnType;
    public  String numeric;
    public  boolean current;
    
    /**
     * -1 means no carrier row has been loaded yet; loadCurrent replaces it with the row's _id.
     */
    public  long apnId = -1;
    
    public  Context context;
    
    private static boolean verbose = CoreConfig.DEBUG & false;    
    
    /**
     * The index comments give the positions loadCurrent reads, so the array and those reads must
     * change together.
     */
    private static final String[] projection = {
        _ID,  // Index: 0
        "name", // Index: 1
        "numeric", // Index: 2
        "mcc", // Index: 3
        "mnc", // Index: 4
        "apn", // Index: 5
        "user", // Index: 6
        "server", // Index: 7
        "password", // Index: 8
        "proxy", // Index: 9
        "port", // Index: 10
        "mmsproxy", // Index: 11
        "mmsport", // Index: 12
        "mmsc", // Index: 13
        "type", // Index: 14
        "current", // Index: 15
    };
 
    /**
     * Leaves context null, so context must be set before loadCurrent or setSelectedApn is called.
     */
    public Apn() {};
    
    public Apn(Context context) {             
        this.context = context;
    }    
    
    public final boolean setSelectedApn() {
    	
        String t_apn = null;
        String selection = null;
        String[] selectionArgs = null;
        ContentResolver cr =
        	context.getContentResolver();
        
        // Without a proxy the match is on the apn name alone; with one, the proxy must match as
        // well. In both cases only rows flagged current=1 count. For example, apn "internet" with
        // a null proxy gives selection apn=? AND current=1 with args {"internet"}.
        if (proxy == null) {
        	t_apn = apn;
            selection =  "apn=? AND current=1";
            selectionArgs = new String[]{t_apn};
        }else {
        	t_apn = apn;
        	selection =  "apn=? AND proxy=? AND current=1";
        	selectionArgs = new String[]{t_apn, proxy};
        }
    	
        boolean ret = false;
    	
        final Cursor cur = cr.query(carriersUri,
                 new String [] { _ID },
                 selection,
                 selectionArgs, 
                 null); 
        if (cur != null) {
            if(cur.moveToFirst()) {        
                // If several carrier rows match, only the first row's id is used.
                final long id = cur.getLong(0);
                final ContentValues values = new ContentValues(1);
                values.put("apn_id", id);
                // Success means the provider reported exactly one updated row. A null cursor or no
                // matching row leaves the result false.
                ret = context.getContentResolver().update(preferApnUri, values, null, null) == 1;
            } 
            cur.close();
        }
        if (verbose) Log.d(CoreConfig.logTag, "Apn - setSelectedApn - APN = " + t_apn + " - proxy = " + proxy + " - result = " + ret);
        return ret;
    }

    public final boolean loadCurrent() {
        boolean ret = false;

        if (context == null) {
            if (verbose) Log.e(CoreConfig.logTag, "Apn - loadCurrent invalid context");
        } else {
            // -1 marks that no preferred APN id has been found.
            long defaultApnId = -1;
            
            final Cursor preferApn = context.getContentResolver().query(preferApnUri, new String[] { _ID }, null, null, null);

            // A provider that returns a null cursor leaves defaultApnId at -1.
            if (preferApn != null && preferApn.getCount() > 0) {
                preferApn.moveToFirst();
                defaultApnId = preferApn.getLong(0);
            }
            if (preferApn != null) preferApn.close();

            // The -1 marker also covers an empty preferred-APN result, so no carrier query is made
            // in that case.
            if (defaultApnId == -1) {
                Log.e(CoreConfig.logTag, "Apn - loadCurrent invalid default apn");
            } else {

                // Appending the id to the carriers URI addresses that one row, and current=1
                // narrows the match further.
                final Cursor c = context.getContentResolver().query(Uri.withAppendedPath(carriersUri, Long.toString(defaultApnId)),
                    projection,
                    "current=1",
                    null,
                    null);

                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            if (verbose) Log.d(CoreConfig.logTag, "Apn - fillData");
                            apnId = c.getInt(0);
                            name = c.getString(1);
                            numeric = c.getString(2);
                            mcc = c.getString(3);
                            mnc = c.getString(4);
                            apn = c.getString(5);
                            user = c.getString(6);
                            server = c.getString(7);
                            password = c.getString(8);
                            proxy = c.getString(9);
                            port = c.getString(10);
                            mmsProxy = c.getString(11);
                            mmsPort = c.getString(12);
                            mmsc = c.getString(13);
                            apnType = c.getString(14);
                            if (c.getInt(15) == 1) {
                                current = true;
                            } else {
                                current = false;
                            }
                            current = true;
                            // The result becomes true only once the carrier row has been found and
                            // copied.
                            ret = true;
                        }
                    } finally {
                        // finally closes the cursor even when reading a column throws.
                        c.close();
                    }
                }
            }
        }

        return ret;
    }
}
