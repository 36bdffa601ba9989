/*
 * Turns a fired local-notification alarm into a shown notification. The icon and sound named in
 * the broadcast's extras are looked up among the app's drawable and raw resources. A missing or
 * unknown name falls back to the app icon and the default notification sound. The notification id
 * is also the request code of the tap intent, and from Android 8 a channel is created before
 * notify so that the chosen sound applies.
 */
package com.pelmelix.unitytools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the notification of an alarm set by UnitySupport.scheduleLocalNotification. Tapping it
 * opens PelmeLixUnityActivity with the alarm's extras, which handleActivityIntent forwards to Unity.
 */
public class TpLocalNotifReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getIdentifier gives 0 when no resource matches, and 0 serves below as the mark for "use
        // the fallback".
        int icon = resourceId(context, intent.getStringExtra(UnitySupport.NOTIF_EXTRA_ICON_RESOURCE_NAME), "drawable");
        int sound = resourceId(context, intent.getStringExtra(UnitySupport.NOTIF_EXTRA_SOUND_RESOURCE_NAME), "raw");
        Uri soundUri = sound != 0
                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + sound)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent open = new Intent(context, PelmeLixUnityActivity.class);
        // Every extra of the alarm is copied, not only title and message, so the activity sees
        // exactly what the scheduler stored.
        open.putExtras(intent);
        // NEW_TASK is required because a receiver's context is not an activity. SINGLE_TOP lets a
        // running activity take the intent through onNewIntent instead of a second instance being
        // stacked.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Current millis truncated to int, used both as notification id and PendingIntent request
        // code. With FLAG_UPDATE_CURRENT, a shared request code would overwrite the extras of an
        // earlier tap intent, so two alarms firing in the same millisecond would clash.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent tap = PendingIntent.getActivity(context, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android 8 the sound belongs to the channel, so each sound gets a channel of its own.
        String channelId = "tp_local_" + sound;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel that already exists keeps the sound it was first given, which is why the
            // id changes with the sound. With no sound resource it is "tp_local_0".
            NotificationChannel channel = new NotificationChannel(channelId, "Local notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            notificationManager.createNotificationChannel(channel);
        }

        // setSound only counts below Android 8, where there are no channels; from 8 on, the
        // channel's sound is used.
        notificationManager.notify(notificationId, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setSound(soundUri)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Null or empty names return 0 without asking Resources, so callers need no null check.
     */
    private static int resourceId(Context context, String name, String type) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
