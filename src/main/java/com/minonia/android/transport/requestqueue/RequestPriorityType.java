package com.minonia.android.transport.requestqueue;

public enum RequestPriorityType {
    HIGH, NORMAL, LOW
}
