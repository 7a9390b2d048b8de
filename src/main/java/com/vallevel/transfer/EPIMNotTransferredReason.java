package com.vallevel.transfer;

/**
 * Why a field or an item could not be carried over.
 */
public enum EPIMNotTransferredReason {
	UNKNOWN_REASON,
	NOT_SUPPORTED,
	UNKNOW_FIELD,
	UNKNOWN_ATTRIBUTE,
	BAD_ENCODING
}
