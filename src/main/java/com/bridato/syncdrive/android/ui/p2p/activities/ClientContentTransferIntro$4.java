package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span that opens the terms page, underlined in the colour passed in.
 */
class ClientContentTransferIntro$4 extends ClickableSpan {
	
	final ClientContentTransferIntro activity;
	final int linkColor;
	
	ClientContentTransferIntro$4(final ClientContentTransferIntro activity, final int linkColor) {
		this.activity = activity;
		this.linkColor = linkColor;
	}
	
	@Override
	public void onClick(final View widget) {
		final Intent intent = new Intent(activity.getApplicationContext(),
				MctPrivacyAndTermsOfService.class);
		final Bundle bundle = new Bundle();
		// The "PrivacyAndTerms" extra chooses which page opens; "Terms" here, "Privacy" in the
		// sibling span.
		bundle.putString("PrivacyAndTerms", "Terms");
		intent.putExtras(bundle);
		this.activity.startActivity(intent);
	}
	
	@Override
	public void updateDrawState(final TextPaint ds) {
		ds.setUnderlineText(true);
		ds.setColor(this.linkColor);
	}
}
