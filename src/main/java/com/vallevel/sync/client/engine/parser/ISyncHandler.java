/*
 * Receives message content through one callback per element kind, plus handleSyncEnd and
 * handleEnd. handleResults and handleSyncCmd may throw IOException, and handleStatus may throw
 * SyncException.
 */
package com.vallevel.sync.client.engine.parser;

import com.vallevel.sync.client.engine.engineclient.SyncException;

import java.io.IOException;

public interface ISyncHandler
{

    public abstract void handleAlert(TAlert talert);

    public abstract void handleResults(TResults tresults)
        throws IOException;

    public abstract void handleStartSync(TStartSync tstartsync);

    public abstract void handleSyncHeader(TSyncHeader tsyncheader);

    public abstract void handleGet(TGet tget);

    public abstract void handleSyncCmd(TSyncCmd tsynccmd)
        throws IOException;

    public abstract void handlePut(TPut tput);

    public abstract void handleStatus(TStatus tstatus)
        throws SyncException;

    public abstract void handleSyncEnd(boolean flag);

    public abstract void handleEnd();
}
