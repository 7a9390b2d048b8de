/*
 * Keeps the outcome of the most recent sync and the database list of the sync now running. load
 * reads a private app file, which holds only the per-database first-sync flags, then overlays the
 * newest history record from SyncProvider. save writes that file back and, on request, a history
 * record. During a sync, addDatabase and the setItemsInSyncCount methods fill the current list,
 * and determineSyncResult turns each entry's results into a summary with a 4x3 count matrix and
 * folds error codes into the overall error, which the getters then read.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.sync.client.provider.SyncProvider$TVoxSyncHistory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BLastSyncInfos implements Serializable
{
    private static final long serialVersionUID = 4994501093376705463L;
    /**
     * Copied from BSyncEngine.debug when the class initializes; it only gates the extra log line
     * in load.
     */
    private static final boolean verbose = BSyncEngine.debug;
    
    /**
     * Stored in history and passed to saveLastOperations for each database in determineSyncResult.
     */
    private long      _lastSyncDate;
    /**
     * length of the last sync
     */
    private long      _lastSyncDuration;
    /**
     * type of the last sync
     */
    private int       _lastSyncType;
    /**
     * true if the last sync is an automatic sync
     */
    private boolean   _lastSyncAuto;
    /**
     * Overall error code; 0 means no error so far, and determineSyncResult raises it from
     * per-database codes by the precedence rule there.
     */
    private int       _lastSyncError;
    /**
     * Results for the last sync of each database
     */
    private transient ArrayList<TDataBaseParameters> lastDatabases;
    
    /**
     * Status code (0 to 5) of the last counted result whose item code was neither 420 nor 500.
     */
    public int _lastSyncItemAction;
    
    /**
     * itemId of that same result.
     */
    public String _lastSyncItemName;
    
    /**
     * Only passed on to saveHistory.
     */
    private int _journalSize;
    
    private int _lastSyncSize;
    
    /**
     * Per-database-type flags, and the only state that writeObject puts into the lastsyncinfos
     * file.
     */
    private SparseBooleanArray _firstSync;
    
    /**
     * History row id handed to saveHistory; the constructor starts it at -1.
     */
    private long _id;
    
    /**
     * List of databases for the current sync operation
     */
    private transient ArrayList<TDataBaseParameters> databases;
    
    /**
     * Transient, so load reassigns it after reading the file; every file and provider call goes
     * through it.
     */
    private transient Context context;
    
    /**
     * Raised by setters whose value really changes and by determineSyncResult, then handed to
     * saveHistory.
     */
    private boolean _hasChanged;
    
    /**
     * Limit passed to saveLastOperations.
     */
    private int _syncLastOperationsListSize;
    
    /**
     * Private; instances come from load, which also fills the summary from history.
     */
    private BLastSyncInfos(Context context){
        this.context = context;
        this.lastDatabases = new ArrayList<TDataBaseParameters>();
        this._firstSync = new SparseBooleanArray();
        this._id = -1;
    }
    
    /**
     * After this the file is gone, so the next load starts from a new instance plus whatever
     * SyncProvider.loadLatestHistory returns.
     */
    public void clean() {
        this._firstSync = new SparseBooleanArray();
        SyncProvider.clearAllHistory(context);
        this.context.deleteFile(getObjectId());
    }
    
    public static BLastSyncInfos load(Context context)
    {
        BLastSyncInfos ls = null;
        try
        {
            // openFileInput throws when the file is absent; the catch logs it, leaves ls null, and
            // a fresh instance is built below.
            FileInputStream openFileInput = context.openFileInput("lastsyncinfos");
            if (openFileInput != null)
            {
                ObjectInputStream loadObj = new ObjectInputStream(openFileInput);
                // Runs readObject below, so only the first-sync flags come from the file.
                ls = (BLastSyncInfos) loadObj.readObject();
                loadObj.close();
            }
            else
            {
                ls = null;
            }
        }
        catch (Exception e) //NOSONAR
        {
            Log.e(CoreConfig.logTag,"SYNC - Can not get infos for BLastSyncInfos:"+e.getMessage());// NOSONAR
            if(BLastSyncInfos.verbose) Log.e(CoreConfig.logTag,"SYNC - RecordStoreException => deleteSettings()  "+"lastsyncinfos");
        }
        // Transient fields come back null from the stream, so context and lastDatabases must be
        // set again in the loaded path.
        if(ls == null) {
            ls = new BLastSyncInfos(context);
        } else {
            ls.context = context;
            ls.lastDatabases = new ArrayList<TDataBaseParameters>();
        }
        // When a history record exists it overrides the summary fields, including lastDatabases.
        SyncProvider$TVoxSyncHistory lastSync = SyncProvider.loadLatestHistory(context);
        if(lastSync != null) {
            ls._lastSyncDate = lastSync.date;
            ls._lastSyncDuration = lastSync.duration;
            ls._lastSyncType = lastSync.type;
            ls._lastSyncAuto = lastSync.auto;
            ls._lastSyncError = lastSync.status;
            ls._lastSyncSize = lastSync.size;
            ls.lastDatabases = lastSync.databaseHistories;
            ls._lastSyncItemAction = lastSync.itemAction;
            ls._lastSyncItemName = lastSync.itemName;
        }
        return ls;
    }
    
    /**
     * The file is written first; an IOException is only logged and does not stop the history
     * write. setFirstSync passes false to rewrite just the file.
     */
    public void save(boolean storeInDb){
        try {
            FileOutputStream save = context.openFileOutput(getObjectId(), Context.MODE_PRIVATE);
            if(save != null) {
                ObjectOutputStream saveObj = new ObjectOutputStream(save);
                saveObj.writeObject(this);
                saveObj.flush();
                saveObj.close();
            }
        } catch (IOException e) {
            Log.e(CoreConfig.logTag,"SYNC - Can not save "+ getObjectId()+":"+e.getMessage(),e);
        }
        if(storeInDb) {
            SyncProvider.saveHistory(this.context, this._id, _lastSyncDate, _lastSyncDuration, 
                    _lastSyncType, _lastSyncAuto, _lastSyncError, 
                    _lastSyncSize, this.lastDatabases, 
                    _hasChanged, _lastSyncItemAction, 
                    _lastSyncItemName, this._journalSize);
        }
    }
    
    /**
     * Reads a count and then that many type and flag pairs. No default field read happens, so
     * other non-transient fields keep Java defaults until load overlays history.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException,
    ClassNotFoundException {
        this._firstSync = new SparseBooleanArray();
        int size = in.readInt();
        for(int i = 0; i<size; i++) {
            int dbType = in.readInt();
            boolean value = in.readBoolean();
            this._firstSync.put(dbType, value);
        }
    }
    
    /**
     * Writes the flag count, then each key and its value in SparseBooleanArray key order. Example:
     * flags {2:true, 5:false} become 2, 2, true, 5, false.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(this._firstSync.size());
        for(int i = 0; i<this._firstSync.size(); i++) {
            int dbType = this._firstSync.keyAt(i);
            out.writeInt(dbType);
            out.writeBoolean(this._firstSync.get(dbType));
        }
    }
    
    public void setFirstSync(int databaseType, boolean firstSync) {
        // SparseBooleanArray.get returns false for a missing key, so setting false for a type
        // never seen stores nothing; any other change is stored and the file rewritten without a
        // history record.
        Boolean currentValue = this._firstSync.get(databaseType);
        if (currentValue == null || currentValue != firstSync) {
            this._firstSync.put(databaseType, firstSync);
            this.save(false);
        }
    }

    /**
     * Returns false for a type never set.
     */
    public Boolean getFirstSync(int databaseType) {
        return this._firstSync.get(databaseType);
    }
    
    public String getObjectId() {
        return "lastsyncinfos";
    }
    
    
    
    /**
     * @return the lastSyncSize
     */
    public int getLastSyncSize() {
        return this._lastSyncSize;
    }
    /**
     * set the last sync size
     * @param lastSyncSize the lastSyncSize to set
     */
    public void setLastSyncSize(int lastSyncSize) {
        // Like the other setters here, the change flag rises only when the value differs, so
        // repeating a value leaves _hasChanged as it was.
        if(this._lastSyncSize != lastSyncSize) {
            this._lastSyncSize = lastSyncSize;
            this._hasChanged = true;
        }
    }
    
    /**
     * Get the last sync duration
     * @return the lastSyncDuration
     */
    public long getLastSyncDuration() {
        return _lastSyncDuration;
    }
    /**
     * set the last sync duration
     * @param lastSyncDuration the lastSyncDuration to set
     */
    public void setLastSyncDuration(long lastSyncDuration) {
        if(this._lastSyncDuration != lastSyncDuration) {
            this._lastSyncDuration = lastSyncDuration;
            this._hasChanged = true;
        }
    }
    
    public void setLastSyncError(int lastSyncError){
        if(this._lastSyncError != lastSyncError) {
            this._lastSyncError = lastSyncError;
            this._hasChanged = true;
        }
    }
    
    public int getLastSyncError(){
        return this._lastSyncError;
    }
    
    /**
     * set the last sync type
     * @param lastSyncType the lastSyncType to set
     */
    public void setLastSyncType(int lastSyncType) {
        if(this._lastSyncType != lastSyncType) {
            this._lastSyncType = lastSyncType;
            this._hasChanged = true;
        }
        
    }
    
    /**
     * @return the lastSyncType
     */
    public int getLastSyncType() {
        return _lastSyncType;
    }
    
    /**
     * set the last sync type auto
     * @param lastSyncAuto the lastSyncAuto to set
     */
    public void setLastSyncAuto(boolean lastSyncAuto) {
        // Unlike the setters around it, this writes unconditionally and leaves _hasChanged
        // untouched.
        this._lastSyncAuto = lastSyncAuto;
    }
    
    /**
     * @return the lastSyncAuto
     */
    public boolean isLastSyncAuto() {
        return _lastSyncAuto;
    }
    /**
     * set the last sync date
     * @param lastSyncDate the lastSyncDate to set
     */
    public void setLastSyncDate(long lastSyncDate) {
        if(this._lastSyncDate != lastSyncDate) {
            this._lastSyncDate = lastSyncDate;
            this._hasChanged = true;
        }
    }
    
    /**
     * @return the lastSyncDate
     */
    public long getLastSyncDate() {
        return _lastSyncDate;
    }
    
    /**
     * Get the result matrix of the last sync for the given database
     * @param dbType the database type
     * @return the 4x3 result matrix
     * @throws SyncException if the database is unknown or its matrix is malformed
     */
    public int[][] getLastSyncResults(int dbType) throws SyncException {
        // Looks only in lastDatabases, the summary of the finished sync, matching totalCount as
        // the database type.
        TDataBaseParameters dbParam = findParametersById(this.lastDatabases, dbType);
        if(dbParam == null) {
            throw new SyncException(7);
        }
        // Only the row count and the first row's length are checked.
        if(dbParam.positionMatrix == null || dbParam.positionMatrix.length != 4 || dbParam.positionMatrix[0].length != 3){
            throw new SyncException(15);
        }
        return dbParam.positionMatrix;
    }
    
    /**
     * Rows 0 and 2 hold the counted client and server results, rows 1 and 3 their totals; columns
     * are add, replace, delete. Indices out of range throw ArrayIndexOutOfBoundsException.
     */
    public int getLastSyncResultsType(int dbType,int fromServer, int itemType) throws SyncException{
        return getLastSyncResults(dbType)[fromServer][itemType];
    }
    
    
    
    public long getLastNbDatabases() {
        return this.lastDatabases == null?0:this.lastDatabases.size();
    }
    
    public TDataBaseParameters getLastDatabase(int position) {
        // Throws when position is outside 0 to getLastNbDatabases() minus 1.
        return this.lastDatabases.get(position);
    }
    
    
    
    /**
     * Does nothing unless databases were added for the current sync. Otherwise it replaces
     * lastDatabases with one summary per current entry, in the same order, copying type, mode,
     * error code, retry count and index map before counting results.
     */
    public void determineSyncResult() {
        if(this.databases != null) {
            clearList(this.lastDatabases);
            this.lastDatabases = new ArrayList<TDataBaseParameters>();
            // Carried across results, but every result that reaches the switches sets both, since
            // only status codes 0 to 5 pass the filter.
            int rowIndex = -1;
            int colIndex = -1;
            boolean isFromClient = false; 
            for(int i = 0; i < this.databases.size(); i++) {
                TDataBaseParameters db = this.databases.get(i);
                TDataBaseParameters lastDb = new TDataBaseParameters();
                lastDb.totalCount = db.totalCount;
                lastDb.changedCount = db.changedCount;
                lastDb.currentIndex = db.currentIndex;
                lastDb.retryCount = db.retryCount;
                lastDb.idToIndex = db.idToIndex;
                lastDb.positionMatrix = new int[4][3];
                // Decides whether plain 200 adds are skipped in the counted row below.
                isFromClient = PARSERENUM.SyncMode.isFromClient(db.changedCount);
                // Called once per database before counting, even when addedResults is null or
                // empty.
                SyncProvider.saveLastOperations(this.context, 
                        lastDb.totalCount, 
                        this._lastSyncDate, 
                        db.addedResults, 
                        this._syncLastOperationsListSize);
                if(db.addedResults != null && db.addedResults.size() > 0) {
                    Iterator<TSyncResult> results = db.addedResults.values().iterator();
                    while (results.hasNext()) {
                        TSyncResult curResult = results.next();
                        // Null entries and status codes outside 0 to 5 are ignored entirely.
                        if(curResult != null && curResult.statusCode >= 0 && curResult.statusCode < 6) {
                            // row: 0 from client, 2 from server; column: 0 add, 1 replace, 2 delete
                            switch(curResult.statusCode){
                            case 0:
                                rowIndex = 0;
                                colIndex = 0;
                                break;
                            case 1:
                                rowIndex = 2; // +2
                                colIndex = 0;
                                break;
                            case 2:
                                rowIndex = 0;
                                colIndex = 1;
                                break;
                            case 3:
                                rowIndex = 2; // +2
                                colIndex = 1;
                                break;
                            case 4:
                                rowIndex = 0; 
                                colIndex = 2;
                                break;
                            case 5:
                                rowIndex = 2; // +2
                                colIndex = 2;
                                break;
                            default:
                                break;
                            }
                            
                            // itemCount holds the per-item outcome and picks what row rowIndex
                            // counts, while row rowIndex+1 counts every result. Example: status 3
                            // with 201 gives row 2 and column forced to 0, so matrix[2][0] and
                            // matrix[3][0] each rise by one.
                            switch (curResult.itemCount) {
                            case 200: 
                                // A 200 add in a from-client mode is counted only in the total
                                // row.
                                if(colIndex == 0 && isFromClient) {
                                    break;
                                }
                                lastDb.positionMatrix[rowIndex][colIndex]++;  // Success case
                                break;
                            case 201:
                                // Reset so the total row below also counts this result in column
                                // 0.
                                colIndex = 0;
                                lastDb.positionMatrix[rowIndex][0]++;
                                break;
                            case 207:
                            case 208:
                            case 209:
                            case 409:
                                // Reset so the total row below also counts this result in column
                                // 2.
                                colIndex = 2;
                                lastDb.positionMatrix[rowIndex][2]++;
                                break;
                            case 420:
                                {
                                    // Row 0 maps to 8224 and row 2 to 8212; the database code
                                    // changes only while it is 0 or 8222, the overall one only
                                    // while it is 0, and no counted cell rises.
                                    int errorCode = (rowIndex == 0) ? 8224 : 8212;
                                    if(lastDb.currentIndex == 0 || lastDb.currentIndex == 8222) {
                                        lastDb.currentIndex = errorCode;
                                    }
                                    if(this._lastSyncError == 0) {
                                        this._lastSyncError = errorCode;
                                    }
                                    break;
                                }
                            case 500:
                                // 8225 is applied only when the database code is 0 or 8222, so an
                                // earlier code from a 420 stays.
                                if(lastDb.currentIndex != 0 && lastDb.currentIndex != 8222) {
                                    break;
                                }
                                lastDb.currentIndex = 8225;
                                break;
                            default:
                                break;
                            }
                            
                            // Every accepted result adds one to the total row in the same column
                            // as the counted cell.
                            lastDb.positionMatrix[rowIndex+1][colIndex]++;
                            // Results with 420 or 500 do not replace the recorded last item.
                            if(curResult.itemCount != 500
                            && curResult.itemCount != 420) {
                                this._lastSyncItemAction = curResult.statusCode;
                                this._lastSyncItemName = curResult.itemId;
                            }
                            
                        }   
                    }  
                    
                }
                // A nonzero database code replaces the overall error when that is 0 or 8222, or
                // when it is 8225 and the database code is not 8222. Example: overall 8225 and
                // database 8224 gives 8224; overall 8212 and database 8225 keeps 8212.
                if(lastDb.currentIndex != 0 
                        && (this._lastSyncError == 0
                        || this._lastSyncError == 8222
                        || (lastDb.currentIndex != 8222 
                                && this._lastSyncError == 8225))) {
                    this._lastSyncError = lastDb.currentIndex;
                }
                this.lastDatabases.add(lastDb);
            }
            // Set even when no result changed anything.
            this._hasChanged = true;
        }
    }
    
    /**
     * Free the databases of the current sync operation
     */
    public void freeDataBases() {
        // Empties the list but keeps it, so getNbDatabases then returns 0 and addDatabase reuses
        // it.
        clearList(this.databases);
    }
    
    private static void clearList(ArrayList<TDataBaseParameters> list) {
        if(list != null) {
            list.clear();
        }
    }
    
    /**
     * Add a database to sync.
     * @param dbSync the database type
     * @param syncType the sync mode
     * @param userData data attached to the database
     * @param uids the uids of the database
     * @return the newly added params
     */
    public TDataBaseParameters addDatabase(int dbSync, int syncType, Object userData, TUids[] uids) {
        // An entry for the same type is updated in place rather than duplicated; the list is
        // created on first use.
        TDataBaseParameters dbParam = findDatabase(dbSync);
        if(dbParam == null) {
            dbParam = new TDataBaseParameters();
            if(this.databases == null) {
                this.databases = new ArrayList<TDataBaseParameters>();
            }
            this.databases.add(dbParam);
        }
        // totalCount carries the database type and changedCount the sync mode, which
        // findParametersById and getSyncMode rely on.
        dbParam.totalCount = dbSync;
        dbParam.changedCount = syncType;
        dbParam.userData = userData;
        dbParam.uidList = uids;
        return dbParam;
    }
    
    /**
     * get a db params for the given database type 
     * @param dbSync the database type
     * @return the dbparam set for the given database
     */
    public TDataBaseParameters findDatabase(int dbSync){
        return findParametersById(this.databases, dbSync);
        
    }
    
    private static TDataBaseParameters findParametersById(ArrayList<TDataBaseParameters> list, int dbSync){
        if(list != null) {
            for (int i = 0; i < list.size(); i++) {
                TDataBaseParameters db = list.get(i);
                // The first entry with a matching type wins; a null or empty list gives null.
                if(db.totalCount == dbSync) {
                    return db;
                }
            }
        }
        return null;
        
    }
    
    
    
    public int getSyncMode(int dbSync) throws SyncException{
        TDataBaseParameters param = findDatabase(dbSync);
        if(param == null) {
            // Same code 7 as getLastSyncResults uses for an unknown database.
            throw new SyncException(7);
        }
        return param.changedCount;
    }
    
    public Iterator<TDataBaseParameters> getDatabases() {
        // Null rather than an empty iterator when nothing was added.
        return this.databases==null?null:this.databases.iterator();
    }
    
    public int getNbDatabases(){
        return this.databases==null?0:this.databases.size();
    }
    
    public TDataBaseParameters getDatabase(int i){
        // Throws when no database was added, since the list may be null.
        return this.databases.get(i);
    }
    
    /**
     * Is the last sync a regular backup
     * @return
     */
    public boolean isRegularBackup(){
        return getLastSyncType() == 0 && isLastSyncAuto();
    }
    
    /**
     * Is the last sync a manual backup
     * @return
     */
    public boolean isManualBackup(){
        return getLastSyncType() == 0 && !isLastSyncAuto();
    }
    
    /**
     * Is the last sync a manual restore
     * @return
     */
    public boolean isManualRestore(){
        return getLastSyncType() == 1 && !isLastSyncAuto();
    }
    
    /**
     * Type 1 with the automatic flag set.
     */
    public boolean isAutoRestore(){
        return getLastSyncType() == 1 && isLastSyncAuto();
    }
    
    public void setSyncLastOperationsListSize(int size) {
        this._syncLastOperationsListSize = size;
    }
    
    public void setSyncJournalSize(int size) {
        this._journalSize = size;
    }
    
    /**
     * Is the last sync a backup
     * @return
     */
    public boolean isBackup(){
        return getLastSyncType() == 0;
    }
    
    /**
     * Is the last sync a manual
     * @return
     */
    public boolean isManual(){
        return !isLastSyncAuto();
    }
    
    /**
     * Replaces the list wholesale; later addDatabase calls add to it and freeDataBases clears it.
     */
    public void setDatabases(ArrayList<TDataBaseParameters> databases) {
        this.databases = databases;
    }
    
    public ArrayList<TDataBaseParameters> getLastDatabases() {
        // Returns the live list, so a caller's changes show in later getters and in saveHistory.
        return this.lastDatabases;
    }
    
    /**
     * retryCount takes the count and determineSyncResult copies it into the summary; an unknown
     * type is ignored.
     */
    public void setItemsInSyncCount(int dbType, int syncNow) {
        if(this.databases != null) {
            TDataBaseParameters dbParam = this.findDatabase(dbType);
            if(dbParam != null) {
                dbParam.retryCount = syncNow;
            }
        }
    }
    
    public void setItemsInSyncCountBySource(int dbType,LinkedHashMap<Long, Integer> sourceLID2Index) {
        if(this.databases != null) {
            TDataBaseParameters dbParam = this.findDatabase(dbType);
            // Only the entry whose type is 2 takes the map; other types ignore the call.
            if(dbParam != null && dbParam.totalCount == 2) {
                dbParam.idToIndex = sourceLID2Index;
            }
        }
    }
    
}
