/*
 * Holds static data-collection values: two file names built from collector class names plus
 * ".dat", and two integer state fields that start at 0.
 */
package com.minonia.dc;

import com.minonia.p2p.containers.datacollector.IDataCollectionConstants;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.MergedDataCollectionProgress;

/**
 * Helper for the Data Collection Process
 */
public class DCHelper extends DCEngine implements IDataCollectionConstants{
	
	/**
	 * Resolves to "MergedDataCollectionProgress.dat"; the next field follows the same pattern.
	 */
	static String progressFileName =  MergedDataCollectionProgress.class.getSimpleName() + ".dat";

	static String collectionFileName =  MergedCollection.class.getSimpleName() + ".dat";
	
	static int progressState = 0;
	static int collectionState = 0;

}
