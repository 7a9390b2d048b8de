/*
 * Base for observers that watch a fixed set of content URIs and report changes to a
 * DataObserversManager after a delay. A subclass fills uris and contentChangedType in onCreate.
 * enable(true) then registers one DatabaseObserver per URI with the ContentResolver, and
 * enable(false) or onDestroy unregisters them. Each change goes through onChange, which either
 * starts a MyThread or raises the counter of a thread already waiting. That thread sleeps in
 * checkInterval steps until the counter reaches zero, then calls dispatchContentChanged.
 * launchPending, cptSyncAuto and delayThread are shared between the handler thread and that worker
 * thread.
 */
package com.vallevel.service.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;

import java.util.ArrayList;
import java.util.Map;

public abstract class BAbstractContentObserver implements BAbstractObserversManager.INotificationObserver
{
	protected static final boolean LOCAL_DEBUG = DataObserversManager.LOCAL_DEBUG;
	
	protected Context							context;
	protected DataObserversManager 				manager;
	protected boolean 							enabled;
	protected DataObserversManager.NotificationContentChanged 	contentChangedType;
	/**
	 * URIs to watch. They must be set before enable(true), since registerObservers reads their
	 * length.
	 */
	protected Uri[] 	uris;
	/**
	 * Set together with enabled: both are set in registerObservers and cleared in
	 * unregisterObservers.
	 */
	protected ArrayList<DatabaseObserver> databaseObservers;

	// auto-sync param
  	private boolean promptAtChanges;
  	private int afterNChanges = 1;
  	
	/**
	 * True from the first change until the worker thread has dispatched. While it is true, further
	 * changes only raise cptSyncAuto instead of starting another thread.
	 */
	boolean launchPending;
	int cptSyncAuto;
	MyThread delayThread;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object.
	 * ContentObserver callbacks are posted through it, so onChange runs on that thread.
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
			// parseBoolean gives false for a missing key. The numeric keys, when present, must
			// parse as integers, or parseInt throws NumberFormatException out of onCreate.
			promptAtChanges = Boolean.parseBoolean(s);
			s = a_parameters.get("CheckInterval");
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
				for (int i=0; i < uris.length; ++i)
				{
					Log.d(CoreConfig.logTag, "BAbstractContentObserver - setObserver: registering database "+uris[i]);
				}
			}
			databaseObservers = new ArrayList<DatabaseObserver>();

			for (int i=0; i < uris.length; ++i)
			{
				if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - SyncDatabaseObserver: register URI "+uris[i].toString());
				// Each DatabaseObserver registers itself with the ContentResolver in its
				// constructor. Keeping it in this list is what lets unregisterObservers remove it
				// later.
				databaseObservers.add(new DatabaseObserver(this, context, uris[i]));
			}

			enabled = true;
		}
	}

	private void unregisterObservers()
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - unregisterContentObserver");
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
	
	public static class DatabaseObserver extends ContentObserver
	{
		final BAbstractContentObserver observer;
		private Uri uri;

		public DatabaseObserver(BAbstractContentObserver a_observer, Context a_context, Uri a_uri)
		{
			super(a_observer.handler);
			observer = a_observer;
			if (BAbstractContentObserver.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SyncDatabaseObserver - SyncDatabaseObserver a_uri "+a_uri);
			uri = a_uri;

			ContentResolver resolver = a_context.getContentResolver();
			// notifyForDescendants is true, so changes to URIs below this one, such as a single
			// row, also call onChange.
			resolver.registerContentObserver(uri, true, this);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			if (BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "SyncDatabaseObserver - onChange = "+selfChange);

			//auto-sync
			if(observer.launchPending){
				// Caps the counter at 2, so a burst of changes within one wait adds at most one
				// more checkInterval. With 5000 ms, changes at 0 s and 1 s give a count of 2. The
				// thread wakes at 5 s with 1 left and dispatches at 10 s.
				if(observer.cptSyncAuto < 2) // limit only 2 events manage in the interval
				{
					observer.cptSyncAuto++;
					if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay, add a delay");
				}
			}else{
				if (BAbstractContentObserver.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay: launch thread.");
				observer.cptSyncAuto = 1;
				observer.launchPending = true;
		        // The thread reports the URI of the change that started it. URIs of later changes
		        // during the same wait are not passed on.
		        observer.delayThread = new MyThread(observer, uri);
		        observer.delayThread.start();
			}
		}

	}

	static class MyThread extends Thread
	{
		final BAbstractContentObserver observer;
		Uri uri = null;
		public MyThread(BAbstractContentObserver a_observer, Uri a_uri) {
			super();
			observer = a_observer;
			uri = a_uri;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run, we wait for check, cptSyncAuto = "+observer.cptSyncAuto);
			// Reads cptSyncAuto, which onChange writes on the handler thread. Each pass sleeps
			// checkInterval and removes one count, even when the sleep is interrupted.
			while(observer.cptSyncAuto > 0 ){
				try {
					if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run, we wait for ms: "+observer.checkInterval);
					Thread.sleep(observer.checkInterval);
				} catch (Exception e) {
					Log.e(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run: exception"+e);
				}
				observer.cptSyncAuto--;
				if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run, cptSyncAuto = "+observer.cptSyncAuto);
			}
			// Dispatch runs on this worker thread, so listeners' onContentChanged is called off
			// the handler thread. Exceptions are caught so the reset below still happens.
			try {
				if (observer.manager != null) {
					observer.manager.dispatchContentChanged(observer.contentChangedType, uri, null);
				}
			} catch (Exception e) {
				Log.e(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run: onContentChangedNotification exception"+e);
			}
			// Clearing the flag lets the next change start a new thread.
			observer.launchPending = false;
			observer.delayThread = null;
		}
	}
}
