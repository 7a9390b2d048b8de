package com.minonia.containers;

import java.io.Serializable;

/**
 * What the cloud says may be done with an item: all false until the server says otherwise.
 */
public class ContentPermission implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean copyrighted;
    private boolean virus;
    private boolean shareForbidden;
    private boolean blockPending;
    private boolean pending;

    public ContentPermission() {
    }

    public ContentPermission(boolean copyrighted, boolean virus, boolean shareForbidden, boolean blockPending,
            boolean pending) {
        this.copyrighted = copyrighted;
        this.virus = virus;
        this.shareForbidden = shareForbidden;
        this.blockPending = blockPending;
        this.pending = pending;
    }

    public final boolean isCopyrigthed() {
        return copyrighted;
    }

    public final boolean isVirus() {
        return virus;
    }

    public final boolean isShareForbidden() {
        return shareForbidden;
    }

    public final boolean isBlockPending() {
        return blockPending;
    }

    public final boolean isPending() {
        return pending;
    }
}
