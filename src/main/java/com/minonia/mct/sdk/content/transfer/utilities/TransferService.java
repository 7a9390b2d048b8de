/*
 * Bound Android service that hands out a binder built by ServiceWrapper and resets it when the
 * service is destroyed. On bind, when MctUtils.isNotR2g returns false, it builds a notification,
 * creating a high-importance channel first on newer platforms. It then posts the notification and
 * promotes the service to the foreground under the same id from RestoreManager. Otherwise the
 * binder is returned without any notification.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.utils.MctUtils;

public class TransferService extends Service {

    /**
     * Built once per service instance. onDestroy casts it to TransferServiceRemoteInterface, so
     * the binder from ServiceWrapper must be of that type or destruction throws
     * ClassCastException.
     */
    private final IBinder binder = new ServiceWrapper(this).binder;

    @Override
    public IBinder onBind(Intent intent) {
        // Only this branch takes the service to the foreground. Each bind repeats the channel
        // creation and the notify call; the platform treats these as updates of the same channel
        // id and notification id.
        if (!MctUtils.isNotR2g(getApplicationContext())) {
            Log.d("TransferService", "TransferService onBind: setForeground");
            Log.d("TransferService", "setForeground");
            // The same resource string serves as the channel id and, on the newer-platform path,
            // as the channel description.
            String channel = getApplicationContext().getString(R.string.transfer_notification_channel);

            Intent i = new Intent(getApplicationContext(), TransferService.class);
            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // pi is applied last in each builder chain below, so it replaces the content intent
            // set earlier in the same chain.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder;
            // Notification channels exist only from API 26 (O), and the channel is created only
            // when the app also targets at least O. Apart from that, both branches build the same
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MctUtils.isTargetSdkAtLeast(Build.VERSION_CODES.O, getApplicationContext())) {
                NotificationChannel mChannel = new NotificationChannel(channel, getApplicationContext().getString(R.string.transfer_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(getApplicationContext().getString(R.string.transfer_notification_channel));
                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
                notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.transfer_notification_title))
                        .setSmallIcon(R.drawable.transfer_notification_icon)
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setAutoCancel(false).setOnlyAlertOnce(true).setContentIntent(pi);
            } else {
                notificationBuilder =  new NotificationCompat.Builder(getApplicationContext());

                notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.transfer_notification_title))
                        .setSmallIcon(R.drawable.transfer_notification_icon)
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setAutoCancel(false).setOnlyAlertOnce(true).setContentIntent(pi);
            }
            // The builder was given no channel id, so the built notification is passed to
            // MctUtils.withChannel together with the channel id.
            Notification notification = MctUtils.withChannel(getApplicationContext(), notificationBuilder.build(), channel);

            // This sets the content intent on the built notification once more, so the intent
            // given to the builder is not the one the posted notification carries.
            notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager mNotificationManager =(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // notify and startForeground use the same id, so the foreground call takes over the
            // notification just posted rather than adding a second one.
            mNotificationManager.notify(RestoreManager.getNotificationId(getApplicationContext(), false), notification);
            startForeground(RestoreManager.getNotificationId(getApplicationContext(), false), notification);
        }
        // Returned in both cases, so binding works whether or not the service went to the
        // foreground.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TransferService", "onStartCommand");
        // Defers to the base class, whose return value decides how the system treats the service
        // if its process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A RemoteException from reset is only logged, so super.onDestroy still runs.
        try {
            ((TransferServiceRemoteInterface) binder).reset();
        } catch (RemoteException ex) {
            Log.e("TransferService", "stopServer()", ex);
        }
        super.onDestroy();
    }
}
