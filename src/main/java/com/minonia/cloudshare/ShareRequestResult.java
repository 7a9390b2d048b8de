/*
 * Result holder whose one public flag, succeeded, starts false until something sets it.
 */
package com.minonia.cloudshare;

public class ShareRequestResult {
    public boolean succeeded = false;
}
