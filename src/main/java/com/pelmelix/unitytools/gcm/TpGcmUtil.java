/*
 * Each call starts a new thread, because getToken blocks. The context is whatever
 * PelmeLixUnityActivity.getActivity returns. Success sends the token to Unity under
 * METHOD_GCM_REGISTRATION_COMPLETE. Any failure is only logged, so Unity hears nothing.
 */
package com.pelmelix.unitytools.gcm;

import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.pelmelix.unitytools.PelmeLixUnityActivity;
import com.pelmelix.unitytools.UnitySupport;

/**
 * Asks for a push token off the UI thread and sends it to Unity.
 */
public class TpGcmUtil {
    /**
     * Resolves to "TpGcmUtil", the tag UnitySupportTest waits on to know a failed registration has
     * finished.
     */
    private static final String TAG = TpGcmUtil.class.getSimpleName();

    public static void registerWithGcmInBackground(final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = InstanceID.getInstance(PelmeLixUnityActivity.getActivity())
                            .getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE, token);
                } catch (Throwable t) {
                    Log.e(TAG, "GCM registration failed: " + t.getMessage());
                }
            }
        }).start();
    }
}
