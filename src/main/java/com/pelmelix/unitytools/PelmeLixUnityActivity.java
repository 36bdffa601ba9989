/*
 * Unity player activity that passes launch data to the Unity side and looks up the advertising id.
 * Each intent, whether it arrives at creation or through onNewIntent, is checked for a data URI
 * and for push or local-notification extras. These go to Unity through
 * UnitySupport.sendUnityMessage when both Unity and tracking report ready. Otherwise they are
 * persisted under pending keys that UnitySupport.setTrackingIsReady later replays. A static
 * reference to the running instance lets UnitySupport reach it, and the advertising id is filled
 * in on a background thread.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.swrve.unity.gcm.MainActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lenovo.banner_2;

public class PelmeLixUnityActivity extends com.unity3d.player.UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Set in onCreate and not cleared by this class; UnitySupport reaches it through getActivity,
     * so it is null before the first onCreate.
     */
    public static   PelmeLixUnityActivity activity = null;
    /**
     * True from onCreate or onResume until onPause or onDestroy.
     */
    public static   boolean activityActive = false;

    /**
     * Get a static ref to the currently running activity
     */
    public static PelmeLixUnityActivity getActivity() {
        return activity;
    }

    /**
     * Written on the executor thread and read from other threads, hence volatile; it stays null
     * until the lookup succeeds, and stays null if the lookup fails.
     */
    private volatile String googleAdId = null;


    /**
     * One worker thread shared by all instances, so advertising-id lookups run one at a time off
     * the main thread; its handler only logs, so an uncaught failure there goes no further.
     */
    private static Executor exec = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(final @NotNull Runnable r)
        {
            final Thread t = new Thread(r);
            t.setUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            Log.e(this.getClass().getName(), e.getMessage());
                        }
                    }
            );

            return t;
        }
    });

    /**
     * The URI check and the extras check are independent, so one intent can deliver both a URL and
     * a notification payload.
     */
    private void handleActivityIntent(Intent intent)
    {
        try
        {
            Bundle bundle = intent.getExtras();
            Uri uri = intent.getData();
            if(uri != null) {
                if(UnitySupport.getUnityIsReady() && UnitySupport.getTrackingIsReady()) {
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_URL_DATA_RECEIVED, uri.toString());
                }
                else {
                    // Held until setTrackingIsReady replays and clears it; a later URI overwrites
                    // an earlier pending one.
                    TpPersistedData.setPersistedString(this, "pendingLaunchData", uri.toString());
                }
            }

            if(bundle!=null)
            {
                if(bundle.containsKey("origin"))
                {
                    String origin = bundle.getString("origin");
                    if(!origin.isEmpty()) {
                        // Only these two origins are forwarded; "tp_local" is the origin that
                        // UnitySupport.scheduleLocalNotification puts on its alarms.
                        if (origin.equals("omniata") || origin.equals("tp_local")) {
                            JSONObject ntifData = new JSONObject();
                            // Every extra is copied as a string, e.g. origin=tp_local and
                            // schedule_delay=60 become
                            // {"origin":"tp_local","schedule_delay":"60"}.
                            for(String key : bundle.keySet())
                            {
                                ntifData.put(key, bundle.get(key).toString());
                            }

                            if (UnitySupport.getUnityIsReady() && UnitySupport.getTrackingIsReady()) {
                                UnitySupport.sendUnityMessage(UnitySupport.METHOD_LAUNCH_FROM_PUSH, ntifData.toString());
                            }
                            else {
                                TpPersistedData.setPersistedString(this, "pendingNtifLaunchAction", ntifData.toString());
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // An exception anywhere above, for example from a null origin or a null extra value,
            // lands here and is only logged, and the steps after the failing one are skipped.
            Log.w(TAG, "Failed building intent forwarding", e);
        }
    }

    private void retrieveGoogleAdId(final Activity activity) {
        exec.execute(new Runnable() {
            public void run() {
                try {
                    // This probe only logs when the class is missing; the lookup below runs either
                    // way, and its Throwable catch also covers a missing class.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient", false, this.getClass().getClassLoader());
                }
                catch(ClassNotFoundException ex) {
                    Log.e(this.getClass().getName(), "GAID retrieval failed, GPGS not available");
                }

                try {
                    // This call blocks and is not allowed on the main thread, which is why it runs
                    // on exec.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                     googleAdId = adInfo.getId();
                    Log.d(this.getClass().getName(), "GAID retrieved: " + googleAdId);
                } catch (Throwable t) {
                    Log.e(this.getClass().getName(), "GAID retrieval failed: " + t.getMessage());

                }
            }
        });
    }

    /**
     * Returns null until the background lookup has finished successfully.
     */
    public String getGoogleAdId() {
        return googleAdId;
    }

    /**
     * Starts the advertising-id lookup before handling the launch intent, then publishes this
     * instance for UnitySupport to use.
     */
    @Override public void onCreate (Bundle savedInstanceState)
    {
        banner_2.lenovo(this);

        super.onCreate(savedInstanceState);

        retrieveGoogleAdId(this);
        handleActivityIntent(this.getIntent());

        activity = this;
        activityActive = true;

        // onResume repeats this call with getIntent(), which onNewIntent replaces with the newest
        // intent.
        com.swrve.unity.gcm.MainActivity.processIntent(getApplicationContext(), getIntent());
    }

    @Override
    protected void onDestroy() {
        activityActive = false;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent becomes getIntent(), so onResume hands it to Swrve.
        setIntent(intent);
        // A URI or notification carried by a relaunch reaches Unity the same way as one carried at
        // creation.
        handleActivityIntent(intent);
    }

    @Override protected void onPause()
    {
        activityActive = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // 999 is the request code that UnitySupport.requestPermission uses.
        if(requestCode == 999) {
            Log.d(getClass().getName(), "Permission request result callback...");

            // Builds one JSON object per permission joined by '|', e.g.
            // {"Permission":"A","RawStatus":0}|{"Permission":"B","RawStatus":-1}, where RawStatus
            // is the PackageManager grant value (0 granted, -1 denied).
            StringBuilder message = new StringBuilder();
            // i walks grantResults in step with permissions, so the two arrays are taken to share
            // order and length.
            int i = 0;
            for(String perm : permissions) {
                if(message.length() > 0) {
                    message.append("|");
                }

                JSONObject payload = new JSONObject();
                try {
                    payload.put("Permission", perm);
                    payload.put("RawStatus", grantResults[i]);
                    message.append(payload.toString());
                }
                catch(JSONException ex) {
                    ex.printStackTrace();
                }
                i++;
            }

            // With an empty permissions array, an empty string is sent.
            UnitySupport.sendUnityMessage(UnitySupport.METHOD_PERMISSION_CALLBACK, message.toString());
        }
        else {
            // Pass on the request to whatever might be listening
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override protected void onResume()
    {
        activityActive = true;
        super.onResume();
        // Runs on every return to the foreground, so the current intent is passed to Swrve again
        // on each resume.
        MainActivity.processIntent(getApplicationContext(), getIntent());
    }
}
