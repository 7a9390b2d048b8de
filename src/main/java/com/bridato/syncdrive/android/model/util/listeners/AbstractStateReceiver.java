/*
 * Base for broadcast receivers that keep a list of state listeners and notify them of changes.
 * Adding, removing and dispatching are each posted to a Handler on the main looper. They therefore
 * run one at a time on the main thread in posting order, and each public call returns before its
 * work is done. Subclasses supply notifyInitialState, which gives a newly added listener the
 * current state, and callListener, which turns a command and state into a listener callback. Both
 * run on the main thread.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.ExclusiveList;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

public abstract class AbstractStateReceiver extends BroadcastReceiver {

    protected final Log log;
    private final Handler handler;
    /**
     * Read and changed only inside posted runnables, so it is touched on the main thread alone.
     */
    ExclusiveList<AbstractStateReceiver.StateListener> listeners = new ExclusiveList<AbstractStateReceiver.StateListener>();

    public AbstractStateReceiver(Log log) {
        this.log = log;
        // Bound to the main looper whatever thread constructs the receiver.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public AbstractStateReceiver() {
        this(new LogImpl());
    }

    /**
     * A null listener is ignored. The initial state is delivered only when add returns a non-null
     * item and the listener reports isListening at that moment.
     */
    public final void addListener(final AbstractStateReceiver.StateListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log.debug("AbstractStateReceiver", "%s.addListener(%s)",
                            AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                    ExclusiveList.Item item;
                    item = listeners.add(listener);
                    if (item != null) {
                        if (listener.isListening()) {
                            notifyInitialState(listener);
                        } else {
                            log.debug("AbstractStateReceiver", "%s.addListener(%s): Listener is not listening",
                                AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                        }
                    }
                }
            });
        }
    }

    protected abstract void notifyInitialState(AbstractStateReceiver.StateListener listener);

    public final void removeListener(final AbstractStateReceiver.StateListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log.debug("AbstractStateReceiver", "%s.removeListener(%s)",
                            AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                    listeners.remove(listener);
                }
            });
        }
    }

    /**
     * Listeners whose isListening is false at dispatch time are skipped but stay in the list.
     * Command and state pass through as Objects for the subclass to cast.
     */
    protected final void callListeners(final Object command, final Object state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log.debug("AbstractStateReceiver", "%s.callListeners(%s, %s)",
                        AbstractStateReceiver.this.getClass().getSimpleName(), command, state);
                for (ExclusiveList.Item item = listeners.getFirst(); item != null; item = item.nextActive()) {
                    if (((AbstractStateReceiver.StateListener)item.getValue()).isListening()) {
                        log.debug("AbstractStateReceiver", "%s.callListener(%s, %s, %s)",
                            AbstractStateReceiver.this.getClass().getSimpleName(),
                                ((AbstractStateReceiver.StateListener)item.getValue()).getClass().getSimpleName(), command, state);
                        callListener((AbstractStateReceiver.StateListener)item.getValue(), command, state);
                    } else {
                        log.debug("AbstractStateReceiver", "%s.callListener(%s, %s, %s): Listener is not listening",
                                AbstractStateReceiver.this.getClass().getSimpleName(),
                                ((AbstractStateReceiver.StateListener)item.getValue()).getClass().getSimpleName(), command, state);
                    }

                }
            }
        });
    }

    protected abstract void callListener(AbstractStateReceiver.StateListener listener, Object command, Object state);

    public static interface StateListener {
        public boolean isListening();
    }
}
