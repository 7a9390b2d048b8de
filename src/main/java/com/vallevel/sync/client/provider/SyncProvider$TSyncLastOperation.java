/*
 * A plain record of one sync operation's outcome whose fields match the columns of the
 * synclastoperation table, and which can persist itself through the content resolver.
 * SyncProvider.createLastOperation fills one for each chosen sync result. insertLastOperations
 * then stamps storageDate and calls save. save writes every field except id as a new row, then
 * stores the new row's id back into id.
 */
package com.vallevel.sync.client.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class SyncProvider$TSyncLastOperation {

    public long id;
    public long dbId;
    public long cmd;
    public String info;
    public String localId;
    public long operatorType;
    public String remoteId;
    public long retCmdCode;
    public long storageDate;
    public long syncDate;

    public SyncProvider$TSyncLastOperation()
    {
    }

    public SyncProvider$TSyncLastOperation(long _id, long _dbId, long _cmd, String _info, String _localID, long _operatorType, String _remoteID, long _retCmdCode, long _storageDate, long _syncDate)
    {
        id = 0L;
        dbId = _dbId;
        cmd = 0L;
        info = _info;
        localId = _localID;
        operatorType = _operatorType;
        remoteId = null;
        retCmdCode = _retCmdCode;
        storageDate = 0L;
        syncDate = _syncDate;
    }

    /**
     * Returns false and leaves id unchanged when the resolver gives back no URI. Otherwise the
     * provider's insert returns the table URI with the row id appended, so the last segment parses
     * back to that id; for example, a URI ending in /42 sets id to 42.
     */
    public final boolean save(Context a_Context)
    {
        if(SyncProvider.debugLogging)
            Log.d(CoreConfig.logTag, "TSyncLastOperation - create");
        // Nine values for the nine data columns; _id is not put, so SQLite assigns it.
        ContentValues cv = new ContentValues(9);
        cv.put("dbId", Long.valueOf(dbId));
        cv.put("cmd", Long.valueOf(cmd));
        cv.put("info", info);
        cv.put("localID", localId);
        cv.put("operatorType", Long.valueOf(operatorType));
        cv.put("remoteID", remoteId);
        cv.put("retCmdCode", Long.valueOf(retCmdCode));
        cv.put("storageDate", Long.valueOf(storageDate));
        cv.put("syncDate", Long.valueOf(syncDate));
        Uri newevent = a_Context.getContentResolver().insert(Sync.SyncLastOperation.contentUri, cv);
        boolean result;
        if(newevent == null)
        {
            result = false;
        } else
        {
            id = Long.parseLong(newevent.getLastPathSegment());
            result = true;
        }
        return result;
    }
}
