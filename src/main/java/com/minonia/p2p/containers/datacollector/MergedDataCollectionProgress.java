package com.minonia.p2p.containers.datacollector;

/**
 * Progress of merging the source's and the target's data collections; its simple name names the
 * progress file that DCHelper keeps.
 */
public class MergedDataCollectionProgress {
}
