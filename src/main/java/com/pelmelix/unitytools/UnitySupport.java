/*
 * Static helpers that Unity calls into, sending results back through UnityPlayer.UnitySendMessage.
 * Two process-wide flags gate launch data: until Unity and tracking are both marked ready,
 * PelmeLixUnityActivity persists URIs and notification payloads, which setTrackingIsReady replays
 * and clears. Local notifications are scheduled as AlarmManager broadcasts whose ids are kept in a
 * persisted comma list, so clearAllLocalNotifications can cancel them. The rest covers permission
 * checks and requests, an alert dialog with Unity callbacks, the app settings screen, GCM
 * registration, and the icon and sound names copied into scheduled alarms.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelmelix.unitytools.gcm.TpGcmUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between Java and the Unity object "PelmeLixSDK". All of its state is
 * process-wide.
 */
public class UnitySupport {
    private static final String TAG = UnitySupport.class.getSimpleName();
    /**
     * These strings must match method names on the Unity object, since UnitySendMessage looks
     * methods up by name.
     */
    public static final String METHOD_URL_DATA_RECEIVED = "UrlDataReceived";
    public static final String METHOD_LAUNCH_FROM_PUSH = "LaunchFromPushNotitification";
    public static final String METHOD_PERMISSION_CALLBACK = "TPAndroidPermissionCallback";
    public static final String METHOD_ALERT_CALLBACK = "TPAlertCallback";

    public static final String METHOD_GCM_PUSH_DATA_RECEIVED = "PushNotificationDataReceived";
    public static final String METHOD_GCM_REGISTRATION_COMPLETE = "GCMRegistrationCallback";
    /**
     * Extra keys for the notification resource names; scheduleLocalNotification writes the same
     * strings as literals.
     */
    public static final String NOTIF_EXTRA_ICON_RESOURCE_NAME = "TpNotifIconResouceName";
    public static final String NOTIF_EXTRA_SOUND_RESOURCE_NAME = "TpNotifSoundResouceName";

    /**
     * Codes returned by getPermissionStatus; 0 coincides with PackageManager.PERMISSION_GRANTED,
     * but 1 and 2 belong to this class.
     */
    public static final int PERMISSION_RESPONSE_GRANTED = 0;
    private static final int PERMISSION_RESPONSE_PROVIDE_RATIONALE = 1;
    private static final int PERMISSION_RESPONSE_CAN_REQUEST = 2;

    /**
     * Both flags only go from false to true in this class and are plain statics, not volatile.
     */
    private static boolean trackingReady = false;
    private static boolean unityIsReady = false;
    /**
     * Null until Unity sets them; scheduleLocalNotification copies the current values into each
     * alarm, so a later change leaves alarms already scheduled as they were.
     */
    private static String notificationsIconResourceName = null;
    private static String notificationsSoundResourceName = null;

    /**
     * Needs the activity to have run onCreate, since it goes through the static instance; returns
     * null while the background lookup is unfinished or has failed.
     */
    public static String getGoogleAdId() { return PelmeLixUnityActivity.getActivity().getGoogleAdId();}

    public static void setUnityIsReady() {
        unityIsReady = true;
    }

    public static boolean getUnityIsReady() {
        return unityIsReady;
    }

    /**
     * Does not check unityIsReady. It replays a pending push payload first, then pending URL data,
     * and clears both keys afterwards so neither is sent twice; null and empty stored values both
     * count as nothing pending.
     */
    public static void setTrackingIsReady() {
        trackingReady = true;
        String pendingNtifLaunchAction = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(), "pendingNtifLaunchAction");
        if(pendingNtifLaunchAction != null && !pendingNtifLaunchAction.equals("")) {
            UnitySupport.sendUnityMessage(UnitySupport.METHOD_LAUNCH_FROM_PUSH, pendingNtifLaunchAction);
        }

        String pendingUrlData = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(), "pendingLaunchData");
        if(pendingUrlData != null && !pendingUrlData.equals("")) {
            UnitySupport.sendUnityMessage(UnitySupport.METHOD_URL_DATA_RECEIVED, pendingUrlData);
        }

        TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(), "pendingNtifLaunchAction");
        TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(), "pendingLaunchData");
    }

    public static boolean getTrackingIsReady() {
        return trackingReady;
    }

    public static void sendUnityMessage(String method, String parameter) {
        // UnitySendMessage calls the C# method named by method on the GameObject
        // "PelmeLixSDK".
        UnityPlayer.UnitySendMessage("PelmeLixSDK", method, parameter);
    }

    /**
     * Sets a device-waking alarm that broadcasts to TpLocalNotifReceiver secDelay seconds from
     * now, e.g. secDelay 90 puts the trigger 90 000 ms after the current time.
     */
    public static void scheduleLocalNotification(Activity activity, String title, String message, int secDelay)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, secDelay);

        AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(activity.ALARM_SERVICE);
        Intent intent = new Intent(activity, TpLocalNotifReceiver.class);

        // The request code keeps PendingIntents with otherwise equal intents apart; the current
        // time cast to int gives each call its own code.
        int alarmId = (int) System.currentTimeMillis();
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // "tp_local" is one of the two origins that PelmeLixUnityActivity.handleActivityIntent
        // forwards to Unity.
        intent.putExtra("origin", "tp_local");
        intent.putExtra("schedule_delay", secDelay);
        intent.putExtra("TpNotifIconResouceName", UnitySupport.getNotificationsIconResourceName());
        intent.putExtra("TpNotifSoundResouceName", UnitySupport.getNotificationsSoundResourceName());

        // clearAllLocalNotifications must rebuild this action, component and request code to
        // cancel the alarm; extras play no part in PendingIntent matching.
        intent.setAction(TpLocalNotifReceiver.class.getCanonicalName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        // Add alarm ID to list of scheduled alarms - needed so we can clear them all later...
        String currentAlarmIDList = TpPersistedData.getPersistedString(activity, "scheduledLocaNotifs");
        // Appends the id, e.g. a stored "123" plus id 456 becomes "123,456".
        TpPersistedData.setPersistedString(
                activity,
                "scheduledLocaNotifs",
                currentAlarmIDList.equals("") ? String.valueOf(alarmId) : currentAlarmIDList + "," + String.valueOf(alarmId));
    }

    public static void crashWithRuntimeException()
    {
        // Throws on the caller's thread on purpose.
        throw new RuntimeException("This is a forced native RuntimeException");
    }

    public static void crashWithOutOfRange()
    {
        // Posts to the UI thread so the exception is raised there rather than on the caller's
        // thread.
        PelmeLixUnityActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ArrayList<Integer> arr = new ArrayList<>();
                // The list is empty, so reading index 1 throws IndexOutOfBoundsException.
                arr.get(1);
            }
        });
    }

    public static void clearAllLocalNotifications(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(activity.getApplicationContext().NOTIFICATION_SERVICE);
        // cancelAll removes only notifications already shown; pending alarms are cancelled
        // separately from the persisted id list.
        notificationManager.cancelAll();

        // Cancel any previously scheduled alarms to prevent the resurrection of ghost local notifications...
        String currentAlarmIDList = TpPersistedData.getPersistedString(activity, "scheduledLocaNotifs");

        if(currentAlarmIDList.length() > 0) {
            AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent scheduledLocNtifIntent = new Intent(activity, TpLocalNotifReceiver.class);
            scheduledLocNtifIntent.setAction(TpLocalNotifReceiver.class.getCanonicalName());

            // e.g. "123,456" yields 123 and 456; each piece must parse as an int, or parseInt
            // throws.
            String[] savedAlarmIDs = currentAlarmIDList.split(",", -1);

            for(String alarmIdString : savedAlarmIDs) {
                int alarmID = Integer.parseInt(alarmIdString);
                // Same component, action and request code as in scheduleLocalNotification, so this
                // matches the scheduled PendingIntent and cancel removes its alarm.
                PendingIntent pendingRef = PendingIntent.getBroadcast(activity.getApplicationContext(), alarmID, scheduledLocNtifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingRef);
            }

            // Cleared only after every listed id was cancelled.
            TpPersistedData.clearKey(activity, "scheduledLocaNotifs");
        }
    }

    /**
     * Opens the system details screen for this app's own package; the flags start it in a new task
     * and keep it out of history and the recents list.
     */
    public static void gotoAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);

        activity.startActivity(intent);
    }

    /**
     * Returns 0 when granted, 1 when a rationale should be shown, and 2 otherwise; 2 covers both
     * never asked and denied with no further prompting, since the rationale check returns false in
     * both cases.
     */
    public static int getPermissionStatus(Activity activity, String permission) {
        if(ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return PERMISSION_RESPONSE_GRANTED;
        }
        else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return PERMISSION_RESPONSE_PROVIDE_RATIONALE;
            }
            else {
                return PERMISSION_RESPONSE_CAN_REQUEST;
            }
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermission(Activity activity, String[] permissions) {
        Log.d(UnitySupport.class.getName(), "Starting permission request for " + Arrays.toString(permissions));
        // PelmeLixUnityActivity.onRequestPermissionsResult matches 999 to forward the result
        // to Unity.
        ActivityCompat.requestPermissions(activity, permissions, 999);
    }

    /**
     * Returns the raw PackageManager value (0 granted, -1 denied), not the codes from
     * getPermissionStatus.
     */
    public static int checkSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    /**
     * jsonConfig needs all four keys title, message, pos_btn_label and neg_btn_label, because
     * getString throws JSONException on a missing key and the dialog is then not shown.
     */
    public static void showAlert(final Activity activity, final String jsonConfig) {
        activity.runOnUiThread(new Runnable ()
        {
            @Override
            public void run() {
                try {
                    // Get parameter object as JSON string.
                    JSONObject conf = new JSONObject(jsonConfig);

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(conf.getString("title")).setMessage(conf.getString("message"));

                    boolean hasButton = false;

                    // An empty label leaves that button out.
                    if(conf.getString("pos_btn_label") != null && ! conf.getString("pos_btn_label").isEmpty()) {
                        alert.setPositiveButton(conf.getString("pos_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unity receives "positive" or "negative" through
                                // METHOD_ALERT_CALLBACK.
                                UnitySupport.sendUnityMessage(METHOD_ALERT_CALLBACK, "positive");
                                dialog.dismiss();
                            }
                        });
                        hasButton = true;
                    }

                    if(conf.getString("neg_btn_label") != null && ! conf.getString("neg_btn_label").isEmpty()) {
                        alert.setNegativeButton(conf.getString("neg_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnitySupport.sendUnityMessage(METHOD_ALERT_CALLBACK, "negative");
                                dialog.dismiss();
                            }
                        });
                        hasButton = true;
                    }

                    // When both labels are empty, this fallback gives the dialog a button that
                    // closes it without any Unity callback.
                    if( ! hasButton) {
                        alert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    alert.create().show();
                } catch (JSONException e) {
                    Log.d(getClass().getCanonicalName(), "Could not show rating dialog: " + e.toString());
                }
            }
        });
    }

    public static void registerWithGcm(String senderId) {
        TpGcmUtil.registerWithGcmInBackground(senderId);
    }

    public static void setNotificationsIconResourceName(String iconName) {
        notificationsIconResourceName = iconName;
    }

    public static String getNotificationsIconResourceName() {
        return notificationsIconResourceName;
    }

    public static void setNotificationsSoundResourceName(String soundName) {
        notificationsSoundResourceName = soundName;
    }

    public static String getNotificationsSoundResourceName() {
        return notificationsSoundResourceName;
    }
}
