package com.pelmelix.unitytools;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: Android opens the game with a deep link, then Unity plays its part.
 * Run: mvn -B -q test -Dtest=StartExample -Dstart.url=derby://race/7
 */
public class StartExample extends UnityTestBase {
    @Test
    public void start() {
        // Any URL Uri.parse accepts may be passed, including an empty property, which yields an
        // empty Uri.
        Uri url = Uri.parse(System.getProperty("start.url", "derby://race/7"));
        Robolectric.buildActivity(PelmeLixUnityActivity.class, new Intent(Intent.ACTION_VIEW, url)).setup();
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        for (String message : received()) {
            System.out.println("Unity received: " + message);
        }
    }
}
