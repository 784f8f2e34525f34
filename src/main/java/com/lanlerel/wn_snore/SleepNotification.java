/*
 * Shows and removes the ongoing monitoring notification for a service. openNotification builds the
 * notification through getNotification. On Android 8.0 or later it first creates the channel and
 * makes the service foreground; earlier versions just post the notification. Both paths use id
 * 999, and closeNotification removes the notification together with the foreground state.
 */
package com.lanlerel.wn_snore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class SleepNotification {
    private String channelId = "channelId";
    private String channelName = "通知";

    private Notification getNotification(Service service, Intent activityIntent) {
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so a tap
        // opens the latest activityIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        Notification.Builder builder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle("止鼾豆")
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())
                .setContentText("正在监测");
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 a notification needs a channel, and this id must match the one
            // created in openNotification.
            builder.setChannelId(channelId);
        }
        Notification mNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification = builder.build();
        }
        return mNotification;
    }

    public void openNotification(Service service, Intent activityIntent) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        //适配Android8.O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the notification low in the shade; creating an existing channel
            // again is allowed.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            manager.createNotificationChannel(mChannel);
            service.startForeground(999, getNotification(service, activityIntent));
        } else {
            manager.notify(999, getNotification(service, activityIntent));
        }

    }

    public void closeNotification(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification the app has posted, not only id 999.
        manager.cancelAll();
        service.stopForeground(true);
    }
}
