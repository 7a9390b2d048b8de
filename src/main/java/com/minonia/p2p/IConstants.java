package com.minonia.p2p;

/**
 * Shared constants of the server handlers; the handlers that implement it use none of their own.
 */
public interface IConstants {
}
