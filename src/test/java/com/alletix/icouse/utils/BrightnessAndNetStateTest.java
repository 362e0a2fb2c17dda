/*
 * Checks two utilities under Robolectric. The first test checks that BrightnessTools turns
 * automatic brightness off and applies a manual level to both the system setting and the activity
 * window. The second checks that NetState reports one quality for each second of received traffic
 * until it is stopped.
 */
package com.alletix.icouse.utils;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrightnessAndNetStateTest {

    @Test
    public void brightnessIsAppliedReadBackAndAutoTurnedOff() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        assertTrue(BrightnessTools.isAutoBrightness(activity.getContentResolver()));
        BrightnessTools.stopAutoBrightness(activity);
        assertFalse(BrightnessTools.isAutoBrightness(activity.getContentResolver()));

        assertEquals(120, BrightnessTools.setBrightness(activity, 120));
        assertEquals(120, BrightnessTools.getScreenBrightness(activity));
        // The window takes the level as a fraction of 255, so 120 gives about 0.47.
        assertEquals(120 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void netStateReportsQualityEachSecondUntilStopped() {
        final List<NetState.NetQuality> reports = new ArrayList<>();
        NetState.setOnNetStateChanage((quality, kb) -> reports.add(quality));
        ShadowTrafficStats.setTotalRxBytes(0);
        NetState.getNetState();
        // The byte counter rises by 100 KB in the first second and by 3000 KB in the next; these
        // must read as POOR and then EXCELLENT.
        ShadowTrafficStats.setTotalRxBytes(100 * 1024);
        idle(1);
        ShadowTrafficStats.setTotalRxBytes(100 * 1024 + 3000 * 1024);
        idle(1);
        assertEquals(List.of(NetState.NetQuality.POOR, NetState.NetQuality.EXCELLENT), reports);
        NetState.stopObtainNetState();
        // Three more seconds pass after stopping, and no new report may arrive.
        idle(3);
        assertEquals(2, reports.size());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
