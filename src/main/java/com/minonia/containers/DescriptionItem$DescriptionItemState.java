package com.minonia.containers;

/**
 * Where an item's transfer stands.
 */
public enum DescriptionItem$DescriptionItemState {
    UNDEFINED, PENDING, FAILED, DOWNLOADED, UPLOADED
}
