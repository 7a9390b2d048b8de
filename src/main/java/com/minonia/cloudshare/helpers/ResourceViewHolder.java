package com.minonia.cloudshare.helpers;

/**
 * The view holder of a share resource row.
 */
public interface ResourceViewHolder extends CursorViewHolder {
}
