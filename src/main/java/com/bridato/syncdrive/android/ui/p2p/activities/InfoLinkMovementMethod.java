/*
 * On a link click, opens the QR-code help dialog through the activity held in the activity field.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class InfoLinkMovementMethod extends SingleLinkClickMovementMethod {

    /**
     * Must be assigned before any click, because onLinkClicked dereferences it with no null check.
     */
    QRCodeGenerator activity;

    @Override
    protected final void onLinkClicked() {
        String lineBreak = activity.getString( R.string.line_break );
        activity.showInfoDialog( activity.getString( R.string.qr_code_help_title ),
                activity.getString( R.string.qr_code_help_message, lineBreak, lineBreak ) );
    }
    
}
