package com.vallevel.api.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * This class provide functions to manage list of observer.<br>
 * Providing standards functions, to add, remove and notify listeners of an object.
 */
public abstract class AbstractObserverList {

	private static final boolean debug = DefaultApiLauncher.debug;
	
	/**
	 * While true, add and remove calls are queued in the pending lists instead of changing the
	 * list being iterated.
	 */
	private boolean dispatching = false;
	/**
	 * True while pending changes are replayed after a dispatch; a notify made then is run again
	 * after the replay.
	 */
	private boolean flushing = false;
	private ArrayList<Object> observers = new ArrayList<Object>();
		
	private ArrayList<Object> pendingAdds = new ArrayList<Object>();
	private ArrayList<Object> pendingRemovals = new ArrayList<Object>();

	/**
	 * Indicate if the list is empty.
	 * @return true  - empty list.
	 */
	public final boolean isEmpty() {
		
		// A null list reports not empty, so callers never treat it as safe to drop.
		if(this.observers == null) {
			return false;
		}
		return this.observers.isEmpty();
	}
	
	/**
	 * Clear all listeners.
	 */
	public final void clear() {
		
		if(this.observers != null && !this.observers.isEmpty()) {
			this.observers.clear();
		}
		
		if(this.pendingAdds != null && !this.pendingAdds.isEmpty()) {
			this.pendingAdds.clear();
		}
		
		if(this.pendingRemovals != null && !this.pendingRemovals.isEmpty()) {
			this.pendingRemovals.clear();
		}
	}

	/**
     * Register a listener.
     *
     * @param a_oListener Listener to add in the list.
     */
	public final void addObserver(Object a_oListener) {
		// Queuing here keeps the for-each loop in notifyObservers from failing with a
		// ConcurrentModificationException.
		if(this.dispatching) {
			this.pendingAdds.add(a_oListener);
		} else if(this.observers != null) {
			
			// Duplicates are ignored, so an observer is notified at most once per event.
			if(this.observers.contains(a_oListener)) {
				if(debug) {
					Log.d(CoreConfig.logTag, "AbstractObserverList - add - listener '" + a_oListener.getClass().getName() + "' already registered.");	
				}
			} else {
				if(debug) {
					Log.d(CoreConfig.logTag, "AbstractObserverList - add - register listener '" + a_oListener.getClass().getName() + "'");	
				}
				this.observers.add(a_oListener);
			}
		}
	}

	/**
     * Remove a registered listener.
     *
     * @param a_oListener Listener to remove from the list.
     */
	public final void removeObserver(Object a_oListener) {
		if(this.dispatching) {
			this.pendingRemovals.add(a_oListener);
		} else if(this.observers != null) {
			if (this.observers.contains(a_oListener)) {
				if(debug) {
					Log.d(CoreConfig.logTag, "AbstractObserverList - remove - remove listener '" + a_oListener.getClass().getName() + "'");	
				}
				this.observers.remove(a_oListener);
			} else {
				if(debug) {
					Log.d(CoreConfig.logTag, "AbstractObserverList - remove - can not remove listener '" + a_oListener.getClass().getName() + "' because it is not registered.");	
				}
			}
		}
	}
	
	/**
     * Notify all listeners.
     *
     * @param a_oEvent 	         The object which describes the event.
     * @param a_mapParameters    List of parameters.
     */
	public final void notifyObservers(Object a_oEvent, Map<? extends Object, Object> a_mapParameters) {
		
		if(debug) {
			Log.d(CoreConfig.logTag, "AbstractObserverList - notifyObservers");	
		}
		
		// A null event is refused with a warning; observers never see null.
		if (a_oEvent == null) {
			Log.w(CoreConfig.logTag, "AbstractObserverList - notifyObservers - Can not notify observers because the state is null.");
			return;
		}
	
		Object _oEvent = null;
		Map<? extends Object, Object> _mapParameters = null;
		// A notify that arrives during the flush is saved and run once the pending lists are
		// applied.
		if(this.flushing) {
			
			//Save call
			_oEvent = a_oEvent;
			_mapParameters = a_mapParameters;
		}
		
		boolean _bNested = this.dispatching;
		try {
			this.dispatching = true;
			for(Object _oObserver : this.observers) {
				// Each observer has its own try, so one failing observer does not stop the rest
				// from being notified.
				try {
					this.notifyObserver(_oObserver, a_oEvent, a_mapParameters);
				} catch(Exception e) {
					Log.e(CoreConfig.logTag, "AbstractObserverList - notifyObservers catch exception", e);
				}
			}
		} catch(Exception e) {
			Log.e(CoreConfig.logTag, "AbstractObserverList - notifyObservers catch exception", e);
		} 
		finally {
			
			// Restored before the flush: the outermost call clears it, so that addObserver and
			// removeObserver apply changes directly instead of queuing them again; a nested call
			// leaves the flush to the outermost one.
			this.dispatching = _bNested;
			
			if(!_bNested) {
				//Flush ---------------------------------------------------------------
				this.flushing = true;
				
				//add
				for(Object _oObsersver : Collections.unmodifiableList(new ArrayList<Object>(pendingAdds))) {
					try {
						this.addObserver(_oObsersver);
					} catch(Exception e) {
						Log.e(CoreConfig.logTag, "AbstractObserverList - notifyObservers catch exception", e);
					}
				}
				// Adds are applied before removals, so an observer added and removed during one
				// dispatch ends up removed.
				this.pendingAdds.clear();
				
				//remove
				for(Object _oObsersver : Collections.unmodifiableList(new ArrayList<Object>(pendingRemovals))) {
					try {
						this.removeObserver(_oObsersver);
					} catch(Exception e) {
						Log.e(CoreConfig.logTag, "AbstractObserverList - notifyObservers catch exception", e);
					}
				}
				this.pendingRemovals.clear();
				
				this.flushing = false;
			}
			//-----------------------------------------------------------------------
			
			//Execute save call
			if(_oEvent != null && _mapParameters != null) {
				this.notifyObservers(_oEvent, _mapParameters);
			}
		}
	}

	/**
     * Notify a listener.
     *
     * @param a_oObserver 	     Listener to notify.
     * @param a_oEvent 	         The object which describes the event.
     * @param a_mapParameters    list of parameters.
     */
	public abstract void notifyObserver(Object a_oObserver, Object a_oEvent, Map<? extends Object, Object> a_mapParameters);
}
