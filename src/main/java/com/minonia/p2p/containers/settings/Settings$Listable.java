package com.minonia.p2p.containers.settings;

import java.util.List;

/**
 * Gives uniform access to the element list of any settings group.
 */
public interface Settings$Listable<T> {
    List<T> getItems();
}
