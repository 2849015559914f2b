package com.simple.apps.gif.editor.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.simple.apps.gif.editor.Support;
import com.simple.apps.gif.editor.util.AdmobUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: AdmobUtil and AdActivity on the ad stand-in, which never fills an ad. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /** Each ad load that came back empty, as AdmobUtil logs it. */
    private static int failedLoads() {
        Support.idle();
        return ShadowLog.getLogsForTag("AdmobUtil").size();
    }

    private static AdActivity launchAd() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).create().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void adActivityTriesAtMostOneAdAnHour() {
        Support.setUp(true);
        SharedPreferences prefs = Support.app().getSharedPreferences(Support.app().getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // First launch: only the time is recorded.
        launchAd();
        assertEquals(0, failedLoads());
        long first = prefs.getLong("destroyTime", 0);
        assertTrue(first != 0);

        // Within the hour: no ad is tried.
        launchAd();
        assertEquals(0, failedLoads());

        // More than an hour later (the recorded launch moved 61 minutes back) an ad is tried; none
        // fills, and the recorded time stays as it was.
        first -= 61 * 60 * 1000L;
        prefs.edit().putLong("destroyTime", first).commit();
        launchAd();
        assertEquals(1, failedLoads());
        assertFalse(AdmobUtil.isFullAdLoading);
        assertEquals(first, prefs.getLong("destroyTime", 0));
        assertNull(shadowOf(Support.app()).getNextStartedActivity());
    }

    @Test
    public void mainScreenRunsOnWithoutAds() {
        Support.setUp(true);
        MainActivity activity = Support.startMain();
        assertEquals(1, failedLoads());

        // A later interstitial (as after saving) loads again and fails again.
        AdmobUtil.showFullAdver(activity);
        assertEquals(2, failedLoads());
        assertFalse(AdmobUtil.isFullAdLoading);
        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
