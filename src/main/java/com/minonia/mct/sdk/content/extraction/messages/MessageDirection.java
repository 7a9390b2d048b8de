package com.minonia.mct.sdk.content.extraction.messages;

/**
 * Direction of a message or call as written in the transfer files ("in" / "out").
 */
public enum MessageDirection {
    IN("in"),
    OUT("out");

    private final String direction;

    MessageDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public final String toString() {
        return direction;
    }
}
