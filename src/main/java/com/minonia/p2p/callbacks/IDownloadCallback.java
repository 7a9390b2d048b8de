/*
 * An interface with no methods, so implementing it requires nothing.
 */
package com.minonia.p2p.callbacks;

public interface IDownloadCallback {
}
