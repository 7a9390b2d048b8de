package com.vallevel.sync.client.engine.engineclient;

/**
 * Unique id identifying an entry (folder or non folder item) stored in client side database. This
 * unique id can be sent in a SyncML message.
 *
 *
 */
public class TSyncId {
    /** Can be used as the value of the {@link #getStatus()} method. */
    public static final int STATUS_ON_SERVER = 0;
    /** Can be used as the value of the {@link #getStatus()} method. */
    public static final int STATUS_FAILED = 1;
    /** Can be used as the value of the {@link #getStatus()} method. */
    public static final int STATUS_TRY_AGAIN = 2;

    /**
     * Item states stored in _state. These values are separate from the STATUS_ constants above
     * even though their numbers overlap.
     */
    public static final int STATE_NO_CHANGE= 0;
    public static final int STATE_NEW= 1;
    public static final int STATE_UPDATED= 2;
    public static final int STATE_DELETED= 3;
    public static final int STATE_TRUNCATED= 4;
    public static final int STATE_SOFT_DELETED= 5;


    /**
     * Unique id of item that id identifies.
     */
    public String _id;

    /**
     * Unique id of item within the SyncML server.
     */

    public String mServerId;
    /**
     * Unique value used as Etag on server.
     */

    public String _serverEtag;
    /**
     * The numeric hash has 0 as its unset value. The string form of the hash is kept alongside it.
     */
    public long _hashcode;
    public String _streamHashCode;

    /**
     * Stays 0 until setAccountId is called. getAccountId boxes this value, so it never returns
     * null.
     */
    protected long _accountId;
    protected long mSyncDate;

    /**
     * Id 'parent' of folder represented by this id.
     */
    protected String _parentId;

    /**
     * Timestamp identifying the last modification of this item. This timestamp is a number of
     * millisecond from Java epoch. Can be set to 0 to avoid actual modification detection for this
     * item.
     */
    protected long _modificationDate;

    /**
     * True if this id is for a folder. False otherwise.
     */
    protected boolean _folder;

    /**
     * True if this id is for item filtered by client.
     */
    protected boolean _inFilter;

    /**
     * Optional extra parameters about the item or folder.
     */
    protected Object _parameters;
    /**
     * mStatus holds a STATUS_ value, with 0 meaning STATUS_ON_SERVER. _state holds a STATE_ value
     * and defaults to STATE_NO_CHANGE.
     */
    protected int mStatus;
    protected boolean _sendingResults;
    public int _state;

    /**
     * Constructs an id.
     *
     * @param id Unique id of item that this id identifies.
     * @param parentId Id 'parent' of folder represented by this id.
     * @param hashcode Item hashcode (used to compare with new one when a device mode is used).
     * @param isFolder True if this id is for a folder, false otherwise.
     * @param inFilter True if item or folder is in filter, false otherwise.
     * @param parameters Object containing extra parameters about the item or folder.
     */
    public TSyncId(
        String id,
        String parentId,
        long hashcode,
        boolean isFolder,
        boolean inFilter,
        Object parameters) {
        // This constructor leaves mServerId unset (null) and keeps the caller's parentId.
        _id= id;
        _parentId= parentId;
        _hashcode= hashcode;
        _folder= isFolder;
        _inFilter= inFilter;
        _parameters= parameters;
        _streamHashCode= null;
        mStatus= 0;
        _serverEtag = null;
    }

    /**
     * Constructs an id.
     *
     * @param id Unique id of item that this id identifies.
     * @param serverId Unique serverid of item that this id identifies.
     * @param hashcode Item hashcode (used to compare with new one when a device mode is used).
     * @param isFolder True if this id is for a folder, false otherwise.
     * @param inFilter True if item or folder is in filter, false otherwise.
     * @param status current Status of item being synced.
     */
    public TSyncId(String id, String serverId, long hashcode, boolean isFolder, boolean inFilter,
        int status) {
        // Unlike the constructor above, this one sets the server id and an explicit status.
        // _parentId and _parameters stay null.
        _id= id;
        mServerId= serverId;
        _hashcode= hashcode;
        _folder= isFolder;
        _inFilter= inFilter;
        _streamHashCode= null;
        mStatus= status;
        _serverEtag = null;
    }

    /**
     * Constructs an id.
     *
     * @param id Unique id of item that this id identifies.
     * @param serverId Unique serverid of item that this id identifies.
     * @param hashcode Item hashcode (used to compare with new one when a device mode is used).
     * @param isFolder True if this id is for a folder, false otherwise.
     * @param inFilter True if item or folder is in filter, false otherwise.
     */
    public TSyncId(String id, String serverId, long hashcode, boolean isFolder, boolean inFilter) {
        _id= id;
        mServerId= serverId;
        _hashcode= hashcode;
        _folder= isFolder;
        _inFilter= inFilter;
        _streamHashCode= null;
        mStatus= 0;
        _serverEtag = null;
    }

    /**
     * Constructs an id.
     *
     * @param id Unique id of item that this id identifies.
     * @param parameters Object containing extra parameters about the item.
     */
    public TSyncId(String id, Object parameters) {
        // The item is assumed to be a non-folder in the filter. _hashcode stays 0 and
        // _streamHashCode null because it is not assigned here.
        _id= id;
        _parentId= null;
        _folder= false;
        _inFilter= true;
        _parameters= parameters;
        mStatus= 0;
        _serverEtag = null;
    }

    /**
     * Constructs an id for removing item in media mode.
     *
     * @param id Unique id of item that this id identifies.
     * @param sendingResults True if item or folder were sent in client-side results part
     */
    public TSyncId(String id, boolean sendingResults) {
        // Used only to mark removals. Only the sendingResults flag carries information; every
        // other field is left at its default.
        _id= id;
        _parentId= null;
        _folder= false;
        _inFilter= true;
        _parameters= null;
        _streamHashCode= null;
        _sendingResults= sendingResults;
        mStatus= 0;
        _serverEtag = null;
    }

    /**
     * Constructs an id that holds a modification date.
     *
     * @param id Unique id of item that this id identifies.
     * @param modificationDate Date of last modification.
     * @param parameters Object containing extra parameters about the item.
     */
    public TSyncId(
        String id,
        long modificationDate,
        Object parameters) {
        // The modification date defaults to 0 in the other constructors, and 0 disables
        // modification detection for the item.
        _id= id;
        _parentId= null;
        _modificationDate= modificationDate;
        _folder= false;
        _inFilter= true;
        _parameters= parameters;
        _streamHashCode= null;
        mStatus= 0;
        _serverEtag = null;
    }

    /**
     * Constructs an id that holds a state.
     *
     * @param id Unique id of item that this id identifies.
     * @param state state to accomplish for the item
     * @param parameters Object containing extra parameters about the item.
     */
    public TSyncId(String id, int state,Object parameters) {
        // The state passed here should be a STATE_ constant. softDelete() requires it to be
        // STATE_DELETED.
        _id= id;
        _parentId= null;
        _folder= false;
        _inFilter= true;
        _parameters= parameters;
        _state= state;
        _streamHashCode= null;
        mStatus= 0;
        _serverEtag = null;
    }

    /**
     * Constructs an id that holds a modification date.
     *
     * @param id Unique id of item that this id identifies.
     * @param modificationDate Date of last modification.
     * @param hashcode Item hashcode.
     */
    public TSyncId(String id, long modificationDate, long hashcode) {
        // Leaves _parameters null, unlike the other date-holding constructor.
        _id= id;
        _parentId= null;
        _modificationDate= modificationDate;
        _hashcode= hashcode;
        _folder= false;
        _inFilter= true;
        _streamHashCode= null;
        mStatus= 0;
        _serverEtag = null;
    }

    /**
     * Gets the unique id of item that this id identifies.
     *
     * @return The unique id of item that this id identifies.
     */
    public String getId() {
        return _id;
    }

    /**
     * Gets the id 'parent' of folder represented by this id.
     *
     * @return The id 'parent' of folder represented by this ids
     * , or null if this id identities no folder or if no such id exists.
     */
    public String getParentId() {
        return _parentId;
    }

    /**
     * Sets the id 'parent' of folder represented by this ids.
     *
     * @param id The id 'parent' of folder represented by this ids.
     * , or null if this id identities no folder or if no such id exists.
     */
    public void setParentId(String id) {
        _parentId= id;
    }

    /**
     * Sets the unique Server id.
     *
     * @param serverId Unique Server id of the item represented by this id.
     */
    public void setServerId(String serverId) {
        mServerId= serverId;
    }

    /**
     * Gets the Server unique id of the item represented by this id.
     *
     * @return The unique id, or null if this kind of item doesn't support unique id.
     */
    public String getServerId() {
        return mServerId;
    }

    /**
     * Sets the Server unique value that need to result as an Etag key value.
     * @param serverEtag Server etag.
     */
    public void setServerEtag(String serverEtag) {
        _serverEtag = serverEtag;
    }

    /**
     * Gets the Server unique value that need to result as an Etag key value.
     * @return The server etag.
     */
    public String getServerEtag() {
        return _serverEtag;
    }

    /**
     * Sets the item hashcode value represented by this id.
     *
     * @param hashcode The item hashcode (used to compare with new one when a device mode is used).
     */
    public void setHashcode(long hashcode) {
        _hashcode= hashcode;
    }

    /**
     * Gets the hashcode of the item represented by this id.
     *
     * @return The hashcode, or 0 if this kind of item doesn't support hashcode.
     */
    public long getHashcode() {
        return _hashcode;
    }

    /**
     * Sets the item hashcode (as string) represented by this id.
     *
     * @param streamHashCode The item hashcode (used to compare with new one when a device mode is
     * used).
     */
    public void setStreamHashCode(String streamHashCode) {
        _streamHashCode= streamHashCode;
    }

    /**
     * Gets the hashcode (as string) of the item represented by this id.
     *
     * @return The hashcode, or null if this kind of item doesn't support hashcode.
     */
    public String getStreamHashCode() {
        return _streamHashCode;
    }

    /**
     * Sets the modification date of the item or folder represented by this id.
     *
     * @param modificationDate Date in Java epoch milliseconds.
     */
    public void setModificationDate(long modificationDate) {
        _modificationDate= modificationDate;
    }

    /**
     * Gets the modification date of the item or folder represented by this id.
     *
     * @return The modification date in Java epoch milliseconds, or 0 if not set.
     */
    public long getModificationDate() {
        return _modificationDate;
    }

    /**
     * Indicates whether or not the unique id points to a folder.
     *
     * @return True if unique id map to a folder. False otherwise.
     */
    public boolean isFolder() {
        return _folder;
    }

    /**
     * Indicates whether or not the unique id points to an item in filter.
     *
     * @return True if unique id map to an item in filter. False otherwise.
     */
    public boolean isInFilter() {
        return _inFilter;
    }

    /**
     * Set the 'inFilter' value.
     *
     * @param inFilter true if item or folder is in filter, false otherwise.
     */
    public void setInFilter(boolean inFilter) {
        _inFilter= inFilter;
    }

    /**
     * Sets the optional parameters.
     *
     * @param parameters Parameters to set.
     */
    public void setParameters(Object parameters) {
        _parameters= parameters;
    }

    /**
     * Gets the optional parameters.
     *
     * @return Optional parameters.
     */
    public Object getParameters() {
        return _parameters;
    }

    /**
     * Gets the state of the itemId
     * @return must be set to adequate value if item is updated .
     */
    public int getState() {
        return _state;
    }

    /**
     * Sets the state of the item
     * @param state the state to set
     */
    public void setState(int state) {
        _state= state;
    }

    /**
     * Gets the current item status to allow partial Sync failure.
     *
     * @return The current status of the item.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Gets the account ID of the item represented by this id.
     *
     * @return item's accountId
     */
    public Long getAccountId(){
        // The long field is autoboxed, so the result is never null. It is 0 when the account id
        // was never set.
        return _accountId;
    }

    /**
     * Sets the account ID of the item represented by this id.
     *
     */
    public void setAccountId(long accountId){
        _accountId = accountId;
    }

    /**
     * Sets the current Status.
     *
     * @param status The status to set.
     */
    public void setStatus(int status) {
        mStatus= status;
    }

    public long getSyncDate() {
        return mSyncDate;
    }

    public void setSyncDate(long syncDate) {
        this.mSyncDate = syncDate;
    }
	   
    /**
     * Indicates whether the item was sent in the client-side results part.
     * @return true if the item was sent in the client-side results part
     */
    public boolean isSendingResults(){
        return _sendingResults;
    }

    /**
     * Omits the parent id, both kinds of state, the etag and the stream hash, so two ids with
     * equal strings can still differ.
     */
    @Override
    public String toString(){
        StringBuilder out = new StringBuilder();
        out.append("[id = ").append(_id);
        out.append(" - serverId = ").append(mServerId);
        out.append(" - modificationDate = ").append(_modificationDate);
        out.append(" - accountId = ").append(_accountId);
        out.append(" - inFilter = ").append(_inFilter);
        out.append(" - hashcode = ").append(_hashcode);
        out.append(" - status = ").append(mStatus);
        out.append("]");
        return out.toString();
    }

    /**
     * Only a hard-deleted id may be turned into a soft delete. Calling this in any other state
     * throws IllegalArgumentException and leaves the state as it was.
     */
    public void softDelete() {
        if (_state != STATE_DELETED)
            throw new IllegalArgumentException();
        _state = STATE_SOFT_DELETED;
    }
}
