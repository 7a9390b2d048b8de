package com.minonia.android.transport.requestqueue;

import java.io.Serializable;

/**
 * The Class RequestsQueue.
 *
 * @param <T> the generic type it can throw.
 * @param <V> the generic type of request parameters.
 */
public class RequestsQueue<T, V> implements OnRequestDoneListener<T, V> {
    
    /**
     * The OnTaskListener interface invoke requesttask done event.
     *
     * @param <T> the generic type it can throw.
     * @param <V> the generic type of request parameters.
     */
    public static interface OnTaskListener<T, V> {
        
    }
    
	/**
     * The Class ModelRequest.
     *
     * @param <T> the generic type it can throw.
     * @param <V> the generic type of request parameters.
     */
	public static class ModelRequest<T, V> implements Serializable {
		
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/** The model request state. */
		private volatile RequestState mRequestState;
		
		/** The time stamp. */
		private volatile long mTimeStamp;
		
		/** The request callback. */
		private Callback<T> mCallback;
   
		/** The request parameters. */
		private V mParams;
		
		private RequestPriorityType mPriorityType;
		
		private boolean mUpdated = false;
		
		/**
		 * This stays 0 until setRequestState(RUNNING) records the wall-clock time. Each later
		 * RUNNING transition overwrites it, and other states leave it unchanged.
		 */
		private long mRunningTimeStamp = 0;
		
		/**
		 * This stays -1 unless the five-argument constructor sets it.
		 */
		private int mMaxAllowedConcurrentTask = -1;
		
		private boolean mIsLowestPriority = false;
		
		/**
		 * Instantiates a new model request.
		 *
		 * @param timestamp the timestamp
		 */
		private ModelRequest(final long timestamp) {
			// This instance starts FINISHED with null params and callback. It therefore equals
			// nothing and hashes by identity.
			mTimeStamp = timestamp;
			mRequestState = RequestState.FINISHED;
		}
		
		/**
		 * Instantiates a new model request.
		 * 
		 * @param requestCallback the request callback
		 * @param requestParameters the request parameters
		 */
		public ModelRequest(final Callback<T> requestCallback, final V requestParameters, RequestPriorityType priorityType) {
		    mPriorityType = priorityType;
			mCallback = requestCallback;
			mParams = requestParameters;
			// The creation time is taken from System.currentTimeMillis, in milliseconds.
			mTimeStamp = System.currentTimeMillis();
			mRequestState = RequestState.IDLE;
		}
		
		public ModelRequest(final Callback<T> requestCallback, final V requestParameters, 
		                             int max_allowed_tasks,boolean lowestPriority, RequestPriorityType priorityType) {
		    mPriorityType = priorityType;
		    mCallback = requestCallback;
		    mParams = requestParameters;
		    mTimeStamp = System.currentTimeMillis();
		    mRequestState = RequestState.IDLE;
		    mMaxAllowedConcurrentTask = max_allowed_tasks;
		    mIsLowestPriority = lowestPriority;
		}
		
		public RequestPriorityType getRequestPriorityType() {
		    return mPriorityType;
		}
		
		/**
		 * Gets the request callback.
		 *
		 * @return the request callback
		 */
		public Callback<T> getCallback() {
			return mCallback;
		}
		
		/**
		 * Gets the request parameters.
		 *
		 * @return the request parameters
		 */
		public V getParams() {
			return mParams;
		}
		
		/**
		 * Sets the request state.
		 *
		 * @param requestState the new request state
		 */
		public void setRequestState(final RequestState requestState) {
			mRequestState = requestState;	
			// Only the RUNNING state stamps mRunningTimeStamp.
			if( mRequestState== RequestState.RUNNING) {
			    mRunningTimeStamp = System.currentTimeMillis();
			}
		}
		
		/**
		 * Gets the request state.
		 *
		 * @return the request state
		 */
		public RequestState getRequestState() {
			return mRequestState;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(final Object obj) {
			// Two requests are equal only when their params are equal by equals and they share the
			// same callback instance. A request with null params never equals anything, not even
			// itself.
			return obj instanceof ModelRequest && mParams != null 
				? mParams.equals(((ModelRequest<T, V>) obj).mParams) && mCallback == ((ModelRequest<T, V>) obj).mCallback : false;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// The hash uses params alone. This stays consistent with equals because equal requests
			// always have equal params. Null params fall back to the identity hash.
			return mParams != null ? mParams.hashCode() : super.hashCode();
		}
		
	}
	
}
