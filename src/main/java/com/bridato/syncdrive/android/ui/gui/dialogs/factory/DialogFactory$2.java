package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Dialog;

/**
 * Same show logic as in showDialog. Both fields must be set before run is called.
 */
class DialogFactory$2 implements Runnable {

	DialogFactory factory;
	Dialog dialog;
	@Override
	public void run() {
		if(( dialog.getOwnerActivity() == null ) || dialog.getOwnerActivity().isFinishing()) {
			factory.log.d("DialogFactory", "showDialog ignored");
			return;
		}

		if (!dialog.isShowing()) {
			try {
				dialog.show();
			} catch (Exception e) {
				factory.log.d("DialogFactory", "showDialog, exc: %s", new Object[]{e});
			}
		}
	}
}
