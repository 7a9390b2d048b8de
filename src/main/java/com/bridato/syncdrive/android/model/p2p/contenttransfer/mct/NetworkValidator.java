package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

/** Tells whether the network that a transfer would use is allowed. */
public interface NetworkValidator {

    boolean isValid(String source);
}
