package com.vallevel.sync.client.engine.engineclient;

/**
 * Provides the entry point for this module.
 * This class contains all information required for Synchronization
 */
public class SyncLauncher extends ASyncLauncher 
{

    /**
     * Creates static instance for a given synchronization
     *
     * @param infos information necessary for the synchronization
     */
    public static void createInstance(BSyncInfos infos)
    {
        // Replaces any earlier instance, so only the most recent synchronization stays reachable
        // through the static field.
        instance = new SyncLauncher(infos);
    }

    /**
     * Creates a unique instance for a given synchronization
     *
     * @param infos information necessary for the synchronization
     */
    private SyncLauncher(BSyncInfos infos)
    {
    	super(infos);
    	
        // Keeps its own reference to the infos in addition to passing them to the super
        // constructor.
        syncInfos = infos;
        // No worker thread exists yet. A change count of -1 marks that no count has been computed
        // so far.
        thread = null;
        changeCount = -1;
    }

    /** @inheritDoc */
    @Override
    protected final void prepareDatabases() 
    {
    	// Builds the manager from the factory, listener and infos, so those must already be set
    	// when this runs.
    	syncManager = new BSyncManager(connectorFactory,eventListener,syncInfos);
    }
}
