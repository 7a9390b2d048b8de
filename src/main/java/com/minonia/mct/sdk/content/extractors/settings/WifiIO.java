/*
 * Captures the device's audio volumes, ringer mode, screen-off timeout, font scale, ringtone and
 * notification tone into one Wifi record, and later writes such records back to the system.
 * extractSettings reads each value from AudioManager, Settings.System and RingtoneManager, stores
 * it under a fixed string key, appends the record to the list from wifis.getItems() and reports
 * progress for the "wifi" category. restoreSettings walks wifis.getWifiList() and reads the same
 * keys back, so the key strings in the two methods must stay identical for a value to survive the
 * round trip.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import java.util.List;

public class WifiIO extends SettingsIO {
    /**
     * Container that extraction adds to and restore reads from; the constructor rejects null, so
     * it is set for the object's whole lifetime.
     */
    final private Wifis wifis;
    final private Log log;

    /**
     * Supplies a new, empty Wifis container.
     */
    public WifiIO(Context context, Log log) {
        this(context, log, new Wifis());
    }

    /**
     * A null container throws IllegalArgumentException before any field is assigned.
     */
    public WifiIO(Context context, Log log, Wifis wifis) {
        super(context);
        if (wifis == null)
            throw new IllegalArgumentException("wifis can't be null");
        this.log = log;
        this.wifis = wifis;
    }

    @Override
    public final void extractSettings(ContentProgress progress) {
        // The whole extraction is one try block. An exception from any system call is only logged
        // with its message, and then no record is added and no progress is reported.
        try{
            WifiManager wifiManager = (WifiManager)this.context.getSystemService(this.context.WIFI_SERVICE);
            AudioManager myAudioManager = (AudioManager)this.context.getSystemService(this.context.AUDIO_SERVICE);
            Ringtone myRingtone;
            // The record stores the tone's title rather than this URI; restore finds the tone
            // again by matching that title.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE);
            myRingtone = RingtoneManager.getRingtone(this.context, uri);
            //notification tone
            Ringtone myNotificationTone;
            Uri notUri=RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION);
            myNotificationTone=RingtoneManager.getRingtone(this.context, notUri);


            wifiManager.getConfiguredNetworks();

            ProgressInfo info = new ProgressInfo(0,0);
            List<Wifi> mWifiList = wifis.getItems();
            // Stays 0 when the font-scale setting is missing, so the record then holds the string
            // "0.0".
            float fontSize = 0;
            try{
                fontSize = Settings.System.getFloat(this.context.getContentResolver(), Settings.System.FONT_SCALE);
            }
            catch(Settings.SettingNotFoundException snfe){
                log.i("Font Size exception","restoring font");
            }


            Wifi mWifi = new Wifi();
            mWifi.putInt("ringmode", myAudioManager.getRingerMode());
            // Volumes are stored as a percentage of the stream's maximum using integer division:
            // volume 5 of max 7 gives 500/7 = 71.
            mWifi.putInt("ringvolume", (myAudioManager.getStreamVolume(AudioManager.STREAM_RING)*100)/myAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
            mWifi.putInt("mediavolume", (myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*100)/myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mWifi.putInt("systemvolume", (myAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)*100)/myAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
            mWifi.putInt("notifcationvolume", (myAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)*100)/myAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
            mWifi.putInt("Alaramclockvolume", (myAudioManager.getStreamVolume(AudioManager.STREAM_ALARM)*100)/myAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
            mWifi.putInt("voicecallvolume", (myAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)*100)/myAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
            //screen off timeout
            mWifi.putInt("screentimeout",Settings.System.getInt(this.context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
            //ringtone and notification tone
            mWifi.putString("ringtoneurl", myRingtone.getTitle(this.context));
            mWifi.putString("notificationtoneurl", myNotificationTone.getTitle(this.context));

            //fontsize
            mWifi.putString("screenfontsize", String.valueOf(fontSize));
            // Reached only when every read above succeeded, so each successful call adds one
            // record.
            mWifiList.add(mWifi);

            // The info starts at 0 of 0 and is raised to 1 for the single record before it is
            // reported. onItemProgress then receives the list size, which also counts any records
            // the container already held.
            info.setTransferred(info.getTransferred()+1);
            progress.onItemInfo(getCategoryName(), info);
            progress.onItemProgress(getCategoryName(), mWifiList.size());
        }catch(Exception exception){
            log.i("Extraction exception",exception.getMessage());
        }
    }

    /**
     * Applies the records in list order, so with several records the last one's values are the
     * ones left on the device. Each setting has its own try block, so a failure is logged and the
     * remaining settings still run. Ringer mode and ring volume share a block, so a failure
     * setting the mode also skips the ring volume.
     */
    public final void restoreSettings(ContentProgress progress) {
        if (wifis == null)
            throw new IllegalArgumentException("bookmarks is null");
        AudioManager myAudioManager = (AudioManager)this.context.getSystemService(this.context.AUDIO_SERVICE);
        WifiManager wifimanager = (WifiManager)this.context.getSystemService(this.context.WIFI_SERVICE);


        List<Wifi> wifi = wifis.getWifiList();

        int totalCount = wifi.size();

        ProgressInfo info = new ProgressInfo(0,totalCount);

        for (Wifi mWifi : wifi) {

            try{
                myAudioManager.setRingerMode(mWifi.getInt("ringmode"));
                // Converts the stored percentage back to a volume index with integer division: 71
                // percent of max 7 gives 497/100 = 4, so a volume of 5 before extraction comes
                // back as 4.
                myAudioManager.setStreamVolume(AudioManager.STREAM_RING, (mWifi.getInt("ringvolume")*myAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING))/100, 0);
            }
            catch(Exception ringmodeexception){
                log.i("RingMode Settings Exception","restoring RinggerMode");
            }


            try{
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (mWifi.getInt("mediavolume")*myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))/100, 0);
            }
            catch(Exception myaudiomanagerexception){
                log.i("Media Volume Settings Exception","restoring Media volume");
            }

            try{
                myAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (mWifi.getInt("systemvolume")*myAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM))/100, 0);
            }
            catch(Exception myaudiomanagerexecption){
                log.i("System Volume Settings Exception","restoring System volume");
            }

            try{
                myAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (mWifi.getInt("notifcationvolume")*myAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION))/100, 0);
            }
            catch(Exception notificationvolumeexception){
                log.i("Notification Volume Settings Exception","restoring  notification volume");
            }

            try{
                myAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (mWifi.getInt("voicecallvolume")*myAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL))/100, 0);
            }
            catch(Exception voicecallvolumeexception){
                log.i("Voice call Volume Settings Exception","restoring VoiceCall volume");
            }

            try{
                myAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, (mWifi.getInt("Alaramclockvolume")*myAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM))/100, 0);
            }
            catch(Exception alarmvoluemeexception){
                log.i("Alarm Settings Exception","restoring Alarm volume");
            }

            //screen off settings
            try{
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,mWifi.getInt("screentimeout"));
            }
            catch(Exception screentimeoutexception){
                log.i("Screen TimeOFF Settings Exception","restoring ScreenTime OFF Settings");
            }

            //fontsettings
            try{
                // Builds a fresh Configuration with fontScale parsed from the stored string and
                // copies it onto the configuration returned by the context's resources. A string
                // that is not a float throws NumberFormatException, which is logged.
                Configuration new_config = new Configuration();

                new_config.fontScale = Float.parseFloat(mWifi.getString("screenfontsize"));
                context.getResources().getConfiguration().setTo(new_config);
            }
            catch(Exception screenfontexception){
                log.i("Screen Font Settings Exception","restoring ScreenFontSettings");
            }

            //Setting ringtone
            try{
                // Compares titles case-insensitively against every row of the system ringtone
                // list. Each matching row is set as the default ringtone, so with duplicate titles
                // the last match stays, and each non-matching row logs a line. A null title skips
                // the lookup.
                String title=mWifi.getString("ringtoneurl");
                if(title!=null){
                    log.i("SettingRingtone exception","title", title);
                    RingtoneManager ringtoneManager = new RingtoneManager(this.context);
                    ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
                    Cursor cursor=ringtoneManager.getCursor();
                    while(cursor.moveToNext()){
                        if(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).equalsIgnoreCase(title)){
                            Uri ringtone=ringtoneManager.getRingtoneUri(cursor.getPosition());

                            RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE, ringtone);
                        }else{
                            log.i("SettingRingtone exception666","Ringtone Can't be assigned");
                        }
                    }
                }
            }
            catch(Exception ringtoneexception){
                log.i("SettingRingtone exception","Exception from ringtone Settings");
            }
            //Setting Notification tone
            try{
                // Same title lookup as for the ringtone, run against the notification tone list
                // and setting the default notification tone.
                String title=mWifi.getString("notificationtoneurl");
                if(title!=null){
                    log.i("SettingRingtone exception","title", title);
                    RingtoneManager ringtoneManager = new RingtoneManager(this.context);
                    ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    Cursor cursor=ringtoneManager.getCursor();
                    while(cursor.moveToNext()){
                        if(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).equalsIgnoreCase(title)){
                            Uri ringtone=ringtoneManager.getRingtoneUri(cursor.getPosition());

                            RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION, ringtone);
                        }else{
                            log.i("SettingRingtone exception","Notification tone Can't be assigned");
                        }
                    }

                }
            }
            catch(Exception notificationtoneexception){
                log.i("SettingNotificationtone exception","Exception from Notification Settings");
            }
        }

        // Reported once after the loop with the number of records, not per record.
        progress.onItemProgress(getCategoryName(), totalCount);
    }

    @Override
    public final String getCategoryName() {
        // Category key passed to every progress callback of this class.
        return "wifi";
    }

    public final Wifis getWifis() {
        return wifis;
    }
}
