package com.vallevel.service.sync;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.impl.ScheduleController;
import com.vallevel.service.impl.ScheduleManager;

/**
 * Retries a sync that could not start or ended in error: after "RetryDelay" seconds (default
 * 300), at most "RetryMaxCount" times (default 3), through a ScheduleManager alarm.
 */
public class SyncRetryController implements ScheduleController.IScheduleListener
{
	private static final String TAG = "SyncRetryController - ";

	private static volatile boolean _retryAllowed;

	private SyncManager _syncManager;
	private ScheduleManager.IScheduleListenerRegister _scheduleRegister;
	private Context _context;
	private long _retryDelay = 300 * 1000L;
	private int _retryMaxCount = 3;
	private int _retryCount;
	private int[] _dbIds;
	private int[] _syncModes;
	private PowerManager.WakeLock _wakeLock;

	public void initialize(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_Parameters, SyncManager a_SyncManager,
			ScheduleManager.IScheduleListenerRegister a_ScheduleRegister)
	{
		_context = a_ServiceManager.getContext();
		_syncManager = a_SyncManager;
		_scheduleRegister = a_ScheduleRegister;
		if (a_Parameters != null)
		{
			_retryDelay = a_Parameters.getLong("RetryDelay", 300) * 1000L;
			_retryMaxCount = a_Parameters.getInt("RetryMaxCount", 3);
		}
	}

	/**
	 * True while a retry is waiting for its alarm.
	 */
	public static boolean isRetryAllowed()
	{
		return _retryAllowed;
	}

	public void close()
	{
		cancelRetry();
		releaseWakeLock();
	}

	public void onSyncCannotStart(int a_RetCode, int[] a_DbIds, int[] a_SyncModes)
	{
		onSyncEnd(a_RetCode, a_DbIds, a_SyncModes, false);
	}

	public void onSyncEnd(int a_Ret, int[] a_DbIds, int[] a_SyncModes, boolean a_Started)
	{
		if (a_Ret == 0)
		{
			_retryCount = 0;
			cancelRetry();
			return;
		}
		if (_retryCount >= _retryMaxCount || _scheduleRegister == null)
		{
			if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "no more retry after error " + a_Ret);
			_retryCount = 0;
			cancelRetry();
			return;
		}
		_retryCount++;
		_dbIds = a_DbIds;
		_syncModes = a_SyncModes;
		_retryAllowed = true;
		_scheduleRegister.unregisterScheduleListener(this);
		_scheduleRegister.registerScheduleListener(this, System.currentTimeMillis() + _retryDelay, 0);
		if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "retry " + _retryCount + " in " + _retryDelay + " ms after error " + a_Ret);
	}

	/**
	 * A mobile network came back: a waiting retry runs now.
	 */
	public void onNetworkMobileConnected()
	{
		if (_retryAllowed)
			onAlarm(_context);
	}

	@Override
	public void onAlarm(Context a_Context)
	{
		if (!_retryAllowed || _syncManager == null)
			return;
		cancelRetry();
		acquireWakeLock();
		TSyncParam param = new TSyncParam(_context);
		param.setDbIds(_dbIds);
		param.setSyncModes(_syncModes);
		_syncManager.startSync(param, true);
	}

	private void cancelRetry()
	{
		_retryAllowed = false;
		if (_scheduleRegister != null)
			_scheduleRegister.unregisterScheduleListener(this);
	}

	private void acquireWakeLock()
	{
		if (_context == null || _wakeLock != null)
			return;
		PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		if (pm == null)
			return;
		_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vallevel:syncretry");
		_wakeLock.acquire(10 * 60 * 1000L);
	}

	public void releaseWakeLock()
	{
		if (_wakeLock != null && _wakeLock.isHeld())
			_wakeLock.release();
		_wakeLock = null;
	}
}
