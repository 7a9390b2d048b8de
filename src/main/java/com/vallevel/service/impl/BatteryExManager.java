/*
 * Tracks the device battery through Android's sticky ACTION_BATTERY_CHANGED broadcast and turns
 * each update into a bad or good state for listeners, as a service component driven by the host's
 * lifecycle calls. onCreate must run first: it takes the Context from the service manager, creates
 * the listener list and the shared object, and reads the two percentage limits from the service
 * parameters. onStart registers the receiver. The receiver's onReceive converts the limits to the
 * broadcast's scale, updates mBadLevel and calls the listeners, and onDestroy unregisters it.
 * Other components reach this state through the BatteryExShareObject returned by getShareObject,
 * which registers listeners, reads mBadLevel and polls the current level directly.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatteryExManager extends BAbstractServiceComponent {

    /**
     * Set by onStart and cleared by onDestroy; isStarted reports it.
     */
    private boolean _bStarted = false;

    /**
     * Keys of the integer extras carried by the battery-changed intent, matching the framework's
     * BatteryManager extra names.
     */
    private static final String EXTRA_LEVEL = "level";
    private static final String EXTRA_SCALE = "scale";
    private static final String EXTRA_PLUGGED = "plugged";

    // Limits are expressed in percentage of the battery level.
    private static final int RATIO_BATTERY_LIMIT_LOW = 25;
    /**
     * Default for the good limit; it must stay above the low one, because onCreate falls back to
     * this pair whenever the configured values leave good at or below bad.
     */
    private static final int RATIO_BATTERY_LIMIT_HIGH = 35;

    private static final String TAG = "BatteryExManager - ";
    static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

    /**
     * Taken from the service manager in onCreate and set to null in onDestroy; both receiver
     * registration and requestBatteryLevel go through it.
     */
    Context mContext;
    
    private final IntentFilter intentFilterBatteryChanged = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    
    /**
     * Created in onCreate, so until then register and unregister calls only log an error.
     * Listeners are called in registration order.
     */
    List<BatteryEventListener> mBatteryEventListenerList = null;
    /**
     * True whenever the last unplugged update was at or below the good threshold, which covers
     * both the bad zone and the band between the limits. False after a plugged update or an
     * unplugged level above the good threshold.
     */
    boolean mBadLevel = false;

    /**
     * Parameter keys read in onCreate; their values are whole percentages.
     */
    public final static String LEVEL_BAD = "LevelBad";
    public final static String LEVEL_GOOD = "LevelGood";
    
    /**
     * The ratio of the battery level, minimal value to set Battery level Bad state
     * this value is configurable through the service parameters.
     */
    int miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;

    /**
     * The ratio of the battery level, minimal value to set Battery level Good state
     * this value is configurable through the service parameters.
     */
    int miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;

    /**
     * Name passed to the shared object's constructor.
     */
    public final static String BATTERY_EX_SHARE_OBJECT = "BatteryExShareObject";
    private BatteryExShareObject mBatteryExShareObject;

    /**
     *  Listener notified of battery level changes.
     */
    public interface BatteryEventListener {

        /**
         * Called on every battery update while unplugged at or below the bad threshold, not only
         * on the first crossing.
         */
        void onBatteryLevelBad();

        /**
         * Called on every update while plugged in, or while unplugged above the good threshold;
         * neither callback fires in the band between the thresholds.
         */
        void onBatteryLevelGood();
    }

    /**
     *  External Interface for batteryExManager
     */
    public interface IBatteryExState {

    }

    @Override
    public void onCreate(IServiceManager aServiceManager, ServiceParserConfig.TServiceParameters aParameters,
            Map<String, ShareObject> aShareObjectsMap) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate");

        super.onCreate(aServiceManager, aParameters, aShareObjectsMap);

        mContext = aServiceManager.getContext();
        
		mBatteryEventListenerList = new ArrayList<BatteryEventListener>();
        
        mBatteryExShareObject = new BatteryExShareObject(BATTERY_EX_SHARE_OBJECT, this);


        // Bad Battery level minimal value configurable through parameter file
        miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
      
        // The bad limit is accepted only in 1..100; any other value keeps the default of 25.
        String strLevelBad = aParameters.get(LEVEL_BAD);
        if (strLevelBad != null) {
            int iLevelBad = Integer.parseInt(strLevelBad);
            if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate LevelBad from config " + iLevelBad);
            if (iLevelBad > 0 && iLevelBad <= 100) {
                miRatioBatteryLimitForAutoDisconnect = iLevelBad;
                if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate miRatioBatteryLimitForAutoDisconnect " + miRatioBatteryLimitForAutoDisconnect);
            } else {
                if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate bad LevelBad from config ");
            }
        }

        
        // Good Battery level minimal value configurable through parameter file
        miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;
        String strLevelGood = aParameters.get(LEVEL_GOOD);
        if (strLevelGood != null) {
            int iLevelGood = Integer.parseInt(strLevelGood);
            if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate levelGood from config " + iLevelGood);
            // The good limit is compared with the bad limit already chosen above, so LevelBad must
            // be read first; there is no upper bound here.
            if (iLevelGood > miRatioBatteryLimitForAutoDisconnect) {
                miRatioBatteryLimitForAutoConnect = iLevelGood;
            } else {
                if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate bad levelGood from config ");
            }
        }
        
        // Catches a case the check above cannot. With LevelBad 40 and no LevelGood, good stays at
        // its default of 35, so both limits revert to 25 and 35.
        if (miRatioBatteryLimitForAutoConnect <= miRatioBatteryLimitForAutoDisconnect) {
            if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate invalid value from config , then used default value");

            miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
            miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;

        }
        
    }
    
/**
 *  Implements share object interface for batteryExManager
 */
public class BatteryExShareObject extends ShareObject implements IBatteryExState {

    public BatteryExShareObject(String aBoName, Object aParent) {
        super(aBoName, aParent);
    }

    public void registerBatteryEventListener(BatteryEventListener aListener) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "registerEventListener");
        
        if (mBatteryEventListenerList != null) {
            if(aListener != null) {
                // ArrayList accepts duplicates, so a listener registered twice is called twice per
                // update.
                if (!mBatteryEventListenerList.add(aListener)) {
                    Log.e(CoreConfig.logTag, TAG + "registerEventListener FAILED to add event listener");
                }
            }  else {
                Log.e(CoreConfig.logTag, TAG + "registerEventListener FAILED listener null");
            }
        } else {
            Log.e(CoreConfig.logTag, TAG + "setEventListener FAILED mBatteryEventListenerList null");
        }
        
    }
    
    public void unregisterBatteryEventListener(BatteryEventListener aListener) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "unregisterEventListener");
        if (mBatteryEventListenerList != null) {
            if(aListener != null) {
                // Removes only the first entry equal to the argument.
                if (!mBatteryEventListenerList.remove(aListener)) {
                    Log.e(CoreConfig.logTag, TAG + "unregisterEventListener FAILED to remove event listener");
                }
            }  else {
                // A null argument removes every registered listener.
                mBatteryEventListenerList.clear();
            }
        } else {
            Log.e(CoreConfig.logTag, TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
        }
    }
    
    
    /**
     * 
     * @return The current battery level  in percentage.
     */
    public float requestBatteryLevel() {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "requestBatteryLevel");
        Context context = mContext;
        // Registering a null receiver for a sticky broadcast returns the last battery intent
        // without subscribing. This polls a fresh value on demand instead of using the state kept
        // by the receiver.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Fall back to 50% when level or scale is missing.
        float fBatteryLevel = 0;
        int level = batteryIntent.getIntExtra(EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(EXTRA_SCALE, -1);
        
        // Either extra missing reads as -1, and the method then reports 50.
        if((level == -1) || (scale == -1)) {
            fBatteryLevel = 50f;
        } else {
            // Scales to a float percentage: level 180 with scale 200 gives 90.0.
            fBatteryLevel = (((float)level / (float)scale) * 100.0f);
        }
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "requestBatteryLevel: " + fBatteryLevel);
        return fBatteryLevel;
    }

 
    /**
     * Reflects the last broadcast processed, not a fresh reading, and is also true in the band
     * between the thresholds.
     */
    public boolean isBatteryLevelBad() {
        return mBadLevel;
    }

}

 
    @Override
    public void onStart(Bundle aOptions) {

        if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "onStart");
        _bStarted = true;
        if(mContext != null) {
            // The broadcast is sticky, so registration delivers the current battery state straight
            // away and listeners are notified soon after start.
            mContext.registerReceiver(mBroadcastReceiver, intentFilterBatteryChanged);
        } else {
            Log.e(CoreConfig.logTag, TAG + "onStart mContext null");
        }
    }

    @Override
    public void onDestroy() {
        if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "onDestroy");
        
        if(mContext != null) {
            // Undoes the registration made in onStart.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } else {
            Log.e(CoreConfig.logTag, TAG + "onDestroy mContext null");
        }

        _bStarted = false;
        mBatteryExShareObject = null;
        mContext = null;
    }

    @Override
    public boolean isStarted() {
        return _bStarted;
    }

    @Override
    public void onNewCommand(Intent aIntent) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand");
    }

    @Override
    public boolean backGroundRequired() {
        return false;
    }

    @Override
    public ShareObject getShareObject() {
        // Returns null after onDestroy.
        return mBatteryExShareObject;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    @Override
    public Object onBind(Intent aIntent) {
        return null;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Catching Throwable keeps the receiver alive on a malformed intent or a throwing
            // listener. A throw still skips the listeners after it for that update.
            try {

                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                    // Bundle.getInt returns 0 for a missing key, so a missing plugged extra reads
                    // as unplugged.
                    int batteryMax = intent.getExtras().getInt(EXTRA_SCALE);
                    int batteryLevel = intent.getExtras().getInt(EXTRA_LEVEL);

                    // Integer arithmetic truncates: scale 100 gives thresholds 25 and 35, while
                    // scale 50 gives 12 and 17.
                    int batteryLevelBad = miRatioBatteryLimitForAutoDisconnect * batteryMax / 100;
                    int batteryLevelGood = miRatioBatteryLimitForAutoConnect * batteryMax / 100;

                    int batteryPlugged = intent.getExtras().getInt(EXTRA_PLUGGED);
                
                    // Any nonzero plugged value counts as a connected power source, whatever the
                    // level.
                    if (batteryPlugged == 0) {
                        // not plugged
                        if (batteryLevel > batteryLevelBad) {
                            // Three zones apply when unplugged. Above good sets the good state and
                            // notifies; between the limits sets bad without a callback; at or
                            // below bad sets bad and notifies. With scale 100, level 30 lands in
                            // the band, so listeners told bad at 25 hear nothing more until the
                            // level passes 35.
                            if (batteryLevel > batteryLevelGood) {
                            	mBadLevel = false;
                        		if (mBatteryEventListenerList != null) {
                            	    for (Iterator<BatteryEventListener> iterator = mBatteryEventListenerList.iterator(); iterator.hasNext(); ) {
                            	        BatteryEventListener ctei = iterator.next();
                            	        ctei.onBatteryLevelGood();
                            	    }
                        		}
                            } else {
                                if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onReceive ACTION_BATTERY_CHANGED - level superior to " + batteryLevelBad + " but inferior to "
                                        + batteryLevelGood);
                                mBadLevel = true;
                            }
                        } else {
                            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onReceive ACTION_BATTERY_CHANGED batteryLevelBad inferior to " + batteryLevelBad);
                            mBadLevel = true;
    
                        	if (mBatteryEventListenerList != null) {
                        	    for (Iterator<BatteryEventListener> iterator = mBatteryEventListenerList.iterator(); iterator.hasNext(); ) {
                        	        BatteryEventListener ctei = iterator.next();
                        	        ctei.onBatteryLevelBad();
                        	    }
                            }

                        }
                    } else {
                        // plugged
                        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onReceive ACTION_BATTERY_CHANGED SUB/ AC plugged");
                        // Charging overrides the level, so even 5% counts as good and clears
                        // mBadLevel.
                        mBadLevel = false;
                		if (mBatteryEventListenerList != null) {
                    	    for (Iterator<BatteryEventListener> iterator = mBatteryEventListenerList.iterator(); iterator.hasNext(); ) {
                    	        BatteryEventListener ctei = iterator.next();
                    	        ctei.onBatteryLevelGood();
                    	    }
                		}
                    }
                }
            } catch (Throwable e) {
                Log.e(CoreConfig.logTag, TAG + "onReceive Throwable", e);
            }
        }
    };

}
