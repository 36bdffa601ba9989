/*
 * Robolectric tests of the static UnitySupport calls the game makes while running, each against a
 * freshly set-up PelmeLixUnityActivity. Alarm and notification shadows check scheduling and
 * display. Everything sent to Unity is read back from UnityPlayer's log through received and sent.
 * Work done on other threads (ad id lookup, GCM registration) is polled with await, and callbacks
 * posted to the UI thread are run by idling the main looper.
 */
package com.pelmelix.unitytools;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calls that Unity makes on UnitySupport while the game runs. */
public class UnitySupportTest extends UnityTestBase {
    /**
     * JUnit creates a new test instance per method, so each test gets its own resumed activity.
     * These initializers run at construction, before resetReadiness, so the flags are cleared
     * after the launch.
     */
    private final ActivityController<PelmeLixUnityActivity> controller =
            Robolectric.buildActivity(PelmeLixUnityActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    private final PelmeLixUnityActivity activity = controller.get();
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void googleAdIdIsThereOnceTheLookupIsDone() throws Exception {
        // The ad id stays null until the lookup finishes; the client here returns a random UUID,
        // so it is never empty.
        await(() -> UnitySupport.getGoogleAdId() != null);
        assertFalse(UnitySupport.getGoogleAdId().isEmpty());
    }

    @Test
    public void permissionStatusTellsGrantedRationaleAndNeverAsked() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Mapping traced by the three cases: a granted permission gives
        // PERMISSION_RESPONSE_GRANTED, one needing a rationale gives 1, and one never asked gives
        // 2.
        assertEquals(UnitySupport.PERMISSION_RESPONSE_GRANTED, UnitySupport.getPermissionStatus(activity, Manifest.permission.CAMERA));
        assertEquals(PackageManager.PERMISSION_GRANTED, UnitySupport.checkSelfPermission(activity, Manifest.permission.CAMERA));

        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertEquals(1, UnitySupport.getPermissionStatus(activity, Manifest.permission.RECORD_AUDIO));
        assertEquals(PackageManager.PERMISSION_DENIED, UnitySupport.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO));
        assertTrue(UnitySupport.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO));

        assertEquals(2, UnitySupport.getPermissionStatus(activity, Manifest.permission.READ_CONTACTS));
        assertFalse(UnitySupport.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void permissionResultsReachUnityOnlyForTheRequestCodeUsed() {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        UnitySupport.requestPermission(activity, asked);
        // requestPermission is expected to always use request code 999, which is the only code
        // whose results go to Unity.
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Code 7 is ignored. For 999, each permission becomes a JSON object with Permission and
        // RawStatus (0 granted, -1 denied), joined by "|" into one message.
        activity.onRequestPermissionsResult(7, asked, new int[] {0, -1});
        assertTrue(received().isEmpty());
        activity.onRequestPermissionsResult(999, asked, new int[] {0, -1});
        assertEquals(Collections.singletonList(
                        "{\"Permission\":\"android.permission.CAMERA\",\"RawStatus\":0}|{\"Permission\":\"android.permission.RECORD_AUDIO\",\"RawStatus\":-1}"),
                sent(UnitySupport.METHOD_PERMISSION_CALLBACK));
    }

    @Test
    public void localNotificationFiresAndItsTapReachesUnity() throws Exception {
        // Names are set globally before scheduling and travel to the receiver inside the alarm's
        // extras.
        UnitySupport.setNotificationsIconResourceName("notif_icon");
        UnitySupport.setNotificationsSoundResourceName("notif_sound");
        long before = System.currentTimeMillis();
        // The delay is in seconds: 3600 means a trigger 3,600,000 ms after now, checked as a
        // window around the time of the call.
        UnitySupport.scheduleLocalNotification(activity, "Race day", "Your horse is ready", 3600);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 3600_000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3600_000L);
        // The schedule is recorded under "scheduledLocaNotifs" so clearAllLocalNotifications can
        // later cancel it.
        assertFalse(TpPersistedData.getPersistedString(activity, "scheduledLocaNotifs").isEmpty());

        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the fired broadcast to TpLocalNotifReceiver.
        shadowOf(activity.getMainLooper()).idle();
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Your horse is ready", shown.extras.getString(Notification.EXTRA_TEXT));

        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        // Delivering the notification's saved intent acts as a tap while the game runs; its extras
        // are expected to carry origin tp_local plus title and message.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        List<String> pushes = sent(UnitySupport.METHOD_LAUNCH_FROM_PUSH);
        assertEquals(1, pushes.size());
        JSONObject data = new JSONObject(pushes.get(0));
        assertEquals("tp_local", data.getString("origin"));
        assertEquals("Race day", data.getString("title"));
        assertEquals("Your horse is ready", data.getString("message"));
    }

    @Test
    public void clearingCancelsShownNotificationsAndEveryScheduledAlarm() throws Exception {
        // Clearing first leaves no alarm from an earlier call in the counts below.
        UnitySupport.clearAllLocalNotifications(activity);

        // Empty names make the receiver fall back to the app icon and default sound.
        UnitySupport.setNotificationsIconResourceName("");
        UnitySupport.setNotificationsSoundResourceName("");
        UnitySupport.scheduleLocalNotification(activity, "One", "first", 60);
        // The 2 ms sleep keeps the two calls out of the same millisecond, and the test then
        // expects two distinct alarms.
        Thread.sleep(2);
        UnitySupport.scheduleLocalNotification(activity, "Two", "second", 120);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Only the earlier (60 s) alarm fires, leaving one notification shown and one alarm still
        // pending for the clear to handle.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, notifications.getAllNotifications().size());

        UnitySupport.clearAllLocalNotifications(activity);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", TpPersistedData.getPersistedString(activity, "scheduledLocaNotifs"));
    }

    @Test
    public void appSettingsOpenForThisPackage() {
        // The settings screen must target this package through a "package:" data URI.
        UnitySupport.gotoAppSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.meltarel.derbyking", started.getDataString());
    }

    @Test
    public void alertButtonsAnswerUnity() {
        // With no button labels in the config, no dialog is expected at all.
        UnitySupport.showAlert(activity, "{\"title\":\"Rate us\",\"message\":\"Enjoying the races?\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String config = "{\"title\":\"Rate us\",\"message\":\"Enjoying the races?\",\"pos_btn_label\":\"Yes\",\"neg_btn_label\":\"No\"}";
        UnitySupport.showAlert(activity, config);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UnitySupport.showAlert(activity, config);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs any callback posted to the main thread before the Unity messages are read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList("positive", "negative"), sent(UnitySupport.METHOD_ALERT_CALLBACK));

        // With empty labels the positive button falls back to "Dismiss" and the negative one is
        // hidden. Clicking Dismiss sends nothing, so the count stays at two.
        UnitySupport.showAlert(activity, "{\"title\":\"Note\",\"message\":\"Saved\",\"pos_btn_label\":\"\",\"neg_btn_label\":\"\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dismiss", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, sent(UnitySupport.METHOD_ALERT_CALLBACK).size());
    }

    @Test
    public void gcmRegistrationSendsATokenAndNoneForAnEmptySender() throws Exception {
        // An empty sender makes getToken throw, so TpGcmUtil only logs. Waiting for that log
        // ensures the thread is done before checking that nothing was sent.
        UnitySupport.registerWithGcm("");
        await(() -> !ShadowLog.getLogsForTag("TpGcmUtil").isEmpty());
        assertTrue(sent(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE).isEmpty());

        UnitySupport.registerWithGcm("1234567890");
        await(() -> !sent(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE).isEmpty());
        assertFalse(sent(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE).get(0).isEmpty());
    }

    @Test
    public void forcedCrashesThrow() {
        assertThrows(RuntimeException.class, UnitySupport::crashWithRuntimeException);
        assertThrows(IndexOutOfBoundsException.class, UnitySupport::crashWithOutOfRange);
    }
}
