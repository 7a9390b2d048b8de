package com.vallevel.service.pushnotification.parameters;

import java.util.ArrayList;

/**
 * A synchronization requested by push (SMS, WAP push / OMA SAN or GCM).
 */
public class SyncParameters {
    public int mode;
    public int[] clientSyncTypes;
    public int[] serverSyncTypes;
    public String serverUri;
    public ArrayList<String> contentTypes;
    public boolean enabled;
    public int retryCount;
    public boolean fastSync;
    public boolean forced;

    public boolean resume;
    public int syncType;
    public boolean retrySync;
    public boolean stopIfNoChange;
}
