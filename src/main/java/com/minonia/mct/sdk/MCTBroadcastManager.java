/*
 * Lazily created singleton that routes receiver registration and broadcasts either through
 * LocalBroadcastManager (in-process) or through the Context's system-wide calls. The choice is
 * made once in the constructor by creating a UseLocalBroadcast or UseGlobalBroadcast Broadcaster,
 * which is stored in a static field. The static registerReceiver, unregisterReceiver and
 * sendBroadcast methods delegate to that Broadcaster, so getInstance must have been called before
 * them. Each Broadcaster calls back into the manager's Local or Global methods, and those methods
 * log through the Broadcaster.
 */
package com.minonia.mct.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.minonia.util.Log;

public class MCTBroadcastManager{
    private MCTBroadcastManager(Context context){
        this.context = context;

        // Field initialisers run before the constructor body, so this check sees useLocalBroadcast
        // as true and the local broadcaster is chosen.
        if (useLocalBroadcast){
            broadcaster = new UseLocalBroadcast();
        }else{
            broadcaster = new UseGlobalBroadcast();
        }
        broadcaster.logEvent("<construct>");
    }
    
    private static final Object lock = new Object();
    private static MCTBroadcastManager instance;
    public static MCTBroadcastManager getInstance(Context context){
    	synchronized (lock) {
    		if (instance == null){
    			// The application context is stored so the singleton does not hold the caller's
    			// Activity; the first caller's context serves every later call.
    			instance = new MCTBroadcastManager(context.getApplicationContext());
    		}
    		return instance;			
		}
    }

    boolean useLocalBroadcast = true;
    private final Context context;    
    /**
     * Static and null until the first getInstance call, so a static method called earlier throws
     * NullPointerException.
     */
    private static MCTBroadcastManager.Broadcaster broadcaster;

    /**
     * Fetched lazily from Mct on the first logEvent; if it is still null, logging is skipped and
     * the lookup is retried on the next event.
     */
    static Log log;

/**
 * Register a BroadcastReceiver to be run in the main activity thread. The receiver will be called with any broadcast
 * Intent that matches filter, in the main application thread.
 *
 * @param [receiver] - BroadcastReceiver, The BroadcastReceiver to handle the broadcast.
 * @param [filter] - IntentFilter, Selects the Intent broadcasts to be received.
 */
    public static void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter){
		// A null receiver or filter is ignored without notice.
		if ((receiver != null) && (filter != null)){
			broadcaster.registerReceiver(receiver, filter);
		}
    }

/**
 * Unregister a previously registered BroadcastReceiver. All filters that have been registered for this
 * BroadcastReceiver will be removed.
 *
 * @param [receiver] - BroadcastReceiver, The BroadcastReceiver to unregister.
 */
    public static void unregisterReceiver(final BroadcastReceiver receiver){
		if (receiver != null){
			broadcaster.unregisterReceiver(receiver);
		}
    }

/**
 * Broadcast the given intent to all interested BroadcastReceivers. This call is asynchronous; it returns immediately, 
 * and you will continue executing while the receivers are run.
 *
 * @param [intent] - Intent, The description of the broadcast.
 * @return boolean
 */
    public static boolean sendBroadcast(Intent intent){
    	// No null check: a null intent reaches intent.getAction() in the send method and throws
    	// NullPointerException.
    	return broadcaster.sendBroadcast(intent);
    }

    public final void registerReceiverLocal(final BroadcastReceiver receiver, final IntentFilter filter){
        broadcaster.logEvent("registerReceiverLocal");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public final void unregisterReceiverLocal(final BroadcastReceiver receiver){
        if (receiver != null){
	        broadcaster.logEvent("unregisterReceiverLocal");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public final boolean sendBroadcastLocal(final Intent intent){
	    broadcaster.logEvent("sendBroadcastLocal-" + intent.getAction());
	    // LocalBroadcastManager returns true only when at least one registered receiver matched
	    // the intent.
	    return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final Intent registerReceiverGlobal(final BroadcastReceiver receiver, final IntentFilter filter){
        broadcaster.logEvent("registerReceiverGlobal");
        // Context.registerReceiver returns the current sticky intent that matches the filter, or
        // null if there is none.
        return context.registerReceiver(receiver, filter);
    }

    public final void unregisterReceiverGlobal(final BroadcastReceiver receiver){
        if (receiver != null){
	        broadcaster.logEvent("unregisterReceiverGlobal");
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that was
            // never registered.
            context.unregisterReceiver(receiver);
        }
    }

    public final void sendBroadcastGlobal(final Intent intent){
        broadcaster.logEvent("sendBroadcastGlobal---" + intent.getAction());
		context.sendBroadcast(intent);
    }

    /**
     * Inner, non-static class; manager captures the enclosing instance so subclasses can call its
     * Local or Global methods.
     */
    private abstract class Broadcaster{
        final MCTBroadcastManager manager;

        private Broadcaster(){
            manager = MCTBroadcastManager.this;
        }

        public abstract void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
        public abstract void unregisterReceiver(BroadcastReceiver receiver);
        public abstract boolean sendBroadcast(Intent intent);
        public abstract void logEvent(String event);
    }

    private class UseLocalBroadcast extends MCTBroadcastManager.Broadcaster{
    	
        private UseLocalBroadcast(){
        }

        public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter){
            manager.registerReceiverLocal(receiver, filter);
        }

        public void unregisterReceiver(final BroadcastReceiver receiver){
        	if (receiver != null) {
                manager.unregisterReceiverLocal(receiver);				
			}
        }

        public boolean sendBroadcast(final Intent intent){
            return manager.sendBroadcastLocal(intent);
        }

        public void logEvent(String event){
            if (log == null){
                log = Mct.getInstance().getLog();
            }
            if (log != null){
                log.debug("MctUseBroadcast-Local", event);
            }
        }
    }

    private class UseGlobalBroadcast extends MCTBroadcastManager.Broadcaster{

        private UseGlobalBroadcast(){
        }

        public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter){
            manager.registerReceiverGlobal(receiver, filter);
        }

        public void unregisterReceiver(final BroadcastReceiver receiver){
        	if (receiver != null) {
                manager.unregisterReceiverGlobal(receiver);				
			}
        }

        public boolean sendBroadcast(final Intent intent){
        	manager.sendBroadcastGlobal(intent);
            // Context.sendBroadcast returns nothing, so the global path reports true whether or
            // not any receiver exists.
            return true;
        }

        public void logEvent(String event){
            if (log == null){
                log = Mct.getInstance().getLog();
            }
            if (log != null){
                log.debug("MctUseBroadcast-Global", event);
            }
        }    
    }
}
