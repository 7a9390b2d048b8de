package com.minonia.mct.sdk.io;

/**
 * Empty marker interface; it declares no methods.
 */
public interface IUsage {

}
