/*
 * Contract for a host activity: take a fragment's result bundle and supply a logger.
 */
package com.minonia.mct.ui.fragments;

import android.os.Bundle;

import com.minonia.util.Log;

public interface FragmentsReplaceableInterface {

    Log getLogger();

    void returnResult(Bundle bundle);
}
