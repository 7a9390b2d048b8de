package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span that opens the legal notice page, underlined in the colour passed in.
 */
class ClientContentTransferIntro$6 extends ClickableSpan {
	
	final ClientContentTransferIntro activity;
	final int linkColor;
	
	ClientContentTransferIntro$6(final ClientContentTransferIntro activity, final int linkColor) {
		this.activity = activity;
		this.linkColor = linkColor;
	}
	
	@Override
	public void onClick(final View widget) {
		this.activity.startActivity(new Intent(activity.getApplicationContext(), MctLegalNotice.class));
	}
	
	@Override
	public void updateDrawState(final TextPaint ds) {
		ds.setUnderlineText(true);
		ds.setColor(this.linkColor);
	}
}
