/*
 * Runs network requests for the service. Each request arrives as an Intent, is stored as a
 * database row, is wrapped in a runnable, and is executed on one of two fixed-size thread pools: a
 * default pool and one for long-running tasks. onCreate reads the configuration, the other
 * components' share objects and the persisted headers, then builds both pools with the shared
 * rejection handler; onDestroy shuts the pools down and clears the references. Two SparseArrays
 * keyed by operation id track queued runnables and started connectors: addRequest fills the first,
 * the runnable fills the second when it starts, and the end, delete and cancel paths act on them.
 * Operations ending with communication errors go to the retry controller, and the headers map is
 * serialized to a private file whenever it is set.
 */
package com.vallevel.service.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.BHttpClientFactory;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.NetworkManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The service manager calls onCreate with the configuration and the other components' share
 * objects, and getShareObject publishes this manager's own.
 */
public class RequestManager extends BAbstractServiceComponent {
	public final static boolean	LOCAL_DEBUG				= false;
	private static boolean		LOCAL_DUMP_DEBUG		= false;
	private static final String	TAG						= "RequestManager - ";

	public static final String	NAME					= "RequestManager";

	public static final int		NO_ERROR				= 0;
	public static final int		ERROR_INTERNAL			= 10;

	public static final int		ERROR_COMMUNICATION		= 20;

	public static final int		ERROR_APPLICATION		= 30;
	public static final int		ERROR_MISSING_PARAMETER	= 12;
	public static final int		ERROR_INVALID_PARAMETER	= 13;
	public static final int		ERROR_NETWORK_UNAVAILABLE	= 33;

	public static final int		RETRY_POLICY_DEFAULT	= -1;

	public static final int		THREAD_POOL_CLASS_DEFAULT = 0;
	public static final int		THREAD_POOL_CLASS_LONG_RUNNING_TASK = 1;

	public static final int		ERROR_SERVER_NO_RESPONSE = 24;
	public static final int		ERROR_PRECONDITION_FAILED = 23;
	public static final int		ERROR_NO_CERTIFICATE = 21;
	public static final int		ERROR_COMMUNICATION_RETRY = 26;
	public static final int		ERROR_CONNECTION_TIME_OUT = 25;
	public static final int		ERROR_SAME_REQUEST_ONGOING = 11;

	public static final int		ERROR_AUTHENTICATION = 401;
	public static final int		ERROR_BAD_REQUEST = 400;
	public static final int		ERROR_FORBIDDEN = 403;
	public static final int		ERROR_NOT_FOUND = 404;
	public static final int		ERROR_SESSION_TIMEOUT = 408;
	public static final int		ERROR_USER_ALREADY_EXIST = 409;
	public static final int		ERROR_DEVICE_TYPE_NOT_FOUND = 406;
	public static final int		ERROR_SERVER_UNAVAILABLE = 503;
	public static final int		ERROR_LOW_BATTERY = 32;
	public static final int		ERROR_SIM_SWAP_FORBIDDEN = 31;
	public static final int		ERROR_SERVER_INTERNAL = 500;
	public static final int		ERROR_INVALID_SMS_CODE = 35;
	public static final int		ERROR_PASSWORD_DONT_MATCH = 34;

	public final static int		ERROR_STATUS_CHANGE					= 40000010;
	public final static int		ERROR_COSID_CHANGE					= 40000011;
	public final static int		ERROR_TOO_MANY_DEVICES				= 40000012;
	public final static int		ERROR_DEVICE_AGENT_DELETED_ON_SERVER= 40000013;
	public final static int		ERROR_PARSING_XML					= 40000002;
	public final static int		ERROR_CONNECTOR_FILE_ALREADY_EXIST	= 40000000;

	/** Status of the operation. **/
	public final static int		STATUS_UNKNOWN				= -1;
	public final static int		STATUS_OK					= 0;
	public final static int		STATUS_FAILED				= -2;
	public final static int		STATUS_NOT_MODIFIED			= 5;
	
	/* Public connector constants */
	public static final int		STATUS_PENDING				= 1;
	public static final int		STATUS_IN_PROGRESS			= 2;
	public static final int		STATUS_SUSPENDED			= 3;
	public static final int		STATUS_STOPPED				= 4;

	/**
	 * Cap for the configured count of unsuccessful attempts; onCreate also turns a configured 0
	 * into this value.
	 */
	public static final int		MAX_ATTEMPS					= 200;

	/**
	 * Equal to the default that onCreate applies when longConnectionTimeout is not configured.
	 */
	public static final int		DEFAULT_LONG_CONNECTION_TIMEOUT	= 180000;
	private static final int	DEFAULT_THUMBNAIL_SIZE_DIP		= 70;

	// Activation lifecycle request mode type value.
	public static final int		REQUEST_MODE_NONE				= 0;
	/** Operation is enqueued even if the same operation is already queued. **/
	public static final int		REQUEST_MODE_FORCE_ENQUEUE		= 1 << 0;
	/** The operation is tried only once. **/
	public static final int		REQUEST_MODE_NO_RETRY			= 1 << 1;
	/** The operation is ignored if enqueued. **/
	public static final int		REQUEST_MODE_IGNORE_IF_ENQUEUE	= 1 << 2;
	public static final int		REQUEST_MODE_PERSISTABLE		= 1 << 3;
	public static final int		REQUEST_MODE_SUSPENDABLE		= 1 << 4;
	/** The operation is replaced if same operation id is in queue **/
	public static final int		REQUEST_MODE_REPLACE_IN_ENQUEUE = 1 << 5;
	/** The operation uses the long connection timeout **/
	public static final int		REQUEST_MODE_LONG_CONNECTION = 1 << 6;
	/**
	 * These are the same numbers as STATUS_OK, STATUS_FAILED and STATUS_NOT_MODIFIED. run() stores
	 * RESULT_FAILED through setStatusCode, so the two sets are interchangeable.
	 */
	public static final int		RESULT_OK						= 0;
	public static final int		RESULT_FAILED					= -2;
	public static final int		RESULT_NOT_MODIFIED				= 5;
	/** Parameter name to reference a receiver. **/
	public static final String	PARAM_RESULT_RECEIVER			= "result_receiver_param";
	/** Parameter name to reference a result. **/
	public static final String	PARAM_RESULT_REQUEST_RESPONSE			= "PARAM_RESULT_REQUEST_RESPONSE_param";

	/**
	 * Name under which onCreate creates the share object.
	 */
	public static final String	REQUEST_SHARE_OBJECT			= "RequestShareObject";

	// Result receiver result codes.
	public static final int		RECEIVER_RESULT_CODE_INSERT		= 1;
	public static final int		RECEIVER_RESULT_CODE_DELETE		= 2;
	public static final int		RECEIVER_RESULT_CODE_CANCEL		= 3;

	/**
	 * Keys looked up in the service parameters during onCreate, except FILENAME_SPECIFIC_HEADERS,
	 * which is the private file name used to persist the headers.
	 */
	private static final String	RETRY_POLICY					= "RetryPolicy";
	private static final String	STOP_REQUEST_LOW_BATTERY		= "StopRequestLowBattery";
	private static final String	SERVICE_URL						= "ServiceUrl";
	private static final String	SIM_SWAP						= "SimSwap";	
	private static final String	HTTP_FACTORY_CLASS				= "HttpFactoryClass";
	private static final String	POOL_LENGTH						= "PoolLength";
	private static final String	LONG_RUNNING_TASK_POOL_LENGTH						= "LongRunningTaskPoolLength";
	private static final String	MAX_UNSUCCESSFUL_ATTEMPS		= "MaxUnsuccessfulAttemps";
	private static final String	FILENAME_SPECIFIC_HEADERS		= "specificrequestheaders";
	private static final String	THUMBNAIL_SIZE					= "thumbnailSize";
	private static final String	FORCE_BASIC_AUTHENTICATION		= "forceBasicAuthentication";
	private static final String	CONNECTION_TIMEOUT				= "connectionTimeout";
	private static final String	LONG_CONNECTION_TIMEOUT			= "longConnectionTimeout";

	/** The Android Context. **/
	protected Context			_context;

	/**
	 * Read from the ServiceUrl parameter and changeable through the share object. It is copied
	 * into each connector when the connector is initialised, so a change reaches only requests
	 * initialised afterwards.
	 */
	protected String			_serviceUrl;

	private RequestManager$RequestManagerShareObject	_requestManagerShareObject				= null;

	/**
	 * Each pool has a fixed thread count and its own queue of 50. When that queue is full and all
	 * threads are busy, execute passes the request to _executionHandler, which fails it.
	 */
	protected ThreadPoolExecutor		_defaultRequestPool;
	protected ThreadPoolExecutor		_longRunningTaskRequestPool;
	protected BlockingQueue<Runnable>	_worksDefaultQueue						= new ArrayBlockingQueue<Runnable>(50);
	protected BlockingQueue<Runnable>	_worksLongRunningTaskQueue				= new ArrayBlockingQueue<Runnable>(50);
	/**
	 * Used for requests whose retry policy is RETRY_POLICY_DEFAULT and whose mode lacks
	 * REQUEST_MODE_NO_RETRY.
	 */
	protected int						_defaultRetryPolicy;

	protected RejectedExecutionHandler	_executionHandler						= new RequestManager$RejectedExecutionHandelerImpl(this);

	/**
	 * When true, canLaunchRequest refuses with ERROR_LOW_BATTERY while the battery component
	 * reports a bad level.
	 */
	protected boolean	_requestCaresBatteryLevel;
	
	/**
	 * When true, canLaunchRequest refuses with ERROR_SIM_SWAP_FORBIDDEN while the phone state
	 * component reports a swapped SIM.
	 */
	protected boolean	_simSwapManagement;

	/**
	 * Null when no CredentialsShareObject was registered, and each use in this code checks for
	 * that.
	 */
	CredentialsManager.ICredentialsShareObject	_credentialsShareObject				= null;

	// List of all operations on going
	protected SparseArray<RequestManager$RunnableRequest>	_ongoingOperations					= new SparseArray<RequestManager$RunnableRequest>();
	// List of all connector on going
	protected SparseArray<BAbstractRequestConnector>	_ongoingConnectors	= new SparseArray<BAbstractRequestConnector>();

	/**
	 * Read only through the share object's isBasicAuthenticationForced.
	 */
	boolean								_bForceBasicAuthentication				= false;
	
	/**
	 * Loaded from the private file in onCreate. It stays null when the file is missing or
	 * unreadable, and getHeaders returns it as is.
	 */
	protected Map<String,String>		_headers;

	/**
	 * When set, getHttpClient asks it for clients instead of calling BHttpClientFactory.create.
	 */
	BHttpClientFactory.IHttpClientFactory	_iHttpFactory							= null;

	/**
	 * Thread counts of the two pools; their sum is also the size passed to
	 * BHttpClientFactory.create.
	 */
	int									_defaultPoolLength;
	int									_longRunningTaskPoolLength;
	/**
	 * Normal and long timeouts handed to BHttpClientFactory.create; the
	 * REQUEST_MODE_LONG_CONNECTION bit chooses between them.
	 */
	int									_connectionTimeout;
	int									_longConnectionTimeout;

	/**
	 * When this is null, canLaunchRequest skips the SIM and connectivity checks and the share
	 * object reports not connected.
	 */
	PhoneStateManager.PhoneStateShareObject	_phoneStateShareObject;

	private BatteryExManager.BatteryExShareObject	_batteryShareObject;

	/**
	 * Receives operations to retry and, through hasOperation, gives back queued ones.
	 */
	private BRequestRetryController		_requestRetryManager;

	/**
	 * Width and height in pixels, both the same value, converted once from the configured dip
	 * size.
	 */
	float[]								_thumbnailSize;

	protected NetworkManager.INetworkEventRegister _networkShareObject;


	/**
	 * Order matters here: the share object must exist before the retry controller, which receives
	 * it, and the pools are built only after their lengths are read.
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_TServiceParameters,
			Map<String, ShareObject> a_ShareObjectsMap) {
		super.onCreate(a_ServiceManager, a_TServiceParameters, a_ShareObjectsMap);

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "onCreate " + this);
		}

		// Save the context.
		_context = a_ServiceManager.getContext();

		_requestManagerShareObject = new RequestManager$RequestManagerShareObject(this, REQUEST_SHARE_OBJECT, this);
		// A missing entry leaves the field null, and creation only logs it.
		_credentialsShareObject = (CredentialsManager.CredentialsShareObject) a_ShareObjectsMap
				.get("CredentialsShareObject");
		if (_credentialsShareObject == null) {
			Log.e(CoreConfig.logTag, TAG + "OnCreate credentials manager does not exist!!!!");
		}

		_serviceUrl = a_TServiceParameters.get(SERVICE_URL);

		_iHttpFactory = null;
		String httpfactoryClass = a_TServiceParameters.get(HTTP_FACTORY_CLASS);
		if (!TextUtils.isEmpty(httpfactoryClass)) {
			try {
				// A class that cannot be loaded, instantiated or cast is logged and leaves the
				// field null, so clients then come from BHttpClientFactory.
				_iHttpFactory = (BHttpClientFactory.IHttpClientFactory) Class.forName(httpfactoryClass).newInstance();
			}
			catch (Exception e) {
				Log.e(CoreConfig.logTag, TAG, e);
			}
		}

		try {
			// A read failure is logged, and creation continues with _headers unset.
			initializeSpecificHeaders();
		}
		catch (IOException e) {
			Log.e(CoreConfig.logTag, TAG + "onCreate initializeSpecificHeaders - ", e);
		}

		// Configure The Thread Pool.
		_defaultPoolLength = a_TServiceParameters.getInt(POOL_LENGTH, 5);
		_longRunningTaskPoolLength = a_TServiceParameters.getInt(LONG_RUNNING_TASK_POOL_LENGTH, 5);

		int maxUnsuccessfulAttemps = a_TServiceParameters.getInt(MAX_UNSUCCESSFUL_ATTEMPS, 1);

		_defaultRetryPolicy = a_TServiceParameters.getInt(RETRY_POLICY, 1);

		_bForceBasicAuthentication = a_TServiceParameters.getBoolean(FORCE_BASIC_AUTHENTICATION, false);

		// Capped from above only: 0 becomes 200, 500 becomes 200 and 3 stays 3, while negative
		// values pass unchanged.
		if (maxUnsuccessfulAttemps == 0) {
			maxUnsuccessfulAttemps = MAX_ATTEMPS;
		}
		else if (maxUnsuccessfulAttemps > MAX_ATTEMPS) {
			maxUnsuccessfulAttemps = MAX_ATTEMPS;
		}

		final NetworkManager.INetworkEventRegister inr = (NetworkManager.INetworkEventRegister) a_ShareObjectsMap
				.get("NetworkShareObject");

		_requestRetryManager = new BRequestRetryController(_context, maxUnsuccessfulAttemps, inr,
				_requestManagerShareObject);

		// Core and maximum sizes are equal, so the pool keeps a fixed number of threads and the 30
		// second keep-alive never shrinks it. Requests beyond the threads wait in the 50-slot
		// queue.
		_defaultRequestPool = new ThreadPoolExecutor(_defaultPoolLength, _defaultPoolLength, 30, TimeUnit.SECONDS,
				_worksDefaultQueue, _executionHandler);
		
		_longRunningTaskRequestPool = new ThreadPoolExecutor(_longRunningTaskPoolLength, _longRunningTaskPoolLength, 30, TimeUnit.SECONDS,
				_worksLongRunningTaskQueue, _executionHandler);

		// parseBoolean treats a missing parameter as false, so both checks stay off unless the
		// parameter is configured as "true" in any letter case.
		_requestCaresBatteryLevel = Boolean.parseBoolean(a_TServiceParameters.get(STOP_REQUEST_LOW_BATTERY));
		
		_simSwapManagement = Boolean.parseBoolean(a_TServiceParameters.get(SIM_SWAP));

		// The defaults 60000 and 180000 apply when the parameters are absent.
		_connectionTimeout = a_TServiceParameters.getInt(CONNECTION_TIMEOUT, 60000);
		_longConnectionTimeout = a_TServiceParameters.getInt(LONG_CONNECTION_TIMEOUT, 180000);

		_phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjectsMap
				.get("PhoneStateShareObject");

		_networkShareObject = inr;

		_batteryShareObject = (BatteryExManager.BatteryExShareObject) a_ShareObjectsMap
				.get("BatteryExShareObject");

		// -1 marks an absent value and becomes 70 dip, while an explicit 0 is kept. The dip size
		// is converted to pixels only here.
		int thumbnailSize = a_TServiceParameters.getInt(THUMBNAIL_SIZE, -1);
		if (thumbnailSize == -1) {
			thumbnailSize = DEFAULT_THUMBNAIL_SIZE_DIP;
		}

		float thumbSizeInPixel = Utils.convertDipToPixels(_context, thumbnailSize);

		_thumbnailSize = new float[] { thumbSizeInPixel, thumbSizeInPixel };
	}

	/**
	 * shutdown refuses new tasks but lets queued and running requests finish. The fields are then
	 * nulled, and myOperationRemoved checks the pools for null.
	 */
	@Override
	public void onDestroy() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "onDestroy");
		}
		if (_defaultRequestPool != null) {
			_defaultRequestPool.shutdown();
			_defaultRequestPool = null;
		}
		
		if (_longRunningTaskRequestPool != null) {
			_longRunningTaskRequestPool.shutdown();
			_longRunningTaskRequestPool = null;
		}

		_requestManagerShareObject = null;
		_requestManagerShareObject = null;

		_phoneStateShareObject = null;
		_batteryShareObject = null;
		_networkShareObject = null;

		_requestRetryManager = null;

		_worksDefaultQueue = null;
		_worksLongRunningTaskQueue = null;

		_executionHandler = null;

		_credentialsShareObject = null;

		_context = null;
	}

	/**
	 * Returns a new list holding one new RequestProvider on every call.
	 */
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "getDatabaseComponents " + this);
		}
		ArrayList<IDatabaseComponent> databases = new ArrayList<IDatabaseComponent>(1);
		databases.add(new RequestProvider());
		return databases;
	}

	@Override
	public boolean backGroundRequired() {
		return false;
	}

	@Override
	public void onNewCommand(Intent a_Intent) {
	}

	@Override
	public ShareObject getShareObject() {
		return _requestManagerShareObject;
	}

	/**
	 * This check has a side effect: an operation waiting in the retry controller is removed from
	 * it and reported as absent, so the caller enqueues it afresh. Otherwise it answers whether
	 * the id is in _ongoingOperations. With no retry controller it returns false without looking.
	 */
	private boolean hasOperation(int a_OperationId) {
		boolean result = false;
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "hasOperation operation ID = " + a_OperationId);
		}

		if (_requestRetryManager == null) {
			Log.e(CoreConfig.logTag, TAG + "hasOperation: RequestRetryManager is null.");					
		}
		else if (_requestRetryManager.removeQueue(a_OperationId)) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, TAG + "hasOperation: operation was in retry list. Remove it.");
			}
		}
		else {
			if (LOCAL_DEBUG) {
				dumpOngoingOperations("hasOperation: is contains operationID = " + a_OperationId + " ?");
			}

			if (_ongoingOperations.indexOfKey(a_OperationId) >= 0) {
				result = true;
			}

			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.logTag, TAG + "hasOperation return " + result);
			}
		}

		return result;
	}

	/**
	 * Add a new request to a queue and execute it.
	 * @param a_RequestFactory
	 *            the class of the factory of the request
	 * @param a_DataBaseId
	 *            the database identifier of the request, -1 to insert a new one.
	 * @param a_OperationId
	 *            the operation identifier.
	 * @param a_RequestType
	 *            type of the request.
	 * @param a_RequestMode
	 *            activation mode of the request.
	 * @param a_RetryPolicy
	 *            retry policy of the request.
	 * @param a_stringParams
	 *            An array with all the String parameters.
	 * @param a_integerParams
	 *            An array with all the Integer parameters.
	 * @param a_longParams
	 *            An array with all the Long parameters.
	 * @param a_bundleParam
	 *            A Bundle object for any other parameter.
	 * @param a_Retried
	 *            number of attempts already made.
	 * @return an URI that references the database.
	 */
	protected Uri addRequest(String a_RequestFactory, long a_DataBaseId, int a_OperationId,
			int a_RequestType, int a_RequestMode, int a_RetryPolicy, String[] a_stringParams,
			int[] a_integerParams, long[] a_longParams, Bundle a_bundleParam, int a_Retried) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "addRequest - operationId = " + a_OperationId
					+ " a_RequestFactory " + a_RequestFactory);
		}

		boolean dataBaseAlreadySet = false;

		// The right operand runs only when the REPLACE bit is set. If it then finds nothing, the
		// else-if below evaluates hasOperation a second time.
		if (((a_RequestMode & REQUEST_MODE_REPLACE_IN_ENQUEUE) == REQUEST_MODE_REPLACE_IN_ENQUEUE)
				&& hasOperation(a_OperationId)) {
			// replace the queued operation
			if (CoreConfig.DEBUG) {
				Log.i(CoreConfig.logTag,
						TAG + "addRequest - REQUEST_MODE_REPLACE_IN_ENQUEUE a similar operation already exists in queue, so replace it "
								+ a_OperationId);
			}

			RequestManager$RunnableRequest runnableRequest;
			if (_ongoingOperations == null) {
				Log.e(CoreConfig.logTag, TAG + "addRequest - REQUEST_MODE_REPLACE_IN_ENQUEUE empty operation List");
				return null;
			}
			runnableRequest = _ongoingOperations.get(a_OperationId);
			if (runnableRequest == null) {
				Log.e(CoreConfig.logTag,
						TAG + "addRequest - REQUEST_MODE_REPLACE_IN_ENQUEUE unbale to remove runnable request");
				return null;
			}

			// run sets PENDING at its start, so an operation that has started is kept and the new
			// request is dropped. One whose launch check failed carries RESULT_FAILED instead and
			// is replaced.
			if (runnableRequest._request != null && runnableRequest._request.getStatusCode() == STATUS_PENDING) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag, TAG + "addRequest - request is already processing "
							+ a_OperationId);
				}
				return null;
			}

			// ThreadPoolExecutor.remove only drops a task still waiting in the queue; it does not
			// stop a task that is already running.
			if (runnableRequest._threadPoolClass == THREAD_POOL_CLASS_LONG_RUNNING_TASK) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag,
							TAG + "addRequest - remove previous runnable request for this operation "
									+ a_OperationId);
				}
				_longRunningTaskRequestPool.remove(runnableRequest);
			}
			else {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag,
							TAG + "addRequest - remove previous runnable request for this operation "
									+ a_OperationId);
				}
				_defaultRequestPool.remove(runnableRequest);
			}

			_ongoingOperations.remove(a_OperationId);

			// The row already exists, so the code below updates it instead of inserting a new one.
			dataBaseAlreadySet = true;

		}/** if the request has already been made nothing is done**/
		else if (((a_RequestMode & REQUEST_MODE_FORCE_ENQUEUE) == 0 || (a_RequestMode & REQUEST_MODE_IGNORE_IF_ENQUEUE) == REQUEST_MODE_IGNORE_IF_ENQUEUE)
				&& hasOperation(a_OperationId)) {
			if (CoreConfig.DEBUG) {
				Log.i(CoreConfig.logTag, TAG + "addRequest - request rejected with operationId = "
						+ a_OperationId);
			}
			return null;
		}

		// The URI is built from the operation id rather than taken from the insert result.
		Uri uri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, Integer
				.toString(a_OperationId));

		// Both database writes index five strings, three ints and two longs directly, so they need
		// arrays at least that long. A database id other than -1 outside replace mode means the
		// row already exists, and nothing is written.
		if (!dataBaseAlreadySet && a_DataBaseId == -1) {
			Uri insertedUri = RequestTools
					.newRequest(_context, a_RequestFactory, a_OperationId, a_RequestType, a_RequestMode, a_RetryPolicy,
							a_stringParams[0], a_stringParams[1], a_stringParams[2], a_stringParams[3],
							a_stringParams[4], a_integerParams[0], a_integerParams[1], a_integerParams[2],
							a_longParams[0], a_longParams[1], a_bundleParam);

			if (insertedUri == null) {
				Log.e(CoreConfig.logTag, TAG + "addRequest - error: failed inserting in database");
				return null;
			}
		}
		else if (dataBaseAlreadySet) {
			int updatedNb = RequestTools.updateRequest(_context, a_RequestFactory, a_OperationId, a_RequestType,
					a_RequestMode, a_RetryPolicy, a_stringParams[0], a_stringParams[1], a_stringParams[2],
					a_stringParams[3], a_stringParams[4], a_integerParams[0], a_integerParams[1],
					a_integerParams[2], a_longParams[0], a_longParams[1], a_bundleParam);

			if (updatedNb == 0) {
				Log.e(CoreConfig.logTag, TAG + "addRequest - error: failed updateing in database");
				return null;
			}
		}

		// Worked cases: policy -1 with mode 0 takes _defaultRetryPolicy (1 unless configured),
		// policy 3 with mode 2 (REQUEST_MODE_NO_RETRY) becomes 0, and policy 3 with mode 0 stays
		// 3.
		int finalRetryPolicy = a_RetryPolicy;
		if (a_RetryPolicy != RETRY_POLICY_DEFAULT) {
			if ((a_RequestMode & REQUEST_MODE_NO_RETRY) > 0) {
				finalRetryPolicy = 0;
			}
		}
		else {
			if ((a_RequestMode & REQUEST_MODE_NO_RETRY) > 0) {
				finalRetryPolicy = 0;
			}
			else {
				finalRetryPolicy = _defaultRetryPolicy;
			}
		}

		if (LOCAL_DEBUG) {
			Log.i(CoreConfig.logTag, TAG + "addRequest - retryPolicy = "
					+ finalRetryPolicy);
		}

		TRequestData requestData = new TRequestData();
		requestData.RequestFactory = a_RequestFactory;
		requestData.DatabaseId = a_DataBaseId;
		requestData.OperationId = a_OperationId;
		requestData.RequestType = a_RequestType;
		requestData.RequestMode = a_RequestMode;

		// Only indices present in the arrays are copied, and the other fields keep TRequestData's
		// defaults.
		if (a_stringParams != null) {
			if (a_stringParams.length > 0) {
				requestData.StringParam1 = a_stringParams[0];
			}

			if (a_stringParams.length > 1) {
				requestData.StringParam2 = a_stringParams[1];
			}

			if (a_stringParams.length > 2) {
				requestData.StringParam3 = a_stringParams[2];
			}

			if (a_stringParams.length > 3) {
				requestData.StringParam4 = a_stringParams[3];
			}

			if (a_stringParams.length > 4) {
				requestData.StringParam5 = a_stringParams[4];
			}
		}

		if (a_integerParams != null) {
			if (a_integerParams.length > 0) {
				requestData.IntegerParam1 = a_integerParams[0];
			}

			if (a_integerParams.length > 1) {
				requestData.IntegerParam2 = a_integerParams[1];
			}

			if (a_integerParams.length > 2) {
				requestData.IntegerParam3 = a_integerParams[2];
			}
		}

		if (a_longParams != null) {
			if (a_longParams.length > 0) {
				requestData.LongParam1 = a_longParams[0];
			}

			if (a_longParams.length > 1) {
				requestData.LongParam2 = a_longParams[1];
			}
		}

		// The bundle is stored as raw parcel bytes, which addRequestFromRequestData turns back
		// into a Bundle.
		if (a_bundleParam != null) {
			Parcel p = Parcel.obtain();
			p.writeBundle(a_bundleParam);
			requestData.BundleParam = p.marshall();
			p.recycle();
		}

		requestData.RetryPolicy = finalRetryPolicy;

		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "addRequest - request added to the queue:");
		}

		// create the request
		RequestManager$RunnableRequest request = new RequestManager$RunnableRequest(this, _requestManagerShareObject,
				requestData, a_Retried);

		// The entry is added before execute so that an end or removal coming from the worker
		// thread finds it. Added afterwards, a quick finish could leave a stale entry.
		synchronized (_ongoingOperations) {
			dumpOngoingOperations("addRequest: will add operationID = " + a_OperationId);
			_ongoingOperations.put(a_OperationId, request);
			dumpOngoingOperations("addRequest: operationID = " + a_OperationId + " added");
		}

		// initialise creates the connector and sets _threadPoolClass, which decides the pool. A
		// request whose connector cannot be created is not executed, but the URI is still
		// returned.
		if (request.initialise()) {
			// then add it to the request pool.
			if (request._threadPoolClass == THREAD_POOL_CLASS_LONG_RUNNING_TASK) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag,
							TAG + "addRequest - request added to the long tasks request thread pool: "
									+ a_OperationId);
				}
				_longRunningTaskRequestPool.execute(request);
			}
			else {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag,
							TAG + "addRequest - request added to the default request thread pool: "
									+ a_OperationId);
				}
				_defaultRequestPool.execute(request);
			}
		}
		return uri;
	}

	/**
	 * @return true if the operation is handed to the retry manager.
	 */
	final boolean addRetryOperation(RequestManager$TRequestHandle a_TRequestHandle, int a_ErrorCode) {
		boolean result = false;

		if (a_TRequestHandle != null) {

			if (_requestRetryManager != null && !_requestRetryManager.addQueue(a_TRequestHandle, a_ErrorCode)) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag,
							TAG + "addRetryOperation: operation id = " + a_TRequestHandle._operationId
									+ " was not added to retry manager");
				}
			}
			else {
				if (CoreConfig.DEBUG) {
					Log.i(CoreConfig.logTag, TAG + "operationEnded operation ID = "
							+ a_TRequestHandle._operationId + " added to the retry manager");
				}
				result = true;
			}
		}
		else {
			Log.e(CoreConfig.logTag, TAG + "addRetryOperation: operation null");
		}

		return result;
	}

	/**
	 * Method is called when a transfer is ended.
	 * 
	 * @param a_OperationId
	 *            ID of ended operation
	 * @return True if the operation will be retried.
	 */
	final boolean myOperationEnded(int a_OperationId, int a_ErrorCode) {

		boolean result = false;
		RequestManager$RunnableRequest runnableRequest;
		RequestManager$TRequestHandle mTRequestHandle;

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "myOperationEnded - operationId = " + a_OperationId
					+ " - errorCode = " + a_ErrorCode);
		}

		// Looked up before myOperationRemoved deletes the entry, because its handle is needed for
		// the retry decision.
		runnableRequest = _ongoingOperations.get(a_OperationId);

		// Same clean-up order as myDeleteRequest: drop the queued runnable and the map entry,
		// cancel the running connector, then forget the connector.
		myOperationRemoved(a_OperationId);
		cancelConnector(a_OperationId);
		connectorRemoved(a_OperationId);

		if (runnableRequest == null) {
			if (LOCAL_DEBUG) {
				Log.w(CoreConfig.logTag, TAG + "myOperationEnded - No RunnableRequest for operationId = "
						+ a_OperationId);
			}
		}
		else {

			mTRequestHandle = runnableRequest.getHandle();

			// Only ERROR_COMMUNICATION (20), ERROR_COMMUNICATION_RETRY (26) and
			// ERROR_SERVER_UNAVAILABLE (503) are retried; for example, a 404 ends the operation
			// with false.
			switch (a_ErrorCode) {
			case ERROR_COMMUNICATION:
			case ERROR_COMMUNICATION_RETRY:
			case ERROR_SERVER_UNAVAILABLE:
				dumpOngoingOperations("myOperationEnded: error, get operationID = " + a_OperationId);
				result = addRetryOperation(mTRequestHandle, a_ErrorCode);

				break;

			default:
				result = false;
				break;
			}
		}
		return result;
	}

	private BAbstractRequestConnector getRequestConnector(int a_OperationId) {
		BAbstractRequestConnector connector;

		dumpOngoingConnectors("getRequestConnector: get connector for operationID = " + a_OperationId);

		connector = _ongoingConnectors.get(a_OperationId);
		return connector;
	}

	private void connectorRemoved(int a_OperationId) {
		synchronized (_ongoingConnectors) {
			dumpOngoingConnectors("connectorRemoved: will remove operationID = " + a_OperationId);
			_ongoingConnectors.remove(a_OperationId);
			dumpOngoingConnectors("connectorRemoved: operationID = " + a_OperationId + " removed");
		}
	}

	/**
	 * Removes the operation from its thread pool and from the ongoing operations.
	 * 
	 * @param a_OperationId
	 */
	final void myOperationRemoved(int a_OperationId) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "myOperationRemoved - ");
		}

		dumpOngoingOperations("myOperationRemoved: will remove operationID = " + a_OperationId);
		
		// The runnable's class picks the pool. The remove calls only drop a request still waiting
		// in a queue; a running one goes on and only loses its map entry. Pools nulled by
		// onDestroy are skipped.
		RequestManager$RunnableRequest requestPool =  _ongoingOperations.get(a_OperationId);

		if (requestPool != null && requestPool._threadPoolClass == THREAD_POOL_CLASS_LONG_RUNNING_TASK && _longRunningTaskRequestPool != null) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.logTag,
						TAG + "myOperationRemoved - remove request from long running task thread pool: "
								+ a_OperationId);
			}

			_longRunningTaskRequestPool.remove(_ongoingOperations.get(a_OperationId));
		}
		
		else if (requestPool != null && requestPool._threadPoolClass == THREAD_POOL_CLASS_DEFAULT && _defaultRequestPool != null) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.logTag,
						TAG + "myOperationRemoved - remove request from default thread pool: "
								+ a_OperationId);
			}

			_defaultRequestPool.remove(_ongoingOperations.get(a_OperationId));
		}

		// Map updates here take the map's own lock, the same one addRequest and the dump use.
		synchronized (_ongoingOperations) {
			_ongoingOperations.remove(a_OperationId);
		}
		dumpOngoingOperations("myOperationRemoved: operationID = " + a_OperationId + " removed");
	}

	/**
	 * The checks run in a fixed order and only the first failure is reported: a swapped SIM (31)
	 * wins over a low battery (32), which wins over no connectivity (33). A missing phone state or
	 * battery component counts as passing its check.
	 */
	public int canLaunchRequest() {
		int errorCode = NO_ERROR;

		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "canLaunchRequest");
		}
		
		if (this._simSwapManagement && _phoneStateShareObject != null && _phoneStateShareObject.getSimSwapped()) {

			if (CoreConfig.DEBUG) {
				Log.w(CoreConfig.logTag, TAG + "canLaunchRequest - SIM has been swapped");
			}

			errorCode = ERROR_SIM_SWAP_FORBIDDEN;
		}
		else if (_requestCaresBatteryLevel && _batteryShareObject != null && _batteryShareObject.isBatteryLevelBad()) {

			if (CoreConfig.DEBUG) {
				Log.w(CoreConfig.logTag, TAG + "canLaunchRequest - Battery level is too low");
			}

			errorCode = ERROR_LOW_BATTERY;
		}
		else if (_phoneStateShareObject != null && !_phoneStateShareObject.isConnected()) {
			
			if (CoreConfig.DEBUG) {
				Log.w(CoreConfig.logTag, TAG + "canLaunchRequest - No Connectivity");
			}

			errorCode = ERROR_NETWORK_UNAVAILABLE;
		}

		return errorCode;
	}

	/**
	 * Clears the stored credentials; exceptions from the credentials component are logged and not
	 * rethrown.
	 */
	final void myResetAuthenticatorCookie() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "myResetAuthenticatorCookie ");
		}

		final CredentialsManager.ICredentialsShareObject a_authenticatorCookie = _credentialsShareObject;

		try {
			if (a_authenticatorCookie != null) {
				if (!a_authenticatorCookie.clearCredentials()) {
					Log.e(CoreConfig.logTag, TAG + "myResetAuthenticatorCookie: resetCookie FAILED");
				}
			}
			else {
				Log.e(CoreConfig.logTag, TAG
						+ "myResetAuthenticatorCookie: _authenticatorCookie NULL");
			}
		}
		catch (Exception e) {
			Log.e(CoreConfig.logTag, TAG + "myResetAuthenticatorCookie: Exception ", e);
		}

	}

	final Uri myAddRequest(Intent a_Intent) {
		Uri uri = null;

		if (a_Intent == null) {
			Log.e(CoreConfig.logTag, TAG + "myAddRequest() a_Intent null");
		}
		else {
			// Two intent layouts are accepted: a serialized TRequestData under _request_data, or
			// one extra per field. In both, _retried defaults to 0 (RESULT_OK).
			Serializable requestData = a_Intent.getSerializableExtra("_request_data");

			if (requestData != null && requestData instanceof TRequestData) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag, TAG
							+ "myAddRequest() add request from TRequestData");
				}

				int retried = a_Intent.getIntExtra("_retried", RESULT_OK);
				addRequestFromRequestData((TRequestData) requestData, retried);
			}
			else {
				// Missing extras fall back to 0 for numbers and null for strings and the bundle,
				// so an intent without _operation_id acts on operation 0.
				int OperationId = a_Intent.getIntExtra("_operation_id", 0);
				String RequestFactory = a_Intent.getStringExtra("_request_factory");
				int RequestType = a_Intent.getIntExtra("_request_type", 0);
				int RequestMode = a_Intent.getIntExtra("_request_mode", 0);
				int RetryPolicy = a_Intent.getIntExtra("_retry_policy", 0);
				String[] StringParams = new String[] { a_Intent.getStringExtra("_string_param1"),
						a_Intent.getStringExtra("_string_param2"),
						a_Intent.getStringExtra("_string_param3"),
						a_Intent.getStringExtra("_string_param4"),
						a_Intent.getStringExtra("_string_param5") };
				int[] IntegerParams = new int[] { a_Intent.getIntExtra("_integer_param1", 0),
						a_Intent.getIntExtra("_integer_param2", 0),
						a_Intent.getIntExtra("_integer_param3", 0) };
				long[] LongParams = new long[] { a_Intent.getLongExtra("_long_param1", 0L),
						a_Intent.getLongExtra("_long_param2", 0L) };

				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag, TAG + "myAddRequest() OPERATION_ID = " + OperationId
							+ "REQUEST_FACTORY = " + RequestFactory + " REQUEST_TYPE = " + RequestType
							+ " REQUEST_MODE = " + RequestMode
							+ "RETRY_POLICY = " + RetryPolicy + " STRING_PARAM1 = " + StringParams[0]
							+ " STRING_PARAM2 = " + StringParams[1] + "STRING_PARAM3 = " + StringParams[2]
							+ " STRING_PARAM4 = " + StringParams[3] + " STRING_PARAM5 = "
							+ StringParams[4] + " INTEGER_PARAM1 = " + IntegerParams[0]
							+ " INTEGER_PARAM2 = " + IntegerParams[1] + " INTEGER_PARAM3 = "
							+ IntegerParams[2] + " LONG_PARAM1 = " + LongParams[0] + " LONG_PARAM2 = "
							+ LongParams[1]);
				}

				Bundle BundleParam = a_Intent.getBundleExtra("_bundle_param");

				int retried = a_Intent.getIntExtra("_retried", RESULT_OK);

				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag, TAG + "myAddRequest() RETRIED = " + retried);
				}

				// Passing -1 as the database id makes addRequest insert a new row.
				uri = addRequest(RequestFactory, -1, OperationId, RequestType, RequestMode,
						RetryPolicy, StringParams, IntegerParams, LongParams, BundleParam, retried);
			}
		}
		return uri;
	}

	private void addRequestFromRequestData(TRequestData a_TRequestData, int a_Retried) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "addRequestFromRequestData() RETRIED = " + a_Retried);
		}

		// Rebuilds from the stored fields the fixed-size arrays that addRequest indexes directly.
		String[] STRING_PARAMS = new String[] { a_TRequestData.StringParam1, a_TRequestData.StringParam2,
				a_TRequestData.StringParam3, a_TRequestData.StringParam4, a_TRequestData.StringParam5 };
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "addRequestFromRequestData() STRING_PARAMS = "
					+ Arrays.toString(STRING_PARAMS));
		}
		int[] INTEGER_PARAMS = new int[] { a_TRequestData.IntegerParam1, a_TRequestData.IntegerParam2,
				a_TRequestData.IntegerParam3 };

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "addRequestFromRequestData() INTEGER_PARAMS = "
					+ Arrays.toString(INTEGER_PARAMS));
		}

		long[] LONG_PARAMS = new long[] { a_TRequestData.LongParam1, a_TRequestData.LongParam2 };

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "addRequestFromRequestData() LONG_PARAMS = "
					+ Arrays.toString(LONG_PARAMS));
		}

		Bundle BundleParam = null;

		byte[] bundle = a_TRequestData.BundleParam;
		// This reverses the marshalling in addRequest: the bytes are loaded into a parcel and the
		// position is reset to 0 so that readFromParcel starts at the first byte.
		if (bundle != null) {
			Parcel p = Parcel.obtain();
			p.setDataSize(bundle.length);
			p.unmarshall(bundle, 0, bundle.length);
			p.setDataPosition(0);
			BundleParam = new Bundle();
			BundleParam.readFromParcel(p);
		}

		// The stored DatabaseId is passed through, so an existing row is reused rather than
		// inserted again unless the id is -1.
		addRequest(a_TRequestData.RequestFactory, a_TRequestData.DatabaseId, a_TRequestData.OperationId,
				a_TRequestData.RequestType, a_TRequestData.RequestMode,
				a_TRequestData.RetryPolicy, STRING_PARAMS, INTEGER_PARAMS, LONG_PARAMS, BundleParam, a_Retried);
	}

	final void myDeleteRequest(Intent a_Intent) {
		if (a_Intent != null) {
			int operationID = a_Intent.getIntExtra("_operation_id", -1);
			// The row is deleted first, and the in-memory clean-up runs only when at least one row
			// was removed, so an unknown id changes nothing.
			int nbdeleted = RequestTools.deleteRequest(_context, operationID, true);
			if (nbdeleted > 0) {
				int OperationId = a_Intent.getIntExtra("_operation_id", 0);

				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag, TAG + "myDeleteRequest() OperationId = " + OperationId);
				}

				// simulated operationEnded
				myOperationRemoved(OperationId);
				cancelConnector(OperationId);
				connectorRemoved(OperationId);
			}
		}
		else {
			Log.e(CoreConfig.logTag, TAG + "myDeleteRequest() a_Intent null");
		}
	}

	final void myCancelRequest(Intent a_Intent) {
		if (a_Intent != null) {
			int OperationId = a_Intent.getIntExtra("_operation_id", 0);
			long actualTransferedSize = a_Intent.getLongExtra("_transfer_size", 0);

			// Cancelling records the row as suspended with the transferred size and cancels the
			// running connector, but leaves the operation in both maps. A request still queued has
			// no connector yet and is not touched.
			int nbSuspended = RequestTools.suspendRequest(_context, OperationId, actualTransferedSize);

			if (nbSuspended > 0) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag, TAG + "myCancelRequest() OperationId = " + OperationId);
				}

				cancelConnector(OperationId);
			}
		}
		else {
			Log.e(CoreConfig.logTag, TAG + "myCancelRequest() a_Intent null");
		}
	}

	private void cancelConnector(int a_operationID) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "cancelConnector() OperationId = " + a_operationID);
		}

		// Only connectors registered by RunnableRequest.run are found, so a cancel reaches only
		// requests that have started.
		BAbstractRequestConnector cnnct = getRequestConnector(a_operationID);

		if (cnnct != null) {
			cnnct.cancel();
		}
		else {
			Log.e(CoreConfig.logTag, TAG + "cancelConnector() connector null");
		}
	}

	private void dumpOngoingOperations(String a_Msg) {
		// LOCAL_DUMP_DEBUG is false and never assigned elsewhere in this class, so this produces
		// output only if the flag's initial value is changed.
		if (LOCAL_DUMP_DEBUG) {
			synchronized (_ongoingOperations) {
				Log.d(CoreConfig.logTag,
						RequestManager.TAG
								+ "DUMP ========================= dumpOngoingOperations ==========================");
				Log.d(CoreConfig.logTag, RequestManager.TAG + "DUMP " + a_Msg);
				for (int i = 0; i < _ongoingOperations.size(); i++) {
					int key = _ongoingOperations.keyAt(i);
					Log.d(CoreConfig.logTag, RequestManager.TAG + "DUMP key = " + key);
				}
				Log.v(CoreConfig.logTag,
						RequestManager.TAG
								+ "DUMP ==========================================================================");
			}
		}
	}

	final void dumpOngoingConnectors(String a_Msg) {
		// Guarded by LOCAL_DEBUG, a compile-time false, so both the body and its lock are skipped.
		if (LOCAL_DEBUG) {
			synchronized (_ongoingConnectors) {
				Log.d(CoreConfig.logTag,
						RequestManager.TAG
								+ "DUMP ========================= dumpOngoingConnectors ==========================");
				Log.d(CoreConfig.logTag, RequestManager.TAG + "DUMP " + a_Msg);
				for (int i = 0; i < _ongoingOperations.size(); i++) {
					int key = _ongoingOperations.keyAt(i);
					Log.d(CoreConfig.logTag, RequestManager.TAG + "DUMP key = " + key);
				}
				Log.d(CoreConfig.logTag,
						RequestManager.TAG
								+ "DUMP ==========================================================================");
			}
		}
	}

	private void initializeSpecificHeaders() throws IOException {
		File file;

		// A missing file leaves _headers unchanged, which is null on first start.
		// ClassNotFoundException and ClassCastException are swallowed, and the cast checks only
		// for a Map because generic types are erased. Other IOExceptions reach onCreate after the
		// streams are closed.
		file = _context.getFileStreamPath(FILENAME_SPECIFIC_HEADERS);
		if (file != null && file.exists()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;

			try {
				fis = _context.openFileInput(FILENAME_SPECIFIC_HEADERS);
				ois = new ObjectInputStream(fis);
				_headers = (Map<String, String>) ois.readObject();
			}
			catch (ClassNotFoundException e) {
				// unreadable content: the headers are left unchanged
			}
			catch (ClassCastException c) {
				// unexpected content: the headers are left unchanged
			}
			finally {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			}
		}
	}

	final void saveSpecificHeaders() {
		File file;
		ObjectOutputStream specificHeadersOOS = null;

		try {
			// openFileOutput in MODE_PRIVATE truncates the file, so each save replaces the
			// previous map. A null map is written as an empty HashMap so that the file always
			// holds a map for initializeSpecificHeaders.
			file = _context.getFileStreamPath(FILENAME_SPECIFIC_HEADERS);
			if (file != null) {
				if (!file.exists()) {
					file.createNewFile();
				}

				FileOutputStream fos = _context.openFileOutput(FILENAME_SPECIFIC_HEADERS, Context.MODE_PRIVATE);
				specificHeadersOOS = new ObjectOutputStream(fos);
				if (_headers != null) {
					specificHeadersOOS.writeObject(_headers);
				}
				else {
					specificHeadersOOS.writeObject(new HashMap<String, String>());
				}
				specificHeadersOOS.close();
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.logTag, TAG
							+ "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS the configured headers map has been successfully saved"); 
				}
			}
		}
		catch (FileNotFoundException e) {
			Log.e(CoreConfig.logTag, TAG
					+ "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS file specificsyncheaders not found: ", e);

		}
		catch (IOException e) {
			Log.e(CoreConfig.logTag, TAG
					+ "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS An IOException occured when saving map: ", e);

		}
		finally {
			// Closes the stream when an exception skipped the explicit close above.
			if (specificHeadersOOS != null) {
				try {
					specificHeadersOOS.close();
				}
				catch (IOException e) {
					Log.e(CoreConfig.logTag, TAG + "onNewCommand", e);
				}
			}
		}
	}
}
