/*
 * Keeps one current and one updated DataCollection in a single injected instance. Both start as
 * new objects, so the getters do not return null before any setter runs.
 */
package com.minonia.dc;

import com.minonia.p2p.containers.datacollector.DataCollection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DataCollectionWrapperImpl implements DataCollectionWrapper
{
    DataCollection collection;
    DataCollection updatedCollection;

    @Inject
    public DataCollectionWrapperImpl()
    {
        collection = new DataCollection();
        updatedCollection = new DataCollection();
    }
    
    /**
     * The current collection's getter and setter lock this instance; the updated collection's
     * accessors below take no lock, and a null passed to either setter is stored as is.
     */
    @Override
    public final synchronized DataCollection getCollection() {
        return collection;
    }
    
    @Override
    public final synchronized void setDataCollection( DataCollection collection ) {
        this.collection = collection;
    }

    @Override
    public final DataCollection getUpdatedCollection() {
        return updatedCollection;
    }

    @Override
    public final void setUpdatedCollection( DataCollection collection ) {
        this.updatedCollection = collection;
    }
}
