/*
 * Before each test, resets two private static flags of UnitySupport by reflection, which would
 * otherwise carry from one test to the next in the same JVM. received reads UnityPlayer's log
 * lines, sent filters them for one PelmeLixSDK method, and await polls a condition for work done
 * on other threads.
 */
package com.pelmelix.unitytools;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Resets UnitySupport's process-wide flags and reads what reached the Unity stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {

    @Before
    public void resetReadiness() throws Exception {
        for (String flag : new String[] {"trackingReady", "unityIsReady"}) {
            // A renamed flag makes getDeclaredField throw NoSuchFieldException, failing every test
            // during setup.
            Field field = UnitySupport.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
    }

    /** Each message that reached Unity, in order, as "gameObject method parameter". */
    static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The parameters of the messages that the game object "PelmeLixSDK" got for method. */
    static List<String> sent(String method) {
        List<String> parameters = new ArrayList<>();
        // The trailing space matters: for method X, "PelmeLixSDK X abc" yields "abc", while a
        // method named XY is not matched.
        String prefix = "PelmeLixSDK " + method + " ";
        for (String message : received()) {
            if (message.startsWith(prefix)) {
                parameters.add(message.substring(prefix.length()));
            }
        }
        return parameters;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, so a true condition returns at once. At most
        // 500 tries of 20 ms, about 10 s, before failing.
        for (int tries = 0; !condition.call(); tries++) {
            assertTrue("timed out", tries < 500);
            Thread.sleep(20);
        }
    }
}
