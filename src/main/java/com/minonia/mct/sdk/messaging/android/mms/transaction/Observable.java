package com.minonia.mct.sdk.messaging.android.mms.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its observers and tells each of them on notifyObservers.
 */
public abstract class Observable {

    private final List<Observer> observers = new ArrayList<Observer>();

    public final void addObserver(Observer observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public final void removeObserver(Observer observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public final void notifyObservers() {
        List<Observer> copy;
        synchronized (observers) {
            copy = new ArrayList<Observer>(observers);
        }
        for (Observer observer : copy) {
            observer.update(this);
        }
    }
}
