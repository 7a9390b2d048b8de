package com.vallevel.service.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base class for observers that watch content URIs and report a change to the manager once a burst
 * of changes has settled.
 */
public abstract class BAbstractContentObserver implements BAbstractObserversManager.INotificationObserver
{
	protected static final boolean LOCAL_DEBUG = DataObserversManager.LOCAL_DEBUG;
	
	protected Context							context;
	protected DataObserversManager 				manager;
	protected boolean 							enabled;
	protected DataObserversManager$NotificationContentChanged 	contentChangedType;
	protected Uri[] 	uris;
	protected ArrayList<BAbstractContentObserver$DatabaseObserver> databaseObservers;

	// auto-sync param
  	private boolean promptAtChanges;
  	/**
  	 * Read from the parameters, but not used anywhere in this class.
  	 */
  	private int afterNChanges = 1;
  	
	/**
	 * launchPending, cptSyncAuto and delayThread make up the debounce state, shared by the
	 * DatabaseObserver callbacks and the MyThread worker.
	 */
	boolean launchPending;
	int cptSyncAuto;
	BAbstractContentObserver$MyThread delayThread;
	/**
	 * Created on the thread that constructs the observer; onChange callbacks are posted to it.
	 */
	Handler handler = new Handler();
	int checkInterval = 5000;		//default 5s

	
	@Override
	public void onCreate(Context a_context, Map<String, String> a_parameters)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - onCreate");
		context = a_context;
				
		//auto-sync
		checkInterval = 5000;
		if(a_parameters != null){
			String s = a_parameters.get("PromptAtChanges");
			promptAtChanges = Boolean.parseBoolean(s);
			s = a_parameters.get("CheckInterval");
			// A malformed CheckInterval or AfterNChanges value throws NumberFormatException out of
			// onCreate.
			if(s != null) checkInterval = Integer.parseInt(s);
			s = a_parameters.get("AfterNChanges");
			if(s != null) this.afterNChanges = Integer.parseInt(s);
		}
	}

	@Override
	public void onNewCommand(Intent a_intent) {
	}

	@Override
	public void setManager(BAbstractObserversManager a_observerManager) {
		manager = (DataObserversManager)a_observerManager;
	}

	@Override
	public void enable(boolean a_bEnable)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - enable a_bEnable "+a_bEnable);

		if (a_bEnable)
		{
			registerObservers();
		}
		else
		{
			unregisterObservers();
		}
	}

	@Override
	public boolean isEnabled()
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - isEnabled "+enabled);
		return enabled;
	}
	
	@Override
	public void onDestroy()
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - onDestroy");
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - close");
		unregisterObservers();
	}
	

	private void registerObservers()
	{
		if (enabled)
		{
			if (LOCAL_DEBUG) Log.i(CoreConfig.logTag, "BAbstractContentObserver - registerContentObserver: observer already registered.");
		}
		else
		{
			// before registering the observers check we have previous observers unregistered
			if (databaseObservers != null)
			{
				Log.e(CoreConfig.logTag, "BAbstractContentObserver - setObserver: previous observer not unregistered!");
				for (int i=0; i < databaseObservers.size(); ++i)
				{
					ContentResolver resolver = context.getContentResolver();
					resolver.unregisterContentObserver(databaseObservers.get(i));
				}
				databaseObservers = null;
				enabled = false;
			}

			if (LOCAL_DEBUG)
			{
				// uris must be set by the subclass onCreate before enable(true); otherwise this
				// throws.
				for (int i=0; i < uris.length; ++i)
				{
					Log.d(CoreConfig.logTag, "BAbstractContentObserver - setObserver: registering database "+uris[i]);
				}
			}
			databaseObservers = new ArrayList<BAbstractContentObserver$DatabaseObserver>();

			for (int i=0; i < uris.length; ++i)
			{
				if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - SyncDatabaseObserver: register URI "+uris[i].toString());
				// The DatabaseObserver constructor performs the resolver registration itself.
				databaseObservers.add(new BAbstractContentObserver$DatabaseObserver(this, context, uris[i]));
			}

			enabled = true;
		}
	}

	private void unregisterObservers()
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - unregisterContentObserver");
		// This does nothing unless the observer is enabled, so repeated disable or destroy calls
		// are harmless.
		if (enabled && databaseObservers != null)
		{
			for (int i=0; i < databaseObservers.size(); ++i)
			{
				ContentResolver resolver = context.getContentResolver();
				resolver.unregisterContentObserver(databaseObservers.get(i));
			}
			databaseObservers = null;
			enabled = false;
		}
	}
	
}
