// Stand-in for the Swrve SDK's handler of an opened push: hands the data of a push that
// SwrveFirebaseMessagingService put in an intent to Unity, once; any other intent is left alone.
package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.swrve.unity.firebase.SwrveFirebaseMessagingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MainActivity {
    public static void processIntent(Context context, Intent intent) {
        if (intent == null || !intent.getBooleanExtra(SwrveFirebaseMessagingService.PUSH_EXTRA, false)) {
            return;
        }
        intent.removeExtra(SwrveFirebaseMessagingService.PUSH_EXTRA);
        Bundle extras = intent.getExtras();
        Map<String, Object> push = new HashMap<>();
        for (String key : extras.keySet()) {
            push.put(key, extras.get(key));
        }
        UnityPlayer.UnitySendMessage("SwrveComponent", "OpenedFromPushNotification", new JSONObject(push).toString());
    }
}
