package com.minonia.mct.sdk.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.utils.MctUtils;

import java.util.Date;

/**
 * Posts a notification for a newly received MMS and marks that message as read.
 */
public class MessagingNotification {
    
    private final Context context;
    
    public MessagingNotification(final Context context) {
        this.context = context;
    }
    
    // present new mms notification
    public final void showNewMessageNotification(Uri messageUri) {
        
        // Query to get the message information
        final String[] projection = {
          MmsClientMessageStore.RID.name,
          MmsClientMessageStore.DATE.name
        };
        int rid = 0;
        // The date column holds seconds, so it is multiplied by 1000 below; 1,000,000 seconds
        // gives Date(1,000,000,000 ms).
        int date = 0;
        final Cursor cursor = context.getContentResolver().query(messageUri, projection, null, null, null);
        // With no row, rid and date stay 0 and the body still gets formatted.
        if(cursor != null && cursor.moveToFirst()) {
          rid = cursor.getInt(0);
          date = cursor.getInt(1); 
        }
        
        // Format message notification body content
        final String notificationBody = context.getString(R.string.mms_notification_body,rid,MessagingUtils.formatDateTime(context, new Date((long)date*1000)));
        
        // query for sender address
        String senderAddress = "";
        // Only address rows of type 137 are read as the sender address.
        final String selection = MmsClientMessageStore.ADDRESS_TYPE.name+"=137";
        final Cursor addressCursor = context.getContentResolver().query(Uri.parse("content://mms/"+messageUri.getLastPathSegment()+"/addr"),new String[] { "address" }, selection, null, null);
        if (addressCursor != null && addressCursor.moveToFirst()) {
          senderAddress = addressCursor.getString(0);
        }
        
        // Sound problems are ignored so the notification is still posted.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        }
        catch (Exception e)
        {
        }
        
        String senderName = getContactName(context, senderAddress);
        // Create the notification content
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.c)
                .setContentTitle(context.getString(R.string.mms_notification_title, senderName))
                .setContentText(notificationBody);
        
        // Create the intent to display the new message
        final int notificationId = Integer.valueOf(messageUri.getLastPathSegment());
        Intent displayIntent = new Intent("com.minonia.mct.sdk.intent.action.DISPLAY_NEW_MESSAGE");
        displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        displayIntent.putExtra("MESSAGE_URI", messageUri);
        displayIntent.putExtra("MESSAGE_ADDRESS", senderAddress);
        displayIntent.putExtra("MESSAGE_BODY", notificationBody);
        displayIntent.putExtra("MESSAGE_DISPLAY_NAME", senderName);
        displayIntent.putExtra("MESSAGE_TYPE", "NEW_MMS_NOTIFICATION");
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, notificationId, displayIntent,
                PendingIntent.FLAG_ONE_SHOT));
        
        // Send notification
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final String tag = "NEW_MMS_NOTIFICATION";
        final String channel = context.getString(R.string.mms_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MctUtils.isTargetSdkAtLeast(Build.VERSION_CODES.O, context)) {
            notificationManager.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.mms_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        notificationManager.notify(tag, notificationId, MctUtils.withChannel(context, notificationBuilder.getNotification(), channel));
        
        // Mark the message as read
       ContentValues values = new ContentValues();
       // tag is always the MMS tag here, so the MMS read column is used.
       if (tag == "NEW_SMS_NOTIFICATION") {
         values.put(SmsClientMessageStore.readColumn.columnName, true);
       } else {
         values.put(MmsClientMessageStore.READ.name, true);
       }
       context.getContentResolver().update(messageUri, values, null, null);
        
    }
    
    /**
     * Returns the contact display name for a number, or the number itself when no non-empty name
     * is found or the lookup fails.
     */
    private static String getContactName(Context context, String nr) {
      String contactName = nr;

      final String[] proj = new String[] { ContactsContract.Data.DISPLAY_NAME };
      try {
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(nr));
        final Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          String displayName = cursor.getString(0);
          if (!TextUtils.isEmpty(displayName)) {
            contactName = displayName;
          }
        }
      } catch (Exception e) {
        //ignore the exception
      }
      return contactName;
    }

}
