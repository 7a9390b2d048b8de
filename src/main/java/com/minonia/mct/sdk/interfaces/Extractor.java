/*
 * Adds no members; implementers inherit the constants declared in TransferConstants.
 */
package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.content.transfer.TransferConstants;

public interface Extractor extends TransferConstants {

}
