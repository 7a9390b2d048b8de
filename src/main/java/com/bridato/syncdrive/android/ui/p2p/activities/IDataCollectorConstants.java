/*
 * Re-exposes the model-layer data-collector constants in this package without adding any.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

public interface IDataCollectorConstants extends com.bridato.syncdrive.android.model.IDataCollectorConstants {

}
