package com.minonia.android.transport.requestqueue;

/**
 * Callback for Model request result delivery.
 *
 */
public interface Callback<T>{

}
