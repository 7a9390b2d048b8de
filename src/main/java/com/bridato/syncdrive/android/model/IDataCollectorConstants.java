package com.bridato.syncdrive.android.model;

/**
 * Data-collection constants of the model, brought into the screens' package by
 * ui.p2p.activities.IDataCollectorConstants; its implementers use none of their own yet.
 */
public interface IDataCollectorConstants {
}
