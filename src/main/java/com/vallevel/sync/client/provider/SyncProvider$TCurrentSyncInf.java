/*
 * Holds the current sync's database id and sync mode, which SyncProvider keeps in memory under its
 * lock. copy builds a separate instance with the same values and provider reference, so readers
 * never share the live object, and clone simply returns that copy.
 */
package com.vallevel.sync.client.provider;

public class SyncProvider$TCurrentSyncInf {

    public int dbId;
    public int syncMode;
    final SyncProvider provider;

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        return copy();
    }

    public final SyncProvider$TCurrentSyncInf copy()
    {
        SyncProvider$TCurrentSyncInf t = new SyncProvider$TCurrentSyncInf(provider);
        t.dbId = dbId;
        t.syncMode = syncMode;
        return t;
    }

    public SyncProvider$TCurrentSyncInf(SyncProvider supplier)
    {
        provider = supplier;
    }
}
