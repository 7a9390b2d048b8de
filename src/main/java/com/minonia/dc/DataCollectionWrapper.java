package com.minonia.dc;

import com.minonia.p2p.containers.datacollector.DataCollection;

/**
 * Interface for wrapper object that holds data collection object
 */
public interface DataCollectionWrapper {

    /**
     * Gets the collection object 
     */
    public DataCollection getCollection();
    
    /**
     * Sets an Updated collection object
     */
    public void setUpdatedCollection( DataCollection collection );
    
    /**
     * Gets the Updated collection object
     */
    public DataCollection getUpdatedCollection();

    /**
     * Replaces the collection object
     */
    public void setDataCollection( DataCollection collection );

    // Other names that callers use for the two collections.
    default DataCollection getDataCollection() {
        return getCollection();
    }

    default DataCollection getRemoteCollection() {
        return getUpdatedCollection();
    }
}
