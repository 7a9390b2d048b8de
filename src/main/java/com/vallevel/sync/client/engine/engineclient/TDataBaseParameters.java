package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TProperty;

import java.util.LinkedHashMap;

    public class TDataBaseParameters {
        /**
         * List of identifiers should be retrieved by the connector.
         * This list is either list of ids of items that have changed
         * since last sync (thus can implement sync protocol in no less
         * then at O(1) order of complexity), or a list of ids of *all*
         * items in the database.
         */
        public TUids uidList[];

        /**
         * Current index of item that must be returned by the connector
         */
        public int currentIndex;

        /**
         * Result of last synchronization. Before new synchronization
         * operation, connector creates delta of changes and defines how much
         * items have been changed.
         */
        public int changedCount;

        /**
         * Total Object count.
         */
        public int totalCount;

        /**
         * Connector will insert ids of new added items
         * Since we can't add new items from within
         */
        public LinkedHashMap<String,TSyncResult> addedResults;

        /**
         * Connector will insert ids of updated items
         * with their update status
         */
        public LinkedHashMap<String,TSyncResult> updatedResults;

        /**
         * if connecrtor supports batch mode
         * this will contain all index computed once for batch Mode
         * first encountered index will have position 0
         * this will help the connector to retrieve contiguous data sets with one connection
         */
        public int [][]positionMatrix;

        /**
         * if connector does not support batch mode
         * this index with hut identify each item
         */
        public LinkedHashMap<Long,Integer> idToIndex;

        /**
         * This is a maximum batch size authorized
         * There are few cases where this is not the case like merge mode
         * where we cannot preat the added ids.
         */
        public int batchSize;

        /**
         * This is a userdate that is being passed back in the BatchMode Callback
         * it is provided to help the connector to avoid processing again
         * well known data each time a new batch is started.
         * it is not used over SyncEngine (sugar syntax)
         */
        public Object userData;

        /**
         * this is the next 'folderId' to work of the synchronization.
         */
        public String folderId;

        /**
         * Properties to be accted on when deciding
         * which items to be sent .
         * If negotiated
         */

        public TProperty[] filterFields;
        /**
         * Number of retry to achieve for synchronization reason.
         */
        public int retryCount;

        /** The history's database id, sync mode, status and item counts are totalCount, changedCount, currentIndex and positionMatrix. */
        public int id;
        public int first;
        public int numberItemsInSyncTotal;

        /** Item counts by sync account. */
        public LinkedHashMap<Long, Integer> accountItemCounts;

        /**
         * The default batch size of 1 means one item per batch unless the connector raises it.
         */
        public TDataBaseParameters(){
            this.batchSize = 1;
        }
    }
