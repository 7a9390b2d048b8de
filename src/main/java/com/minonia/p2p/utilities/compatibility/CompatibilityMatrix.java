package com.minonia.p2p.utilities.compatibility;

/**
 * Holder for the per-version rules of Compatibility; the rules in use are written out in
 * Compatibility itself, so this carries none yet.
 */
public class CompatibilityMatrix {
}
