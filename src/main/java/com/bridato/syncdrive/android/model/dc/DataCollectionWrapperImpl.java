/*
 * Injectable singleton holding two DataCollection objects that start as fresh empty instances and
 * can each be replaced through a setter. Only the second can be read back in this class, and the
 * constructor does no work beyond the field initialisers.
 */
package com.bridato.syncdrive.android.model.dc;

import com.minonia.p2p.containers.datacollector.DataCollection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DataCollectionWrapperImpl implements DataCollectionWrapper
{
	/**
	 * Written only by setFirstCollection in this class, which replaces the whole reference.
	 */
	DataCollection firstCollection = new DataCollection();
	DataCollection secondCollection = new DataCollection();
	
	@Inject
	public DataCollectionWrapperImpl()
    {
		
    } 

	public final void setFirstCollection(DataCollection firstCollection)
	{
	  this.firstCollection = firstCollection;		
	}

	public final DataCollection getSecondCollection()
	{
		return secondCollection;
	}

	public final void setSecondCollection(DataCollection secondCollection)
	{
	  this.secondCollection = secondCollection;		
	}
}
