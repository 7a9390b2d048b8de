package com.bridato.syncdrive.android.model.nab;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

import java.util.Map;

/**
 * Receives the end of a NAB (contacts sync) call: the action that completed with its results, or
 * the error.
 */
public interface NabResultHandler {

    void onNabCallSuccess(NabActions action, Map<String, Object> results);

    void onNabCallFail(NabException exception);
}
