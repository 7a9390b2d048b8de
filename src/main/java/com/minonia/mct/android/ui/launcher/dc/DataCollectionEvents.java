/*
 * Declares the DCEvents keys that choose which group recordEvent records or uploads, plus the page
 * enter and leave markers that recordPageEvent reads.
 */
package com.minonia.mct.android.ui.launcher.dc;

public interface DataCollectionEvents {
    enum DCEvents {
        DC_ACCOUNT_DETAILS,
        DC_DEVICE_DETAILS,
        DC_NETWORKING_DETAIIS,
        DC_APPLICATION_DETAILS,
        DC_CONTENT_DETAILS,
        DC_FUNCTIONAL_DURATION_DETAILS,
        DC_SOURCE_DEVICE_DETAILS,
        DC_PAGE_ENTER,
        DC_PAGE_LEFT,
        DC_ADDITIONAL_DETAILS,
        DC_USER_FEEDBACK,
        DC_UPLOAD,
        DC_OTG_DETAILS,
        DC_RESTORE_DETAILS_INVENTORY
    }
}
