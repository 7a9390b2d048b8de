/*
 * Lets a reader ask whether any more input remains to be read.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

public interface ByteSource {
    boolean hasAvailable();
}
