package com.vallevel.service.request;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.NetworkManager.INetworkEventRegister;
import com.vallevel.service.impl.NetworkManager.NetworkEventListener;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.service.request.RequestManager$TRequestHandle;

/**
 * This controller registers the requests that need to be retried.
 * Retries may occur in different ways:
 * <ol>
 * <li>Automatically retried when a request terminates in error whose type is correspond to error type expected by policy {@link #RETRY_POLICY_NETWORK_AVAILABLE}.</li>
 * <li>Automatically retried when a request terminates in error whose type is correspond to error type expected by policy {@link #RETRY_POLICY_SERVICE_AVAILABLE}.</li>
 * </ol>
 * Request are retried as long as the sum of received errors not reached a predefined max.
 * <br> A policy is associated to the operation {@link TRequestData#RetryPolicy}.
 */
public class BRequestRetryController implements NetworkEventListener {

	/**
	 * No retry is made to service
	 */
	public static final int RETRY_POLICY_NONE = 0;


	/**
	 * Automatic retry is made to service each time network is accessible.
	 * Automatic retry will be attempt only if sum of received errors not reached a predefined max.
	 * @see BRequestRetryController#_maxUnsuccessfulAttemps
	 */
	public static final int RETRY_POLICY_NETWORK_AVAILABLE = 1;


	/**
	 * Automatic retry is made to service each time network is accessible AND service is available.
	 * Automatic retry will be attempt only if sum of received errors not reached a predefined max.
	 * @see BRequestRetryController#_maxUnsuccessfulAttemps
	 */
	public static final int RETRY_POLICY_SERVICE_AVAILABLE = 2;

	private static final String TAG = "BRequestRetryController - ";
	private static final boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;


	////////////////////////////////////////////////////
	/// RetryController private fields							  ///
	////////////////////////////////////////////////////
	private int _maxUnsuccessfulAttemps = 0;


	////////////////////////////////////////////////////
	/// Handles of the requests waiting for a retry, ///
	/// keyed by operation id.                        ///
	////////////////////////////////////////////////////
	protected SparseArray<RequestManager$TRequestHandle> _requestHandles = new SparseArray<RequestManager$TRequestHandle>();

	private Context _context = null;

	private RequestManager$RequestManagerShareObject _requestManagerShareObject = null;

	/**
	 * Constructor
	 * @param a_Context Context
	 * @param a_MaxUnsuccessfulAttemps Maximum number of attempts before stopping requests.
	 * @param a_NetworkEventRegister Register notifying the network events
	 * @param a_RequestManagerShareObject Share object associated to the request manager
	 */
	public BRequestRetryController(Context a_Context,
			int a_MaxUnsuccessfulAttemps,
			INetworkEventRegister a_NetworkEventRegister,
			RequestManager$RequestManagerShareObject a_RequestManagerShareObject) {
		_context = a_Context;
		_maxUnsuccessfulAttemps = a_MaxUnsuccessfulAttemps;
		_requestManagerShareObject = a_RequestManagerShareObject;
		if(a_NetworkEventRegister != null) {
			a_NetworkEventRegister.registerEventListener(this);
		} else {
			Log.e(CoreConfig.logTag, TAG + "BRequestRetryManager: NetworkEventRegister null");
		}
	}


	/**
	 * Check wether an operation suits with retry policy
	 * @param an_Operation Handle used to the request
	 * @param a_ErrorType Request error type
	 * @return true if conditions to request a retry are verified
	 * @see TRequestData (retry fields)
	 */
	private boolean checkPolicy(RequestManager$TRequestHandle an_Operation, int a_ErrorType) {
		boolean rs = false;
		if(an_Operation != null) {
			switch(an_Operation._retryPolicy) {
				////////////////////////////////////////////////////////////////////////////////////
				/// No retry wanted : it simply means that it shouldn't be registered here	 ///
				////////////////////////////////////////////////////////////////////////////////////
				case BRequestRetryController.RETRY_POLICY_NONE:
					break;
					////////////////////////////////////////////////////////////////////////////////////
					/// Retry performed each time network becomes available. 					 ///
					////////////////////////////////////////////////////////////////////////////////////
				case BRequestRetryController.RETRY_POLICY_NETWORK_AVAILABLE: {
					// Under this policy only these two error types qualify. Any other error
					// returns false, though addQueue can still accept the request through
					// checkRetryNow.
					if(a_ErrorType == 33
							|| a_ErrorType == 20) {
						rs = true;
					}
					break;
				}
				////////////////////////////////////////////////////////////////////////////////////
				/// Retry performed each time network and service becomes available.				 ///
				////////////////////////////////////////////////////////////////////////////////////
				case BRequestRetryController.RETRY_POLICY_SERVICE_AVAILABLE: {
					// This policy accepts the same two error types as the network policy plus 503.
					if(a_ErrorType == 33
							|| a_ErrorType == 20
							|| a_ErrorType == 503) {
						rs = true;
					}
					break;
				}
				// A policy value outside the three constants never qualifies for a policy retry.
				default: {
					Log.e(CoreConfig.logTag, TAG + "checkPolicy: unknown policy = " + an_Operation._retryPolicy);
					break;
				}
			}
		} else {
			Log.e(CoreConfig.logTag, TAG + "checkPolicy: operation null");
		}
		return rs;
	}


	/**
	 * Check whether an operation needs to be retried immediately
	 * @param a_ErrorType Request error type
	 * @return true if an operation needs to be retried immediatly
	 */
	private boolean checkRetryNow(int a_ErrorType) {
		// This error type makes addQueue re-send the request at once, whatever the operation's
		// retry policy.
		return a_ErrorType == 26;
	}

	/**
	 * Add a request in the queue.
	 * If being added, the request may be automatically processed by the request manager or not
	 * according to the request policy started.
	 *
	 * @param an_Operation Operation to add into retry queue
	 * @param a_ErrorType Error type (unreachable, timeout, network, internal, ...)
	 * @return true if the request has been added
	 * @see BRequestRetryController#checkPolicy(RequestManager$TRequestHandle, int)
	 * @see BRequestRetryController#checkRetryNow(int)
	 */
	public boolean addQueue(RequestManager$TRequestHandle an_Operation, int a_ErrorType) {
		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "addQueue");
		boolean rs = false;
		// Both the policy check and the attempt count are read under the same lock that
		// networkConnected takes, so a handle is never added while the queue is being drained and
		// cleared.
		synchronized(_requestHandles) {
			if(an_Operation != null
					&& ( checkPolicy(an_Operation, a_ErrorType)
							|| checkRetryNow(a_ErrorType))) {
				// The handle is kept only while its attempts stay below the maximum. With a
				// maximum of 0 nothing is ever queued, and rs stays false.
				if(an_Operation._nbAttempts < _maxUnsuccessfulAttemps) {
					// The map is keyed by operation id, so re-adding the same operation replaces
					// its earlier handle instead of queueing it twice.
					_requestHandles.put(an_Operation._operationId, an_Operation);
					////////////////////////////////////////////////////////
					/// If it needs to be retried immediately, do it now ///
					////////////////////////////////////////////////////////
					if(checkRetryNow(a_ErrorType)) {
						// An immediate retry also leaves the handle in the map, so the next
						// network connection retries it again.
						TRequestData requestData = getRequestData(_context, an_Operation._operationId);
						if(requestData != null) {
							// The attempt count is raised before the request is re-sent, and that
							// new count is passed as the retried value. An operation with no
							// stored row still counts as queued but is not re-sent.
							an_Operation._nbAttempts++;
							executeRequest(requestData, an_Operation._nbAttempts);
						} else {
							Log.e(CoreConfig.logTag, TAG + "addQueue: no data associate with operation id = " + an_Operation._operationId);
						}
					}
					rs = true;
				} else {
					if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "addQueue: number of attemps exceeded");
				}
			} else {
				if(an_Operation != null) {
					if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "addQueue: policy doesn't apply = " + an_Operation._retryPolicy);
				} else {
					Log.e(CoreConfig.logTag, TAG + "addQueue: operation null");
				}
			}
		}
		return rs;
	}

	/**
	 * Remove a request from the queue if it succeed
	 * @param _operationId Request operation Id 
	 * @return true if the request has been removed
	 */
	public boolean removeQueue(int _operationId) {
		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "removeQueue");
		boolean rs = false;
		synchronized(_requestHandles) {
			// An id of 0 is rejected as invalid. Any other id returns true, even if it was never
			// queued.
			if(_operationId != 0) {
				_requestHandles.delete(_operationId);
				rs = true;
			} else {
				Log.e(CoreConfig.logTag, TAG + "removeQueue: operation null");
			}
		}
		return rs;
	}

	/**
	 * Read the stored request of an operation
	 * @param a_Context Context
	 * @param a_OperationId Request operation Id
	 * @return The matching request info
	 */
	private TRequestData getRequestData(Context a_Context, int a_OperationId) {
		TRequestData rs = null;
		if(LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "getRequestData operation ID = " + a_OperationId);
		}
		if(a_Context != null) {
			Cursor cr = null;
			try {
				// The columns are read by fixed position, so they must follow the column order of
				// the stored request table. The bundle sits at index 14, between the long
				// parameters and the status.
				cr = RequestTools.getRequest(a_Context, a_OperationId);
				if(cr != null) {
					// Only the first row is read. When no row matches, the result is null and
					// callers skip the retry.
					if(cr.moveToFirst()) {
						rs = new TRequestData();
						rs.RequestFactory = cr.getString(22);
						rs.OperationId = cr.getInt(1);
						rs.RequestType = cr.getInt(2);
						rs.RequestMode = cr.getInt(3);
						rs.StringParam1 = cr.getString(4);
						rs.StringParam2 = cr.getString(5);
						rs.StringParam3 = cr.getString(6);
						rs.StringParam4 = cr.getString(7);
						rs.StringParam5 = cr.getString(8);
						rs.IntegerParam1 = cr.getInt(9);
						rs.IntegerParam2 = cr.getInt(10);
						rs.IntegerParam3 = cr.getInt(11);
						rs.LongParam1 = cr.getLong(12);
						rs.LongParam2 = cr.getLong(13);
						rs.Status = cr.getInt(15);
						rs.ResponseValue = cr.getString(16);
						rs.ErrorType = cr.getInt(17);
						////////////////////////////////////////////////////////////////
						/// Retry : used to retry the request if associate to error ///
						////////////////////////////////////////////////////////////////
						rs.RetryPolicy = cr.getInt(18);
						rs.Retried = cr.getInt(19);
						rs.Created = cr.getInt(20);
						rs.BundleParam = cr.getBlob(14);
					} else {
						Log.e(CoreConfig.logTag, TAG + "getRequestData: cursor empty");
					}
				} else {
					Log.e(CoreConfig.logTag, TAG + "getRequestData: cursor null");
				}
			} finally {
				// The cursor is closed even if reading a column throws.
				if(cr != null) {
					cr.close();
				}
			}
		} else {
			Log.e(CoreConfig.logTag, TAG + "getRequestData: context null");
		}
		return rs;
	}

	/**
	 * Retry the operation. The RequestData has been read from the data base and is being given.
	 * @param a_RequestData Request info
	 * @param a_Retried Number of current unsuccessful attemp
	 */
	private void executeRequest(TRequestData a_RequestData, int a_Retried) {
		if(a_RequestData == null) {
			Log.e(CoreConfig.logTag, TAG + "executeRequest request datas null");
		}
		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "executeRequest operation ID = " + a_RequestData.OperationId);
		Intent i = new Intent();
		// The receiver reads these two extras by these exact keys, so renaming either one breaks
		// the hand-off to the request manager.
		i.putExtra("_request_data", a_RequestData);
		i.putExtra("_retried", a_Retried);
		_requestManagerShareObject.addRequest(i);
	}

	/**
	 * Notify this retry controller if network switches
	 * @param a_OldNetwork Old network type
	 * @param a_NewNetwork New network type
	 * @see NetworkEventListener#networkSwitch(int, int)
	 */
	@Override
	public void networkSwitch(int a_OldNetwork, int a_NewNetwork) {}

	/**
	 * Notify this retry controller if network disconnects
	 * @param a_NetworkType Old network type
	 * @see NetworkEventListener#networkDisConnected(int)
	 */
	@Override
	public void networkDisConnected(int a_NetworkType) {}

	/**
	 * Notify this retry controller if network connects
	 * @param a_NetworkType New network type
	 * @see NetworkEventListener#networkConnected(int)
	 */
	@Override
	public void networkConnected(int a_NetworkType) {
		if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "networkConnected a_NetworkType " + a_NetworkType);
		if(_requestHandles == null) {
			Log.e(CoreConfig.logTag, TAG + "networkConnected - internal error: list of request handles not initialized");
		} else {
			SparseArray<RequestManager$TRequestHandle> requests = null;
			synchronized(_requestHandles) {
				// The handles are copied and the queue emptied while locked. The slow database
				// reads and re-sends then run without holding the lock, and addQueue can refill
				// the queue meanwhile.
				requests = _requestHandles.clone();
				_requestHandles.clear();
			}
			if(LOCAL_DEBUG) Log.i(CoreConfig.logTag, TAG + "networkConnected: will retry " + requests.size() + " requests.");  
			// Each drained handle is retried once per connection. It is not put back here, so it
			// returns to the queue only if addQueue accepts it again after a new failure.
			for(int i = 0; i < requests.size(); i++) {
				RequestManager$TRequestHandle handle = requests.valueAt(i);
				if(handle != null) {
					if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "networkConnected: retry handle id = " + handle._operationId);
					TRequestData requestData = getRequestData(_context, handle._operationId);
					if(requestData != null) {
						// As in addQueue, the attempt is counted before sending. A handle whose
						// stored row has vanished is dropped without any retry.
						handle._nbAttempts++;
						executeRequest(requestData, handle._nbAttempts);
					} else {
						Log.e(CoreConfig.logTag, TAG + "networkConnected: no data associate with operation id = " + handle._operationId);
					}
				} else {
					Log.e(CoreConfig.logTag, TAG + "networkConnected: operation null");
				}
			}
		}
	}
}
