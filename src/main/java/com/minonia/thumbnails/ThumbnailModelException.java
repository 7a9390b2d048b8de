package com.minonia.thumbnails;

public class ThumbnailModelException extends Exception {

    public ThumbnailModelException(String message) {
        super(message);
    }

    public ThumbnailModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
