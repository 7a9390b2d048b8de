/*
 * Concrete launcher that binds the base class to the engine's shared SyncLauncher: initLauncher
 * creates the instance from syncInfos and getSyncLauncher returns it.
 */
package com.vallevel.sync.client.launcher;

import android.content.Context;

import com.vallevel.sync.client.engine.engineclient.ASyncLauncher;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.SyncLauncher;

public class BSyncLauncher extends BASyncLauncher {
	
	protected BSyncLauncher() {
		
	}
	
	public BSyncLauncher(Context context, boolean append, String clientType, int p_nSyncMode, IConnectorFactory p_ConnectorFactory, ISyncLauncherEvent p_Event, boolean isWebservicesClient, int p_nLastSyncListSize, boolean p_bWifiAuthByToken, boolean isNewClient, Object p_Extra) {
		// Always passes sync mode 2 and a null extra to the base, whatever p_nSyncMode holds.
		super(context, append, clientType, 2, p_ConnectorFactory, p_Event, p_nLastSyncListSize, p_bWifiAuthByToken, isNewClient, null);
   }
	
	@Override
	protected final void initLauncher() {
		SyncLauncher.createInstance(syncInfos);
	}
	
	@Override
	protected final ASyncLauncher getSyncLauncher() {
		return SyncLauncher.getInstance();
	}
	
}
