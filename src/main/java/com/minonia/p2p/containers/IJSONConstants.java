/*
 * Marker interface with no members; Item implements it.
 */
package com.minonia.p2p.containers;

public interface IJSONConstants {
}
