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
}
