/*
 * Maps one unsupported field (a field name, an optional type attribute and a numeric error code)
 * to an EPIMFieldType and an EPIMNotTransferredReason, which the two getters then expose. Until
 * convertToNotTransferredField succeeds, both getters return null. A call with a null field or a
 * null field name returns false and leaves both values as they were. Any other input returns true:
 * unrecognised names, types or codes fall back to an UNKNOWN value and are logged as warnings.
 */
package com.vallevel.transfer.server.handler.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TUnsupportedField;
import com.vallevel.transfer.EPIMFieldType;
import com.vallevel.transfer.EPIMNotTransferredReason;
import com.vallevel.transfer.IPIMNotTransferredField;

public class PIMNotTransferredFieldImpl implements IPIMNotTransferredField {

	/**
	 * Set only by convertToNotTransferredField, so this stays null until a successful conversion.
	 */
	protected EPIMFieldType fieldType;
	protected EPIMNotTransferredReason reason;

	private static final boolean debug = CoreConfig.DEBUG ? false : false;
	
	@Override
	public final EPIMFieldType getFieldType() {
		return this.fieldType;
	}


	@Override
	public final EPIMNotTransferredReason getReason() {
		return this.reason;
	}

	/**
	 * Convert a TUnsupportedField object to a data model object.
	 * 
	 * @param field TUnsupportedField object to convert.
	 * @return true if convert succeed, false otherwise.
	 */
	public final boolean convertToNotTransferredField(TUnsupportedField field) {
		// Stays false only when the input or its name is null; every other path reaches the
		// assignment to true.
		boolean ret = false;
		if (field != null && field.fieldName != null) {
			if (debug) {
				Log.d(CoreConfig.logTag, "PIMNotTransferredFieldImpl - convertToNotTransferredField: field name="
						+ field.fieldName);
			}
			// Name and type are matched by exact, case-sensitive equals, so "tel" or "twitter" in
			// lower case falls through to the unknown branches.
			if ("X-SNAPI".equals(field.fieldName)) {
				// Each known field name has a null-type case of its own that maps to that name's
				// UNKNOWN_ATTR value rather than to UNKNOWN_FIELD.
				if (field.fieldType == null) {
					Log.w(CoreConfig.logTag,
							"PIMNotTransferredFieldImpl - convertToNotTransferredField: no X-SNAPI attribute.");
					this.fieldType = EPIMFieldType.X_SNAPI_UNKNOWN_ATTR;
				} else {
					if ("CUSTOM".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.X_SNAPI_CUSTOM;
					} else if ("TWITTER".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.X_SNAPI_TWITTER;
					} else if ("FACEBOOK".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.X_SNAPI_FACEBOOK;
					} else if ("FLICKR".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.X_SNAPI_FLICKR;
					} else if ("LINKEDIN".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.X_SNAPI_LINKEDIN;
					} else if ("MYSPACE".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.X_SNAPI_MYSPACE;
					} else if ("SINAWEIBO".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.X_SNAPI_SINA_WEIBO;
					} else {
						Log.w(CoreConfig.logTag,
								"PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown X-SNAPI attribute "
										+ field.fieldType);
						this.fieldType = EPIMFieldType.X_SNAPI_UNKNOWN_ATTR;
					}
				}
			} else if ("TEL".equals(field.fieldName)) {
				if (field.fieldType == null) {
					Log.w(CoreConfig.logTag,
							"PIMNotTransferredFieldImpl - convertToNotTransferredField: no TEL attribute.");
					this.fieldType = EPIMFieldType.TEL_UNKNOWN_ATTR;
				} else {
					if ("X-IPHONE".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.TEL_X_IPHONE;
					} else if ("X-UNTYPED,VOICE".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.TEL_X_UNTYPED_VOICE;
					} else {
						Log.w(CoreConfig.logTag,
								"PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown TEL attribute "
										+ field.fieldType);
						this.fieldType = EPIMFieldType.TEL_UNKNOWN_ATTR;
					}
				}
			} else if ("X-RELATED".equals(field.fieldName)) {
				if (field.fieldType == null) {
					Log.w(CoreConfig.logTag,
							"PIMNotTransferredFieldImpl - convertToNotTransferredField: no X-RELATED attribute.");
					this.fieldType = EPIMFieldType.RELATED_UNKNOWN_ATTR;
				} else {
					if ("OTHER".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.RELATED_OTHER;
					} else {
						Log.w(CoreConfig.logTag,
								"PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown RELATED attribute "
										+ field.fieldType);
						this.fieldType = EPIMFieldType.RELATED_UNKNOWN_ATTR;
					}
				}
			} else if ("ADR".equals(field.fieldName)) {
				if (field.fieldType == null) {
					Log.w(CoreConfig.logTag,
							"PIMNotTransferredFieldImpl - convertToNotTransferredField: no ADR attribute.");
					this.fieldType = EPIMFieldType.ADR_UNKNOWN_ATTR;
				} else {
					// ADR and URL both accept "X-CUSTOM" but map it to different constants,
					// ADR_X_CUSTOM and URL_X_CUSTOM.
					if ("X-CUSTOM".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.ADR_X_CUSTOM;
					} else {
						Log.w(CoreConfig.logTag,
								"PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown ADR attribute "
										+ field.fieldType);
						this.fieldType = EPIMFieldType.ADR_UNKNOWN_ATTR;
					}
				}
			} else if ("URL".equals(field.fieldName)) {
				if (field.fieldType == null) {
					Log.w(CoreConfig.logTag,
							"PIMNotTransferredFieldImpl - convertToNotTransferredField: no URL attribute.");
					this.fieldType = EPIMFieldType.URL_UNKNOWN_ATTR;
				} else {
					if ("X-CUSTOM".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.URL_X_CUSTOM;
					} else if ("X-UNTYPED".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.URL_X_UNTYPED;
					} else {
						Log.w(CoreConfig.logTag,
								"PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown URL attribute "
										+ field.fieldType);
						this.fieldType = EPIMFieldType.URL_UNKNOWN_ATTR;
					}
				}
			} else if ("X-DATE".equals(field.fieldName)) {
				if (field.fieldType == null) {
					Log.w(CoreConfig.logTag,
							"PIMNotTransferredFieldImpl - convertToNotTransferredField: no X-DATE attribute.");
					this.fieldType = EPIMFieldType.DATE_UNKNOWN_ATTR;
				} else {
					if ("ANNIVERSARY".equals(field.fieldType)) {
						this.fieldType = EPIMFieldType.DATE_ANNIVERSARY;
					} else {
						Log.w(CoreConfig.logTag,
								"PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown DATE attribute "
										+ field.fieldType);
						this.fieldType = EPIMFieldType.DATE_UNKNOWN_ATTR;
					}
				}
			} else {
				// Any name outside the six handled ones ends here, whatever its type attribute,
				// for example "NOTE" with type "HOME" gives UNKNOWN_FIELD.
				Log.w(CoreConfig.logTag, "PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown field "
						+ field.fieldName);
				this.fieldType = EPIMFieldType.UNKNOWN_FIELD;
			}

			// Convert the reason
			switch (field.errorCode) {
			case 1:
				this.reason = EPIMNotTransferredReason.UNKNOWN_ATTRIBUTE;
				break;
			case 2:
				this.reason = EPIMNotTransferredReason.NOT_SUPPORTED;
				break;
			case 0:
				this.reason = EPIMNotTransferredReason.UNKNOW_FIELD;
				break;
			case 3:
				this.reason = EPIMNotTransferredReason.BAD_ENCODING;
				break;
			// Codes outside 0 to 3, negatives included, become UNKNOWN_REASON rather than failing
			// the conversion.
			default:
				Log.w(CoreConfig.logTag,
						"PIMNotTransferredFieldImpl - convertToNotTransferredField: unknown reason " + field.errorCode);
				this.reason = EPIMNotTransferredReason.UNKNOWN_REASON;
				break;
			}

			ret = true;
		}

		return ret;
	}

}
