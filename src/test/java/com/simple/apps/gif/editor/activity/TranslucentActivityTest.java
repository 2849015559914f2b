/*
 * Robolectric tests of TranslucentActivity's common handler and its system UI hiding, run on a
 * small Screen subclass. Each test starts a fresh Screen, sends messages or creates progress and
 * dialog helpers bound to the handler from getCommonHandler, and idles the main looper so their
 * posted work has run before it checks toasts, dialogs or whether the activity is finishing. The
 * Screen's container records every system UI flag set on it, so a hide can still be seen after a
 * listener has turned the bars visible again.
 */
package com.simple.apps.gif.editor.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: TranslucentActivity's handler (toast, progress, simple dialog, press twice to exit) and SystemUiHider. */
@RunWith(RobolectricTestRunner.class)
public class TranslucentActivityTest {

    /** A screen on TranslucentActivity whose container records the system UI flags set on it. */
    public static class Screen extends TranslucentActivity {
        /**
         * Holds the values passed to the container in call order, including ones that were
         * overwritten later.
         */
        final List<Integer> flags = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each value is recorded before being passed on, so setting the flags still works as
            // usual.
            FrameLayout root = new FrameLayout(this) {
                @Override
                public void setSystemUiVisibility(int visibility) {
                    flags.add(visibility);
                    super.setSystemUiVisibility(visibility);
                }
            };
            // Gets R.id.container, the id the tests use to find it.
            root.setId(R.id.container);
            setContentView(root);
        }
    }

    private static Screen start() {
        Support.setUp(true);
        // setup() takes the Screen through create, start and resume, so its onCreate has already
        // installed the recording container.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private static void send(Handler handler, int what, Object obj) {
        // The message targets this handler and carries what and obj; idling afterwards runs
        // handleMessage before the caller asserts.
        handler.sendMessage(Message.obtain(handler, what, obj));
        Support.idle();
    }

    @Test
    public void handlerShowsToastProgressAndDialog() {
        Screen screen = start();
        Handler handler = screen.getCommonHandler();

        send(handler, TranslucentActivity.TOAST, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        TranslucentActivity.SimpleProgress progress = new TranslucentActivity.SimpleProgress(handler, "t", "m", true, false, null);
        // show only posts to the handler, so the dialog is not up until the looper runs.
        progress.show(null);
        assertFalse(progress.isShowing());
        Support.idle();
        assertTrue(progress.isShowing());
        // A second start while one is up keeps the one dialog, and the end after it closes it.
        TranslucentActivity.SimpleProgress second = new TranslucentActivity.SimpleProgress(handler, "t", "m", true, false, null);
        // This second progress starts while the first is still showing.
        second.show(null);
        progress.hide();
        Support.idle();
        assertFalse(progress.isShowing());
        // The single hide closes the shared dialog, and the second progress never got a dialog of
        // its own.
        assertNull(second.getDialog());
        // A progress shown right after a hide stays up.
        progress.show(null);
        Support.idle();
        progress.hide();
        // Posted right after the hide, in the same batch of queued work, and it still ends up
        // showing.
        second.show(null);
        Support.idle();
        assertTrue(second.isShowing());

        final int[] clicked = {0};
        // Creating a SimpleDialog is enough to show it through the handler; the listener is
        // attached to the positive button.
        new TranslucentActivity.SimpleDialog(handler, "Title", "Message", "OK", "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicked[0]++;
            }
        }, null);
        Support.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.idle();
        // The positive click calls the listener exactly once.
        assertEquals(1, clicked[0]);
    }

    @Test
    public void pressTwiceWithinThreeSecondsExits() {
        Screen screen = start();
        Handler handler = screen.getCommonHandler();

        // The first press only shows the toast.
        send(handler, TranslucentActivity.EXIT_TOAST, "bye");
        assertEquals("bye", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // After 3000 ms the first press has expired, so the next press starts over instead of
        // exiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        send(handler, TranslucentActivity.EXIT_TOAST, "bye");
        assertFalse(screen.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This third press comes within the window opened by the second, so the activity finishes.
        send(handler, TranslucentActivity.EXIT_TOAST, "bye");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void systemUiHiderHidesAndShowsTheBars() {
        Screen screen = start();
        View root = screen.findViewById(R.id.container);
        // The value the hider sets when it hides both the status bar and the navigation bar.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        screen.setSystemUiHider();
        // Installing the hider leaves the container visible.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, root.getSystemUiVisibility());

        // A delayed hide hides both bars through the hider, and the activity's listener shows them again.
        screen.delayedHide(100);
        // Nothing has been hidden before the 100 ms delay has passed.
        assertFalse(screen.flags.contains(hidden));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen.flags.contains(hidden));
        // The listener has already restored the container to visible, so only the recorded list
        // shows that the hide happened.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, root.getSystemUiVisibility());

        // The system hiding the bars (e.g. a full-screen app's request) is answered the same way.
        screen.flags.clear();
        root.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // After clearing, the first value set is VISIBLE: the listener's answer to the system
        // change.
        assertEquals(Integer.valueOf(View.SYSTEM_UI_FLAG_VISIBLE), screen.flags.get(0));

        // These two act on the window's decor view rather than the container.
        screen.hideSystemUI();
        assertTrue((screen.getWindow().getDecorView().getSystemUiVisibility() & hidden) == hidden);
        screen.showSystemUI();
        assertEquals(0, screen.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }
}
