/*
 * Covers the options menu that MainActivity inherits and the two prompts, goDownload and goNoti.
 * Each test starts the main screen with consent given and clears the record of started activities,
 * so select returns only what a menu click starts, or null. install registers a package with no
 * activities, and a test adds a launcher activity later when it needs one. Prompt dialogs are
 * checked by their message text and answered by button, and the count of shown dialogs shows when
 * a call showed nothing new.
 */
package com.simple.apps.gif.editor.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the options menu of BaseActivity and its prompts goDownload and goNoti. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    private static MainActivity start() {
        Support.setUp(true);
        MainActivity activity = Support.startMain();
        // Clearing what was started during launch lets select treat the next started intent as the
        // result of the menu click alone.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static Intent select(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Support.idle();
        // Returns null when the click started nothing, which the test relies on for the case where
        // the other app cannot be launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static PackageInfo install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package manager needs applicationInfo on the package before it reports the package
        // as installed; no activities are added, so it has no launcher.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(Support.app().getPackageManager()).installPackage(info);
        return info;
    }

    private static AlertDialog prompt(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Support.idle();
    }

    @Test
    public void menuOpensStoreOtherAppAndPolicy() {
        MainActivity activity = start();

        Intent more = select(activity, R.id.menu_more_apps);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("http://play.google.com/store/search?q=pub:ExampleStudio", more.getDataString());

        Intent policy = select(activity, R.id.menu_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://privacy.example/2?id=com.simple.apps.gif.editor", policy.getDataString());

        // The other app: not installed -> its store page; installed without a launcher -> a toast;
        // with a launcher -> launched.
        String other = "com.simple.apps.video.editor";
        // With the other app absent, the menu opens its market details page.
        assertEquals("market://details?id=" + other, select(activity, R.id.menu_making).getDataString());

        install(other);
        // Installed without a launcher activity, nothing is started and the toast "Could not
        // launch" is shown.
        assertNull(select(activity, R.id.menu_making));
        assertEquals("Could not launch", ShadowToast.getTextOfLatestToast());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(other, other + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // An activity with a MAIN/LAUNCHER filter gives the package a launch intent, which is
        // started with FLAG_ACTIVITY_NEW_TASK set.
        packages.addIntentFilterForActivity(launcher, filter);
        Intent launch = select(activity, R.id.menu_making);
        assertEquals(launcher, launch.getComponent());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void downloadPromptOncePerDayUnlessInstalled() {
        MainActivity activity = start();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        activity.goDownload();
        // The positive answer opens the wallpaper app's market page and records today's date as
        // yyyyMMdd under "download".
        click(prompt("Try Simple Wallpaper, our other free app?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.simple.apps.wallpaper", shadowOf(activity).getNextStartedActivity().getDataString());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        assertEquals(today, prefs.getString("download", null));

        int shown = ShadowDialog.getShownDialogs().size();
        // A second call on the same date shows no dialog, so the count of shown dialogs stays the
        // same.
        activity.goDownload();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Another day, with the app installed: no prompt either.
        prefs.edit().putString("download", "19990101").commit();
        install("com.simple.apps.wallpaper");
        activity.goDownload();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noticeOpensUrlUntilNever() {
        MainActivity activity = start();

        // goNoti returns true when it shows the prompt; the positive button opens the given URL
        // with ACTION_VIEW.
        assertTrue(activity.goNoti(R.string.popup_msg_network, "http://notice.example/"));
        click(prompt(activity.getString(R.string.popup_msg_network)), AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://notice.example/", intent.getDataString());

        assertTrue(activity.goNoti(R.string.popup_msg_network, "http://notice.example/"));
        // The negative button starts nothing, and it is the answer that stops the notice from
        // being shown again.
        click(prompt(activity.getString(R.string.popup_msg_network)), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        int shown = ShadowDialog.getShownDialogs().size();
        // After that answer goNoti returns false and shows no dialog, so the count of shown
        // dialogs is unchanged.
        assertFalse(activity.goNoti(R.string.popup_msg_network, "http://notice.example/"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
