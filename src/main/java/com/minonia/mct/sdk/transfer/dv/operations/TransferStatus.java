/*
 * Keeps the transfer and cloud operations currently in use, so that one cancel call can stop both.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.util.Log;

public class TransferStatus {
    private final Log log;
    private volatile boolean cancelled = false;

    private volatile TransferOperation transferOperation = null;
    private volatile CloudOperation cloudOperation = null;

    public TransferStatus(Log log){
        this.log = log;
    }

    final void setCancelled(boolean cancelled) {
        log.debug("TransferStatus", "setCancelled(%b)", cancelled);
        this.cancelled = cancelled;
    }

    public final void setTransferOperation(TransferOperation transferOperation) {
        this.transferOperation = transferOperation;
    }

    public final void setCloudOperation(CloudOperation cloudOperation) {
        this.cloudOperation = cloudOperation;
    }

    public final void cancel(){
        // Each volatile field is read once into a local, so a concurrent setter cannot swap it
        // between the null check and the cancel call. Clearing it afterwards stops a repeated
        // cancel from cancelling the same operation again.
        TransferOperation transfer = transferOperation;
        if(transfer != null){
            transfer.cancel();
            transferOperation = null;
        }
        CloudOperation cloud = cloudOperation;
        if(cloud != null){
            cloud.cancel();
            cloudOperation = null;
        }
    }
}
