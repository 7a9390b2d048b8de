package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span that opens the privacy page, underlined in the colour passed in.
 */
class ClientContentTransferIntro$5 extends ClickableSpan {
	
	final ClientContentTransferIntro activity;
	final int linkColor;
	
	ClientContentTransferIntro$5(final ClientContentTransferIntro activity, final int linkColor) {
		this.activity = activity;
		this.linkColor = linkColor;
	}
	
	@Override
	public void onClick(final View widget) {
		final Intent intent = new Intent(activity.getApplicationContext(),
				MctPrivacyAndTermsOfService.class);
		final Bundle bundle = new Bundle();
		// Same target activity as the terms link; only this extra value differs.
		bundle.putString("PrivacyAndTerms", "Privacy");
		intent.putExtras(bundle);
		this.activity.startActivity(intent);
	}
	
	@Override
	public void updateDrawState(final TextPaint ds) {
		ds.setUnderlineText(true);
		ds.setColor(this.linkColor);
	}
}
