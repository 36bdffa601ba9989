package com.pelmelix.unitytools;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android opens the game with a deep link, then Unity plays its part.
 * Run: mvn -B -q test -Dtest=StartExample -Dstart.url=derby://race/7
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Uri url = Uri.parse(System.getProperty("start.url", "derby://race/7"));
        Robolectric.buildActivity(PelmeLixUnityActivity.class, new Intent(Intent.ACTION_VIEW, url)).setup();
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
