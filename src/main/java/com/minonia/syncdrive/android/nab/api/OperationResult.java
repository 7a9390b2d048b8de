package com.minonia.syncdrive.android.nab.api;

import java.util.Map;

/**
 * Outcome of a NAB operation: a result code (0 = success), an optional value and optional extras.
 */
public class OperationResult {

    private int resultCode;
    private Object value;
    private Map<String, Object> extras;

    public OperationResult() {
    }

    public OperationResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "OperationResult[code=" + resultCode + ", value=" + value + "]";
    }
}
