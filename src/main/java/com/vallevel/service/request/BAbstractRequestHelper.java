/*
 * Queues request rows through a shared request manager and reports each outcome to a caller's
 * IResponseReceiver by watching that row's content URI. An insert packs its arguments into an
 * Intent whose extras are keyed by column names, passes it to the share object on a new thread,
 * then registers a RequestObserver on the returned URI. On each change the observer reads the row,
 * builds a RequestResponse, may delete the row, and passes the response either straight to the
 * receiver or, when no share object is set, through MyResultReceiver. Delete and suspend also run
 * on worker threads and need a non-null share object. _observerList and _receiverList are guarded
 * by synchronizing on the lists themselves, and close() unregisters and empties both.
 */
package com.vallevel.service.request;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.service.request.RequestTables.RequestData;
import com.vallevel.service.request.connector.IResponse;
import com.vallevel.service.request.connector.RequestResponse;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BAbstractRequestHelper {


	/**
	 * Result code 1 is the only one MyResultReceiver acts on, and it is the code
	 * RequestObserver.onChange sends.
	 */
	public static final int RECEIVER_RESULT_INSERT_REQUEST = 1;
	public static final int RECEIVER_RESULT_CANCEL_REQUEST = 2;
	public static final int RECEIVER_RESULT_DELETE_REQUEST  = 2;


	private static final String TAG = "BAbstractRequestHelper -  - ";

	static final boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;

	/**
	 * When this is null, insert, delete and suspend only log an error, and onChange sends results
	 * through _resultReceiver instead of calling _receiver directly.
	 */
	protected RequestManager$RequestManagerShareObject _requestManagerShareObject = null;

	protected Context _context;
	/**
	 * Replaced by setObserverReceiver and read from worker threads and observer callbacks, so a
	 * replacement affects responses still pending.
	 */
	protected IResponseReceiver _receiver;
	/**
	 * Holds one observer per watched URI, except in request mode 1, where a duplicate observer is
	 * always added.
	 */
	protected ArrayList<RequestObserver> _observerList;
	protected ArrayList<ReceiverObserver> _receiverList;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so a helper must be built
	 * on a thread that has one; every RequestObserver delivers onChange on that thread.
	 */
	protected Handler _handler;

	/**
	 * Set only when there is no share object, which is also the only case in which onChange uses
	 * it.
	 */
	MyResultReceiver _resultReceiver;


	public interface IResponseReceiver{
		public void onResponseReceived(IResponse response);
	}


	public BAbstractRequestHelper(Context context, IResponseReceiver receiver){

		_context = context;
		_receiver = receiver;

		_observerList = new ArrayList<RequestObserver>();
		_receiverList = new ArrayList<ReceiverObserver>();
		_handler = new Handler();

		_requestManagerShareObject = null;

		// result receiver
		_resultReceiver = new MyResultReceiver(this,new Handler());

	}

	public BAbstractRequestHelper(Context context, RequestManager$RequestManagerShareObject requestManagerShareObject, IResponseReceiver receiver){

		_context = context;
		_receiver = receiver;

		_observerList = new ArrayList<RequestObserver>();
		_receiverList = new ArrayList<ReceiverObserver>();
		_handler = new Handler();

		_requestManagerShareObject = requestManagerShareObject;

		// With a share object this stays null and onChange calls _receiver directly.
		if(requestManagerShareObject == null)
			_resultReceiver = new MyResultReceiver(this,new Handler());
	}
	
	/**
	 * Unregisters and removes the receiver observer of the given request.
	 * @param operationId the request id to be released.
	 */
	public void unregisterReceiver(int operationId){
		// Locked because close() and observer callbacks change the same list; the loop stops at
		// the first match, so only one observer per id is removed.
		synchronized (_receiverList) {
			for(Iterator<ReceiverObserver> it = _receiverList.iterator() ; it.hasNext() ; ){
				ReceiverObserver receiverObserver = it.next();
				if(receiverObserver._operationId == operationId){
					receiverObserver.unregister();
					it.remove();
					if(LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG+"remove and unregisterReceiver " + operationId);
					break;
				}
			}
		}
	}


	/**
	 * Builds a stable id from the request type and keys joined by ";", with a null key adding an
	 * empty segment: type 5 with keys {"a", null} gives "5;a;", which is then hashed. A result of
	 * 0 is rejected later by setObserver(int, int), which needs a positive id.
	 */
	protected int getOperationId(int requestType, String[] optionalKeys){
		StringBuilder sb = new StringBuilder();

		sb.append(requestType);

		if(optionalKeys != null){
			for(int i = 0 ; i < optionalKeys.length ; i++){
				sb.append(";");
				if(optionalKeys[i] != null)
					sb.append(optionalKeys[i]);
			}
		}

		String strOperationId = sb.toString();

		// String.hashCode is defined by the platform from the characters alone, so the same type
		// and keys give the same id on every run.
		int operationId = Math.abs(strOperationId.hashCode());

		return operationId;
	}

	//---------------------------------------------//
	// DELETE
	//---------------------------------------------//

	/**
	 * GLOBAL wrapper method to delete request which has been queued already. 
	 * A thread will be started to call asynchronous delete request
	 * @param operationId the id of the pending request to be deleted.
	 */
	public void deleteRequest(final int operationId){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"deleteRequest() operation Id = "+ operationId);

		// Only the id is carried; the share object locates the row from it.
		final Intent intent = new Intent();
		intent.putExtra("_operation_id", operationId);

		if(_requestManagerShareObject != null){
			// Runs on a new thread so the caller is not blocked by the share object.
			new Thread( new Runnable() { public void run() { 
				_requestManagerShareObject.deleteRequest(intent);
			}}).start();
		}else{
			Log.e(CoreConfig.logTag, TAG+"_requestManagerShareObject NULL");		
		}	
	}

	/**
	 * GLOBAL wrapper method which cancel AND delete all ongoing queued Request for a specific RequestType
	 * A thread will be started to call asynchronous delete multiple request based on a status filter
	 * @param requestType the type of unfinished request to be deleted.
	 */
	public void deleteAllOngoingRequests(int requestType){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"deleteAllOngoingRequests() Type = "+ requestType);

		// Status 1 is the value insertRequest stores on a new row and 2 is the value the observer
		// treats as still running; 3 is passed through as given.
		deleteRequests(requestType, new int[]{1, 2, 3});
	}

	/**
	 * GLOBAL wrapper method which cancel AND delete unfinished queued Request for a specific RequestType and a specific status
	 * A thread will be started to call asynchronous delete multiple request based on a status filter
	 * @param requestType, the type of unfinished request to be deleted.
	 * @param status, the filter (array of status) that qualifies which unfinished request with the request's status belong to, should be cancelled and deleted.
	 */
	public void deleteRequests(final int requestType, final int[] status){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"deleteRequests() Type = "+ requestType);

		// The query and each per-row delete run off the caller's thread; status must be non-null
		// because its length is read here.
		new Thread( new Runnable() { public void run() { 

			// ADD REQUEST TYPE QUERY
			StringBuilder where = new StringBuilder();
			where.append("_request_type");
			where.append("=");
			where.append(String.valueOf(requestType));

			// For type 7 and status {1, 2, 3} the filter becomes "_request_type=7 AND (_status=1
			// OR _status=2 OR _status=3)"; an empty array leaves only the type filter.
			StringBuilder statusString = new StringBuilder();
			int queryLength = status.length;
			if(queryLength > 0){

				boolean addAndClause = true;

				for(int i = 0 ; i < queryLength ; i++){
					// Negative entries are skipped and add no clause.
					if(status[i] >= 0){

						if(addAndClause){
							addAndClause = false;
							statusString.append(" AND (");
						} else{
							statusString.append(" OR ");
						}

						statusString.append("_status");
						statusString.append("=");
						statusString.append(String.valueOf(status[i]));
					}	
				}

				statusString.append(")");

				where.append(statusString.toString());

			}

			if(LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG+"deleteRequests() where = "+ where.toString());

			// The filter is plain text built from ints only, so no selection arguments are passed.
			Cursor cursor = _context.getContentResolver().query(RequestData.CONTENT_URI, new String[]{"_operation_id"}, where.toString(), null, null);

			try {
				if(cursor != null){
					while(cursor.moveToNext()){
						int operationId = cursor.getInt(0);
						// Each matching row starts its own delete thread, and nothing happens
						// beyond a log line when the share object is null.
						deleteRequest(operationId);
					}
				}
			}
			finally {
				// Closing in finally releases the cursor even if a delete call throws.
				if(cursor != null)
					cursor.close();
			}
		}}).start();

	}


	//---------------------------------------------//
	// SUSPEND
	//---------------------------------------------//

	public void suspendRequest(int operationId){
		// Suspends with a transfer size of 0.
		suspendRequest(operationId,0);
	}

	public void suspendRequest(final int operationId, long transferSize){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"suspendRequest() operation Id = "+ operationId);

		final Intent intent = new Intent();
		intent.putExtra("_operation_id", operationId);
		// Suspending goes through the share object's cancelRequest with the id and transfer size.
		intent.putExtra("_transfer_size", transferSize);

		if(_requestManagerShareObject != null){
			new Thread( new Runnable() { public void run() { 
				_requestManagerShareObject.cancelRequest(intent);
			}}).start();
		}else{
			Log.e(CoreConfig.logTag, TAG+"_requestManagerShareObject NULL");		
		}	
	}


	//---------------------------------------------//
	// INSERT
	//---------------------------------------------//

	protected  void insertRequest (IRequestFactory requestFactory
			,int aOperationId
			,int aRequestType
			,int aRequestMode
			,String aStringParam1
			, String aStringParam2
			, String aStringParam3
			, String aStringParam4
			, String aStringParam5
			, int aIntegerParam1
			, int aIntegerParam2
			, int aIntegerParam3
			, long aLongParam1
			, long aLongParam2
			, Bundle aBundleParam
			){

		// Passes -1 as the retry limit, stored in the row's retry policy.
		insertRequest (requestFactory																				
				,aOperationId 	
				,aRequestType 
				,aRequestMode
				,-1
				,aStringParam1
				, aStringParam2
				, aStringParam3
				, aStringParam4
				, aStringParam5
				, aIntegerParam1
				, aIntegerParam2
				, aIntegerParam3
				, aLongParam1
				, aLongParam2
				, aBundleParam);


	}

	protected  void insertRequest (IRequestFactory requestFactory 
			,int aOperationId 
			,int aRequestType
			,int	aRequestMode
			,int aRetryLimit
			,String aStringParam1
			, String aStringParam2
			, String aStringParam3
			, String aStringParam4
			, String aStringParam5
			, int aIntegerParam1
			, int aIntegerParam2
			, int aIntegerParam3
			, long aLongParam1
			, long aLongParam2
			, Bundle aBundleParam
			){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"insertRequest()");

		Intent intent = new Intent();

		// The row URI is CONTENT_URI with the operation id appended, the same form RequestObserver
		// parses back with getLastPathSegment.
		intent.putExtra("_id", Uri.withAppendedPath(RequestData.CONTENT_URI, Integer.toString(aOperationId)));
		if(requestFactory != null)
			intent.putExtra("_request_factory", requestFactory.getClass().getName());
		intent.putExtra("_operation_id", aOperationId);
		intent.putExtra("_request_type", aRequestType);
		intent.putExtra("_request_mode", aRequestMode);
		intent.putExtra("_string_param1", aStringParam1);
		intent.putExtra("_string_param2", aStringParam2);
		intent.putExtra("_string_param3", aStringParam3);
		intent.putExtra("_string_param4", aStringParam4);
		intent.putExtra("_string_param5", aStringParam5);
		intent.putExtra("_integer_param1", aIntegerParam1);
		intent.putExtra("_integer_param2", aIntegerParam2);
		intent.putExtra("_integer_param3", aIntegerParam3);
		intent.putExtra("_long_param1", aLongParam1);
		intent.putExtra("_long_param2", aLongParam2);
		intent.putExtra("_bundle_param", aBundleParam);
		// Every new row starts with status 1.
		intent.putExtra("_status", 1); 
		intent.putExtra("_retry_policy", aRetryLimit);

		// get the Uri of the inserted query to get the feedback
		insertRequest(intent);
	}


	/**
	 * Accepts only positive ids, which excludes 0 and the -1 defaults used elsewhere.
	 */
	private void setObserver(int aOperationId, int aRequestMode){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"setObserver() a_OperationId="+aOperationId+" RequestMode="+aRequestMode);

		if(aOperationId > 0){
			Uri uri = Uri.withAppendedPath(RequestData.CONTENT_URI, Integer.toString(aOperationId));
			setObserver(uri, aRequestMode); 
		}else{
			Log.e(CoreConfig.logTag, TAG+"setObserver()"+" a_OperationId invalid parameter");
		}
	}

	/**
	 * used for internal observation of DB change based on a specified operationId
	 * the RequestObserver will be added to the ContentResolver
	 * @param a_Uri
	 * @param aRequestMode
	 */
	private void setObserver(Uri a_Uri, int aRequestMode){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"setObserver() uri="+a_Uri+" RequestMode="+aRequestMode);


		boolean uriAlreadyObserved = false;

		// Locked so the check for an existing observer and the add happen as one step against
		// concurrent inserts and removals.
		synchronized (_observerList) {

			// in mode 1 a new observer is always created,
			// otherwise check whether the uri is already observed
			if(aRequestMode !=  1){
				//if it has been observed already don't add it again
				for(RequestObserver observer : _observerList){
					// Entries are compared by URI, so two requests with the same operation id
					// share one observer outside mode 1.
					if(observer != null){
						if(observer.isObserve(a_Uri)){
							uriAlreadyObserved = true;
							if(LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, TAG+"setObserver() uri="+a_Uri+" already observed.");
							break;
						}
					}
				}

				if(!uriAlreadyObserved && LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG+"setObserver() uri="+a_Uri+" not observed: create new RequestObserver.");
			}

			// A new RequestObserver registers itself with the ContentResolver in its constructor.
			if(!uriAlreadyObserved){
				RequestObserver observer = new RequestObserver(this,a_Uri);
				_observerList.add(observer);
			}

		}
	}

	/**
	 * Lets a caller watch an already queued request by id without inserting it; mode 0 makes the
	 * duplicate check apply.
	 */
	public void setObserverReceiver(IResponseReceiver a_ResponseReceiver, int aOperationId){
		// set receiver
		_receiver = a_ResponseReceiver;

		setObserver(aOperationId,0);
	}

	public void setObserverReceiver(IResponseReceiver a_ResponseReceiver){
		//set the receiver
		_receiver = a_ResponseReceiver;
	}

	/**
	 * Unregisters every listed content and receiver observer and clears both lists.
	 */
	public void close(){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"close");

		// CLOSE ALL REQUEST OBSERVERS
		synchronized (_observerList) {
			for(RequestObserver observer : _observerList){
				_context.getContentResolver().unregisterContentObserver(observer);
			}
			_observerList.clear();	
		}

		// CLOSE ALL RECEIVER OBSERVERS
		synchronized (_receiverList) {
			for(ReceiverObserver observer : _receiverList){
				observer.unregister();
			}
			_receiverList.clear();	
		}

	}


	/**
	 * The observer is registered only after addRequest returns on the worker thread, so a request
	 * whose row already holds its result by then is reported at once.
	 */
	private void insertRequest(final Intent intent){

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG+"insertRequest()");

		// Without a share object nothing is queued and no failure response is sent.
		if(_requestManagerShareObject != null){
			new Thread( new Runnable() { public void run() { 
				// insert request
				Uri uri = _requestManagerShareObject.addRequest(intent);
				if(uri != null){

					// observe request in order to be notified on the result
					setObserver(uri, intent.getIntExtra("_request_mode", -1));
					// a request that ended before the observer was registered is reported now
					int status = RequestTools.getRequestStatus(_context, intent.getIntExtra("_operation_id", -1));
					// notifyChange on the row URI makes this helper's own observer run onChange
					// right away and report the stored result.
					if(status != 1 && status != 2)
						_context.getContentResolver().notifyChange(uri, null);

				}else if ( (intent.getIntExtra("_request_mode", -1) & 4) !=  4){
					// report the failure unless mode flag 4 is set
					Log.e(CoreConfig.logTag, TAG+"sendRequest failed a_OperationId "+intent.getIntExtra("_operation_id", -1));
					// The failure response carries only the request type and status 11 and is
					// delivered on this worker thread rather than the handler thread.
					if(_receiver != null){
						RequestResponse requestResponse = new RequestResponse();	
						requestResponse.setRequestType(intent.getIntExtra("_request_type", -1));
						requestResponse.setStatus(11);
						_receiver.onResponseReceived(requestResponse);

					}
				}
			}}).start();
		}else{
			Log.e(CoreConfig.logTag, TAG+"insertRequest() _requestManagerShareObject NULL");		
		}
	}


	/**
	 * Watches one request row and turns each change into a RequestResponse for the owning helper.
	 */
	static class RequestObserver extends ContentObserver{

		private final String TAG = "RequestObserver - ";	
		protected Uri _uri;


		private final BAbstractRequestHelper helper;

		RequestObserver(BAbstractRequestHelper helper, Uri aUri){
			// Passing the helper's handler makes onChange run on the thread that built the helper.
			super(helper._handler);
			this.helper = helper;

			if(LOCAL_DEBUG)
				Log.v(CoreConfig.logTag, TAG+"RequestObserver() - registerContentObserver on URI = "+aUri);

			_uri = aUri;

			// Registered with notifyForDescendants true, so changes on paths under this URI also
			// trigger onChange.
			helper._context.getContentResolver().registerContentObserver(_uri, true, this);
		}


		/**
		 * Uri compares by string form, so this is true only for an identical URI.
		 */
		public boolean isObserve(Uri a_Uri){
			boolean result = true;

			if(_uri.compareTo(a_Uri) == 0){
				if(LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG+ "isObserve() - uri = " + _uri + " is observed.");
			}else{
				result = false;
				if(LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG+ "isObserve() - uri = " + _uri + " is not observed.");
			}

			return result;
		}

		@Override
		public void onChange(boolean selfChange) {

			//REGISTER RESPONDER
			Cursor cursor = null;
			int operation_id = -1;
			int requestStatus = -1;

			int retryPolicyValue = 0;

			//parse uri
			try{
				// The last path segment is the operation id appended at insert; if it is not a
				// number, nothing is read and the observer stays registered.
				operation_id = Integer.valueOf(_uri.getLastPathSegment());
			}catch (NumberFormatException e) {
				Log.e(CoreConfig.logTag, TAG+"RequestObserver.onChange() for uri = "+ _uri + ": can not convert to int.");
				return;
			}

			try {

				cursor = RequestTools.getRequest(helper._context,operation_id);

				if(cursor != null){

					try {
						RequestResponse requestResponse = new RequestResponse();			
						int requestType = -1;
						int requestMode = -1;

						if(cursor.moveToFirst()) {

							// Reads fixed column positions from RequestTools.getRequest's cursor:
							// 2 type, 3 mode, then 15 status, 16 response value, 17 error type and
							// 19 retry policy.
							requestType = cursor.getInt(2); 
							requestMode = cursor.getInt(3); 

							if(LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, TAG+"RequestObserver.onChange() MODE = "+ requestMode);

							requestResponse.setRequestType(requestType); 
							requestStatus = cursor.getInt(15);
							requestResponse.setStatus(requestStatus);
							requestResponse.setResponseValue(cursor.getString(16));
							requestResponse.setErrorType(cursor.getInt(17));

							retryPolicyValue = cursor.getInt(19);

							// remove the finished request unless it is retried, persistable (mode 8) or suspendable (mode 16)
							if(retryPolicyValue == 0 && requestStatus != 2){
								// Mode flag 8 or 16 keeps the row after completion. Otherwise the
								// row is deleted, but only when the retry policy value is 0 and the
								// status is not 2.
								if((requestMode & 8) == 8){
									// Mode flag 8 is tested before flag 16, so a row with both
									// flags is logged as persistable.
									if(CoreConfig.DEBUG)
										Log.d(CoreConfig.logTag, TAG+"RequestObserver.onChange() - NOT removing uri = "+ _uri + " because the request is persistable.");
								}else if((requestMode & 16) == 16){
									if(CoreConfig.DEBUG)
										Log.d(CoreConfig.logTag, TAG+"RequestObserver.onChange() - NOT removing uri = "+ _uri + " because the request is suspendable.");
								}else{
									if(LOCAL_DEBUG)
										Log.d(CoreConfig.logTag, TAG+"RequestObserver.onChange() - request not persistable nor suspendable => deleting request for uri = "+ _uri);
									// The row is deleted before the response is delivered, so the
									// receiver gets the values already copied into
									// requestResponse.
									RequestTools.deleteRequest(helper._context, _uri);
								}
							}else if(CoreConfig.DEBUG && retryPolicyValue != 0){
								Log.d(CoreConfig.logTag, TAG+"RequestObserver.onChange() - RETRIED so not removing uri = "+ _uri);
							}

							// The response goes through the result receiver only when there is no
							// share object; otherwise it reaches _receiver on the handler thread.
							if(helper._requestManagerShareObject == null){
								if(helper._resultReceiver != null){
									if(CoreConfig.DEBUG)
										Log.w(CoreConfig.logTag, TAG+"onChange no _receiver");
									Bundle resultData = new Bundle();
									resultData.putSerializable("PARAM_RESULT_REQUEST_RESPONSE_param", requestResponse);
									// Code 1 and this key are what
									// MyResultReceiver.onReceiveResult looks for.
									helper._resultReceiver.send(1, resultData);
								}else{
									Log.w(CoreConfig.logTag, TAG+"onChange no _resultReceiver");
								}
							}else{
								if(helper._receiver != null){
									helper._receiver.onResponseReceived(requestResponse);
								}else{
									Log.w(CoreConfig.logTag, TAG+"onChange no _receiver");
								}
							}
						}else{
							Log.e(CoreConfig.logTag, TAG+"onChange error: no response");
						}
					} catch (Throwable t) {
						Log.e(CoreConfig.logTag, TAG+"onChange Throwable", t);
					} finally {
						// Runs whether delivery succeeds or throws, so the cursor is always
						// released here.
						cursor.close();
					}

				}else{
					Log.e(CoreConfig.logTag, TAG + "onChange error: cursor null on query uri = " + _uri);
				}

			} catch (Exception e) {
				Log.e(CoreConfig.logTag, TAG + "onChange - uri = " + _uri, e);
			}

			// status 2: the request is still running, keep observing
			if(requestStatus != 2){

				// With retry policy 1 the content observer and receiver stay registered, so a
				// later change to the row is still reported.
				if(retryPolicyValue != 1){
					// unregister observer
					unregisterContentObserver(); 
					// unregister receiver
					helper.unregisterReceiver(operation_id);
				}

				//remove observer from local list
				synchronized (helper._observerList) {
					// Locked because setObserver and close() use the same list from other threads.
					helper._observerList.remove(this);
				}
			}


		}

		/**
		 * unregister observer
		 */
		private void unregisterContentObserver(){
			if(LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG+"RequestObserver.unregisterContentObserver() - unregister from change on uri = "+ _uri);

			// Stops further onChange calls for this row.
			helper._context.getContentResolver().unregisterContentObserver(this);

		}

	}



	/**
	 * Tracks one operation id with a registered flag so that unregisterReceiver runs at most once
	 * per registration.
	 */
	public static class ReceiverObserver extends BroadcastReceiver{


		private final String TAG = "ReceiverObserver - ";	


		protected int _operationId;
		/**
		 * Set by register and cleared by unregister.
		 */
		protected boolean _bIsRegistered;

		private final BAbstractRequestHelper helper;
		
		//_operationId must be unique
		private ReceiverObserver(BAbstractRequestHelper helper, int a_operationId){

			if(LOCAL_DEBUG)
				Log.v(CoreConfig.logTag, TAG+"RequestObserver() - registerContentObserver on OperationId = "+ a_operationId);

			this.helper = helper;

			_operationId = a_operationId;

			register();
			if(LOCAL_DEBUG)
				Log.v(CoreConfig.logTag, TAG+"RequestObserver() - registerContentObserver DONE");
		}

		/**
		 * Only sets the flag; a second call logs an error and changes nothing.
		 */
		private void register(){

			//MAKE SURE BROADCAST RECEIVER NOT ALREADY REGISTERED 
			if(!_bIsRegistered){
				_bIsRegistered = true;
			}else
				Log.e(CoreConfig.logTag, TAG +"register() - already registered!");
		}

		/**
		 * Calls Context.unregisterReceiver only while the flag is set, then clears it, so a
		 * repeated call just logs.
		 */
		public void unregister(){

			if(_bIsRegistered){
				helper._context.unregisterReceiver(this);
				_bIsRegistered = false;
			}
			else
				Log.e(CoreConfig.logTag, TAG +"register() - not registered!");
		}

		/**
		 * True only when the ids are equal.
		 */
		public boolean isObserve(int a_operationId){

			boolean result = true;

			if(LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG+ "isObserve() - compare observed _operationId ="+_operationId+" with new a_OperationId=" + a_operationId);

			if(_operationId == a_operationId){
				if(LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG+ "isObserve() - a_OperationId = " + _operationId + " is observed.");
			}else{
				result = false;
				if(CoreConfig.DEBUG)
					Log.d(CoreConfig.logTag, TAG+ "isObserve() - a_OperationId = " + _operationId + " is not observed.");
			}

			return result;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Reads the action and the "operationId" extra, defaulting to 0, and only logs them.
			int operationId = intent.getIntExtra("operationId",0);

			if(LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG+ "a_Intent.getAction() =" + action + " operationId " + operationId);

		}

	}

	/**
	 * ResultReceiver is Parcelable, and this lint suppression removes the warning about the
	 * subclass having no CREATOR field.
	 */
	@SuppressLint("ParcelCreator")
	static public class MyResultReceiver extends ResultReceiver {

		private final BAbstractRequestHelper helper;
		
		public MyResultReceiver(BAbstractRequestHelper helper, Handler handler) {
			super(handler);
			this.helper = helper;
		}

		@Override
		protected void onReceiveResult(int resultCode,
				Bundle resultData) {
			if(LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG+ "onReceiveResult - a_ResultCode = " + resultCode);


			// Other result codes are ignored.
			if( resultCode == 1){

				if(resultData != null && helper._receiver != null){

					// The stored value is cast to IResponse, so anything put under this key must
					// implement it; a null bundle or null receiver drops the result.
					helper._receiver.onResponseReceived((IResponse)resultData.getSerializable("PARAM_RESULT_REQUEST_RESPONSE_param"));
				}

			}

		}
	}
}
