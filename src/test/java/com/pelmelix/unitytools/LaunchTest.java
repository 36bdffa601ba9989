/*
 * Robolectric tests that start PelmeLixUnityActivity with launch and new intents and read back,
 * from what UnityPlayer logged, which messages reach the PelmeLixSDK and SwrveComponent objects.
 * push builds a launch intent with origin and campaign extras. launch runs the activity through
 * setup. receivePush delivers a data message through the app's Firebase service and returns the
 * intent its notification would open. UnityTestBase clears the readiness flags first, so each test
 * decides when Unity and tracking count as ready.
 */
package com.pelmelix.unitytools;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.meltarel.swrvepatch.SwrveUnityMultidexApplication;
import com.pelmelix.android.TpSwrveFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What reaches Unity when Android launches the activity, and what Swrve gets of a push. */
public class LaunchTest extends UnityTestBase {

    private static Intent push(String origin) {
        // Tests vary only origin. In deepLinkAndPushReachUnityAtOnceWhenReady, "omniata" is
        // expected to reach Unity and "newsletter" is not.
        return new Intent(Intent.ACTION_MAIN).putExtra("origin", origin).putExtra("campaign", "spring");
    }

    private static ActivityController<PelmeLixUnityActivity> launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity has handled
        // its launch intent when this returns.
        return Robolectric.buildActivity(PelmeLixUnityActivity.class, intent).setup();
    }

    /** Has Firebase deliver a push to the app's service and returns the tap of what it showed. */
    private static Intent receivePush(String title) {
        // onMessageReceived is called directly on the created service, so the notification exists
        // before the lookup below.
        Robolectric.buildService(TpSwrveFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("title", title).build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Matching by title picks the right notification when several pushes were shown in one
        // test. With no match the result is null, which
        // pushesPassToSwrveUnlessTheGameTurnedThemOff reads as "not shown".
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            if (title.equals(shown.extras.getString(Notification.EXTRA_TITLE))) {
                // getSavedIntent gives the intent the PendingIntent would start, i.e. what a tap
                // would deliver.
                return shadowOf(shown.contentIntent).getSavedIntent();
            }
        }
        return null;
    }

    @Test
    public void androidStartsTheMultidexApplicationOfThePackage() {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class and package name declared by the build's
        // manifest, so this checks the manifest wiring.
        assertTrue(application instanceof SwrveUnityMultidexApplication);
        assertEquals("com.meltarel.derbyking", application.getPackageName());
    }

    @Test
    public void deepLinkAndPushReachUnityAtOnceWhenReady() throws Exception {
        // Launched before readiness with a bare intent, so nothing is pending when the later
        // intents arrive.
        ActivityController<PelmeLixUnityActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        // The deep link is expected to reach Unity as the URL string unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("derby://race/7")));
        // Two pushes arrive, but the assertions expect exactly one push message, the one with
        // origin "omniata", with campaign carried along in the same JSON.
        controller.newIntent(push("newsletter"));
        controller.newIntent(push("omniata"));

        assertEquals(Collections.singletonList("derby://race/7"), sent(UnitySupport.METHOD_URL_DATA_RECEIVED));
        List<String> pushes = sent(UnitySupport.METHOD_LAUNCH_FROM_PUSH);
        assertEquals(1, pushes.size());
        JSONObject data = new JSONObject(pushes.get(0));
        assertEquals("omniata", data.getString("origin"));
        assertEquals("spring", data.getString("campaign"));
    }

    @Test
    public void launchDataIsKeptUntilTrackingIsReadyThenSentPushFirst() {
        // One intent carries both push extras and a deep link, to check both are held back and
        // their order on release.
        Intent intent = push("tp_local").setAction(Intent.ACTION_VIEW).setData(Uri.parse("derby://gift"));
        PelmeLixUnityActivity activity = launch(intent).get();
        // Nothing may reach Unity before readiness.
        assertTrue(received().isEmpty());

        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        // The second setTrackingIsReady must not resend: the count stays at two.
        UnitySupport.setTrackingIsReady();

        List<String> messages = received();
        assertEquals(2, messages.size());
        // The push message comes first, the URL second.
        assertTrue(messages.get(0).startsWith("PelmeLixSDK " + UnitySupport.METHOD_LAUNCH_FROM_PUSH + " {"));
        assertTrue(messages.get(0).contains("\"origin\":\"tp_local\""));
        assertEquals("PelmeLixSDK " + UnitySupport.METHOD_URL_DATA_RECEIVED + " derby://gift", messages.get(1));
        // Both keys read "" because getPersistedString returns "" for removed keys, which shows
        // the pending launch data was cleared once sent.
        assertEquals("", TpPersistedData.getPersistedString(activity, "pendingLaunchData"));
        assertEquals("", TpPersistedData.getPersistedString(activity, "pendingNtifLaunchAction"));
    }

    @Test
    public void swrveGetsThePushThatLaunchedTheGameAndThenOneOpenedWhileItRuns() {
        // The first push launches the game; the second arrives while it runs. The pause and resume
        // then check that resuming sends nothing again, since exactly two Swrve messages are
        // expected.
        ActivityController<PelmeLixUnityActivity> controller = launch(receivePush("first"));
        controller.newIntent(receivePush("second"));
        controller.pause().resume();

        // Only title appears because the push data had only title, and PUSH_EXTRA is removed from
        // the extras before they are turned into JSON.
        assertEquals(Arrays.asList("SwrveComponent OpenedFromPushNotification {\"title\":\"first\"}",
                "SwrveComponent OpenedFromPushNotification {\"title\":\"second\"}"), received());
    }

    @Test
    public void pushesPassToSwrveUnlessTheGameTurnedThemOff() {
        SharedPreferences playerPrefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.meltarel.derbyking.v2.playerprefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the service reads 0 when the push arrives; 0 is expected
        // to suppress the notification, hence null.
        playerPrefs.edit().putInt("TPPushNotificationOn", 0).commit();
        assertNull(receivePush("muted"));
        playerPrefs.edit().putInt("TPPushNotificationOn", 1).commit();
        assertNotNull(receivePush("loud"));
    }
}
