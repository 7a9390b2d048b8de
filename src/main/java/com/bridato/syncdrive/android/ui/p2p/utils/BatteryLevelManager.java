/*
 * Reads the current battery state and, when the device is not charging and below a percent
 * threshold, shows a one-button warning dialog built through DialogFactory. The threshold is fixed
 * at construction, and the activity supplies the button text and hosts the dialog. The return
 * value tells the caller whether the warning was shown.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class BatteryLevelManager {
	
	final Context context;
	final int threshold;
	Activity activity = null;
	protected DialogFactory dialogFactory;
	
	
	public BatteryLevelManager(Activity activity, Context context, 
			int threshold,DialogFactory dialogFactory) {
		this.context = context;
		this.activity = activity;
		this.threshold = threshold;
		this.dialogFactory = dialogFactory;
	}
	
	// check if the battery is under the threshold level (in percent) and not charging.
	// if true: show alert window and return true
	// if false: return false
	
	public final boolean showLowBatteryWarning(String title, String message) {
		
		boolean isShowAlert = false;
		// A null receiver registers nothing for later broadcasts; only the returned intent
		// carrying the last battery state is read.
		Intent batteryIntent = MCTBroadcastManager.getInstance(context).registerReceiverGlobal(null,
			new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 
                                               -1);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 
                                              -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 
                                              -1);
		// Level divided by scale gives a fraction, e.g. level 12 on scale 100 is 0.12; with
		// threshold 15 the limit is 0.15, so the warning shows.
		float batteryPct = level / (float)scale;
		// Any status other than CHARGING, such as discharging or not charging, lets the level
		// check decide.
		if (status != BatteryManager.BATTERY_STATUS_CHARGING 
			    && batteryPct < (float)threshold/100f)
		{	
			String okText = activity.getResources().getString( R.string.fG);
			DialogDetails details = new DialogDetails(activity, MessageType.WARNING, title, message,
					okText, null);
			
			details.setIconEnabled(false);
			
			details.setPositiveListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The single OK button only cancels the dialog; no other action follows.
					dialog.cancel();
				}
			});
			
			Dialog infoAlert = DialogFactory.createAlertDialog(details);
			infoAlert.show();
			isShowAlert = true;
		}
		return isShowAlert;
	}
}
