package com.vallevel.service.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.NetworkManager;

/**
 * Starts the syncs that SyncManager asks for: at once, or after a delay, or when a network comes
 * back for a sync that is still waiting.
 */
public class SyncQueueController implements NetworkManager.NetworkEventListener
{
	private static final String TAG = "SyncQueueController - ";

	private final Context _context;
	private final SyncManager _syncManager;
	private final long _minDelayInterval;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private TSyncParam _pendingParam;
	private Runnable _pendingRunnable;

	public SyncQueueController(Context a_Context, SyncManager a_SyncManager, long a_MinDelayInterval)
	{
		_context = a_Context;
		_syncManager = a_SyncManager;
		_minDelayInterval = a_MinDelayInterval;
	}

	public void onStart()
	{
		if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onStart, min delay " + _minDelayInterval);
	}

	public synchronized void startSyncAsap(TSyncParam a_Param)
	{
		cancelPending();
		_syncManager.startSync(a_Param, true);
	}

	/**
	 * Keeps the sync until a_Delay ms have passed; a later request replaces it.
	 */
	public synchronized void startSyncDelayed(final TSyncParam a_Param, long a_Delay)
	{
		cancelPending();
		_pendingParam = a_Param;
		_pendingRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (SyncQueueController.this)
				{
					if (_pendingParam != a_Param)
						return;
					_pendingParam = null;
					_pendingRunnable = null;
				}
				_syncManager.startSync(a_Param, true);
			}
		};
		_handler.postDelayed(_pendingRunnable, Math.max(0, a_Delay));
	}

	public void onSyncEnd(TSyncParam a_Param, int a_SyncRet)
	{
		if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onSyncEnd ret " + a_SyncRet);
	}

	public synchronized boolean isBackgroundSyncRequired()
	{
		return _pendingParam != null;
	}

	private void cancelPending()
	{
		if (_pendingRunnable != null)
			_handler.removeCallbacks(_pendingRunnable);
		_pendingRunnable = null;
		_pendingParam = null;
	}

	@Override
	public void networkConnected(int networkType)
	{
		TSyncParam param;
		synchronized (this)
		{
			param = _pendingParam;
			if (param == null)
				return;
			cancelPending();
		}
		_syncManager.startSync(param, true);
	}

	@Override
	public void networkDisConnected(int networkType)
	{
	}

	@Override
	public void networkSwitch(int previousType, int newType)
	{
	}
}
