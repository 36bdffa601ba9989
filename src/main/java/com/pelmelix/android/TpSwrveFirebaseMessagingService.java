package com.pelmelix.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.swrve.unity.firebase.SwrveFirebaseMessagingService;

public class TpSwrveFirebaseMessagingService extends SwrveFirebaseMessagingService {

    // This will check the value of the toggle for push notifications
    // and if the push notification toggle is "off", this will not allow the push notification through.
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        // A missing key counts as on; any stored value other than 1 drops the message without
        // passing it to Swrve.
        int pushNotificationOn = prefs.getInt("TPPushNotificationOn", 1);

        if(pushNotificationOn == 1) {
            super.onMessageReceived(message);
        }
    }
}
