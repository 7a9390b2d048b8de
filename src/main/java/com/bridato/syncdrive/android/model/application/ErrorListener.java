package com.bridato.syncdrive.android.model.application;

/**
 * Told about errors that the user has to see.
 */
public interface ErrorListener {
}
