/*
 * Holds the settings for one sync request: target databases, modes, flags and item or folder
 * details, filled in through plain setters and read back through getters. The object is
 * Java-serializable, and its private writeObject and readObject replace default serialization with
 * a hand-written stream. Each int is written directly, each array and String is written as an
 * object, which keeps null, and each boolean is written as a 1 or 0 byte and read back as true
 * only when equal to 1. Both methods must list the fields in the same order. A new field has to be
 * added at matching positions in both, or every field read after it is shifted.
 * prepareForRestartSyncAtTheEnd rewrites a set of flags in place so the same object can describe a
 * follow-up run.
 */
package com.vallevel.service.sync;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// Manage all parameters for the Sync
public class TSyncParam implements Serializable{

	// ---------- PUBLIC ---------- //
	private static final long serialVersionUID = -7811977081948596935L;

	/**
	 * Fixed public name, "SYNC_PARAM", for code that needs one string to identify this object.
	 */
	public static final String PARAM_NAME="SYNC_PARAM";


	
	// ---------- PRIVATE ---------- //

	//POJOs
	// SyncCommand
	private int SyncCmd=0;
	// DatabaseIds 
	private int[] DbIds;
	// Cookie
	private long Cookie=0;
	// Db Sync Mode
	private int[] SyncModes;
	// Notification UI
	private boolean[] SyncNotifsUI;
	// Resume
	private boolean Resume=true;
	// Roaming
	private boolean Roaming=false;
	// StopIfNoChange
	private boolean StopIfNoChange=false;
	// ItemLuid
	private String  ItemLuid;
	// FolderName
	private String  FolderName;
	// FolderGuid
	private String  FolderGuid;
	// ItemName
	private String  ItemName;
	// SyncType
	private int  SyncType=0;
	// SyncMainType
	private String SyncMainType;
	// RetrySync
	private boolean RetrySync=false;
	// RestartSyncAtEnd
	private boolean RestartSyncAtEnd=false;
	// SilentMode
	private boolean SilentMode=false;
	// CanBeDelayed
	private boolean CanBeDelayed=true;	
	// SilentErrorMode
	private boolean SilentErrorMode=false;
	// Transfer Mode
	private int TransferMode;
	
	// Sync Enqueue
	private boolean Enqueue=false;
	/**
	 * In the serialized stream this flag is written right after Enqueue.
	 */
	private boolean EnqueueIfNotExist=false;
	
	// Delete on export
	private boolean DeleteOnExport=false;

	// is External sync or not
	private boolean External =false;


	// Constructor
	//--------------------
	public TSyncParam(Context ctx)
	{
		// These assignments set the same values as the field initializers, so a new instance
		// starts delayable and with error reporting not silent. The Context argument is not
		// stored.
		CanBeDelayed=true;
		SilentErrorMode=false;
	}

	// Getter
	//--------------------
	public int getSyncCmd()
	{
		return SyncCmd;
	}


	/**
	 * Returns the stored array reference, not a copy, and null if setDbIds was never called.
	 */
	public int[] getDbIds()
	{
		return DbIds;
	}


	public long getCookie()
	{
		return Cookie;
	}

	/**
	 * Null when never set, and after prepareForRestartSyncAtTheEnd.
	 */
	public int[] getSyncModes()
	{
		return SyncModes;
	}

	/**
	 * Null when never set, and after prepareForRestartSyncAtTheEnd.
	 */
	public boolean[] getSyncNotifsUI()
	{
		return SyncNotifsUI;
	}

	/**
	 * True unless setResume(false) was called.
	 */
	public boolean isResume()
	{
		return Resume;
	}

	public boolean isRoaming()
	{
		return Roaming;
	}

	public boolean isStopIfNoChange()
	{
		return StopIfNoChange;
	}

	public String getItemLuid()
	{
		return ItemLuid;
	}

	public String getFolderName()
	{
		return FolderName;
	}

	public String getFolderGuid()
	{
		return FolderGuid;
	}

	public String getItemName()
	{
		return ItemName;
	}


	public int getSyncType() {
		return SyncType;
	}

	public String getSyncMainType()
	{
		return SyncMainType;
	}

	public boolean isRetrySync()
	{
		return RetrySync;
	}

	public boolean isRestartSyncAtEnd()
	{
		return RestartSyncAtEnd;
	}

	/**
	 * True by default. prepareForRestartSyncAtTheEnd sets it to false.
	 */
	public boolean isCanBeDelayed(){
		return CanBeDelayed;
	}

	public boolean isSilentMode(){
		return SilentMode;
	}

	public boolean isSilentErrorMode(){
		return SilentErrorMode;
	}

	/**
	 * The field has no initializer, so this returns 0 until setTransferMode is called.
	 */
	public int getTransferMode(){
		return TransferMode;
	}

	public boolean isEnqueue(){
		return Enqueue;
	}
	
	public boolean isEnqueueIfNotExist(){
		return EnqueueIfNotExist;
	}

	public boolean isDeleteOnExport(){
		return DeleteOnExport;
	}

	public boolean isExternal(){
		return External;
	}
	
	// Setter
	//--------------------
	public void setSyncCmd(int p_syncCmd)
	{
		SyncCmd=p_syncCmd;
	}
	/**
	 * Keeps the caller's array itself, so later edits to that array show through getDbIds and are
	 * included when the object is serialized.
	 */
	public void setDbIds(int[] p_dbIds)
	{
		DbIds=p_dbIds;
	}
	
	public void setCookie(long p_cookie)
	{
		Cookie=p_cookie;
	}
	public void setSyncModes(int[] p_syncModes)
	{
		SyncModes=p_syncModes;
	}
	public void setSyncNotifsUI(boolean[] p_syncNotifsUI)
	{
		SyncNotifsUI=p_syncNotifsUI;
	}
	public void setResume(boolean p_resume)
	{
		Resume=p_resume;
	}
	public void setRoaming(boolean p_roaming)
	{
		Roaming=p_roaming;
	}
	public void setStopIfNoChange(boolean p_stopIfNoChange)
	{
		StopIfNoChange=p_stopIfNoChange;
	}
	public void setItemLuid(String p_itemLuid)
	{
		ItemLuid=p_itemLuid;
	}
	public void setFolderName(String p_folderName)
	{
		FolderName=p_folderName;
	}
	public void setFolderGuid(String p_folderGuid)
	{
		FolderGuid=p_folderGuid;
	}
	public void setItemName(String p_itemName)
	{
		ItemName=p_itemName;
	}
	public void setSyncType(int p_syncType) {
		SyncType=p_syncType;
	}
	public void setSyncMainType(String p_syncMainType)
	{
		SyncMainType=p_syncMainType;
	}
	public void setRetrySync(boolean p_retrySync)
	{
		RetrySync=p_retrySync;
	}
	public void setRestartSyncAtEnd(boolean p_restartSyncAtEnd)
	{
		RestartSyncAtEnd=p_restartSyncAtEnd;
	}
	
	public void setCanBeDelayed(boolean p_isCanBeDelayed){
		CanBeDelayed=p_isCanBeDelayed;
	}
	
	public void setSilentMode(boolean p_isSilentMode){
		SilentMode=p_isSilentMode;
	}
	public void setSilentErrorMode(boolean p_isSilentErrorMode){
		SilentErrorMode=p_isSilentErrorMode;
	}
	public void setTransferMode(int p_transferMode){
		TransferMode=p_transferMode;
	}
	public void setEnqueue(boolean p_enqueue){
		Enqueue=p_enqueue;
	}
	public void setEnqueueIfNotExist(boolean p_enqueueIfNotExist){
		EnqueueIfNotExist=p_enqueueIfNotExist;
	}
	public void setDeleteOnExport(boolean p_DeleteOnExport){
		DeleteOnExport=p_DeleteOnExport;
	}
	public void setExternal(boolean p_External){
		External=p_External;
	}

	//Others
	//--------------------

	/**
	 * Prepare the parameters for a sync restarted at the end of the current one
	 */
	public void prepareForRestartSyncAtTheEnd()
	{
		// Clears the flag so the prepared parameters no longer ask for another restart when this
		// run ends.
		RestartSyncAtEnd=false;

		//disable the delay state
		CanBeDelayed=false;

		//do not display anything
		SilentMode=true;

		//check whether if we should start or not a sync
		StopIfNoChange=true;

		//no specific db to sync
		SyncModes=null;
		// Both per-database arrays are dropped, while DbIds, Cookie and TransferMode keep their
		// current values.
		SyncNotifsUI=null;
		
		//handled like an external command
		External=true;

		// Main type and sync type are overwritten with fixed values, whatever the original request
		// used.
		SyncMainType="sync";
		SyncType=2;

		
	}

	//save POJOs
	//--------------------
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// SyncCmd
		out.writeInt(SyncCmd);
		// DbIds
		out.writeObject(DbIds);
		// cookie
		out.writeLong(Cookie);
		// SyncModes
		out.writeObject(SyncModes);
		// SyncNotifsUI
		out.writeObject(SyncNotifsUI);
		// Resume
		out.writeByte((byte)(Resume?1:0));
		// Roaming
		out.writeByte((byte)(Roaming?1:0));
		// StopIfNoChange
		out.writeByte((byte)(StopIfNoChange?1:0));
		// ItemLuid
		out.writeObject(ItemLuid);
		// FolderName
		out.writeObject(FolderName);
		// FolderGuid
		out.writeObject(FolderGuid);
		// ItemName
		out.writeObject(ItemName);
		// SyncType
		out.writeInt(SyncType);
		// SyncMainType
		out.writeObject(SyncMainType);
		// RetrySync
		out.writeByte((byte)(RetrySync?1:0));
		// RestartSyncAtEnd
		out.writeByte((byte)(RestartSyncAtEnd?1:0));
		// SilentMode
		out.writeByte((byte)(SilentMode?1:0));
		// TransferMode
		out.writeInt(TransferMode);
		// Enqueue
		out.writeByte((byte)(Enqueue?1:0));
		// EnqueueIfNotExist
		out.writeByte((byte)(EnqueueIfNotExist?1:0));
		// DeleteOnExport
		out.writeByte((byte)(DeleteOnExport?1:0));
		// External
		out.writeByte((byte)(External?1:0));
		// CanBeDelayed
		out.writeByte((byte)(CanBeDelayed?1:0));
		// SilentErrorMode
		out.writeByte((byte)(SilentErrorMode?1:0));
	}
	//read POJOs
	//--------------------
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{		
		// SyncCmd
		SyncCmd=in.readInt();
		// DbIds
		DbIds=(int[]) in.readObject();
		// cookie
		Cookie=in.readLong();
		// SyncModes
		SyncModes=(int[]) in.readObject();
		// SyncNotifsUI
		SyncNotifsUI=(boolean[]) in.readObject();
		// Resume
		Resume=(((int)in.readByte())==1);
		// Roaming
		Roaming=(((int)in.readByte())==1);
		// StopIfNoChange
		StopIfNoChange=(((int)in.readByte())==1);
		// ItemLuid
		ItemLuid=(String) in.readObject();
		// FolderName
		FolderName=(String) in.readObject();
		// FolderGuid
		FolderGuid=(String) in.readObject();
		// ItemName
		ItemName=(String) in.readObject();
		// SyncType
		SyncType=in.readInt();
		// SyncMainType
		SyncMainType=(String) in.readObject();
		// RetrySync
		RetrySync=(((int)in.readByte())==1);
		// RestartSyncAtEnd
		RestartSyncAtEnd=(((int)in.readByte())==1);
		// SilentMode
		SilentMode=(((int)in.readByte())==1);
		// TransferMode
		TransferMode=in.readInt();
		// Enqueue
		Enqueue=(((int)in.readByte())==1);
		// EnqueueIfNotExist
		EnqueueIfNotExist=(((int)in.readByte())==1);
		// DeleteOnExport
		DeleteOnExport=(((int)in.readByte())==1);
		// External
		External=(((int)in.readByte())==1);
		// CanBeDelayed
		CanBeDelayed=(((int)in.readByte())==1);
		// SilentErrorMode
		SilentErrorMode=(((int)in.readByte())==1);
	}
	
}
