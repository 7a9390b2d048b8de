/*
 * Supplies a NabServiceApi instance through its single getService method.
 */
package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.NabServiceApi;

public interface NabServiceFactory {
    NabServiceApi getService();
}
