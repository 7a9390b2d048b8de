/*
 * Drives one database's side of a sync session by pairing a connector, created per database id,
 * with a BMapping table of known items. open decides whether the session is incremental or a
 * refresh, and checkModifications compares the connector's ids with the mapping to build change
 * and deletion lists. getNextEntry and getNextDeletedId then drain those lists, while storeItem,
 * applyStatus and the batch methods write received items and results back through the connector
 * and mapping. close persists the mapping dates and the connector state. The refresh flag, the two
 * id iterators, itemCount and fieldLevel are shared across these calls, so the expected order is
 * constructor, open, checkModifications, item exchange, then close.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BDataManager
{
  /**
   * Static, so it is shared by every instance; it gates only the verbose trace logs, not the DEBUG
   * ones.
   */
  protected static boolean traceEnabled=false;
  /**
   * Non-null once construction returns, because the constructor throws SyncException 22 when the
   * factory or init leaves it null.
   */
  protected IDataConnector connector;
  private int dbId;
  /**
   * True when this session resends every item instead of only changes. It is decided in open, can
   * be forced by setFullRefresh, and is read by getNextEntry, getNextDeletedId, applyStatus and
   * markItemUpdated.
   */
  protected boolean refresh;
  /**
   * Set only by setFullRefresh; while true, createIdList passes a zero date so the connector lists
   * every item.
   */
  private boolean fullReset;
  /**
   * Grows by one for each changed or deleted in-filter item found by checkModifications, or takes
   * the connector's total count in a refresh.
   */
  protected int itemCount;
  private int deletedCount;
  /**
   * Changed ids built by checkModifications and drained by getNextEntry; null when there is
   * nothing left to send.
   */
  private Iterator<TSyncId> replacedIds;
  /**
   * Deleted ids drained by getNextDeletedId; assigned only when at least one deletion was found.
   */
  private Iterator<TSyncId> deletedIds;
  private boolean cancelled;
  /**
   * Previous sync end time read from the mapping in open. It is the threshold for modification
   * dates and the date passed to createListIds.
   */
  private long lastSyncDate;
  private boolean resume;
  private int syncTask;
  private ISyncEvent eventListener;
  /**
   * Created lazily by commitBatch and reused on later calls, so its replacedCount keeps counting
   * across batches.
   */
  private TSyncInf batchInfo;
  private boolean mappingEnabled;
  /**
   * Cleared in open and set in close from the connector's answer after it has saved its state.
   */
  private boolean changeRequired=false;
  /**
   * Taken in open and persisted as the last start date by close with purge option 0.
   */
  private long syncStartTime;

  /**
   * Saved first in the close stream and read back first by the constructor. Between sessions close
   * resets it, and open sets it again from capabilities and the task.
   */
  private boolean fieldLevel;

  protected BMapping mapping;

  /**
   * Fetched once at construction; the flags it holds select between the mapping-based and
   * connector-based change detection and other behaviours below.
   */
  private TConnectorCapabilities capabilities;

  /**
   * Set when connector init fails with exception type 26; open then forces a refresh and reports
   * it through its return value.
   */
  private boolean slowSyncRequested;

  /**
   * The saved stream must begin with the fieldLevel boolean written by close, followed by the
   * connector's own state. Reading in any other order misaligns the connector's data.
   */
  public BDataManager(IConnectorFactory factory,ISyncEvent listener,int dbId,HashMap<String,Object>conf,DataInputStream saveStream,Context context,boolean enableMapping)throws IOException,SyncException{
    mappingEnabled=enableMapping;
    this.dbId=dbId;
    eventListener=listener;
    // The factory may return null, in which case the init block is skipped and the null check
    // below throws.
    connector=factory.createConnector(dbId,context);
    if(connector!=null)
      try{
        // A null stream means there is no saved state: fieldLevel stays false and the connector
        // receives null.
        if(saveStream!=null)
          fieldLevel=saveStream.readBoolean();
        connector.init(conf,saveStream);
      }catch(SyncException e){
        // Type 26 is tolerated so the manager can still be built; the damaged state is handled by
        // a forced refresh in the next open. Any other SyncException propagates to the caller.
        if(e.getExceptionType()==26){
          Log.w(CoreConfig.logTag,"SYNC DataManager: error while resuming the database. Slow sync requested.");
          slowSyncRequested=true;
        }else{
          Log.e(CoreConfig.logTag,"SYNC DataManager: sync exception while initializing connector.",e);
          throw e;
        }
      }catch(Exception e){
        // Non-sync failures are not rethrown; clearing the connector makes the check below throw
        // SyncException 22 instead.
        connector=null;
        Log.e(CoreConfig.logTag,"SYNC DataManager: error while initializing connector.",e);
      }
    if(connector==null){
      Log.e(CoreConfig.logTag,"SYNC -  BDataManager: failed to initialise connector for db "+dbId);
      throw new SyncException(22);
    }
    // The mapping is created only after the connector is known to be usable.
    mapping=new BMapping(context,dbId,mappingEnabled);
    itemCount=defaultCount();
    capabilities=connector.getCapabilities();
  }

  /**
   * Clears every mapping record of a database without building a manager; it passes true as the
   * enable flag whatever the caller's own setting is.
   */
  public static void resetMapping(Context context,int dbId){
    BMapping mapping=new BMapping(context,dbId,true);
    mapping.removeAll();
  }

  public static void deleteMappings(Context context,int[] dbIds){
    BMapping.removeDatabases(context,dbIds);
  }

  /**
   * Precedence for refresh: a non-resumed refresh task first, then a pending slow-sync request,
   * else incremental. An incremental session can still become a refresh because of an unfinished
   * previous sync or because the connector asks for it. Returns true only when the slow-sync
   * request caused the refresh. Must run before checkModifications.
   */
  public final boolean open(int syncTask,boolean isResuming)throws SyncException,IOException{
    changeRequired=false;
    resume=isResuming;
    this.syncTask=syncTask;
    boolean gotSlowSyncRequested=false;
    if(CoreConfig.DEBUG)
      Log.d(CoreConfig.logTag,"SYNC -  open() begin for dbids "+dbId+", syncTask="+syncTask+", resume="+resume);
    if(connector==null)
      throw new SyncException(5);
    // A resumed refresh task is not treated as a refresh here; unless something else forces one,
    // it is opened with task 225 below.
    if(!resume&&PARSERENUM.SyncMode.isRefreshMode(syncTask))
      refresh=true;
    else if(this.slowSyncRequested){
      if(CoreConfig.DEBUG)
        Log.d(CoreConfig.logTag,"SYNC -  DataManager open(): force refresh.");
      refresh=true;
      gotSlowSyncRequested=true;
    }else
      refresh=false;
    
    syncStartTime=System.currentTimeMillis();
    // Outside a refresh, the on-disk start date is set to 0 and flushed before any work. If the
    // process dies mid-sync, the next open reads 0 and forces a refresh. The real previous value
    // is restored in memory only, so close can persist the new start time when the sync ends.
    if(!refresh){
      this.mapping.loadSyncInfos();
      long lastStartSyncDate=mapping.getLastStartSync();
      // A persisted start date of 0 means the previous sync never reached close, so the mapping
      // can't be trusted. It is cleared and this session becomes a refresh.
      if(lastStartSyncDate==0){//lastSync has not completed. 
        refresh=true;
        mapping.removeAll();
        if(CoreConfig.DEBUG)
          Log.d(CoreConfig.logTag,"SYNC -  DataManager open(): force refresh. lastStartSyncDate "+lastStartSyncDate);
      }else
        lastSyncDate=mapping.getLastEndSync();
      //persist 0 as start date until the sync ends, keep the previous value in memory
      mapping.setLastStartSync(0);
      mapping.flush();
      mapping.setLastStartSync(lastStartSyncDate);
    }else{
      // In a refresh the zero is set but not flushed here; close with option 0 later writes the
      // real dates.
      mapping.setLastStartSync(0);
    }
    //opening the connector
    boolean refreshRequested=false;

    // Task handed to the connector: the refresh variant of syncTask for a refresh, 225 for a
    // resumed incremental session, otherwise the caller's syncTask.
    int syncTaskIfOpen=syncTask;
    if(refresh)
      //refresh requested
      syncTaskIfOpen=PARSERENUM.SyncMode.getRefreshMode(syncTask);
    else if(resume)
      //resumed session
      syncTaskIfOpen=225;

    try{
      // The connector returns true to ask for a refresh. That request only counts when this
      // session was incremental; otherwise refreshRequested is cleared so the mappingEmpty choice
      // below treats the refresh as locally decided.
      refreshRequested=connector.open(syncTaskIfOpen);
      if(!refresh)
        refresh=refreshRequested;
      else
        refreshRequested=false;
    }catch(Exception e){
      // Any failure while opening, SyncException included, becomes SyncException 5.
      Log.e(CoreConfig.logTag," Error opening database "+connector.getLocalName(),e);
      throw new SyncException(5);
    }

    if(refresh){
      // Truncated-item support turns on field level only for task 205 in a refresh.
      if(capabilities.SupportTruncatedItem&&syncTask==205){
        fieldLevel=true;
      }
      // When the connector asked for the refresh, mappingEmpty becomes true if the mapping still
      // held records before being cleared; a locally chosen refresh always sets it true.
      if(refreshRequested)
        mappingEmpty=!mapping.isEmpty();
      else
        mappingEmpty=true;
      // Every refresh starts from an empty mapping, which getNextEntry refills with addBuffered as
      // each item is sent.
      mapping.removeAll();
      
    }

    // A connector with the FieldLevel capability gets field level in every session, refresh or
    // not.
    if(capabilities.FieldLevel){
      fieldLevel=true;
    }
    return gotSlowSyncRequested;
  }

  public final int getDeletedCount(){
    return deletedCount;
  }

  public final int getItemCount(){
    return itemCount;
  }
  
  public static int defaultCount(){
    return 0;
  }

  private boolean mappingEmpty;

  public final boolean isMappingEmpty(){
    return mappingEmpty;
  }
  
  /**
   * The modified argument is the abort flag of the mapping-based check and is ignored by the
   * connector-based one.
   */
  public final void checkModifications(boolean modified,boolean isResuming)throws SyncException{
    if(capabilities.UseMapping)
      checkModificationsWithMapping(modified,isResuming);
    else
      checkModificationsWithConnector();

    // Runs after either check, including after an abort return from checkModificationsWithMapping.
    this.mapping.loadMapping();
  }

  /**
   * Check all modifications for devices using a mapping table
   * @param abort If <code>true</code>, <code>checkModifications</code> will
   *                stop as soon as at least one modified item is found
   * @param isResuming If <code>true</code>, the mapping is reloaded first
   */
  private void checkModificationsWithMapping(boolean abort,boolean isResuming)throws SyncException{
    long startDate=0L;
    if(traceEnabled){
      startDate=System.currentTimeMillis();
      Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping, Start at : "+startDate);
    }

    // In a refresh no comparison is made; only the item count is taken from the connector.
    if(!refresh){
      // A resumed session clears the mapping and reloads its sync infos before the ids are
      // compared.
      if(isResuming){
        if(CoreConfig.DEBUG)
          Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping, reload mapping ");
        mapping.removeAll();
        mapping.loadSyncInfos();        
      }

      // Every local id seen in the scan is kept here so the deletion pass can tell which mapping
      // entries still exist.
      ArrayList<String> ids=new ArrayList<String>();
      ArrayList<TSyncId> items=new ArrayList<TSyncId>();
      TSyncId syncId=null;
      // Must run before the hasNextId loop, because it builds the connector's id list from
      // lastSyncDate.
      createIdList();
      if(traceEnabled)
        Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping, Last modification date = "+lastSyncDate);
      TSyncInf notification=new TSyncInf();
      // addedCount carries the total and replacedCount the number scanned. Event 19 starts, event
      // 20 reports every fifth id and once more after the loop; with 12 ids event 20 fires at 5,
      // 10 and then at the end.
      notification.addedCount=connector.getCount();
      if(eventListener!=null)
        eventListener.onSyncEvent(19,dbId,notification);
      boolean state=false;
      while((connector.hasNextId())&&(!cancelled)){
        state=false;
        syncId=connector.nextSyncId(false);
        // Counted before the null check, so a null id is still included in the progress count.
        notification.replacedCount++;
        if((notification.replacedCount%5)==0)
          if(eventListener!=null)
            eventListener.onSyncEvent(20,dbId,notification);
        // A null id ends the scan as if the list were exhausted.
        if(syncId==null)
          break;
        ids.add(syncId.getId());
        if(!mapping.isEmpty()){
          // Matched records are taken out of the loaded set, so only unmatched records remain for
          // the deletion pass.
          TSyncId sid=mapping.removeLoadedId(syncId.getId());
          TSyncId loadedId=null;
          if(sid!=null){
            loadedId=sid;
            // The server id is carried over from the stored record so later commands can refer to
            // it.
            syncId.setServerId(loadedId.getServerId());
            if(capabilities.UseHashCode){
              if(traceEnabled)
                Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - Id = "+syncId.getId()+" Old hash code = "+loadedId.getHashcode()+" New hash code = "+syncId.getHashcode());
            }
          }else if(capabilities.UseHashCode){
            if(traceEnabled)
              Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - New Id = "+syncId.getId()+" New hash code = "+syncId.getHashcode());
          }

          // With hashcodes: no record gives state 1, a different hashcode gives 2, a stored status
          // of 2 gives 2 again as a retry, otherwise 0. The date branch below works the same way:
          // with lastSyncDate 1000, modification date 1500 gives 2, and 900 gives 2 only when the
          // stored status is 2, else 0.
          if(capabilities.UseHashCode){
            if(loadedId==null){
              //new item
              mapping.addBuffered(syncId,true);
              state=true;
              syncId.setState(1);
            }else if(loadedId.getHashcode()!=syncId.getHashcode()){
              if(traceEnabled)
                Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - "+loadedId.getId()+" UPDATED, Old hashcode = "+loadedId.getHashcode()+", new hashcode = "+syncId.getHashcode());
              mapping.updateBuffered(syncId,true);
              state=true;
              syncId.setState(2);
            }else if(loadedId.getStatus()==2){//loadedId.status configured by loadLocalMapping
              //item in error state
              mapping.updateBuffered(syncId,true);
              state=true;
              syncId.setState(2);
              if(traceEnabled)
                Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - Id = "+syncId.getId()+" hashcode = "+syncId.getHashcode()+" STATE_UPDATED (TRY AGAIN)");
            }else{
              syncId.setState(0);
            }
          }else{//not use hash code
            if(loadedId==null){
              //new item
              mapping.addBuffered(syncId,true);
              state=true;
              syncId.setState(1);
              if(traceEnabled)
                Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - Id = "+syncId.getId()+" Modification date = "+syncId.getModificationDate()+" STATE_NEW");
            }else if(syncId.getModificationDate()>this.lastSyncDate){
              //updated item
              mapping.updateBuffered(syncId,true);
              state=true;
              syncId.setState(2);
              if(traceEnabled)
                Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - Id = "+syncId.getId()+" Modification date = "+syncId.getModificationDate()+" STATE_UPDATED");
            }else if(loadedId.getStatus()==2){//loadedId.status configured by loadLocalMapping
              //item in error state
              mapping.updateBuffered(syncId,true);
              state=true;
              syncId.setState(2);
              if(traceEnabled)
                Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - Id = "+syncId.getId()+" Modification date = "+syncId.getModificationDate()+" STATE_UPDATED (TRY AGAIN)");
            }else{//no change
              state=false;
              syncId.setState(0);
              if(traceEnabled)
                Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - Id = "+syncId.getId()+" Modification date = "+syncId.getModificationDate()+" STATE_NO_CHANGE");
            }
          }
        }else{
          //mapping is empty
          mapping.addBuffered(syncId,true);
          syncId.setState(1);
          state=true;
          if(traceEnabled)
            Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping() - Id = "+syncId.getId()+" Modification date = "+syncId.getModificationDate()+" STATE_NEW");
        }

        // Out-of-filter ids are still buffered above but neither counted nor sent. With abort set,
        // the first counted change returns at once and leaves the iterators unchanged.
        if(syncId.isInFilter()&&state){
          itemCount++;
          if(abort){
            return;
          }else
            items.add(syncId);
        }
      }
      // Null rather than an empty iterator when nothing changed, which getNextEntry checks for.
      if(items.size()>0)
        this.replacedIds=items.iterator();
      else
        this.replacedIds=null;

      if(eventListener!=null)
        eventListener.onSyncEvent(20,dbId,notification);

      //definit les suppressions
      if(!cancelled){
        // The deletion pass is skipped when the mapping is empty or when a refresh task is being
        // resumed.
        if(!(!mapping.isEmpty())||(resume&&PARSERENUM.SyncMode.isRefreshMode(syncTask))){
          //nothing to do
        }else{
          //create a list
          ArrayList<TSyncId> deletedSyncIds=new ArrayList<TSyncId>();
          Iterator<TSyncId> it=mapping.drainLoadedIds();
          if(it!=null){
            int loop;
            boolean removed;
            // Each remaining mapping id is linearly searched in the scanned ids, and a matched
            // slot is nulled so it can't match twice. With scanned ids a, b and remaining ids b,
            // c, b matches and c becomes a deletion in state 3.
            String[] arrId=new String[ids.size()];
            ids.toArray(arrId);
            while(it.hasNext()){
              syncId=it.next();
              removed=false;
              //linear search
              for(loop=0;loop<arrId.length;loop++){
                if(arrId[loop]!=null)
                  if(arrId[loop].compareTo(syncId.getId())==0){
                    removed=true;
                    arrId[loop]=null;
                    break;
                  }
              }

              if(!removed){
                itemCount++;
                // With abort set, the first deletion returns before deletedCount is updated.
                if(abort){
                  return;
                }else{
                  deletedSyncIds.add(syncId);
                  syncId.setState(3);
                  mapping.deleteBuffered(syncId,true);
                }
              }
            }
          }
          // Reached only when deletions were looked for, so deletedCount keeps its previous value
          // on the skip path.
          deletedCount=deletedSyncIds.size();
          if(deletedSyncIds.size()>0){
            // Soft-delete connectors receive the whole deletion list before getNextDeletedId hands
            // it out.
            if(capabilities.UseSoftDelete)
              connector.manageSoftDelete(deletedSyncIds);
            this.deletedIds=deletedSyncIds.iterator();
          }
        }
      }      

      if(traceEnabled){
        long endDate=System.currentTimeMillis();
        Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping, end at : "+endDate);
        Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping, Duration (in ms) : "+((endDate-startDate)));
      }
    }else{
      // The refresh count is the connector's total number of items.
      itemCount=this.connector.getCount();
      if(traceEnabled)
        Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithMapping, Refresh ("+(refresh?"_refresh":"no mapping")+")");
    }
  }

  /**
   * The connector reports each id's state itself. In-filter states 1 and 2 become replacements and
   * 3 and 5 deletions, each adding one to itemCount; other states are ignored. Unlike the mapping
   * variant, cancel is not checked here.
   */
  private void checkModificationsWithConnector()throws SyncException{
    if(!refresh){
      ArrayList<TSyncId> replacedIdsList=new ArrayList<TSyncId>();
      ArrayList<TSyncId> deletedIdsList=new ArrayList<TSyncId>();
      createIdList();
      TSyncId sid;
      TSyncInf notification=new TSyncInf();
      notification.addedCount=this.connector.getCount();
      if(eventListener!=null)
        eventListener.onSyncEvent(19,dbId,notification);
      while(connector.hasNextId()){
        sid=connector.nextSyncId(false);
        notification.replacedCount++;
        if((notification.replacedCount%5)==0)
          if(eventListener!=null)
            eventListener.onSyncEvent(20,dbId,notification);
        // A null id ends the scan, while out-of-filter ids are skipped.
        if(sid!=null)
          if(sid.isInFilter()){
            switch(sid.getState()){
              case 1:
              case 2:
                replacedIdsList.add(sid);
                itemCount++;
                break;
              case 3:
              case 5:
                deletedIdsList.add(sid);
                itemCount++;
                break;
            }
          }else
            continue;
        else
          break;
      }
      if(replacedIdsList.size()>0)
        this.replacedIds=replacedIdsList.iterator();
      else
        this.replacedIds=null;
      if(eventListener!=null)
        eventListener.onSyncEvent(20,dbId,notification);
      deletedCount=deletedIdsList.size();
      if(deletedIdsList.size()>0)
        this.deletedIds=deletedIdsList.iterator();
      else
        this.deletedIds=null;
    }else{
      // A resumed refresh keeps the current itemCount instead of recounting.
      if(!resume){
        itemCount=this.connector.getCount();
      }
      if(CoreConfig.DEBUG)
        Log.d(CoreConfig.logTag,"SYNC -  checkModificationsWithConnector, Refresh");
    }
  }

  /**
   * Commits the buffered entry for a local id; markItemUpdated and status handling pass a null
   * remote id when none is known.
   */
  private void mapSyncId(String localId,String remoteId){
    mapping.commitBuffered(localId,remoteId);
  }

  /**
   * A refresh or full reset lists from date 0 so the connector includes every item; otherwise the
   * end date loaded in open limits the list.
   */
  public final void createIdList()throws SyncException{

    long lastSyncDate=0L;
    if(!refresh&&!fullReset)
      lastSyncDate=this.lastSyncDate;

    connector.createListIds(refresh,fullReset,lastSyncDate);
  }

  /**
   * Continuation data pending in the connector comes first, as State 4; if fetching it throws, the
   * error is logged and normal selection continues. A refresh walks the connector's ids and
   * buffers each sent item as new, and an incremental session drains replacedIds. Returns null
   * when nothing is left.
   */
  public final TSyncItem getNextEntry(int syncTask)throws SyncException{

    TSyncId id=null;
    TSyncItem item=null;
    if(connector.hasMoreData()){
      try{
        item=connector.getEntry(null,syncTask,false);
        item.State=4;
        return item;
      }catch(SyncException e){
        Log.e(CoreConfig.logTag,"SYNC",e);
      }
    }
    //parcour les elements qui sont de type new et new and update
    if(refresh){
      while(connector.hasNextId()){
        id=connector.nextSyncId(true);
        // Ids that are null or outside the filter are skipped and the scan goes on.
        if(id==null||!id.isInFilter()){
          continue;
        }
        if(eventListener!=null){
          TSyncInf synchroNotification=new TSyncInf();
          synchroNotification.localName=id.getId();
          // Event 15 reports each item's local id before its entry is fetched.
          eventListener.onSyncEvent(15,dbId,synchroNotification);
        }
        item=connector.getEntry(id,syncTask,fieldLevel);
        // A null entry during refresh is skipped, and the next id is tried.
        if(item!=null){
          // The sent item is buffered as new because the mapping was emptied when the refresh
          // began.
          id.setState(1);
          mapping.addBuffered(id,true);
          item.State=1;
          return item;
        }
      }
    }else{//not refresh
      if(replacedIds!=null){
        while(replacedIds.hasNext()){
          id=replacedIds.next();
          if(eventListener!=null){
            TSyncInf synchroNotification=new TSyncInf();
            synchroNotification.localName=id._id;
            eventListener.onSyncEvent(15,dbId,synchroNotification);
          }
          // A null entry is skipped and the next replaced id is tried.
          item=connector.getEntry(id,syncTask,fieldLevel);
          if(item!=null){
            // The state set during the change check, and the server id copied from the mapping,
            // travel with the item.
            item.State=id.getState();
            item.ServerId=id.getServerId();
            return item;
          }
        }
      }
    }
    if(traceEnabled)
      Log.d(CoreConfig.logTag,"SYNC -  getNextReplaced - no more id");

    // Cleared when exhausted, so later calls return null unless the connector has continuation
    // data.
    replacedIds=null;
    return null;
  }

  /**
   * Returns null during any refresh, since no deletions are sent when every item is resent, and
   * drops the iterator once it is empty.
   */
  public final TSyncId getNextDeletedId(){
    if(deletedIds!=null&&!refresh){
      if(deletedIds.hasNext()){
        return deletedIds.next();
      }
    }
    deletedIds=null;
    return null;
  }

  public static TSyncItem emptyItem(){
    return null;
  }

  /**
   * Purge option 1 clears the mapping, 2 only commits the last sync date, and 0 saves a suspend
   * point. For option 0, results with status 2 or 213 are removed from the mapping so they are
   * sent again, and the start/end dates are persisted, which marks the sync as completed for the
   * next open.
   */
  public final void close(int purgeOption,HashMap<String,TSyncResult>replaceCmds,HashMap<String,TSyncResult>deleteCmds,DataOutputStream saveStream){
    // Purge options other than 0, 1 and 2 leave the mapping untouched.
    if(mapping!=null)
      switch(purgeOption){
        case 1:
          if(traceEnabled)
            Log.d(CoreConfig.logTag,"SYNC -  BDataManager close(): CLEAR");
          mapping.removeAll();
          break;
        case 2:
          if(traceEnabled)
            Log.d(CoreConfig.logTag,"SYNC -  BDataManager close(): NOTHING");
          mapping.commitLastSync();
          break;
        case 0:
          if(replaceCmds!=null){
            if(traceEnabled)
              Log.d(CoreConfig.logTag,"SYNC -  close(): SAVE: suspend info");
            Set<String> keySet=replaceCmds.keySet();
            // Only the results are used; each one's itemId, not the map key, selects the record to
            // remove.
            for(Object o:keySet){
              TSyncResult mapSyncResult=replaceCmds.get(o);
              if(mapSyncResult.statusCode==2||mapSyncResult.statusCode==213){
                if(traceEnabled)
                  Log.d(CoreConfig.logTag,"SYNC -  close(): SAVE: suspend info: remove "+mapSyncResult.itemId);
                mapping.removeRecord(mapSyncResult.itemId);
              }
            }
          }
          if(deleteCmds!=null){
            Set<String> keySet=deleteCmds.keySet();
            for(Object o:keySet){
              TSyncResult mapSyncResult=deleteCmds.get(o);
              if(mapSyncResult.statusCode==2||mapSyncResult.statusCode==213)
                mapping.removeRecord(mapSyncResult.itemId);
            }
          }
          // A nonzero start date replaces the zero written by open, so the next open does not
          // force a refresh. Option 2 calls commitLastSync instead.
          mapping.setLastStartSync(syncStartTime);
          mapping.setLastEndSync(System.currentTimeMillis());
          mapping.flush();
          break;
      }

    try{
      // Written before the connector state so the constructor can read them back in the same
      // order.
      if(saveStream!=null)
        saveStream.writeBoolean(fieldLevel);
      connector.close(saveStream);
      changeRequired=connector.checkNumberOfChangeRequired();
    }catch(SyncException e){
      Log.e(CoreConfig.logTag,"SYNC",e);
    }catch(IOException e){
      Log.e(CoreConfig.logTag,"SYNC",e);
    }
    connector.terminate();
    fieldLevel=false;
  }

  /**
   * Turns the current session into a full refresh: the mapping is cleared, the pending replaced
   * list dropped and the count taken from the connector. Pending deletions stay assigned, but
   * getNextDeletedId returns null while refresh is true.
   */
  public final void setFullRefresh()throws SyncException{
    this.refresh=true;
    fullReset=true;
    itemCount=0;
    deletedCount=0;
    if(replacedIds!=null)
      replacedIds=null;

    mapping.removeAll();
    itemCount=this.connector.getCount();
  }

  /**
   * True for any refresh, not only one set by setFullRefresh.
   */
  public final boolean isFullRefresh(){
    return refresh;
  }

  public final long getLastStartSyncDate(){
    return mapping.getLastStartSync();
  }

  public final long getSyncStartTime(){
    return syncStartTime;
  }
  /**
   * Returns 0 on success and 8200 when the connector throws a SyncException; the mapping record is
   * removed only after the connector delete succeeds. IOException propagates.
   */
  public final int deleteEntry(String itemId)throws IOException{
    int code=0;
    try{
      connector.deleteEntry(itemId);
      mapping.removeRecord(itemId);
    }catch(SyncException e){
      Log.e(CoreConfig.logTag,"SYNC",e);
      code=8200;
    }
    return code;
  }

  public static int zeroCode(){
    return 0;
  }

  /**
   * A null or empty id gives false. Without the UseMapping capability any other id counts as
   * mapped; otherwise the mapping decides. For example, "" gives false, while "12" gives true on
   * such a connector.
   */
  public final boolean hasMapping(String id){
    return !TextUtils.isEmpty(id)?capabilities.UseMapping?mapping.exists(id):true:false;
  }

  /**
   * A mapped ClientId is replaced, giving 200, 420 for exception type 18, or 500 otherwise. Type
   * 21 also removes the record so the item is later added anew. An unmapped one is added, giving
   * 201 with ClientId set to the new local id, 213 when a truncated item yields no id, and 500 or
   * 420 on other failures.
   */
  public final int storeItem(TSyncItem item)throws IOException{
    int status=200;
    if(hasMapping(item.ClientId)){
      long hashcode=0;
      try{
        hashcode=connector.replaceEntry(null,item);
        // The hashcode returned by replaceEntry is recorded only when the connector uses
        // hashcodes.
        if(capabilities!=null)
          if(capabilities.UseHashCode)
            mapping.updateRecord(item.ClientId,item.ServerId,hashcode,0,System.currentTimeMillis(),item.ServerEtag,false);
        status=200;
      }catch(SyncException e){
        Log.e(CoreConfig.logTag,"SYNC",e);
        if(e.getExceptionType()==18)
          status=420;
        else{
          if(e.getExceptionType()==21)
            mapping.removeRecord(item.ClientId);
          status=500;
        }
      }
    }else{
      TSyncId id=null;
      try{
        id=connector.addEntry(item);
      }catch(SyncException e){
        Log.e(CoreConfig.logTag,"SYNC",e);
        status=(e.getExceptionType()==18)?420:500;
        return status;
      }

      if(id!=null){
        item.ClientId=id.getId();
        id.setSyncDate(System.currentTimeMillis());
        mapping.insertRecord(id,false);
        status=201;
      }else if(item.Truncated)
        status=213;
      else
        status=500;
    }
    return status;
  }

  public final boolean supportsTruncatedItem(){
    return capabilities.SupportTruncatedItem;
  }

  public final boolean isOneItemPerPackage(){
    return capabilities.OneItemPerPackage;
  }

  /**
   * Ids with no buffered entry are ignored. A found entry gets status 1, and state 1 during a
   * refresh, and is committed with no remote id.
   */
  public final void markItemUpdated(String id){
    if(id!=null){
      TSyncId syncId=mapping.getBuffered(id);
      if(syncId!=null){
        if(this.refresh)
          syncId.setState(1);
        syncId.setStatus(1);
        this.mapSyncId(syncId.getId(),null);
      }
    }
  }

  public final void applyStatus(TStatus status){
    // Type 3 statuses go to the connector with a new id in state 3, and the buffered entry is
    // committed without a remote id.
    if(status.cmd==3){
      connector.itemStatus(new TSyncId(status.sourceRef,3,null),status.targetRef,status.code);
      mapSyncId(status.sourceRef,null);
    }else{
      TSyncId id=mapping.getBuffered(status.sourceRef);
      // A status for an unknown id still reaches the connector, using a new id in state 1.
      if(id==null){
        id=new TSyncId(status.sourceRef,null);
        id.setState(1);
      }else if(refresh)
        id.setState(1);
      // 611 is checked first because it is also at least 500. 611 gives status 2, the value
      // checkModificationsWithMapping treats as needing another attempt, while any other code of
      // 500 or above gives status 1.
      if(status.code==611)
        id.setStatus(2);
      else if(status.code>=500)
        id.setStatus(1);
      // Codes 213 and 215 leave the mapping uncommitted. Code 420 commits with state 0.
      if(status.code!=215&&status.code!=213){
        if(status.code==420)
          id.setState(0);
        mapSyncId(status.sourceRef,status.targetRef);
      }
      if(status.items!=null){
        if(status.items.length>0){
          // Items of the stream-hash meta type set the id's stream hash from their UTF-8 data;
          // decoding errors are logged and the status is still passed to the connector.
          for(TItem item:status.items){
            if((item!=null)&&(item.metaInf!=null)&&(item.metaInf.type!=null)&&(item.metaInf.type.equals("voxmobili/stream-hash"))&&(item.data!=null))
              try{
                id.setStreamHashCode(new String(item.data,"UTF-8"));
              }catch(NumberFormatException e){
                Log.e(CoreConfig.logTag,"SYNC",e);
              }catch(UnsupportedEncodingException e){
                Log.e(CoreConfig.logTag,"SYNC",e);
              }
          }
        }
      }
      connector.itemStatus(id,status.targetRef,status.code);
    }
  }

  public final String getDatabaseName(){
    return connector.getLocalName();
  }

  public final String getLocalName(){
    return connector.getLocalName();
  }

  public final String getParameters(){
    return connector.getParameters();
  }

  public final String getFilterRecord(){
    return connector.getFilterRecord();
  }

  public final TProperty[] getFilterFields(){
    return connector.getFilterFields();
  }

  public final TDataStore getDataStore(){
    return connector.getDataStore();
  }

  public final void setDataStore(TDataStore dataStore){
    connector.setDataStore(dataStore);
  }

  public final boolean shouldSendDevInf(){
    return connector.sendDevInf();
  }

  public final boolean isSendMapping(){
    return capabilities.SendMapping;
  }

  public final boolean isServerIdForDelete(){
    return capabilities.ServerIdForDelete;
  }

  public final boolean isServerIdForAllCmds(){
    return capabilities.ServerIdForAllCmds;
  }

  public final boolean isUseBatchMode(){
    return capabilities.UseBatchMode;
  }

  /**
   * Continuation data comes first; otherwise the item is fetched by id, always without field
   * level.
   */
  public final TSyncItem getEntry(String id,int retrieveMode)throws SyncException{
    TSyncItem item=null;
    if(connector.hasMoreData()){
      try{
        item=connector.getEntry(null,retrieveMode,false);
        return item;
      }catch(SyncException e){
        Log.e(CoreConfig.logTag,"SYNC",e);
      }
    }
    item=connector.getEntry(new TSyncId(id,true),retrieveMode,false);
    return item;
  }

  /**
   * Only the scan and deletion pass of checkModificationsWithMapping check this flag.
   */
  public final void cancel(){
    cancelled=true;
  }

  /**
   * Records every batch command's SyncId as a new mapping entry, then updates each changed item
   * with its hashcode and the current time.
   */
  public final void commitBatchResults(List<TBatchCmd>batchCmds,Map<TSyncItem,TSyncId>updatedItems){
    if(batchCmds!=null)
      for(TBatchCmd cmd:batchCmds){
        mapping.insertRecord(cmd.SyncId,true);
      }
    if(updatedItems!=null){
      Iterator<TSyncId>it=updatedItems.values().iterator();
      TSyncId id;

      while(it.hasNext()){
        id=it.next();
        mapping.updateRecord(id.getId(),id.getServerId(),id.getHashcode(),0,System.currentTimeMillis(),id.getServerEtag(),true);
      }
    }
  }

  public final void batchApply(){
    if(traceEnabled)
      Log.d(CoreConfig.logTag,"SYNC -  BDataManager - batchApply");
    mapping.applyBatch();
  }

  /**
   * Does nothing when both collections are null or empty; hashcodes are saved only for connectors
   * that use them.
   */
  public final void saveBatch(List<TBatchCmd>batchCmds,Map<TSyncItem,TSyncId>updatedItems){
    if((batchCmds!=null&&batchCmds.size()>0)||(updatedItems!=null&&updatedItems.size()>0)){
      connector.batchModeOnSaveItems(batchCmds,updatedItems);
      if(capabilities.UseHashCode)
        connector.batchModeUpdateItemsHashcode(batchCmds,updatedItems);
    }
  }

  /**
   * Applies the collected batch commands through the connector and returns what batchModeEnd
   * returns. Deletes always remove the mapping record, and return 8200 when the connector fails.
   * Adds and replaces fill RetCode and SyncId for commitBatchResults to store.
   */
  public final IBatchModeCollector.BatchModeResult commitBatch(BBatchModeManager batchMode,TDataBaseParameters batchStatus,int totalItemsToReceive){
    if(batchInfo==null)
      batchInfo=new TSyncInf();
    batchMode.collectReplacedIds();
    this.connector.batchModeStart(batchMode.getReplacedIds());
    batchInfo.addedCount=totalItemsToReceive;
    List<TBatchContext>batchContexts=batchMode.getContexts();
    if(traceEnabled)
      Log.d(CoreConfig.logTag,"SYNC -  Commiting commands in batch mode");
    for(TBatchContext ctx:batchContexts){
      TBatchCmd cmd=ctx.batchCmd;
      if(cmd!=null){
        if(cmd.Type==3&&cmd.ItemId!=null){
          try{
            if(traceEnabled)
              Log.d(CoreConfig.logTag,"SYNC -  batch-delete item with client id "+cmd.ItemId);
            this.connector.deleteEntry(cmd.ItemId);
            cmd.RetCode=200;
          }catch(SyncException e){
            Log.e(CoreConfig.logTag,"commitBatchCmds: sync exception while batch-deleting item "+cmd.ItemId,e);
            cmd.RetCode=8200;
          }catch(IOException e){
            Log.e(CoreConfig.logTag,"commitBatchCmds: io exception while batch-deleting item "+cmd.ItemId,e);
            cmd.RetCode=8200;
          }
          mapping.deleteRecord(cmd.ItemId,true);
        }else if(cmd.SyncItem!=null){
          if(cmd.Type==1||cmd.Type==2){
            // Once a type 18 failure sets 8212, every later add or replace sharing this
            // batchStatus is answered with 420 without calling the connector.
            if(batchStatus.currentIndex==8212){
              cmd.RetCode=420;
            }else
              try{
                // Preset to 500 so that an exception other than types 18 and 19 leaves a failure
                // code.
                cmd.RetCode=500;
                if(cmd.Type==1){
                  if(traceEnabled)
                    Log.d(CoreConfig.logTag,"SYNC -  batch-add item with server id "+cmd.SyncItem.ServerId);
                  cmd.SyncId=this.connector.addEntry(cmd.SyncItem);
                  // A null SyncId gives 213 for a truncated item and 500 otherwise.
                  if(cmd.SyncId==null)
                    cmd.RetCode=cmd.SyncItem.Truncated?213:500;
                  else{
                  // Server id and etag are copied onto the new id only when both are present.
                  if(cmd.SyncItem.ServerId!=null)
                    if(cmd.SyncItem.ServerEtag!=null){
                      cmd.SyncId.setServerEtag(cmd.SyncItem.ServerEtag);
                      cmd.SyncId.setServerId(cmd.SyncItem.ServerId);
                    }
                  cmd.RetCode=201;      
                  cmd.VirtualId=cmd.SyncId.getId();
                  }
                }else if(cmd.Type==2){
                  if(traceEnabled)
                    Log.d(CoreConfig.logTag,"SYNC -  batch-replace item with client id "+cmd.SyncItem.ClientId);
                  cmd.SyncId=new TSyncId(cmd.SyncItem.ClientId,0L,0L);
                  cmd.SyncId.setServerId(cmd.SyncItem.ServerId);
                  cmd.SyncId.setServerEtag(cmd.SyncItem.ServerEtag);
                  // The replaced item's new hashcode and the current time are stored on SyncId for
                  // the mapping update.
                  long hashcode=connector.replaceEntry(cmd.SyncId,cmd.SyncItem);
                  cmd.SyncId.setHashcode(hashcode);
                  cmd.SyncId.setModificationDate(System.currentTimeMillis());
                  if(traceEnabled)
                    Log.d(CoreConfig.logTag,"SYNC -  batch-replace item with client id "+cmd.SyncItem.ClientId+", new hashcode = "+hashcode);
                  cmd.RetCode=200;
                }
              }catch(SyncException e){
                Log.e(CoreConfig.logTag,"SYNC -  SyncException when "+(cmd.Type==1?"add":"replace")+" in batch mode with type "+e.getExceptionType(),e);
                if(e.getExceptionType()==18){
                  cmd.RetCode=420;
                  batchStatus.currentIndex=8212;
                }else if(e.getExceptionType()==19)
                  cmd.RetCode=424;
              }catch(IOException e){
                Log.e(CoreConfig.logTag,"SYNC -  IOException when "+(cmd.Type==1?"add":"replace")+" in batch mode",e);
                cmd.RetCode=500;
              }
            batchInfo.remoteName=cmd.SyncItem.Display;
          }
        }
        // Counted for every non-null command, including ones of other types that were skipped, and
        // reported as event 5 each time.
        batchInfo.replacedCount++; 
        if(this.eventListener!=null)
          eventListener.onSyncEvent(5,dbId,batchInfo);
      }
    }
    if(traceEnabled)
      Log.d(CoreConfig.logTag,"SYNC -  BDataManager - batchModeEnd");
    return connector.batchModeEnd();
  }

  /**
   * Zero when there is no mapping; getMappingMap returns null in that case.
   */
  public final int getMappingSize(){
    return (mapping!=null?mapping.countPending():0);
  }

  public final LinkedHashMap<Long,Integer> getMappingMap(){
    return (mapping!=null?mapping.countPendingByAccount():null);
  }

  public final boolean isChangeRequired(){
    return changeRequired;
  }
}
