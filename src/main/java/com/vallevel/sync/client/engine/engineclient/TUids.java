package com.vallevel.sync.client.engine.engineclient;

/**
 * Retrieved Identifiers of Items for synchronization
 */
public class TUids {
    /**
     * A null local id means the item must be created locally. A null remote id with a local id
     * present marks the first synchronization of that item.
     */
    public String localUid; /* Local Identifier of the item*/
    /*
     * if (localUid==null):
     *      when the synchronization is prepared to create the item locally
     *      => connector.open() has to allocate new localId
     *         and store this localId with remote returned ID)
     * if(remoteUid==null && localUid != null):
     *      first synchronization => connector.open() has to identify item and store remoteID
     * */
    public String remoteUid; /* Remote Identifier of the item*/
}
