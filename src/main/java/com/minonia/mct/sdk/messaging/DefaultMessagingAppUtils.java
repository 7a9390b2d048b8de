package com.minonia.mct.sdk.messaging;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.minonia.mct.sdk.messaging.activities.ComposeSmsActivity;
import com.minonia.mct.sdk.messaging.receivers.PushReceiver;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;
import com.minonia.util.Log;

import java.lang.reflect.Method;

/**
 * Switches this app in and out of the default SMS app role and enables or disables the messaging
 * components that role needs.
 */
public class DefaultMessagingAppUtils {

	private final Context context;
	private final Log log;
	private final PackageManager packageManager;
	
	private boolean initialized = false;
	private boolean needDefaultMessagingApp = false;
	
	public DefaultMessagingAppUtils(Context context, Log log, PackageManager packageManager) {
	    this.context = context;
	    this.log = log;
	    this.packageManager = packageManager;
	}
	
	/**
	 * Decides once whether the app must become the default SMS app; later calls return the cached
	 * answer and ignore forceDefaultApp.
	 */
	public final boolean ensureDefaultMessagingApp(boolean forceDefaultApp) {
	  if (!initialized) {
		  // Below API 19 there is no default SMS app role, so the answer stays false.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API level 19
			if (forceDefaultApp) {
			  log.debug("DefaultMessagingAppUtils", "Forcing need to be default Messaging app!");
			  this.needDefaultMessagingApp = true;
			} else {
		      log.debug("DefaultMessagingAppUtils", "Testing if need to be default Messaging app");
			  try {
				// try to grant the SMS write op (15) directly; failing means the app must be the default one
				AppOpsManager appOps = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
				Method setMode = appOps.getClass().getMethod("setMode", Integer.TYPE, Integer.TYPE, String.class, Integer.TYPE);
				setMode.invoke(appOps, 15, this.context.getApplicationInfo().uid, this.context.getPackageName(), 0);
			  }
			  catch (final Exception e) {
			    // Any failure of the reflective call, including a missing method or a security
			    // error, means the app must take the default role.
			    this.needDefaultMessagingApp = true;
			  }
			}
		  }
		  // Set even when the check failed, so the test never runs again for this instance.
		  initialized = true;
		}
	
	    log.debug("DefaultMessagingAppUtils", this.needDefaultMessagingApp + " Need to be default Messaging app!");
	    return this.needDefaultMessagingApp;
    }
	
	/**
	 * Enables the messaging components and records the current default SMS app; returns true only
	 * when another app's name was saved.
	 */
	public final boolean enableMessagingComponents() {
	    log.debug("DefaultMessagingAppUtils", "enableMessagingComponents() (set default messaging app)");
	    boolean savedAsDefaultMessagingApp = false;
	    if (this.needDefaultMessagingApp) {
          enableComponent(SmsReceiver.class);
          enableComponent(PushReceiver.class);
          enableComponent(ComposeSmsActivity.class);
          enableComponent(NoConfirmationSendService.class);
      
          try {
              final String myPackageName = this.context.getPackageName();
              final String currentDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this.context.getApplicationContext());
              log.debug("DefaultMessagingAppUtils", "enableMessagingComponents() : current messaging app : " + currentDefaultSmsApp);
              log.debug("DefaultMessagingAppUtils", "enableMessagingComponents() : context package app : " + this.context.getPackageName());
              // The app's own name is never saved, so restoring later cannot point back at this
              // app.
              if (currentDefaultSmsApp != null && !currentDefaultSmsApp.equals(myPackageName)) {
                // remember the current default app so it can be restored later
                MessagingUtils.setPreviousDefaultSmsApp(this.context.getApplicationContext(), currentDefaultSmsApp);
                savedAsDefaultMessagingApp = true;
                log.debug("DefaultMessagingAppUtils", "enableMessagingComponents() : saved messaging app : " + currentDefaultSmsApp);
              }
          }
          catch (final NoSuchMethodError nsme) {
          }
      }
      log.debug("DefaultMessagingAppUtils", "enableMessagingComponents() returning " +  savedAsDefaultMessagingApp);
      return savedAsDefaultMessagingApp;
    }

    /**
     * Gives the default SMS role back, but only while this app holds it; the components stay
     * enabled if no other SMS app can be found.
     */
    public final void disableMessagingComponents() {
      log.debug("DefaultMessagingAppUtils", "disableMessagingComponents() (restore default messaging app)");

      // restore previous default app.
      try {
        final String myPackageName = this.context.getPackageName();
        final String currentDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this.context);
        log.debug("DefaultMessagingAppUtils", "disableMessagingComponents() : current messaging app : " + currentDefaultSmsApp);
        log.debug("DefaultMessagingAppUtils", "disableMessagingComponents() : context package app : " + this.context.getPackageName());
        if (currentDefaultSmsApp != null && currentDefaultSmsApp.equals(myPackageName)) {
          String previousDefaultApp = MessagingUtils.getPreviousDefaultSmsApp(this.context.getApplicationContext());
          log.debug("DefaultMessagingAppUtils", "disableMessagingComponents() : previousDefaultApp  : " + previousDefaultApp);
          // An empty or uninstalled saved name is treated as missing.
          if (TextUtils.isEmpty(previousDefaultApp) || !isPackageInstalled(previousDefaultApp)) {
            // fall back to the first other installed SMS app, if any
            previousDefaultApp = null;
            for (com.android.internal.telephony.SmsApplication.SmsApplicationData smsApp : com.android.internal.telephony.SmsApplication.getApplicationCollection(this.context)) {
               if (!myPackageName.equals(smsApp.mPackageName)) {
                  previousDefaultApp = smsApp.mPackageName;
                  log.debug("DefaultMessagingAppUtils", "disableMessagingComponents() : NEW previousDefaultApp  : " + previousDefaultApp);
                  break;
               }
            }
          }
                        
          // Components are disabled and the saved name is cleared only once a target app has been
          // requested.
          if (previousDefaultApp != null) {
            setDefaultSmsApp(this.context.getApplicationContext(), previousDefaultApp);
            disableComponent(SmsReceiver.class);
            disableComponent(PushReceiver.class);
            disableComponent(ComposeSmsActivity.class);
            disableComponent(NoConfirmationSendService.class);
                            
            log.debug("DefaultMessagingAppUtils", "disableMessagingComponents() : restored messaging app : " + previousDefaultApp);
            // clear
            MessagingUtils.setPreviousDefaultSmsApp(this.context.getApplicationContext(), "");
          }
        }
      }
      catch (final NoSuchMethodError nsme) {
      }
    }

    /**
     * Asks the user through the system dialog to make packageName the default SMS app; NEW_TASK
     * allows starting it from a non-activity context.
     */
    public static void setDefaultSmsApp(Context context, String packageName) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

	private void enableComponent(final Class clazz) {
	    packageManager.setComponentEnabledSetting(new ComponentName(this.context.getApplicationContext(), clazz), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	private void disableComponent(final Class clazz) {
	    packageManager.setComponentEnabledSetting(new ComponentName(this.context, clazz), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
	
	/**
	 * Returns false only when the package manager does not know the name.
	 */
	private boolean isPackageInstalled(String packageName) {
      boolean found = true;
      try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
        found = false;
      }
      return found;
    }
}
