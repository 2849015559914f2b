/*
 * Robolectric tests of the FFmpeg work path. They run a rotation from MainActivity through
 * WorkManager, cancel it from the progress dialog, share one progress dialog between
 * SimpleProgress instances, give each WorkerUtil batch its own finish callback, and post a
 * notification when a run ends while the activity is stopped. Work finishes asynchronously, so
 * each test idles the main looper until a condition holds rather than asserting right away. The
 * cancel test uses a real clip made by Host.ffmpeg, long enough to be stopped while it is still
 * running.
 */
package com.simple.apps.gif.editor.worker;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.arthenica.mobileffmpeg.Config;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;
import com.simple.apps.gif.editor.activity.CommonActivity;
import com.simple.apps.gif.editor.activity.MainActivity;
import com.simple.apps.gif.editor.activity.MultiPhotoSelectorActivity;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: FFmpeg work runs through WorkManager, the progress dialog (messages 2 and 3) shows and
 * hides, back on it asks to cancel and OK stops ffmpeg, and a run that ends while the app is in
 * the background posts a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LongFFmpegWorkTest {

    @Before
    public void setUp() {
        Support.setUp(true);
    }

    @Test
    public void backOnProgressDialogCancelsFfmpeg() throws Exception {
        // 40 s of 480x360 frames: rotating takes several seconds, so the cancel lands mid-run.
        File gif = Host.ffmpeg(Files.createTempDirectory("gif").toFile(), "long.gif",
                "testsrc=size=480x360:rate=10", "-t", "40");
        ArrayList<MediaStoreItem> items = Support.galleryGifs(gif);
        MainActivity main = Support.startMainWith(items);
        MediaStoreItem page = main.itemList.get(0);

        main.findViewById(R.id.itemRotate).performClick();
        // Both conditions must hold so that the back key lands on a job that is already running.
        Support.idleUntil(() -> main.m_ProcessDialog != null && main.isRunning);
        Dialog progress = main.m_ProcessDialog;
        assertTrue(progress.isShowing());

        // Back on the progress dialog opens a question instead of closing the dialog.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Support.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.popup_msg_processing_cancel), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Support.idleUntil(() -> main.m_ProcessDialog == null);
        // Config keeps the return code of the last ffmpeg run; the stopped run must have left 255.
        assertEquals(255, Config.getLastReturnCode());
        assertTrue(!progress.isShowing());
        // assertSame: the page object is untouched, so the cancelled run replaced nothing.
        assertSame(page, main.itemList.get(0));
    }

    /** A SimpleProgress gets the dialog and hears it shown and dismissed; a second start, then one end, closes it. */
    @Test
    public void simpleProgressShowsAndHides() {
        MainActivity main = Support.startMain();
        List<String> heard = new ArrayList<>();
        // Bound to MainActivity's own handler, so the dialog it shows is the activity's
        // m_ProcessDialog.
        CommonActivity.SimpleProgress progress = new CommonActivity.SimpleProgress(main.m_CommonHandler, "t", "m", true, false, null);
        progress.setDismissListener(dialog -> heard.add("dismissed"));
        // Both listeners append to the same list, so the order in which they fire can be checked.
        progress.show(dialog -> heard.add("shown"));
        Support.idle();
        assertTrue(progress.isShowing());
        assertSame(main.m_ProcessDialog, progress.getDialog());

        // A second progress starts while the first is up; the single hide that follows still
        // closes the shared dialog.
        new CommonActivity.SimpleProgress(main.m_CommonHandler, "t", "m", true, false, null).show(null);
        progress.hide();
        Support.idle();
        assertNull(main.m_ProcessDialog);
        // Shown once and dismissed once, in that order.
        assertEquals(Arrays.asList("shown", "dismissed"), heard);
    }

    /** Two batches at once: each hears its own finish, the short one while the long one still runs. */
    @Test
    public void eachBatchHearsItsOwnFinish() throws Exception {
        MainActivity main = Support.startMain();
        // The long batch's worker blocks on this latch until the test releases it.
        CountDownLatch release = new CountDownLatch(1);
        List<String> finished = new ArrayList<>();
        // Both batches are queued before either finishes, each with one empty-data request and its
        // own listener.
        WorkerUtil.doWork(main, Arrays.asList(WorkerUtil.getOneTimeWorkRequest(Data.EMPTY)), batch("long", release, finished));
        WorkerUtil.doWork(main, Arrays.asList(WorkerUtil.getOneTimeWorkRequest(Data.EMPTY)), batch("short", new CountDownLatch(0), finished));
        // The short batch reports its finish while the long one is still held.
        Support.idleUntil(() -> finished.contains("short"));
        release.countDown();
        Support.idleUntil(() -> finished.contains("long"));
    }

    private static WorkerUtil.WorkerListener batch(String name, CountDownLatch release, List<String> finished) {
        return new WorkerUtil.WorkerListener() {
            @Override
            public ListenableWorker.Result doWork(BaseWorker worker, boolean stopped) {
                try {
                    // Blocks the worker until released; a latch counted down to zero, as the short
                    // batch's is, returns at once.
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return ListenableWorker.Result.success();
            }

            @Override
            public void doResult(boolean success, WorkInfo workInfo) {
            }

            @Override
            public void doFinish() {
                // doFinish records which batch ended, so each batch's finish is seen separately.
                finished.add(name);
            }
        };
    }

    @Test
    public void runEndingInBackgroundPostsNotification() throws Exception {
        ArrayList<MediaStoreItem> items = Support.galleryGifs(Support.gif("small.gif", "300x200", 10));
        // Built directly rather than through startMainWith, so the page arrives as the picker's
        // result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Support.idle();
        // btnMulti starts the picker for a result, and the gallery items are returned as that
        // result.
        main.findViewById(R.id.btnMulti).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(MultiPhotoSelectorActivity.KEY_MULTI_IMAGES, items));
        Support.idle();

        main.findViewById(R.id.itemRotate).performClick();
        Support.idleUntil(() -> main.m_ProcessDialog != null);
        // Pausing and stopping after the run has started makes it end in the background.
        controller.pause().stop();
        File rotated = new File(main.getExternalFilesDir(null), "crop_0.gif");
        Support.idleUntil(() -> rotated.getPath().equals(main.itemList.get(0).getFilePath()) && main.m_ProcessDialog == null);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the finished run.
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getNotification(0);
        // Tapping the notification opens MainActivity.
        assertNotNull(notification.contentIntent);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Its text is the toast_msg_save_video string.
        assertEquals(main.getString(R.string.toast_msg_save_video),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
