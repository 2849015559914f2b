/*
 * Drives MainActivity through its first moments under Robolectric: the opening layout, the
 * first-run consent dialog, the delayed permission request and what follows a denial, the
 * no-network dialog, and the two-press back exit. Each test calls Support.setUp before
 * Support.startMain, and the flag chooses whether the consent dialog appears. The helpers read the
 * default preferences the activity writes and the latest shown dialog. The main looper is advanced
 * by set amounts, because the permission request and the back-press window are both timed.
 */
package com.simple.apps.gif.editor.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start of MainActivity, the consent and permission flow, the network dialog, back twice. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    /**
     * Opens the file that PreferenceManager's default preferences use, package name plus
     * "_preferences", so the test sees the "agree" value the consent dialog writes.
     */
    private static SharedPreferences prefs() {
        return Support.app().getSharedPreferences(Support.app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static AlertDialog latestDialog() {
        // Robolectric records every shown dialog, and this returns the most recent one; the cast
        // holds because the activity builds androidx AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // The body text of a shown AlertDialog is held in the TextView with the framework id
        // android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Normal permissions, which a device grants at install and Robolectric does not. */
    private static void back(MainActivity activity) {
        // A press needs both key-down and key-up, because the activity acts on back when the key
        // is released; idling afterwards runs any toast or finish that was posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Support.idle();
    }

    @Test
    public void opensEmptyAndBackTwiceExits() {
        Support.setUp(true);
        MainActivity activity = Support.startMain();

        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertNotNull(toolbar.getLogo());
        assertEquals("Simple GIF Editor", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        // The arrays and spinners pair up by index, so each spinner's adapter must hold exactly
        // the entries of its string array and start at position 0.
        int[] arrays = {R.array.quality, R.array.scale, R.array.speed, R.array.rotate};
        int[] spinners = {R.id.spinner_quality, R.id.spinner_scale, R.id.spinner_speed, R.id.spinner_rotate};
        for (int i = 0; i < spinners.length; i++) {
            Spinner spinner = activity.findViewById(spinners[i]);
            assertEquals(activity.getResources().getStringArray(arrays[i]).length, spinner.getAdapter().getCount());
            assertEquals(0, spinner.getSelectedItemPosition());
        }
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.ViewPager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svInfo).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // The permission check is posted with a delay; 250 ms runs it, and when every permission
        // is granted no request follows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The first back only warns; once the warning's second has passed, back warns again.
        back(activity);
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Advancing one second lets the warning window lapse, so the next press counts as a first
        // press and shows a second toast (two in all); the press after that falls inside the new
        // window and finishes the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunConsentYesAsksPermissionsNoCloses() {
        // With setUp(false) the consent dialog appears at start, and no permission is asked for
        // while it is showing.
        Support.setUp(false);
        MainActivity activity = Support.startMain();
        AlertDialog consent = latestDialog();
        assertTrue(consent.isShowing());
        assertEquals(activity.getString(R.string.popup_msg_agree_msg), message(consent));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The positive button stores "Y" under "agree" and only then asks for all of
        // requiredPermissions under REQUEST_PERMISSIONS.
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals("Y", prefs().getString("agree", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, request.requestCode);
        assertArrayEquals(activity.requiredPermissions, request.requestedPermissions);

        // Removing "agree" makes the next start show the consent dialog again; commit() writes at
        // once, so the new activity reads the cleared value.
        prefs().edit().remove("agree").commit();
        MainActivity declined = Support.startMain();
        // Declining finishes the activity and writes nothing, so "agree" stays null.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Support.idle();
        assertTrue(declined.isFinishing());
        assertNull(prefs().getString("agree", null));
    }

    @Test
    public void missingPermissionIsAskedThenSentToSettings() {
        Support.setUp(true);
        // Denying one media permission makes the check find a missing permission, but the request
        // appears only once the looper has run 250 ms.
        shadowOf(Support.app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity activity = Support.startMain();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        // Denied with no rationale (not to be asked again): the settings dialog, and no new request
        // that the system would refuse at once.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Delivers a denial directly instead of going through a system dialog; the result reaches
        // the activity just as a real answer would.
        activity.onRequestPermissionsResult(PermissionActivity.REQUEST_PERMISSIONS, activity.requiredPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        // assertSame proves no new request was made: the last request is still the very object
        // recorded before the denial.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.popup_msg_permission), message(latestDialog()));

        // Denied again, now with a rationale: the settings dialog, whose button opens the app's settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        activity.onRequestPermissionsResult(PermissionActivity.REQUEST_PERMISSIONS, activity.requiredPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        AlertDialog settings = latestDialog();
        assertEquals(activity.getString(R.string.popup_msg_permission), message(settings));
        // Clears the earlier started activities so that the next one read is the one the settings
        // button starts.
        shadowOf(activity).clearNextStartedActivities();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The data is "package:" followed by the app's own package name, which opens that app's
        // details page, and the request code returned is the permission code again.
        assertEquals("package:com.simple.apps.gif.editor", started.intent.getDataString());
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, started.requestCode);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noNetworkDialogClosesTheScreen() {
        Support.setUp(true);
        ConnectivityManager connectivity = Support.app().getSystemService(ConnectivityManager.class);
        // Clearing both the active network info and the network list leaves the activity with no
        // connection when it checks at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();
        MainActivity activity = Support.startMain();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.popup_msg_network), message(dialog));
        assertFalse(activity.isFinishing());
        // The network dialog leaves the activity open until its positive button is pressed, and
        // that press finishes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertTrue(activity.isFinishing());
    }
}
