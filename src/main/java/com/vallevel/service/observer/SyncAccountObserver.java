/*
 * Watches the device's account list through AccountManager and, once account changes settle, tells
 * the owning DataObserversManager that SYNC_ACCOUNT content changed. onCreate stores the context
 * and notification type, setManager supplies the manager, and enable(true) adds this object as an
 * accounts listener only when GET_ACCOUNTS is granted. Each onAccountsUpdated call either starts a
 * worker thread running run() or lengthens the wait of the thread already running. run() sleeps in
 * steps of delayMs until the pending count reaches zero, then dispatches one notification. The
 * registered, pendingChecks and launchPending fields are read and written by both the listener
 * callbacks and that worker thread.
 */
package com.vallevel.service.observer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;

import java.util.Map;

public class SyncAccountObserver implements OnAccountsUpdateListener, BAbstractObserversManager.INotificationObserver, Runnable
{
	protected Context context;
	protected DataObserversManager manager;
	/**
	 * True between a successful addOnAccountsUpdatedListener and a successful removal; it blocks a
	 * second registration and is what isEnabled reports.
	 */
	protected boolean registered;
	private static final boolean localDebug = DataObserversManager.LOCAL_DEBUG;

	protected DataObserversManager.NotificationContentChanged notificationType;

	@Override
	public void onCreate(final Context a_context, final Map<String, String> a_parameters)
	{
		if (localDebug)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - onCreate");
		// onCreate must run before enable, because enable and unregisterContentObserver pass this
		// context to AccountManager.get.
		context = a_context;
		notificationType = DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT;
	}


	@Override
	public void onNewCommand(final Intent a_intent)
	{
	}

	@Override
	public void setManager(final BAbstractObserversManager a_observersManager)
	{
		// The cast requires the given manager to be a DataObserversManager; any other subclass
		// makes this line throw ClassCastException.
		manager = (DataObserversManager) a_observersManager;
	}

	@Override
	public void enable(final boolean a_bEnable)
	{
		if (localDebug)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - enable a_bEnable " + a_bEnable);
		if (a_bEnable)
		{
			if (localDebug)
				Log.d(CoreConfig.logTag, "SyncAccountObserver - registerContentObserver");
			// Returning early keeps a repeated enable(true) from adding the same listener twice.
			if (registered)
			{
				if (localDebug)
					Log.i(CoreConfig.logTag, "SyncAccountObserver - registerContentObserver: observer already registered.");
				return;
			}

			try
			{

				final AccountManager accountManager = AccountManager.get(context);
				// Without GET_ACCOUNTS the listener is not added and registered stays false, so a
				// later enable(true) tries again.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
				{
					// A null handler makes AccountManager deliver callbacks on the main thread,
					// and false skips an immediate callback with the current accounts.
					accountManager.addOnAccountsUpdatedListener(this, null, false);
					if (localDebug)
						dumpAccounts(accountManager.getAccounts());
					// Set only after the add call returns, so an exception from the add leaves the
					// observer marked unregistered.
					registered = true;
				}
				else
				{
					Log.e(CoreConfig.logTag, "SyncAccountObserver - registerContentObserver: GET_ACCOUNTS not PERMISSION_GRANTED ");
				}
			}
			catch (final Exception e)
			{
				Log.e(CoreConfig.logTag, "SyncAccountObserver - registerContentObserver: Exception ", e);
			}

		}
		else
			unregisterContentObserver();
	}


	@Override
	public boolean isEnabled()
	{
		if (localDebug)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - isEnabled " + registered);
		return registered;
	}

	/* Close all opened data. */
	@Override
	public void onDestroy()
	{
		if (localDebug)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - onDestroy");
		if (localDebug)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - close");
		// Removing the listener here stops account callbacks from arriving after destroy.
		unregisterContentObserver();
	}

	private void unregisterContentObserver()
	{
		if (localDebug)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - unregisterContentObserver");
		// Unregister the accounts listener.
		if (registered)
		{
			try
			{

				AccountManager.get(context).removeOnAccountsUpdatedListener(this);
				// Cleared only when the removal succeeds; if it throws, registered stays true.
				registered = false;
			}
			catch (final Exception e)
			{
				Log.e(CoreConfig.logTag, "SyncAccountObserver - unregisterContentObserver: Exception ", e);
			}

		}
	}


	/**
	 * Length of one wait step: 5 * 1000 = 5000 ms.
	 */
	private int delayMs = 5 * 1000;
	private Thread launchThread;
	/**
	 * Wait steps still owed by the worker thread; onAccountsUpdated sets it to 1 and never raises
	 * it above 2.
	 */
	private int pendingChecks; // cpt of pending checks
	/**
	 * True from thread start until run() has dispatched; tells onAccountsUpdated whether to start
	 * a thread or extend the wait.
	 */
	private boolean launchPending;


	@Override
	public void onAccountsUpdated(final Account[] a_accounts)
	{
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - onAccountsUpdated");
		if (localDebug)
			dumpAccounts(a_accounts);

		if (localDebug)
			Log.d(CoreConfig.logTag, "SyncAccountObserver - launchWithDelay: check=" + launchPending + ", cpt=" + pendingChecks);

		// Example: a first update sets pendingChecks to 1 and starts the thread; a second update
		// during the first 5 s sleep raises it to 2, so the thread sleeps twice, about 10 s,
		// before one dispatch; updates arriving while it is 2 change nothing.
		if (launchPending)
		{
			if (pendingChecks < 2)
			{// at most one additional delay
				pendingChecks++;
				if (localDebug)
					Log.v(CoreConfig.logTag, "SyncAccountObserver - launchWithDelay, add a delay");
			}

		}
		else
		{
			if (localDebug)
				Log.d(CoreConfig.logTag, "SyncAccountObserver - launchWithDelay: launch thread.");
			// One step means a lone change is reported about 5 seconds after it arrives.
			pendingChecks = 1;
			launchPending = true;
			launchThread = new Thread(this);
			launchThread.start();
		}
	}


	/**
	 * Only called when localDebug is set.
	 */
	private static void dumpAccounts(final Account[] a_accounts)
	{
		Log.d(CoreConfig.logTag, "SyncAccountObserver - dumpAccounts: existing account = {");
		for (Account account : a_accounts)
		{
			Log.d(CoreConfig.logTag, "SyncAccountObserver - dumpAccounts: name=" + account.name + ", type=" + account.type);
		}
		Log.d(CoreConfig.logTag, "SyncAccountObserver - dumpAccounts: }");

	}

	@Override
	public void run()
	{
		if (localDebug)
			Log.v(CoreConfig.logTag, "SyncAccountObserver - launchWithDelay.run, we wait for check, cptSyncAuto = " + pendingChecks);
		// pendingChecks is re-read on every pass, so increments made by onAccountsUpdated during a
		// sleep add another step.
		while (pendingChecks > 0)
		{
			try
			{
				if (localDebug)
					Log.v(CoreConfig.logTag, "SyncAccountObserver - launchWithDelay.run, we wait for ms: " + delayMs);
				Thread.sleep(delayMs);
			}
			catch (final Exception e)
			{
				Log.e(CoreConfig.logTag, "SyncAccountObserver - launchWithDelay.run: exception" + e);
			}
			// Decremented even when the sleep was interrupted, so an interrupted sleep still
			// counts as a full step.
			pendingChecks--;
			if (localDebug)
				Log.v(CoreConfig.logTag, "SyncAccountObserver - launchWithDelay.run, cptSyncAuto = " + pendingChecks);
		}

		// Notify the manager once all delays are over.
		if (manager != null)
			manager.dispatchContentChanged(notificationType, null, null);
		// Cleared after dispatching, so the next account update starts a new thread.
		launchPending = false;
		launchThread = null;

	}
}
