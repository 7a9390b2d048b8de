/*
 * Drives one database's part of a sync session. It builds the alert, start-sync, change, result
 * and map commands for the writer, and applies incoming replace and delete commands through
 * BDataManager, moving through the integer state as each phase ends. The session calls
 * startMessage and endMessage around each message, handleStatus for each status, and the send
 * methods to fill outgoing packets. Every written command is recorded in itemRefs so removeItemRef
 * can match its status. terminate writes a resume block (state word, map, then the data manager's
 * own block) that the constructor reads back in the same order. Progress counters are copied into
 * syncInfo and pushed to syncEvent.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.SyncParserException;
import com.vallevel.sync.client.engine.parser.TAlert;
import com.vallevel.sync.client.engine.parser.TCmd;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TFilter;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TMap;
import com.vallevel.sync.client.engine.parser.TMapItem;
import com.vallevel.sync.client.engine.parser.TOutputStream;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TStartSync;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;
import com.vallevel.tools.BUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BSyncEngine implements ISyncEngine {
   protected static final boolean debug = CoreConfig.DEBUG && false;
   /**
    * Folder entries counted in the current phase; its sum with itemCount is compared against
    * totalItems plus totalFolders to decide when every announced change has gone out.
    */
   private int folderCount;
   private int totalFolders;
   /**
    * Snapshot of getItems taken by sendResults on its first call; slots are set to null as their
    * results are written, and the array is dropped once all are answered or on suspend.
    */
   private TGetItem[] getItemsArray;
   /**
    * Guards sendMapResume so the resumed mapping is written at most once per engine.
    */
   private boolean mapResumeSent;
   /**
    * Built on the first buildAlert call and reused afterwards; later calls only give it a new
    * command id.
    */
   private TAlert alert;
   /**
    * Incoming item rebuilt from several chunks when the connector cannot take truncated items; its
    * Data array is sized from the declared command size.
    */
   private TSyncItem pendingItem;
   /**
    * Empty-item entry that did not fit in the last packet; sendChangedItems writes it first next
    * time instead of asking BDataManager for a new one.
    */
   private TSyncItem pendingEmptyItem;
   /**
    * Outgoing command, or the unsent remainder of one after splitCmd, that did not fit; the next
    * send call writes it before fetching anything new.
    */
   private TCmd pendingCmd;
   /**
    * Number of bytes already copied into pendingItem.Data; reset to 0 whenever the pending item is
    * stored or dropped.
    */
   private int receivedDataOffset;
   /**
    * Deleted-item id whose delete command did not fit; sendChangedItems resumes the deletes with
    * it.
    */
   private TSyncId pendingDeletedId;
   /**
    * Set when a chunked incoming item got its client id from resumeMap, so the final chunk can
    * still report the 201 mapped status.
    */
   private boolean pendingItemMapped;
   /**
    * Set by suspend; the send loops stop taking new entries and endMessage skips its end-of-phase
    * logic while it holds.
    */
   private boolean suspending;
   private boolean forceSuspend;
   /**
    * True between handleStartSync and the next endMessage; reported by isStarted.
    */
   private boolean startSyncReceived;
   /**
    * Items processed in the current phase; sendResults also uses it as the index of the next
    * request to answer.
    */
   private int itemCount;
   /**
    * Set by setCheckNumberOfChangeRequired so the next checkNumberOfChanges discards totalItems
    * and asks the data manager to recount.
    */
   private boolean checkNumberOfChangeRequired = false;
   private BSyncManager syncManager;
   private TDataBaseParameters dbParameters;
   /**
    * Every command this engine writes is recorded here with its message id; removeItemRef takes
    * entries out, and an empty list is one of the conditions endMessage uses to end a one-way
    * sync.
    */
   private ArrayList<BSyncEngine$TItemRef> itemRefs;
   /**
    * Map entries built in onCommandStatus; cleared at each startMessage unless suspending, so
    * terminate can still save them.
    */
   private ArrayList<TMapItem> mapItems;
   /**
    * Get requests queued by addGetItem and answered by sendItems; sendResults sets it to null once
    * copied into getItemsArray.
    */
   private ArrayList<TGetItem> getItems;
   private ISyncEvent syncEvent;
   /**
    * Progress record shared by all send and receive paths; its counters are refreshed before each
    * syncEvent call and reset once an item is complete.
    */
   private TSyncInf syncInfo;
   /**
    * True from the end of the constructor until terminate or finish closes the data manager;
    * terminate does nothing once it is false.
    */
   private boolean opened;
   private BSyncEngine$FirstSendSyncState firstSendSync;
   /**
    * Only the first handleStartSync takes the server's item count and fires the start event.
    */
   private boolean firstStartSync;
   /**
    * Lets each sendItems path initialise its counters and fire the start event only once.
    */
   private boolean firstSendItems;
   private boolean messageHandled;
   /**
    * -1 means local changes have not been counted yet; checkNumberOfChanges only asks the data
    * manager to count when it holds -1.
    */
   private int totalItems;
   /**
    * Cleared by each handleStartSync after the first and set again by any incoming command;
    * endMessage treats state 2 with this still false as an error.
    */
   private boolean commandReceived;
   /**
    * Server id to client id for commands sent with a server id, so a status that carries only a
    * target reference can be matched back to the client id.
    */
   private HashMap<String, String> serverToClientIds;
   // Engine state: 1 sends items, 2 receives them, 4 and 5 are terminal (5 on error), 6 resumes, 7 waits for the last packet.
   private int state;
   private BDataManager dataManager;
   private BBatchModeManager batchManager;
   /**
    * True when the next entry fetched starts a new item, so syncInfo is reset; false while an item
    * is only partly sent or after a resume.
    */
   private boolean freshStart;
   /**
    * Set when the resumed session was receiving items (saved state 2); sendStartSync then sends no
    * local changes.
    */
   private boolean resumeReceiving;
   /**
    * Server id to client id pairs saved at suspend; replaceEntry consumes them and sendMapResume
    * sends them once.
    */
   private HashMap<String, String> resumeMap;

   /**
    * Reads the engine's resume block from stream first, in the order terminate writes it, then
    * hands the same stream to BDataManager so it reads its own block next; a null stream means a
    * fresh session in state 0.
    */
   public BSyncEngine(BSyncManager syncManager, TDataBaseParameters dbParameters, ISyncEvent syncEvent, DataInputStream stream, String extra, boolean option) throws IOException, SyncException {
      this.syncManager = syncManager;
      this.dbParameters = dbParameters;
      this.itemRefs = new ArrayList<>();
      this.mapItems = new ArrayList<>();
      this.getItems = new ArrayList<>();
      this.syncEvent = syncEvent;
      this.syncInfo = new TSyncInf();
      this.opened = false;
      this.firstSendSync = BSyncEngine$FirstSendSyncState.NOT_SENT;
      this.firstStartSync = true;
      this.firstSendItems = true;
      this.messageHandled = false;
      this.totalItems = -1;
      this.commandReceived = true;
      this.serverToClientIds = new HashMap<>();
      // Options passed through to BDataManager; SE and UI are only added when the event listener
      // or user data exist.
      HashMap<String, Object> options = new HashMap<>();
      options.put("SYNC", Boolean.TRUE);
      if (this.syncEvent != null) {
         options.put("SE", this.syncEvent);
      }

      if (this.dbParameters.userData != null) {
         options.put("UI", this.dbParameters.userData);
      }

      if (stream != null) {
         try {
            // The resume block starts with the saved state word; 0 means the session was suspended
            // before the start-sync exchange completed, so it starts over.
            int savedState = stream.readInt();
            if (savedState == 0) {
               if (debug) {
                  Log.d(CoreConfig.logTag, "SYNC: BSyncEngine - create, with resume info -> state = waiting for sync");
               }

               this.state = 0;
            } else {
               // Any other saved state resumes in state 6, which makes buildAlert send the resume
               // alert data type.
               this.state = 6;
               if (savedState == 2) {
                  if (debug) {
                     Log.d(CoreConfig.logTag, "SYNC: BSyncEngine - create, with resume info -> state = receiving items");
                  }

                  this.resumeReceiving = true;
               }

               if (debug) {
                  Log.d(CoreConfig.logTag, "SYNC: BSyncEngine - create, with resume info -> load map");
               }

               // Only non-zero resume blocks carry a saved map; loadMap returns null when it holds
               // no pairs.
               this.resumeMap = loadMap(stream);
            }
         } catch (IOException e) {
            Log.e(CoreConfig.logTag, "SYNC", e);
         }
      } else {
         this.state = 0;
      }

      this.dataManager = new BDataManager(syncManager.getConnectorFactory(), this.syncEvent, dbParameters.totalCount, options, stream, this.syncManager.getSyncInfos().getContext(), true);
      if (this.dataManager.isUseBatchMode()) {
         this.batchManager = new BBatchModeManager();
      }

      // Opening with true on resume returns true when the data manager wants a refresh; the engine
      // then drops all resume data and starts as a fresh session in state 0.
      if (this.state == 6) {
         this.freshStart = false;
         if (this.dataManager.open(this.dbParameters.changedCount, true)) {
            if (debug) {
               Log.d(CoreConfig.logTag, "SYNC: BSyncEngine - refresh requested");
            }

            this.state = 0;
            this.freshStart = true;
            this.resumeReceiving = false;
            if (this.resumeMap != null) {
               this.resumeMap.clear();
               this.resumeMap = null;
            }
         }
      } else {
         this.freshStart = true;
         this.dataManager.open(this.dbParameters.changedCount, false);
      }

      this.opened = true;
      if (debug) {
         Log.d(CoreConfig.logTag, "SYNC -  BDataManager /Open");
      }

   }

   /**
    * Reads past one engine's resume block without building an engine: the state word, the map when
    * that word is non-zero, and a trailing boolean; read errors are only logged.
    */
   public static void skipSuspendInfo(DataInputStream stream) {
      try {
         if (stream.readInt() != 0) {
            loadMap(stream);
         }

         stream.readBoolean();
      } catch (IOException e) {
         Log.e(CoreConfig.logTag, "SYNC", e);
      }

   }

   /**
    * With a stream, saves resume data and then closes the data manager so it appends its own
    * block; without one, just closes with the given mode. It clears opened, so a second call does
    * nothing.
    */
   public final void terminate(int mode, DataOutputStream stream) {
      if (this.opened) {
         if (stream != null) {
            if (CoreConfig.DEBUG) {
               Log.d(CoreConfig.logTag, "SYNC: sync suspended, dbId: " + this.dbParameters.totalCount + " state is " + this.state);
            }

            if (debug) {
               Log.d(CoreConfig.logTag, "SYNC -  isWaitingForSync() - State = " + this.state + " FirstSendSync = " + this.firstSendSync);
            }

            boolean waitingForSync;
            // Treated as waiting for sync while still in state 0 or while the start-sync has not
            // been acknowledged; a 0 state word is written and the data manager closed with mode
            // 2, so the resumed engine starts over.
            if (this.state == 0 || this.firstSendSync != BSyncEngine$FirstSendSyncState.SENT_AND_ACKNOWLEDGED) {
               waitingForSync = true;
            } else {
               waitingForSync = false;
            }

            if (waitingForSync) {
               try {
                  stream.writeInt(0);
               } catch (IOException e) {
                  Log.e(CoreConfig.logTag, "SYNC", e);
               }

               this.dataManager.close(2, null, null, stream);
            } else {
               try {
                  // The non-zero state written here makes the constructor resume in state 6, and a
                  // saved 2 also sets resumeReceiving.
                  stream.writeInt(this.state);
               } catch (IOException e) {
                  Log.e(CoreConfig.logTag, "SYNC -  error saving sync engine suspend info", e);
               }

               // The map is written straight after the state word, matching the order in which the
               // constructor and skipSuspendInfo read it.
               this.saveMap(stream);
               // Only while sending items (state 1) are the added and updated result tables passed
               // on to be saved.
               if (this.isSendingItems()) {
                  if (debug) {
                     Log.d(CoreConfig.logTag, "SYNC -  terminate: was sending items, save them + suspended infos.");
                  }

                  this.dataManager.close(0, this.dbParameters.addedResults, this.dbParameters.updatedResults, stream);
               } else {
                  if (debug) {
                     Log.d(CoreConfig.logTag, "SYNC -  terminate: wasn't sending items, save suspended infos.");
                  }

                  this.dataManager.close(0, null, null, stream);
               }
            }
         } else {
            if (debug) {
               Log.d(CoreConfig.logTag, "SYNC -  terminate without suspended infos.");
            }

            this.dataManager.close(mode, null, null, null);
         }

         this.opened = false;
      } else if (debug) {
         Log.d(CoreConfig.logTag, "SYNC -  terminate: does nothing since was not opened.");
      }

   }

   /**
    * Only sets flags and cancels the data manager; the send loops and endMessage react to
    * suspending at their next check, and force stops endMessage from cancelling the suspend on the
    * last packet.
    */
   public final void suspend(boolean force) {
      this.forceSuspend = force;
      this.suspending = true;
      this.dataManager.cancel();
   }

   /**
    * Called at the start of each message; may move the engine from state 1 to state 2 once
    * everything it announced has gone out.
    */
   public final void startMessage() {
      if (debug) {
         Log.v(CoreConfig.logTag, "SYNC -  BSyncEngine: startMessage, _state=" + this.state);
      }

      // In light mode the start-sync is sent with noResponse, so no status will acknowledge it;
      // starting the next message is taken as the acknowledgment.
      if (this.syncManager.isLightMode() && this.firstSendSync == BSyncEngine$FirstSendSyncState.SENT_NOT_ACKNOWLEDGED) {
         this.firstSendSync = BSyncEngine$FirstSendSyncState.SENT_AND_ACKNOWLEDGED;
      }

      this.messageHandled = false;
      // Map items are kept while suspending so terminate can still save them.
      if (!this.suspending) {
         this.mapItems.clear();
      } else if (CoreConfig.DEBUG) {
         Log.d(CoreConfig.logTag, "SYNC -  BSyncEngine: startMessage: Map items not cleared because suspending sync.");
      }

      // Switches to receiving once the start-sync was sent, all announced entries are counted as
      // sent, nothing is pending and syncInfo is empty. Example: totalItems 3 and totalFolders 1
      // with itemCount 3 and folderCount 1 give 4 >= 4, so state becomes 2 and the counters are
      // cleared for the receive phase.
      if (this.firstSendSync != BSyncEngine$FirstSendSyncState.NOT_SENT && this.state == 1 && this.folderCount + this.itemCount >= this.totalItems + this.totalFolders && this.pendingCmd == null && this.syncInfo.isEmpty()) {
         this.state = 2;
         this.itemCount = 0;
         this.folderCount = 0;
         this.totalItems = 0;
         this.totalFolders = 0;
      }

   }

   /**
    * Called at the end of each message; returns true only when it cancelled a pending suspend, and
    * may finish the engine or move it to state 3, 5 or 7.
    */
   public final boolean endMessage(boolean lastPacket, boolean noEvent, boolean keepSuspend) {
      this.startSyncReceived = false;
      // Batched incoming commands are flushed first so their statuses and results exist before the
      // end-of-phase checks below.
      if (this.batchManager != null) {
         this.batchManager.flushCommands(this.syncManager, this, this.dataManager, this.dbParameters, this.totalItems);
      }

      boolean cancelled;
      // A non-forced suspend is dropped when the last packet of the receive phase has just arrived
      // and keepSuspend is false, letting the database complete in this exchange.
      if (this.suspending && !this.forceSuspend && lastPacket && !keepSuspend && this.state == 2) {
         if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "SYNC -  suspend cancelled for this engine because we just received last packet for this database");
         }

         this.suspending = false;
         cancelled = true;
      } else {
         cancelled = false;
      }

      if (!this.suspending) {
         // Results for server get requests are still owed, so the engine waits in state 7 instead
         // of finishing.
         if (lastPacket && this.state == 2 && this.hasItemsToSend()) {
            this.state = 7;
         } else if (!this.hasItemsToSend()) {
            if (debug) {
               Log.d(CoreConfig.logTag, "SYNC -  end message, commit mapping if any.");
            }

            this.dataManager.batchApply();
            // Ends the phase on the last packet in state 2 or 3, or for a one-way sync from the
            // client in state 2 once every sent command has been answered (itemRefs empty).
            if (lastPacket && (this.state == 2 || this.state == 3) || this.firstSendSync != BSyncEngine$FirstSendSyncState.NOT_SENT && this.state == 2 && PARSERENUM.SyncMode.isOneWayFromClient(this.dbParameters.changedCount) && this.itemRefs.size() == 0) {
               // With no map entries to send the engine finishes now; otherwise it waits in state
               // 3 for the map status, on which handleStatus calls finish.
               if (this.mapItems.size() == 0) {
                  this.finish();
               } else {
                  if (this.syncEvent != null && !noEvent) {
                     this.syncEvent.onSyncEvent(14, this.dbParameters.totalCount, null);
                  }

                  this.state = 3;
               }
            }
         }
      }

      // In state 2, a start-sync after the first must be followed by at least one command; if none
      // came, the engine stops with state 5 and reports internal error 8213.
      if (this.state == 2 && !this.commandReceived) {
         if (CoreConfig.DEBUG) {
            Log.e(CoreConfig.logTag, "SYNC -  no command was received: setting state to STATE_ERROR and stopping sync");
         }

         this.state = 5;
         this.syncManager.setInternalError(8213);
      }

      return cancelled;
   }

   public final TDataBaseParameters getDbParameters() {
      return this.dbParameters;
   }

   public final TDataStore getDataStore() {
      return this.dataManager.getDataStore();
   }

   public final void setDataStore(TDataStore store) {
      this.dataManager.setDataStore(store);
   }

   public final void setResultCode(int code) {
      this.dbParameters.currentIndex = 8201;
   }

   public final boolean shouldSendDevInf() {
      return this.dataManager.shouldSendDevInf();
   }

   public final String getTargetUri() {
      return this.dataManager.getLocalName();
   }

   /**
    * A one-way sync from the client also counts as done once it reaches state 2.
    */
   public final boolean isDone() {
      return this.isTerminated() || this.state == 2 && PARSERENUM.SyncMode.isOneWayFromClient(this.dbParameters.changedCount);
   }

   /**
    * Only states 4 and 5 count as terminated.
    */
   public final boolean isTerminated() {
      boolean terminated;
      if (this.state != 4 && this.state != 5) {
         terminated = false;
      } else {
         terminated = true;
      }

      if (debug) {
         Log.v(CoreConfig.logTag, "SYNC -  BSyncEngine.isTerminated(): dbid=" + this.dbParameters.totalCount + ", _state = " + this.state + ", terminated=" + terminated);
      }

      return terminated;
   }

   public final boolean isSendingItems() {
      return this.state == 1;
   }

   public final boolean isWaitingForLastPacket() {
      return this.state == 7;
   }

   public final boolean isInSendingPhase() {
      return this.state == 2 || this.state == 3;
   }

   /**
    * Removes the first reference with both ids equal. It returns right after the removal, so the
    * for-each iterator is never advanced over the changed list; unmatched ids return false.
    */
   public final boolean removeItemRef(int cmdId, int msgId) {
      for (BSyncEngine$TItemRef ref : this.itemRefs) {
         if (ref.cmdId == cmdId && ref.msgId == msgId) {
            this.itemRefs.remove(ref);
            return true;
         }
      }

      return false;
   }

   /**
    * The first call builds the alert from the data manager's names, filters and sync mode; later
    * calls reuse it with a new command id. Each call records a reference for the alert and puts
    * the engine in state 1.
    */
   public final TAlert buildAlert() throws IOException, SyncException {
      if (this.alert == null) {
         this.alert = new TAlert();
         this.alert.alertCode = this.syncManager.nextCmdId();
         this.alert.sourceSpec = new TSourceTarget();
         this.alert.sourceSpec.locUri = this.dataManager.getDatabaseName();
         this.alert.targetSpec = new TSourceTarget();
         this.alert.targetSpec.locUri = this.dataManager.getLocalName();
         if (this.dataManager.getParameters() != null) {
            TSourceTarget target = this.alert.targetSpec;
            // Data manager parameters are appended directly to the target URI.
            target.locUri = target.locUri + this.dataManager.getParameters();
         }

         this.alert.displayName = BUtils.formatDate(this.dataManager.getSyncStartTime());
         String filterRecord = this.dataManager.getFilterRecord();
         TProperty[] filterFields = this.dataManager.getFilterFields();
         // A filter record wins over a folder id; with neither, no filter is created at this step.
         if (filterRecord != null) {
            this.alert.targetSpec.filter = new TFilter();
            this.alert.targetSpec.filter.filterValue = filterRecord;
            this.alert.targetSpec.filter.filterField = "INCLUSIVE";
         } else if (this.dbParameters.folderId != null && this.dbParameters.folderId.length() > 0) {
            this.alert.targetSpec.filter = new TFilter();
            this.alert.targetSpec.filter.filterValue = this.dbParameters.folderId;
            this.alert.targetSpec.filter.properties = this.dbParameters.filterFields;
         }

         // Backup marking applies only when the last sync info is a backup and changedCount is
         // 202; a filter is created if none exists yet.
         if (this.syncManager.getSyncInfos().getLastSyncInfos().isBackup() && this.dbParameters.changedCount == 202) {
            if (this.alert.targetSpec.filter == null) {
               this.alert.targetSpec.filter = new TFilter();
            }

            this.alert.targetSpec.filter.filterField = "BACKUP";
         }

         // Filter fields from the data manager take precedence over those in dbParameters; either
         // one also sets the devinf filter format.
         if (filterFields != null) {
            if (this.alert.targetSpec.filter == null) {
               this.alert.targetSpec.filter = new TFilter();
            }

            this.alert.targetSpec.filter.filterFormat = "application/vnd.syncml-devinf+wbxml";
            this.alert.targetSpec.filter.properties = filterFields;
         } else if (this.dbParameters.filterFields != null && this.dbParameters.filterFields.length > 0) {
            if (this.alert.targetSpec.filter == null) {
               this.alert.targetSpec.filter = new TFilter();
            }

            this.alert.targetSpec.filter.filterFormat = "application/vnd.syncml-devinf+wbxml";
            this.alert.targetSpec.filter.properties = this.dbParameters.filterFields;
         }

         // A resumed engine sends alert data type 225; a full refresh on a non-slow mode converts
         // changedCount to its slow-sync form and keeps that change in dbParameters; otherwise
         // non-slow modes also carry the last start-sync date.
         if (this.state == 6) {
            this.alert.alertDataType = 225;
         } else if (this.dataManager.isFullRefresh() && !PARSERENUM.SyncMode.isSlowSync(this.dbParameters.changedCount)) {
            this.dbParameters.changedCount = PARSERENUM.SyncMode.toSlowSync(this.dbParameters.changedCount);
            this.alert.alertDataType = this.dbParameters.changedCount;
         } else {
            this.alert.alertDataType = this.dbParameters.changedCount;
            if (!PARSERENUM.SyncMode.isSlowSync(this.dbParameters.changedCount)) {
               this.alert.alertMetaType = BUtils.formatDate(this.dataManager.getLastStartSyncDate());
            }
         }
      } else {
         this.alert.alertCode = this.syncManager.nextCmdId();
      }

      this.itemRefs.add(new BSyncEngine$TItemRef(this.alert.alertCode, this.syncManager.getMsgId()));
      this.state = 1;
      if (CoreConfig.DEBUG) {
         Log.d(CoreConfig.logTag, "SYNC -  sendAlert() - Target.LocUri = " + this.alert.targetSpec.locUri + " - SyncMode = " + this.alert.alertDataType);
      }

      return this.alert;
   }

   /**
    * Fires event 17, stores the mapping counts in the last sync infos when present, closes the
    * data manager with mode 0 and enters terminal state 4. Called from endMessage or from the map
    * status.
    */
   private void finish() {
      if (this.syncEvent != null) {
         this.syncEvent.onSyncEvent(17, this.dbParameters.totalCount, null);
      }

      if (this.syncManager.getSyncInfos() != null && this.syncManager.getSyncInfos().getLastSyncInfos() != null) {
         this.syncManager.getSyncInfos().getLastSyncInfos().setItemsInSyncCount(this.dbParameters.totalCount,
                 this.dataManager.getMappingSize());
         this.syncManager.getSyncInfos().getLastSyncInfos().setItemsInSyncCountBySource(this.dbParameters.totalCount,
                 this.dataManager.getMappingMap());
      }

      this.dataManager.close(0, null, null, null);
      this.opened = false;
      this.state = 4;
   }

   // Puts the first bytes of the command's data into part; the rest stays pending for the next message.
   private TCmd splitCmd(TCmd source, int size, TCmd part) {
      // size is the free byte count reported by the writer. Example: 1000 data bytes and size 300
      // give a part with 300 bytes, hasMoreData true and size 1000, while the source keeps the
      // other 700 bytes as pendingCmd. With size 0 or below nothing is split, the whole command
      // becomes pending and null is returned.
      if (size > 0) {
         part.cmdId = source.cmdId;
         part.items = new TItem[1];
         part.items[0] = new TItem();
         part.items[0].targetTarget = source.items[0].targetTarget;
         part.items[0].targetParentTarget = source.items[0].targetParentTarget;
         part.metaType = source.metaType;
         // part.size carries the full data length from before the split, not the chunk length.
         part.size = source.items[0].data.length;
         part.items[0].data = new byte[size];
         part.items[0].hasMoreData = true;
         byte[] rest = new byte[source.items[0].data.length - size];

         for (int index = 0; index < source.items[0].data.length; index++) {
            if (index < size) {
               part.items[0].data[index] = source.items[0].data[index];
            } else {
               rest[index - size] = source.items[0].data[index];
            }
         }

         // The source object itself becomes pendingCmd, so its command id and other fields stay
         // with the remainder.
         this.pendingCmd = source;
         this.pendingCmd.items[0].data = rest;
      } else {
         this.pendingCmd = source;
         part = null;
      }

      return part;
   }

   /**
    * Counts through checkNumberOfChanges and returns totalItems.
    */
   public final int getNumberOfChanges(boolean refresh) throws SyncException {
      this.checkNumberOfChanges(false);
      return this.totalItems;
   }

   public final boolean hasMoreData() {
      return this.dataManager.isMappingEmpty();
   }

   /**
    * Recounts only when totalItems is -1 or a recount was requested, but always rereads the item
    * count from the data manager and the folder count from BDataManager.defaultCount().
    */
   private void checkNumberOfChanges(boolean refresh) throws SyncException {
      boolean required = this.checkNumberOfChangeRequired;
      if (this.checkNumberOfChangeRequired) {
         if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "SYNC - checkNumberOfChanges = _bCheckNumberOfChangeRequired " + this.checkNumberOfChangeRequired);
         }

         // The flag is consumed here, so one request causes one recount.
         this.checkNumberOfChangeRequired = false;
         this.totalItems = -1;
      }

      if (this.totalItems == -1) {
         this.dataManager.checkModifications(refresh, required);
      }

      this.totalItems = this.dataManager.getItemCount();
      this.totalFolders = BDataManager.defaultCount();
   }

   /**
    * Writes one start-sync block and, unless resuming a receive phase, as many local changes as
    * fit inside it. Returns what sendChangedItems reports about having written everything, and
    * true while resumeReceiving.
    */
   public final boolean sendStartSync(BSyncMLWriter writer) throws SyncException, IOException {
      boolean complete = true;
      TStartSync sync = new TStartSync();
      // sessionDepth takes the command id, which is recorded in itemRefs after the block is
      // written.
      sync.sessionDepth = this.syncManager.nextCmdId();
      // In light mode no source is sent and no response is asked for, which is why startMessage
      // treats the next message as the acknowledgment.
      if (!this.syncManager.isLightMode()) {
         sync.sourceTarget = new TSourceTarget();
         sync.sourceTarget.locUri = this.dataManager.getDatabaseName();
      } else {
         sync.noResponse = true;
      }

      sync.targetTarget = new TSourceTarget();
      sync.targetTarget.locUri = this.dataManager.getLocalName();
      // Only the first start-sync announces the change count (totalItems plus totalFolders) in
      // syncMode; later ones send -1.
      if (this.firstSendSync == BSyncEngine$FirstSendSyncState.NOT_SENT) {
         this.firstSendSync = BSyncEngine$FirstSendSyncState.SENT_NOT_ACKNOWLEDGED;
         if (!this.resumeReceiving) {
            this.checkNumberOfChanges(false);
            sync.syncMode = this.totalItems + this.totalFolders;
            if (PARSERENUM.SyncMode.isSlowSync(this.dbParameters.changedCount)) {
               // In slow sync the data manager's id list is built before any entries are fetched.
               this.dataManager.createIdList();
            }

            this.itemCount = 0;
            this.folderCount = 0;
            this.syncInfo.addedCount = this.totalItems;
            this.syncInfo.deletedCount = this.totalFolders;
            if (this.syncEvent != null) {
               this.syncEvent.onSyncEvent(12, this.dbParameters.totalCount, this.syncInfo);
            }

            this.syncInfo.reset();
         } else {
            // On a resumed receive phase nothing local is sent, so both totals are zero.
            this.totalItems = 0;
            this.totalFolders = 0;
         }
      } else {
         sync.syncMode = -1;
      }

      writer.writeStartSync(sync);
      this.itemRefs.add(new BSyncEngine$TItemRef(sync.sessionDepth, this.syncManager.getMsgId()));
      boolean result;
      if (!this.resumeReceiving) {
         result = this.sendChangedItems(writer);
      } else {
         result = complete;
      }

      // The block is closed even when changes remain, and pendingItem is cleared afterwards.
      writer.endStartSync();
      this.pendingItem = null;
      return result;
   }

   /**
    * Uses the connector-driven path when the data manager supports truncated items, otherwise the
    * array-based path; both return true when every queued get request has been answered or the
    * engine is suspending.
    */
   public final boolean sendItems(BSyncMLWriter writer) throws SyncException, IOException {
      boolean result;
      if (this.dataManager.supportsTruncatedItem()) {
         result = this.sendResultsByConnector(writer);
      } else {
         result = this.sendResults(writer);
      }

      return result;
   }

   /**
    * Answers queued get requests with results commands, taking them from the head of getItems and
    * removing the ones fully written. A truncated item or a partly written result makes it return
    * false so the next packet continues.
    */
   private boolean sendResultsByConnector(BSyncMLWriter writer) throws SyncException, IOException {
      int sentCount = 0;
      // Totals for the progress event are the number of queued requests; folders are not counted
      // here.
      if (this.firstSendItems) {
         this.firstSendItems = false;
         this.itemCount = 0;
         this.folderCount = 0;
         this.totalItems = this.getItems.size();
         this.totalFolders = 0;
         this.syncInfo.addedCount = this.totalItems;
         this.syncInfo.deletedCount = 0;
         if (this.syncEvent != null) {
            this.syncEvent.onSyncEvent(12, this.dbParameters.totalCount, this.syncInfo);
         }
      }

      Iterator<TGetItem> iterator = this.getItems.iterator();
      TGetItem getItem;
      TSyncItem item;
      TResults results;
      // A pending result from the previous packet is written before any new request is taken;
      // otherwise an empty queue means nothing is left to do.
      if (this.pendingCmd == null) {
         if (!iterator.hasNext()) {
            return true;
         }

         getItem = iterator.next();
         sentCount = 1;
         this.itemCount++;
         item = null;
         results = null;
      } else {
         results = (TResults) this.pendingCmd;
         this.pendingCmd = null;
         item = null;
         getItem = null;
      }

      boolean done;
      while (true) {
         if (getItem != null) {
            try {
               // The current free space is passed so the connector can size or truncate the entry;
               // a failing entry yields a result with no items.
               item = this.dataManager.getEntry(getItem.itemId, writer.getFreeSpace());
            } catch (SyncException e) {
               Log.e(CoreConfig.logTag, "SYNC", e);
               item = null;
            }

            if (item != null) {
               // byteCount restarts from the item's offset only when a different item begins, so a
               // continued item keeps its running total.
               if (this.syncInfo.localName == null || !this.syncInfo.localName.equalsIgnoreCase(item.ClientId)) {
                  this.syncInfo.byteCount = item.Offset;
               }

               this.syncInfo.remoteName = item.Display;
               this.syncInfo.localName = item.ClientId;
               this.syncInfo.hasMore = item.Folder;
            }

            results = new TResults();
            results.cmdId = this.syncManager.nextCmdId();
            results.msgRef = getItem.msgRef;
            results.cmdRef = getItem.cmdRef;
            results.sourceRef = getItem.sourceRef;
            if (item != null) {
               results.items = new TItem[1];
               results.items[0] = new TItem();
               results.items[0].hasMoreData = false;
               results.items[0].targetTarget = new TSourceTarget();
               results.items[0].targetTarget.locUri = item.ClientId;
               results.items[0].data = item.Data;
               results.items[0].encoder = item.Writer;
               results.metaType = item.EncodingType;
               if (item.ClientParentId != null && item.ClientParentId.length() > 0) {
                  results.items[0].targetParentTarget = new TSourceTarget();
                  results.items[0].targetParentTarget.locUri = item.ClientParentId;
               }

               if (item.Truncated) {
                  this.syncInfo.timestamp = item.Size;
                  results.items[0].hasMoreData = true;
                  results.size = item.Size;
                  results.maxSize = item.Offset;
               } else if (item.Data != null) {
                  this.syncInfo.timestamp = item.Data.length;
               } else if (item.Writer != null) {
                  this.syncInfo.timestamp = item.Writer.getLength();
               }
            }
         }

         int remaining;
         sendBlock: {
            try {
               writer.writeResults(results);
               this.itemRefs.add(new BSyncEngine$TItemRef(results.cmdId, this.syncManager.getMsgId()));
               if (results.items != null) {
                  if (results.items[0].data != null) {
                     this.syncInfo.byteCount += (long) results.items[0].data.length;
                  } else if (results.items[0].encoder != null) {
                     this.syncInfo.byteCount += (long) results.items[0].encoder.getLength();
                  }
               }

               this.syncInfo.replacedCount = this.itemCount;
               this.syncInfo.failedCount = this.folderCount;
               this.syncInfo.addedCount = this.totalItems;
               this.syncInfo.deletedCount = this.totalFolders;
               if (this.syncEvent != null) {
                  this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
               }

               // A truncated result is not counted as sent, so its request stays at the head of
               // getItems and is asked for again next packet.
               if (item != null && item.Truncated) {
                  sentCount--;
                  this.itemCount--;
                  remaining = 1;
                  break sendBlock;
               }

               this.syncInfo.reset();
            } catch (SyncParserException e) {
               // Only exception type 7 is handled here, using the free byte count it carries; any
               // other parser error ends the send with an IOException.
               if (e.getExceptionType() != 7) {
                  Log.e(CoreConfig.logTag, "SYNC", e);
                  throw new IOException();
               }

               int freeSize = e.getIntParameter();
               // Below 170 free bytes nothing is split: the request is uncounted and stays queued
               // for the next packet.
               if (freeSize < 170) {
                  sentCount--;
                  this.itemCount--;
               } else {
                  if (results.items != null) {
                     // The written part keeps the first freeSize bytes and splitCmd leaves the
                     // rest in pendingCmd; a result without items is kept whole as pending.
                     results = (TResults) this.splitCmd(results, freeSize, new TResults(results.sourceRef));

                     try {
                        writer.writeResults(results);
                     } catch (SyncParserException e1) {
                        Log.e(CoreConfig.logTag, "SYNC", e1);
                        throw new IOException();
                     }
                  } else {
                     this.pendingCmd = results;
                  }

                  this.itemRefs.add(new BSyncEngine$TItemRef(results.cmdId, this.syncManager.getMsgId()));
                  if (results.items != null) {
                     this.syncInfo.byteCount += (long) results.items[0].data.length;
                  }

                  this.syncInfo.replacedCount = this.itemCount;
                  this.syncInfo.failedCount = this.folderCount;
                  this.syncInfo.addedCount = this.totalItems;
                  this.syncInfo.deletedCount = this.totalFolders;
                  if (this.syncEvent != null) {
                     this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
                  }
               }

               remaining = 1;
               break sendBlock;
            }

            // Another request is taken only while at least 170 bytes remain and, with
            // truncated-item support, the last entry was missing, a folder, field-level or the
            // final untruncated one; otherwise the packet ends here.
            if (writer.getFreeSpace() >= 170 && (!this.dataManager.supportsTruncatedItem() || item == null || item.Folder || item.FieldLevel
                    || !item.Truncated && this.folderCount + this.itemCount >= this.totalItems + this.totalFolders)) {
               if (iterator.hasNext()) {
                  getItem = iterator.next();
                  sentCount++;
                  this.itemCount++;
               } else {
                  getItem = null;
               }

               if (!this.suspending && getItem != null) {
                  continue;
               }

               remaining = 0;
            } else {
               remaining = 1;
            }
         }

         // A suspend drops all queued requests and reports done.
         if (this.suspending) {
            this.getItems.clear();
            this.pendingItem = null;
            done = true;
            break;
         }

         // All requests answered: the queue is cleared and the engine moves to state 3.
         if (remaining == 0) {
            this.getItems.clear();
            this.pendingItem = null;
            this.state = 3;
            done = true;
            break;
         }

         // sentCount counts only fully written requests, so removing that many from the head
         // leaves the unfinished ones first in line.
         for (int index = 0; index < sentCount; index++) {
            this.getItems.remove(0);
         }

         done = false;
         break;
      }

      return done;
   }

   /**
    * Answers the get requests by index into getItemsArray, using itemCount as the index of the
    * next one. Returns false when the packet filled before all were answered.
    */
   private boolean sendResults(BSyncMLWriter writer) throws SyncException, IOException {
      boolean done = true;
      if (this.firstSendItems) {
         this.firstSendItems = false;
         this.itemCount = 0;
         this.folderCount = 0;
         this.totalItems = this.getItems.size();
         this.totalFolders = 0;
         this.syncInfo.addedCount = this.totalItems;
         this.syncInfo.deletedCount = 0;
         if (this.syncEvent != null) {
            this.syncEvent.onSyncEvent(12, this.dbParameters.totalCount, this.syncInfo);
         }

         // The queue is copied into an array once and getItems set to null; from here
         // hasItemsToSend relies on the array.
         this.getItemsArray = new TGetItem[this.totalItems];
         this.getItems.toArray(this.getItemsArray);
         this.getItems.clear();
         this.getItems = null;
      }

      TSyncItem item;
      TResults results;
      // A pending result is resent as is, without fetching or counting an item.
      if (this.pendingCmd != null) {
         results = (TResults) this.pendingCmd;
         this.pendingCmd = null;
         item = null;
      } else {
         results = null;
         item = null;
      }

      int remaining;
      while (true) {
         int index = this.itemCount;
         if (results == null) {
            try {
               item = this.dataManager.getEntry(this.getItemsArray[index].itemId, writer.getFreeSpace());
            } catch (SyncException e) {
               Log.e(CoreConfig.logTag, "SYNC", e);
               item = null;
            }

            this.itemCount++;
            if (item != null) {
               if (this.syncInfo.localName == null || !this.syncInfo.localName.equalsIgnoreCase(item.ClientId)) {
                  this.syncInfo.byteCount = item.Offset;
               }

               this.syncInfo.remoteName = item.Display;
               this.syncInfo.localName = item.ClientId;
               this.syncInfo.hasMore = item.Folder;
            } else if (CoreConfig.DEBUG) {
               Log.d(CoreConfig.logTag, "SYNC - impossible to load item with id = " + this.getItemsArray[index].itemId);
            }

            results = new TResults();
            results.cmdId = this.syncManager.nextCmdId();
            results.msgRef = this.getItemsArray[index].msgRef;
            results.cmdRef = this.getItemsArray[index].cmdRef;
            results.sourceRef = this.getItemsArray[index].sourceRef;
            if (item != null) {
               results.items = new TItem[1];
               results.items[0] = new TItem();
               results.items[0].hasMoreData = false;
               results.items[0].targetTarget = new TSourceTarget();
               results.items[0].targetTarget.locUri = item.ClientId;
               results.items[0].data = item.Data;
               results.items[0].encoder = item.Writer;
               results.metaType = item.EncodingType;
               if (item.ClientParentId != null && item.ClientParentId.length() > 0) {
                  results.items[0].targetParentTarget = new TSourceTarget();
                  results.items[0].targetParentTarget.locUri = item.ClientParentId;
               }

               if (item.Truncated) {
                  this.syncInfo.timestamp = item.Size;
                  results.items[0].hasMoreData = true;
                  results.size = item.Size;
                  results.maxSize = item.Offset;
               } else if (item.Data != null) {
                  this.syncInfo.timestamp = item.Data.length;
               } else if (item.Writer != null) {
                  this.syncInfo.timestamp = item.Writer.getLength();
               }
            }
         }

         try {
            writer.writeResults(results);
            this.itemRefs.add(new BSyncEngine$TItemRef(results.cmdId, this.syncManager.getMsgId()));
            if (results.items != null) {
               if (results.items[0].data != null) {
                  this.syncInfo.byteCount += (long) results.items[0].data.length;
               } else if (results.items[0].encoder != null) {
                  this.syncInfo.byteCount += (long) results.items[0].encoder.getLength();
               }
            }

            this.syncInfo.replacedCount = this.itemCount;
            this.syncInfo.failedCount = this.folderCount;
            this.syncInfo.addedCount = this.totalItems;
            this.syncInfo.deletedCount = this.totalFolders;
            if (this.syncEvent != null) {
               this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
            }

            if (item != null && item.Truncated) {
               // Decrementing itemCount makes the next call fetch the same index again for the
               // rest of the truncated item.
               this.itemCount--;
               remaining = 1;
               break;
            }

            if (item != null) {
               this.getItemsArray[index] = null;
            }

            this.syncInfo.reset();
         } catch (SyncParserException e) {
            if (e.getExceptionType() != 7) {
               Log.e(CoreConfig.logTag, "SYNC", e);
               throw new IOException();
            }

            int freeSize = e.getIntParameter();
            // Splitting needs at least 170 free bytes and result items; otherwise the whole result
            // is kept pending for the next packet.
            if (freeSize >= 170 && results.items != null) {
               TResults part = (TResults) this.splitCmd(results, freeSize, new TResults(results.sourceRef));

               try {
                  writer.writeResults(part);
               } catch (SyncParserException e1) {
                  Log.e(CoreConfig.logTag, "SYNC", e);
                  throw new IOException();
               }

               this.getItemsArray[index] = null;
               this.itemRefs.add(new BSyncEngine$TItemRef(part.cmdId, this.syncManager.getMsgId()));
               this.syncInfo.byteCount += (long) part.items[0].data.length;
               this.syncInfo.replacedCount = this.itemCount;
               this.syncInfo.failedCount = this.folderCount;
               this.syncInfo.addedCount = this.totalItems;
               this.syncInfo.deletedCount = this.totalFolders;
               if (this.syncEvent != null) {
                  this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
               }
            } else {
               this.pendingCmd = results;
            }

            remaining = 1;
            break;
         }

         // The packet ends when fewer than 170 bytes remain, or, with truncated-item support,
         // after a plain item that is truncated or is not yet the last counted one.
         if (writer.getFreeSpace() < 170 || this.dataManager.supportsTruncatedItem() && item != null && !item.Folder && !item.FieldLevel
                 && (item.Truncated || this.folderCount + this.itemCount < this.totalItems + this.totalFolders)) {
            remaining = 1;
            break;
         }

         // Done when suspending or when itemCount has reached the array length.
         if (this.suspending || this.itemCount >= this.getItemsArray.length) {
            remaining = 0;
            break;
         }

         results = null;
      }

      if (this.suspending) {
         this.pendingItem = null;
         this.getItemsArray = null;
      } else if (remaining == 0) {
         this.pendingItem = null;
         this.state = 3;
         this.getItemsArray = null;
      } else {
         done = false;
      }

      return done;
   }

   /**
    * Writes replace commands for changed entries, then delete commands, then empty-item commands,
    * stopping when the packet is full, the engine suspends or an item must go alone. Returns true
    * only when all three kinds were written; the unsent entry waits in pendingCmd,
    * pendingDeletedId or pendingEmptyItem.
    */
   private boolean sendChangedItems(BSyncMLWriter writer) throws IOException {
      TSyncItem item = null;
      TSyncCmd cmd = null;
      boolean stop = false;
      int adaptiveSize = 0;
      if (this.pendingCmd == null) {
         // syncInfo is reset only when the last item was complete, keeping the progress of a
         // half-sent truncated item.
         if (this.freshStart) {
            this.syncInfo.reset();
         }

         int retry;
         do {
            try {
               // With truncated-item support and an adaptive message size, entries are fetched at
               // that size; a fresh start in mode 203 asks for 1024 bytes instead. adaptiveSize 1
               // turns off the free-space stop further down.
               if (this.dataManager.supportsTruncatedItem() && this.syncManager.getSyncInfos().getAdaptativeMaxMsgSize() > 0) {
                  if (this.freshStart && this.dbParameters.changedCount == 203) {
                     item = this.dataManager.getNextEntry(1024);
                     retry = 0;
                  } else {
                     item = this.dataManager.getNextEntry(this.syncManager.getSyncInfos().getAdaptativeMaxMsgSize());
                     retry = 0;
                     adaptiveSize = 1;
                  }
               } else {
                  item = this.dataManager.getNextEntry(writer.getFreeSpace());
                  retry = 0;
               }
            } catch (SyncException e) {
               Log.e(CoreConfig.logTag, "SYNC", e);
               if (e.getId() != null) {
                  this.dataManager.markItemUpdated(e.getId());
               }

               this.itemCount++;
               retry = 1;
            }
         } while (retry != 0);

         // Counting only when the client id differs from the one in syncInfo keeps a resumed
         // truncated item from being counted twice.
         if (item != null && item.ClientId != null
                 && (this.syncInfo == null || this.syncInfo.localName == null || !this.syncInfo.localName.equals(item.ClientId))) {
            if (item.Folder) {
               this.folderCount++;
            } else {
               this.itemCount++;
            }
         }
      } else {
         // A pending command is resent first, with a new command id.
         cmd = (TSyncCmd) this.pendingCmd;
         cmd.cmdId = this.syncManager.nextCmdId();
         this.pendingCmd = null;
         adaptiveSize = 0;
         item = null;
      }

      if (item != null || cmd != null) {
         do {
            if (item != null) {
               // While suspending, the entry is not turned into a command; only its result is
               // recorded before the loop stops.
               if (!this.suspending) {
                  if (this.syncInfo.localName == null || !this.syncInfo.localName.equalsIgnoreCase(item.ClientId)) {
                     this.syncInfo.byteCount = item.Offset;
                  }

                  this.syncInfo.remoteName = item.Display;
                  this.syncInfo.localName = item.ClientId;
                  this.syncInfo.hasMore = item.Folder;
                  cmd = new TSyncCmd(4);
                  cmd.cmdId = this.syncManager.nextCmdId();
                  cmd.markedFinal = item.FieldLevel;
                  cmd.items = new TItem[1];
                  cmd.items[0] = new TItem();
                  cmd.items[0].hasMoreData = false;
                  cmd.items[0].targetTarget = new TSourceTarget();
                  cmd.items[0].targetTarget.locUri = item.ClientId;
                  // The server id is sent only when the data manager wants it on all commands;
                  // remembering it lets handleStatus match statuses that come back with only a
                  // target reference.
                  if (item.ServerId != null && this.dataManager.isServerIdForAllCmds()) {
                     cmd.items[0].sourceTarget = new TSourceTarget();
                     cmd.items[0].sourceTarget.locUri = item.ServerId;
                     this.serverToClientIds.put(item.ServerId, item.ClientId);
                  }

                  cmd.items[0].data = item.Data;
                  cmd.items[0].encoder = item.Writer;
                  cmd.metaType = item.EncodingType;
                  cmd.metaFormat = item.EncodingVersion;
                  if (item.ClientParentId != null && item.ClientParentId.length() > 0) {
                     cmd.items[0].targetParentTarget = new TSourceTarget();
                     cmd.items[0].targetParentTarget.locUri = item.ClientParentId;
                  }

                  if (item.Truncated) {
                     this.syncInfo.timestamp = item.Size;
                     cmd.items[0].hasMoreData = true;
                     cmd.size = item.Size;
                     cmd.maxSize = item.Offset;
                  } else if (item.Data != null) {
                     this.syncInfo.timestamp = item.Data.length;
                  } else if (item.Writer != null) {
                     this.syncInfo.timestamp = item.Writer.getLength();
                  }
               }

               // Entries in state 1 are recorded with result type 0, and all others except state 4
               // with type 4; state 4 entries get no result here.
               if (item.State == 1) {
                  this.addSyncResult(item.ClientId, item.Folder, 0, 2, item.Display);
               } else if (item.State != 4) {
                  this.addSyncResult(item.ClientId, item.Folder, 4, 2, item.Display);
               }

               if (this.suspending) {
                  stop = true;
                  break;
               }
            }

            try {
               writer.writeReplaceCmd(cmd);
               this.itemRefs.add(new BSyncEngine$TItemRef(cmd.cmdId, this.syncManager.getMsgId()));
               if (cmd.items[0].data != null) {
                  this.syncInfo.byteCount += (long) cmd.items[0].data.length;
               } else if (cmd.items[0].encoder != null) {
                  this.syncInfo.byteCount += (long) cmd.items[0].encoder.getLength();
               }

               this.syncInfo.replacedCount = this.itemCount;
               this.syncInfo.failedCount = this.folderCount;
               this.syncInfo.addedCount = this.totalItems;
               this.syncInfo.deletedCount = this.totalFolders;
               if (this.syncEvent != null) {
                  this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
               }

               // The connector delivers the rest of a truncated item on later calls, so the packet
               // ends here and freshStart stays false.
               if (item != null && item.Truncated) {
                  this.freshStart = false;
                  stop = true;
                  break;
               }

               this.freshStart = true;
               this.syncInfo.reset();
            } catch (SyncParserException e) {
               if (e.getExceptionType() != 7) {
                  Log.e(CoreConfig.logTag, "SYNC", e);
                  throw new IOException();
               }

               // With truncated-item support the command is not split; it waits whole in
               // pendingCmd for the next packet.
               if (this.dataManager.supportsTruncatedItem()) {
                  if (debug) {
                     Log.d(CoreConfig.logTag, "SYNC -  truncated item managed by the connector");
                  }

                  this.pendingCmd = cmd;
                  stop = true;
                  break;
               }

               if (debug) {
                  Log.d(CoreConfig.logTag, "SYNC -  truncated item managed by the syncengine");
               }

               // Otherwise the engine sends what fits and keeps the remainder pending; a null part
               // means nothing fitted.
               TSyncCmd part = (TSyncCmd) this.splitCmd(cmd, e.getIntParameter(), new TSyncCmd(cmd.cmdSequence));
               if (part != null) {
                  this.syncInfo.byteCount += (long) part.items[0].data.length;
                  this.syncInfo.replacedCount = this.itemCount;
                  this.syncInfo.failedCount = this.folderCount;
                  this.syncInfo.addedCount = this.totalItems;
                  this.syncInfo.deletedCount = this.totalFolders;
                  if (this.syncEvent != null) {
                     this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
                  }

                  try {
                     writer.writeReplaceCmd(part);
                  } catch (SyncParserException e1) {
                     Log.e(CoreConfig.logTag, "SYNC", e);
                     throw new IOException();
                  }

                  this.itemRefs.add(new BSyncEngine$TItemRef(part.cmdId, this.syncManager.getMsgId()));
               }

               stop = true;
               break;
            }

            // The packet also ends when under 200 bytes remain (unless an adaptive size was used)
            // or, in one-item-per-package mode, after a plain item that is truncated or is not the
            // last counted one.
            if (adaptiveSize == 0 && writer.getFreeSpace() < 200 || this.dataManager.isOneItemPerPackage() && item != null && !item.Folder && !item.FieldLevel
                    && (item.Truncated || this.folderCount + this.itemCount < this.totalItems + this.totalFolders)) {
               stop = true;
               break;
            }

            int retry;
            do {
               try {
                  item = this.dataManager.getNextEntry(writer.getFreeSpace());
                  retry = 0;
               } catch (SyncException e) {
                  Log.e(CoreConfig.logTag, "SYNC", e);
                  this.itemCount++;
                  retry = 1;
               }
            } while (retry != 0);

            if (item != null) {
               if (item.Folder) {
                  this.folderCount++;
               } else {
                  this.itemCount++;
               }
            }

            // Suspending after an entry was fetched stops before that entry is sent.
            if (item != null && this.suspending) {
               stop = true;
               break;
            }
         } while (item != null);
      }

      // When the connector returns no entry before the count is reached, itemCount is forced to
      // totalItems minus the deleted count so the phase can still end. Example: totalItems 10, 2
      // deleted and itemCount 5 give itemCount 8.
      if (!stop && item == null && this.itemCount < this.totalItems - this.dataManager.getDeletedCount()) {
         this.itemCount = this.totalItems - this.dataManager.getDeletedCount();
         this.syncInfo.reset();
         if (CoreConfig.DEBUG) {
            Log.e(CoreConfig.logTag,
                    "SYNC -  we stop the synchronization on the database " + this.dataManager.getLocalName()
                    + " because the connector return null on a getEntrie call");
         }
      }

      if (debug) {
         Log.d(CoreConfig.logTag,
                 "SYNC -  end send items, itemCount = " + this.itemCount + " itemDeleted = " + this.dataManager.getDeletedCount() + " totalItems = " + this.totalItems
                 + " Stop = " + stop + " Free = " + writer.getFreeSpace());
      }

      boolean complete;
      if (stop) {
         // After a stop, the method is complete only when every item was counted, the connector
         // has no truncated-item support and nothing is pending.
         complete = this.itemCount == this.totalItems && !this.dataManager.supportsTruncatedItem() && this.pendingCmd == null;
      } else {
         TSyncId id;
         // A delete held over from the previous packet is sent before new ones are requested.
         if (this.pendingDeletedId == null) {
            id = this.dataManager.getNextDeletedId();
         } else {
            id = this.pendingDeletedId;
         }

         if (id != null) {
            // Deletes address the item by server id when the data manager wants server ids for
            // deletes or for all commands, otherwise by client id.
            int useServerId = !this.dataManager.isServerIdForDelete() && !this.dataManager.isServerIdForAllCmds() ? 0 : 1;
            do {
               this.itemCount++;
               TSyncCmd deleteCmd;
               try {
                  deleteCmd = new TSyncCmd(3);
                  deleteCmd.cmdId = this.syncManager.nextCmdId();
                  deleteCmd.items = new TItem[1];
                  deleteCmd.items[0] = new TItem();
                  if (useServerId != 0) {
                     deleteCmd.items[0].sourceTarget = new TSourceTarget();
                     deleteCmd.items[0].sourceTarget.locUri = id.getServerId();
                     this.serverToClientIds.put(id.getServerId(), id.getId());
                  } else {
                     deleteCmd.items[0].targetTarget = new TSourceTarget();
                     deleteCmd.items[0].targetTarget.locUri = id.getId();
                  }

                  // Deleted ids in state 5 set hasMoreFlag on the command.
                  if (id.getState() == 5) {
                     deleteCmd.hasMoreFlag = true;
                  }

                  writer.writeSyncCmd(deleteCmd);
                  this.syncInfo.replacedCount = this.itemCount;
                  this.syncInfo.addedCount = this.totalItems;
                  this.syncInfo.deletedCount = this.totalFolders;
                  if (this.syncEvent != null) {
                     this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
                  }
               } catch (SyncParserException e) {
                  Log.e(CoreConfig.logTag, "SYNC -  SyncParserException : " + e.getExceptionType());
                  if (e.getExceptionType() != 7) {
                     throw new IOException();
                  }

                  // A delete that did not fit is uncounted and kept in pendingDeletedId; any other
                  // parser error ends the send with IOException.
                  this.itemCount--;
                  stop = true;
                  break;
               }

               this.itemRefs.add(new BSyncEngine$TItemRef(deleteCmd.cmdId, this.syncManager.getMsgId()));
               // Each written delete is recorded as a result of type 2 with code 2 before the next
               // id is fetched.
               this.addSyncResult(id.getId(), false, 2, 2, null);
               id = this.dataManager.getNextDeletedId();
               if (id != null && this.suspending) {
                  stop = true;
                  break;
               }

               this.syncInfo.reset();
            } while (id != null);
         }

         if (stop) {
            this.pendingDeletedId = id;
            complete = false;
         } else {
            TSyncItem emptyItem;
            // Empty-item commands follow the deletes; one held from the previous packet is sent
            // first.
            if (this.pendingEmptyItem == null) {
               emptyItem = BDataManager.emptyItem();
            } else {
               emptyItem = this.pendingEmptyItem;
            }

            emptyBlock: {
               if (emptyItem != null) {
                  if (emptyItem.Folder) {
                     this.folderCount++;
                  } else {
                     this.itemCount++;
                  }

                  try {
                     TSyncCmd emptyCmd = new TSyncCmd(14);
                     emptyCmd.cmdId = this.syncManager.nextCmdId();
                     emptyCmd.items = new TItem[1];
                     emptyCmd.items[0] = new TItem();
                     emptyCmd.items[0].targetTarget = new TSourceTarget();
                     emptyCmd.items[0].targetTarget.locUri = emptyItem.ClientId;
                     emptyCmd.items[0].targetParentTarget = new TSourceTarget();
                     emptyCmd.items[0].targetParentTarget.locUri = emptyItem.ClientParentId;
                     emptyCmd.metaType = emptyItem.EncodingType;
                     writer.writeDeleteCmd(emptyCmd);
                     this.syncInfo.replacedCount = this.itemCount;
                     this.syncInfo.failedCount = this.folderCount;
                     this.syncInfo.addedCount = this.totalItems;
                     this.syncInfo.deletedCount = this.totalFolders;
                     if (this.syncEvent != null) {
                        this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
                     }
                  } catch (SyncParserException e) {
                     Log.e(CoreConfig.logTag, "SYNC -  SyncParserException : " + e.getExceptionType());
                     if (e.getExceptionType() != 7) {
                        throw new IOException();
                     }

                     // A command that did not fit leaves its item in pendingEmptyItem and the
                     // method incomplete.
                     stop = true;
                     break emptyBlock;
                  }

                  emptyItem = BDataManager.emptyItem();
                  this.syncInfo.reset();
               }
            }

            if (stop) {
               this.pendingEmptyItem = emptyItem;
               complete = false;
            } else {
               complete = true;
            }
         }
      }

      return complete;
   }

   /**
    * Sends the resumed mapping once, as one map entry per resumeMap pair with the key as source
    * and the value as target, and records a reference for it. Does nothing when there is no map,
    * it is empty or it was already sent.
    */
   public final void sendMapResume(BSyncMLWriter writer) throws IOException {
      if (debug) {
         Log.d(CoreConfig.logTag, "SYNC -  BSyncEngine: send Map Resume");
      }

      if (!this.mapResumeSent && this.resumeMap != null && this.resumeMap.size() > 0) {
         if (debug) {
            Log.d(CoreConfig.logTag, "SYNC -  BSyncEngine: size of map resume=" + this.resumeMap.size());
         }

         Iterator<String> iterator = this.resumeMap.keySet().iterator();
         TMap map = new TMap();
         map.itemCount = this.syncManager.nextCmdId();
         map.targetTarget = new TSourceTarget();
         map.targetTarget.locUri = this.dataManager.getDatabaseName();
         map.sourceTarget = new TSourceTarget();
         map.sourceTarget.locUri = this.dataManager.getLocalName();
         map.mapItems = new TMapItem[this.resumeMap.size()];

         for (int index = 0; iterator.hasNext(); index++) {
            map.mapItems[index] = new TMapItem();
            map.mapItems[index].sourceTarget.locUri = iterator.next();
            map.mapItems[index].targetTarget.locUri = this.resumeMap.get(map.mapItems[index].sourceTarget.locUri);
         }

         this.itemRefs.add(new BSyncEngine$TItemRef(map.itemCount, this.syncManager.getMsgId()));
         writer.writeMap(map);
         this.mapResumeSent = true;
      }

   }

   /**
    * Sends all map entries collected since the last startMessage in one map command and records a
    * reference; with none, nothing is written.
    */
   public final void sendMap(BSyncMLWriter writer) throws IOException {
      if (debug) {
         Log.d(CoreConfig.logTag, "SYNC -  BSyncEngine: send Map, size=" + this.mapItems.size());
      }

      if (this.mapItems.size() > 0) {
         Iterator<TMapItem> iterator = this.mapItems.iterator();
         TMap map = new TMap();
         map.itemCount = this.syncManager.nextCmdId();
         map.targetTarget = new TSourceTarget();
         map.targetTarget.locUri = this.dataManager.getDatabaseName();
         map.sourceTarget = new TSourceTarget();
         map.sourceTarget.locUri = this.dataManager.getLocalName();
         map.mapItems = new TMapItem[this.mapItems.size()];

         for (int index = 0; iterator.hasNext(); index++) {
            map.mapItems[index] = iterator.next();
         }

         this.itemRefs.add(new BSyncEngine$TItemRef(map.itemCount, this.syncManager.getMsgId()));
         writer.writeMap(map);
      }

   }

   /**
    * Called for each start-sync from the server. Only the first one counts as a command and takes
    * totalItems from sync.syncMode and the maximum object size into syncInfo; later ones leave
    * commandReceived false until a command arrives.
    */
   public final void handleStartSync(TStartSync sync) {
      this.startSyncReceived = true;
      this.messageHandled = false;
      this.commandReceived = false;
      this.checkNumberOfChangeRequired = false;
      if (this.firstStartSync) {
         this.commandReceived = true;
         this.firstStartSync = false;
         this.totalItems = sync.syncMode;
         this.itemCount = 0;
         this.folderCount = 0;
         this.syncInfo.addedCount = this.totalItems;
         this.syncInfo.deletedCount = this.totalFolders;
         this.syncInfo.timestamp = sync.maxObjSize;
         if (this.syncEvent != null) {
            this.syncEvent.onSyncEvent(13, this.dbParameters.totalCount, this.syncInfo);
         }
      }

   }

   public static void reset() {
   }

   /**
    * Deletes the entry named by the command's source target, or hands it to the batch manager.
    * Without batching, a 0 result becomes status 200 and any other result is used as the status
    * code; the status is queued and a type-3 result recorded.
    */
   public final void handleDeleteCmd(TSyncCmd cmd) throws IOException {
      this.commandReceived = true;
      TStatus status = new TStatus();
      status.cmd = cmd.cmdSequence;
      status.cmdRef = cmd.cmdId;
      status.msgRef = this.syncManager.getMsgId();
      status.targetRef = cmd.items[0].sourceTarget.locUri;
      if (this.batchManager != null) {
         this.batchManager.deleteEntry(cmd.items[0].sourceTarget.locUri, status);
      } else {
         int result = this.dataManager.deleteEntry(cmd.items[0].sourceTarget.locUri);
         if (result == 0) {
            status.code = 200;
         } else {
            Log.e(CoreConfig.logTag, "SYNC -  deleteEntry failed : " + result);
            status.code = result;
         }

         this.syncInfo.replacedCount = this.itemCount;
         this.syncInfo.failedCount = this.folderCount;
         this.syncInfo.addedCount = this.totalItems;
         this.syncInfo.deletedCount = this.totalFolders;
         if (this.syncEvent != null) {
            this.syncEvent.onSyncEvent(5, this.dbParameters.totalCount, this.syncInfo);
         }

         this.syncManager.addStatus(status);
         if (status.targetRef != null) {
            this.addSyncResult(status.targetRef, false, 3, status.code, null);
         }
      }

   }

   /**
    * Answers a command with status 200 without touching stored data and records a type-3 result;
    * itemCount grows by one received item.
    */
   public final void handleSuccessfulCmd(TSyncCmd cmd) {
      this.commandReceived = true;
      this.itemCount++;
      TStatus status = new TStatus();
      status.cmd = cmd.cmdSequence;
      status.cmdRef = cmd.cmdId;
      status.msgRef = this.syncManager.getMsgId();
      status.targetRef = cmd.items[0].sourceTarget.locUri;
      if (cmd.items[0].sourceParentTarget != null && cmd.items[0].sourceParentTarget.locUri != null) {
         cmd.items[0].sourceParentTarget.locUri.equals("/");
      }

      BDataManager.zeroCode();
      status.code = 200;
      this.syncInfo.replacedCount = this.itemCount;
      this.syncInfo.failedCount = this.folderCount;
      this.syncInfo.addedCount = this.totalItems;
      this.syncInfo.deletedCount = this.totalFolders;
      if (this.syncEvent != null) {
         this.syncEvent.onSyncEvent(5, this.dbParameters.totalCount, this.syncInfo);
      }

      this.syncManager.addStatus(status);
      if (status.targetRef != null) {
         this.addSyncResult(status.targetRef, false, 3, status.code, null);
      }

   }

   /**
    * Updates progress after an incoming item or chunk and fires event 5. itemCount grows only when
    * the last chunk arrives; with truncated-item support an in-progress item is shown as one more.
    * syncInfo is reset only when the item is not truncated, so a partial item keeps its byte
    * count.
    */
   private void updateSyncInfo(TSyncCmd cmd, TSyncItem item) {
      if (!cmd.items[0].hasMoreData) {
         this.itemCount++;
         this.syncInfo.replacedCount = this.itemCount;
      } else {
         this.syncInfo.replacedCount = this.itemCount;
         if (this.dataManager.supportsTruncatedItem()) {
            this.syncInfo.replacedCount++;
         }
      }

      if (cmd.size > 0L) {
         this.syncInfo.timestamp = cmd.size;
      }

      this.syncInfo.remoteName = item.Display;
      this.syncInfo.localName = item.ServerId;
      // byteCount starts from the item's offset on the first chunk, then grows by each chunk
      // length or is set to the bytes written to the item's output stream.
      if (this.syncInfo.byteCount == 0L) {
         this.syncInfo.byteCount = item.Offset;
      }

      if (cmd.items[0].data != null) {
         this.syncInfo.byteCount += (long) cmd.items[0].data.length;
      } else if (item.Output != null) {
         this.syncInfo.byteCount = item.Output.bytesWritten;
      }

      this.syncInfo.addedCount = this.totalItems;
      this.syncInfo.deletedCount = this.totalFolders;
      this.syncInfo.hasMore = item.Folder;
      if (this.syncEvent != null) {
         this.syncEvent.onSyncEvent(5, this.dbParameters.totalCount, this.syncInfo);
      }

      if (!item.Truncated) {
         this.syncInfo.reset();
      }

   }

   /**
    * Applies an incoming replace command and queues its status, returning the item's output stream
    * when the connector provides one. Connectors without truncated-item support get whole items
    * reassembled here from chunks; the others get each chunk directly with its truncated flag.
    */
   public final TOutputStream replaceEntry(TSyncCmd cmd) throws IOException {
      TOutputStream stream = null;
      this.commandReceived = true;
      TStatus status = new TStatus();
      status.cmd = cmd.cmdSequence;
      status.cmdRef = cmd.cmdId;
      status.msgRef = this.syncManager.getMsgId();
      if (cmd.items[0].targetTarget != null) {
         status.sourceRef = cmd.items[0].targetTarget.locUri;
      }

      if (cmd.items[0].sourceTarget != null) {
         status.targetRef = cmd.items[0].sourceTarget.locUri;
      }

      boolean mapped;
      // During a resume, a command without a source id gets the client id saved at suspend, looked
      // up by its target id; the entry is removed and the map dropped once empty.
      if (this.resumeMap != null && cmd.items[0].targetTarget != null && cmd.items[0].targetTarget.locUri != null
              && (cmd.items[0].sourceTarget == null || cmd.items[0].sourceTarget.locUri == null)) {
         if (cmd.items[0].sourceTarget == null) {
            cmd.items[0].sourceTarget = new TSourceTarget();
         }

         cmd.items[0].sourceTarget.locUri = this.resumeMap.remove(cmd.items[0].targetTarget.locUri);
         if (cmd.items[0].sourceTarget.locUri != null) {
            if (cmd.items[0].hasMoreData) {
               this.pendingItemMapped = true;
            }

            mapped = true;
         } else {
            mapped = false;
         }

         if (this.resumeMap.size() == 0) {
            this.resumeMap = null;
         }
      } else {
         mapped = false;
      }

      TSyncItem item;
      // Reassembly path: taken for the first chunk of a truncated item and for every later chunk
      // while pendingItem exists.
      if (!this.dataManager.supportsTruncatedItem() && (cmd.items[0].hasMoreData || this.pendingItem != null)) {
         if (this.pendingItem == null) {
            this.pendingItem = new TSyncItem();
            if (cmd.items[0].sourceTarget != null) {
               this.pendingItem.ClientId = cmd.items[0].sourceTarget.locUri;
            }

            if (cmd.items[0].targetTarget != null) {
               this.pendingItem.ServerId = cmd.items[0].targetTarget.locUri;
            }

            if (cmd.items[0].sourceParentTarget != null) {
               this.pendingItem.ClientParentId = cmd.items[0].sourceParentTarget.locUri;
            }

            if (cmd.items[0].targetParentTarget != null) {
               this.pendingItem.ServerParentId = cmd.items[0].targetParentTarget.locUri;
            }

            this.pendingItem.EncodingType = cmd.metaType;
            // The declared size must fit in an int array length; otherwise the partial item is
            // dropped and the command fails.
            if (cmd.size < 0L || cmd.size > Integer.MAX_VALUE) {
               this.pendingItem = null;
               this.receivedDataOffset = 0;
               this.pendingItemMapped = false;
               throw new IOException("Invalid item size: " + cmd.size);
            }

            this.pendingItem.Data = new byte[(int) cmd.size];
         }

         // Each chunk must fit in the space left. Example: a declared size of 100 with 60 bytes
         // received accepts at most 40 more, so a 50-byte chunk drops the item.
         if (this.receivedDataOffset < 0 || cmd.items[0].data.length > this.pendingItem.Data.length - this.receivedDataOffset) {
            this.pendingItem = null;
            this.receivedDataOffset = 0;
            this.pendingItemMapped = false;
            throw new IOException("Item data exceeds declared size");
         }

         for (int index = 0; index < cmd.items[0].data.length; index++) {
            this.pendingItem.Data[this.receivedDataOffset + index] = cmd.items[0].data[index];
         }

         this.receivedDataOffset += cmd.items[0].data.length;
         // Only the last chunk stores the item; the earlier chunks are answered with 213.
         if (!cmd.items[0].hasMoreData) {
            // Once a store returned 420, currentIndex is 8212 and every later item gets 420
            // without being stored.
            if (this.dbParameters.currentIndex == 8212) {
               status.code = 420;
            } else if (this.batchManager != null) {
               this.batchManager.replaceEntry(cmd, this.pendingItem, status, this.dataManager);
            } else {
               status.code = this.dataManager.storeItem(this.pendingItem);
               if (status.code == 420) {
                  this.dbParameters.currentIndex = 8212;
               }
            }

            // The mapped flag for the whole item comes from its first chunk.
            mapped = this.pendingItemMapped;
            item = this.pendingItem;
            this.receivedDataOffset = 0;
            this.pendingItem = null;
            this.pendingItemMapped = false;
            if (this.batchManager == null) {
               this.updateSyncInfo(cmd, item);
            }
         } else if (this.batchManager != null) {
            this.batchManager.addStatusOnly(cmd, status);
            item = null;
         } else {
            status.code = 213;
            item = null;
         }
      } else {
         item = new TSyncItem();
         if (cmd.items[0].sourceTarget != null) {
            item.ClientId = cmd.items[0].sourceTarget.locUri;
         }

         if (cmd.items[0].targetTarget != null) {
            item.ServerId = cmd.items[0].targetTarget.locUri;
         }

         if (cmd.items[0].sourceParentTarget != null) {
            item.ClientParentId = cmd.items[0].sourceParentTarget.locUri;
         }

         if (cmd.items[0].targetParentTarget != null) {
            item.ServerParentId = cmd.items[0].targetParentTarget.locUri;
         }

         item.EncodingType = cmd.metaType;
         item.Data = cmd.items[0].data;
         item.Truncated = cmd.items[0].hasMoreData;
         item.Offset = cmd.maxSize;
         item.FieldLevel = cmd.markedFinal;
         if (this.dbParameters.currentIndex == 8212) {
            status.code = 420;
            stream = null;
         } else {
            if (this.batchManager != null) {
               this.batchManager.replaceEntry(cmd, item, status, this.dataManager);
            } else {
               status.code = this.dataManager.storeItem(item);
               if (status.code == 420) {
                  this.dbParameters.currentIndex = 8212;
               }
            }

            // Output streams without an encoding get the server id as their encoding.
            if (item.Output != null && item.Output.encoding == null) {
               item.Output.encoding = item.ServerId;
            }

            stream = item.Output;
         }

         if (this.batchManager == null) {
            this.updateSyncInfo(cmd, item);
         }
      }

      if (status.code != 200 && status.code != 201) {
         if (status.code > 217) {
            Log.e(CoreConfig.logTag, "SYNC -  replaceEntry failed: " + status.code);
         } else {
            Log.i(CoreConfig.logTag, "SYNC -  replaceEntry code: " + status.code);
         }
      }

      // An item whose client id came from the resume map reports 201 instead of 200.
      if (mapped && status.code == 200) {
         status.code = 201;
      }

      // With batching, queuing the status and recording the result are left to the batch manager.
      if (this.batchManager == null) {
         this.syncManager.addStatus(status);
         this.onCommandStatus(cmd, status, item);
      }

      return stream;
   }

   /**
    * Records the result of an incoming replace and builds map entries. When a non-213 status left
    * the item without a client id, the status becomes 500 (420 is kept) and the command's target
    * id is used as the id; a 201 with mapping enabled adds a map entry; anything else is an
    * update.
    */
   @Override
   public final void onCommandStatus(TSyncCmd cmd, TStatus status, TSyncItem item) {
      int isUpdate;
      if (status.code != 213 && (item.ClientId == null || item.ClientId.length() == 0)) {
         // The result is an update when the command already carried a client id, and an add
         // otherwise.
         isUpdate = cmd.items[0].sourceTarget != null && cmd.items[0].sourceTarget.locUri != null && cmd.items[0].sourceTarget.locUri.length() > 0 ? 1 : 0;
         if (status.code != 420) {
            status.code = 500;
         }

         item.ClientId = cmd.items[0].targetTarget.locUri;
         if (cmd.items[0].hasMoreData) {
            this.itemCount++;
         }
      } else if (status.code == 201 && this.dataManager.isSendMapping()) {
         TMapItem mapItem = new TMapItem();
         mapItem.targetTarget = new TSourceTarget();
         mapItem.targetTarget.locUri = item.ClientId;
         mapItem.sourceTarget = new TSourceTarget();
         mapItem.sourceTarget.locUri = item.ServerId;
         this.mapItems.add(mapItem);
         isUpdate = 0;
      } else {
         isUpdate = 1;
      }

      // Chunks answered with 213 produce no result; complete items are recorded as type 5 for
      // updates or type 1 for adds.
      if (status.code != 213) {
         if (isUpdate != 0) {
            this.addSyncResult(item.ClientId, item.Folder, 5, status.code, item.Display);
         } else {
            this.addSyncResult(item.ClientId, item.Folder, 1, status.code, item.Display);
         }
      }

   }

   /**
    * Dispatches a status by the kind of command it answers: alert, start-sync, delete, replace (4
    * or 9) or map; other kinds are ignored.
    */
   public final void handleStatus(TStatus status) throws SyncException {
      switch (status.cmd) {
         case 1:
            if (CoreConfig.DEBUG) {
               Log.d(CoreConfig.logTag, "SYNC -  Handling status for cmd : Alert - cmdId :\t" + status.cmdId + " - retcode : " + status.code);
            }

            if (status.code == 404) {
               Log.e(CoreConfig.logTag, "SYNC -  Alert cmd : the target (Database) has not been found!!!!! Please check the Device Directory for this device from the server");
            }

            // Code 508 turns the session into a slow sync: resume data is dropped and the data
            // manager set to full refresh. Any other code but 200 stops the engine with state 5.
            if (status.code == 508) {
               if (CoreConfig.DEBUG) {
                  Log.d(CoreConfig.logTag, "SYNC -  Alert cmd : a slow sync is required");
               }

               this.freshStart = true;
               this.resumeReceiving = false;
               this.resumeMap = null;
               this.dataManager.setFullRefresh();
               this.dbParameters.changedCount = PARSERENUM.SyncMode.toSlowSync(this.dbParameters.changedCount);
            } else if (status.code != 200) {
               this.state = 5;
            }
            break;
         case 2:
            if (CoreConfig.DEBUG) {
               Log.d(CoreConfig.logTag, "SYNC -  Handling status for cmd : StartSync - cmdId :\t" + status.cmdId + " - retcode : " + status.code);
            }

            // Any start-sync status counts as the acknowledgment that terminate and startMessage
            // check.
            this.firstSendSync = BSyncEngine$FirstSendSyncState.SENT_AND_ACKNOWLEDGED;
            if (status.code != 200) {
               this.state = 5;
            }
            break;
         case 3:
            // Delete statuses for commands sent by server id return only a target reference;
            // serverToClientIds turns it back into the client id.
            if (TextUtils.isEmpty(status.sourceRef) && !TextUtils.isEmpty(status.targetRef)) {
               status.sourceRef = this.serverToClientIds.remove(status.targetRef);
            }

            if (!TextUtils.isEmpty(status.sourceRef)) {
               this.updateSyncResult(status.sourceRef, status.code);
               this.dataManager.applyStatus(status);
            } else if (CoreConfig.DEBUG) {
               Log.d(CoreConfig.logTag, "SYNC -  Status delete : no clientId");
            }
            break;
         case 4:
         case 9:
            if (status.sourceRef != null && status.sourceRef.length() > 0) {
               this.updateSyncResult(status.sourceRef, status.code);
               this.dataManager.applyStatus(status);
               // 420 on a replace sets currentIndex to 8224.
               if (status.code == 420) {
                  this.dbParameters.currentIndex = 8224;
               }

               // With truncated-item support, a final status other than 213, 0 or 201 reports the
               // item as fully sent by setting byteCount to its recorded size, and 418 also marks
               // the next entry as a fresh start.
               if (this.dataManager.supportsTruncatedItem() && !this.syncInfo.isEmpty() && status.code != 213 && status.code != 0 && status.code != 201) {
                  this.syncInfo.byteCount = this.syncInfo.timestamp;
                  if (this.syncEvent != null) {
                     this.syncEvent.onSyncEvent(4, this.dbParameters.totalCount, this.syncInfo);
                     this.syncInfo.reset();
                  }

                  if (status.code == 418) {
                     this.freshStart = true;
                  }
               }
            }
            break;
         case 5:
            if (CoreConfig.DEBUG) {
               Log.d(CoreConfig.logTag, "SYNC -  Handling status for Map -  cmdId :\t" + status.cmdId + " - retcode : " + status.code);
            }

            if (status.code != 200) {
               Log.e(CoreConfig.logTag, "SYNC -  Map cmd : error status : " + status.code);
               this.state = 5;
            }

            // A map status ends the engine only while it waits in state 3; after an error status
            // the state is already 5.
            if (this.state == 3) {
               this.finish();
            }
            break;
         default:
            break;
      }

   }

   /**
    * Records a per-item result keyed by id, folders in updatedResults and other items in
    * addedResults, each table created on first use. A later result for the same id replaces the
    * earlier one but keeps its place in the LinkedHashMap; a null id is ignored.
    */
   @Override
   public final void addSyncResult(String id, boolean folder, int type, int code, String display) {
      if (id != null) {
         if (debug) {
            Log.d(CoreConfig.logTag, "SYNC -  addSyncResult() - DbId = " + this.dbParameters.totalCount + " Type = " + type + " Id = " + id + " Error = " + code);
         }

         TSyncResult result = new TSyncResult();
         // Field names are used as they stand: id goes to errorMessage, code to itemCount, type to
         // statusCode and display to itemId.
         result.errorMessage = id;
         result.itemCount = code;
         result.statusCode = type;
         result.itemId = display;
         if (folder) {
            if (this.dbParameters.updatedResults == null) {
               this.dbParameters.updatedResults = new LinkedHashMap<>();
            }

            this.dbParameters.updatedResults.put(result.errorMessage, result);
         } else {
            if (this.dbParameters.addedResults == null) {
               this.dbParameters.addedResults = new LinkedHashMap<>();
            }

            this.dbParameters.addedResults.put(result.errorMessage, result);
         }
      }

   }

   /**
    * Sets the code of an existing result, searching the folder table before the item table; ids
    * without a recorded result are ignored.
    */
   private void updateSyncResult(String id, int code) {
      TSyncResult result = null;
      if (id != null) {
         if (debug) {
            Log.d(CoreConfig.logTag, "SYNC -  updateSyncResult() - DbId = " + this.dbParameters.totalCount + " Id = " + id + " Error = " + code);
         }

         if (this.dbParameters.updatedResults != null) {
            result = this.dbParameters.updatedResults.get(id);
         }

         if (result == null && this.dbParameters.addedResults != null) {
            result = this.dbParameters.addedResults.get(id);
         }

         if (result != null) {
            result.itemCount = code;
         }
      }

   }

   /**
    * Writes the entry count and then the client id and server id of each map entry, with null ids
    * written as empty strings; write errors are only logged.
    */
   private void saveMap(DataOutputStream stream) {
      try {
         if (debug) {
            Log.d(CoreConfig.logTag, "SYNC -  sync engine now saves the map, # items=" + this.mapItems.size());
         }

         stream.writeInt(this.mapItems.size());
         for (TMapItem mapItem : this.mapItems) {
            if (mapItem != null) {
               if (mapItem.targetTarget.locUri != null) {
                  stream.writeUTF(mapItem.targetTarget.locUri);
               } else {
                  stream.writeUTF("");
               }

               if (mapItem.sourceTarget.locUri != null) {
                  stream.writeUTF(mapItem.sourceTarget.locUri);
               } else {
                  stream.writeUTF("");
               }
            }
         }
      } catch (IOException e) {
         Log.e(CoreConfig.logTag, "SYNC -  error saving map", e);
      }

   }

   /**
    * Reads pairs in saveMap's order and keys them by server id. A read error is logged and keeps
    * the pairs read so far; a map with no pairs comes back as null.
    */
   private static HashMap<String, String> loadMap(DataInputStream stream) {
      HashMap<String, String> map = new HashMap<>();

      try {
         int count = stream.readInt();

         for (int index = 0; index < count; index++) {
            String clientId = stream.readUTF();
            String serverId = stream.readUTF();
            if (debug) {
               Log.d(CoreConfig.logTag, "SYNC -  loadMap(), resume - serverId = " + serverId + " clientId = " + clientId);
            }

            map.put(serverId, clientId);
         }
      } catch (IOException e) {
         Log.e(CoreConfig.logTag, "SYNC", e);
      }

      return map.size() == 0 ? null : map;
   }

   /**
    * Queues a server get request for sendItems; sendResults sets the queue to null on its first
    * call, so requests must be added before then.
    */
   public final void addGetItem(TGetItem item) {
      this.getItems.add(item);
   }

   public final boolean isStarted() {
      return this.startSyncReceived;
   }

   /**
    * Requests a recount of local changes at the next checkNumberOfChanges.
    */
   public final void setCheckNumberOfChangeRequired(boolean required) {
      if (debug) {
         Log.d(CoreConfig.logTag, "SYNC -  SYNC setCheckNumberOfChangeRequired dbId " + this.dbParameters.totalCount);
      }

      this.checkNumberOfChangeRequired = true;
   }

   /**
    * Reports the data manager's change-required flag, or false when there is no data manager.
    */
   public final boolean hasPendingItems() {
      return this.dataManager != null ? this.dataManager.isChangeRequired() : false;
   }

   /**
    * Results are still owed while either the request queue or its array snapshot has entries.
    */
   private boolean hasItemsToSend() {
      return this.getItems != null && this.getItems.size() > 0 || this.getItemsArray != null && this.getItemsArray.length > 0;
   }
}
