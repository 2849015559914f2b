/*
 * Robolectric tests that drive MainActivity's rotate and crop actions on one 300x200 gallery GIF
 * and check that the page in itemList is replaced while the gallery file stays. Each test clicks a
 * toolbar item, then idles the main looper until the background run's progress dialog has appeared
 * and gone, and inspects itemList, the size label and the files on disk. The crop test also builds
 * CropActivity from the intent MainActivity started and hands its result back by hand. typeSize
 * and drag stand in for the user: one fills the ratio spinner's typed-size dialog, the other drags
 * the crop window by a distance given in image pixels.
 */
package com.simple.apps.gif.editor.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;
import com.simple.apps.gif.editor.util.DisplayUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: rotating one page and cropping one page replace that page. */
@RunWith(RobolectricTestRunner.class)
public class PageRotateCropTest {
    /**
     * Gallery path of the single page, checked after each change to show the source file is left
     * in place.
     */
    private String originalPath;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Support.setUp(true);
        // The 300x200 size is what the later assertions rotate to 200x300 and crop within.
        ArrayList<MediaStoreItem> items = Support.galleryGifs(Support.gif("page.gif", "300x200", 10));
        originalPath = items.get(0).getFilePath();
        main = Support.startMainWith(items);
    }

    /** Job 8: a 300x200 page becomes 200x300; the gallery original stays, the temp copy goes. */
    @Test
    public void rotateReplacesPage() {
        // Taken before the rotate, so its file count afterwards shows what the run left behind.
        File filesDir = main.getExternalFilesDir(null);
        main.findViewById(R.id.itemRotate).performClick();
        // Waiting for the dialog to appear first matters: m_ProcessDialog is already null before
        // the run starts, so the next wait could otherwise pass at once.
        Support.idleUntil(() -> main.m_ProcessDialog != null);
        // The rotated output is written as crop_0.gif in the app's external files directory.
        File rotated = new File(filesDir, "crop_0.gif");
        Support.idleUntil(() -> rotated.getPath().equals(main.itemList.get(0).getFilePath()) && main.m_ProcessDialog == null);
        // Only one file may remain there, the rotated page; any temporary copy must already be
        // deleted.
        Support.idleUntil(() -> filesDir.list().length == 1);

        assertEquals(1, main.itemList.size());
        // Width and height swap: 300x200 becomes 200x300.
        assertEquals(new Point(200, 300), MediaStoreUtil.getImageSize(main, main.itemList.get(0)));
        // The size label writes the dimensions with an uppercase X.
        assertTrue(((TextView) main.findViewById(R.id.txtSize)).getText().toString().contains("200X300"));
        assertTrue(new File(originalPath).exists());
        // The gallery query still finds exactly one image, so the rotated output was not added to
        // it.
        assertEquals(1, MediaStoreUtil.getMediaStoreItems(main, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true).size());
        // In the foreground no notification is posted.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * Job 9: whole image, screen ratio, a typed size larger than the image (refused), a typed
     * 100x80 dragged to 10,20; accept returns a 100x80 GIF that replaces the page.
     */
    @Test
    public void cropReplacesPage() {
        main.findViewById(R.id.itemCrop).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code is checked by its literal value, because receiveResult later replays
        // this same intent and MainActivity matches the result by that code.
        assertEquals(4660, started.requestCode);
        assertEquals(CropActivity.class.getName(), started.intent.getComponent().getClassName());
        // CropActivity is given the gallery original, not a copy.
        assertEquals(originalPath, ((MediaStoreItem) started.intent.getParcelableExtra(CropActivity.EXTRA_CROP_ITEM)).getFilePath());

        // Robolectric does not launch started activities, so the crop screen is built here from
        // the captured intent.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started.intent).setup().get();
        // onResume sets the ratio spinner back to its first entry after 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView cropText = crop.findViewById(R.id.CropText);
        // The window starts as the whole image: origin 0,0 and the full 300x200.
        assertEquals("(X : 0, Y : 0, W : 300, H : 200)", cropText.getText().toString());

        Spinner ratio = crop.findViewById(R.id.spinner_ratio);
        // A width of 400 is wider than the 300 pixel image, so it is refused.
        typeSize(ratio, "400", "80");
        assertEquals(crop.getString(R.string.toast_msg_resolution_fail), ShadowToast.getTextOfLatestToast());
        // After the refusal the window is unchanged.
        assertEquals("(X : 0, Y : 0, W : 300, H : 200)", cropText.getText().toString());
        // A zero side is refused the same way.
        typeSize(ratio, "0", "80");
        // Each refusal shows its own toast, so two have been shown by now.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("(X : 0, Y : 0, W : 300, H : 200)", cropText.getText().toString());

        // Entry 1 is the screen ratio: the window keeps the full height of 200 and takes its width
        // from the screen's proportions.
        ratio.setSelection(1);
        Support.idle();
        Point screen = DisplayUtil.getScreenSize(crop);
        // Integer arithmetic as in the app; for a 480x800 screen, w = 200 * 480 / 800 = 120 and X
        // = (300 - 120) / 2 = 90.
        int w = 200 * screen.x / screen.y;
        assertEquals(String.format(Locale.US, "(X : %d, Y : 0, W : %d, H : 200)", (300 - w) / 2, w), cropText.getText().toString());

        typeSize(ratio, "100", "80");
        // A typed size is centred: X = (300 - 100) / 2 = 100 and Y = (200 - 80) / 2 = 60.
        assertEquals("(X : 100, Y : 60, W : 100, H : 80)", cropText.getText().toString());
        // The drag starts at the window's centre, 150,100, and moving it by -90,-40 takes its
        // corner from 100,60 to 10,20.
        drag(crop.findViewById(R.id.cropImageView), 150, 100, -90, -40);
        assertEquals("(X : 10, Y : 20, W : 100, H : 80)", cropText.getText().toString());

        // Accept writes the cropped GIF and finishes CropActivity with the result.
        shadowOf(crop).clickMenuItem(R.id.ic_action_accept);
        Support.idleUntil(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        MediaStoreItem cropped = result.getParcelableExtra(CropActivity.EXTRA_CROP_ITEM);
        assertEquals(new Point(100, 80), MediaStoreUtil.getImageSize(crop, cropped));

        // The result is delivered against the original started intent, so its request code matches
        // the crop request.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Replacing the page happens asynchronously, so the test waits for the label to change.
        Support.idleUntil(() -> ((TextView) main.findViewById(R.id.txtSize)).getText().toString().contains("100X80"));
        assertEquals(1, main.itemList.size());
        // The page now points at the file CropActivity returned.
        assertEquals(cropped.getFilePath(), main.itemList.get(0).getFilePath());
        assertTrue(new File(originalPath).exists());
    }

    /** Swiping on while the rotation runs: the page it started on is the one replaced. */
    @Test
    public void rotateReplacesThePageItStartedOn() throws Exception {
        // The gallery now holds both GIFs, so this activity has two pages, and the rotate starts
        // on page 0.
        MainActivity two = Support.startMainWith(Support.galleryGifs(Support.gif("second.gif", "200x100", 10)));
        String second = two.itemList.get(1).getFilePath();
        two.findViewById(R.id.itemRotate).performClick();
        ((ViewPager) two.findViewById(R.id.ViewPager)).setCurrentItem(1, false);
        // The run is waited on only after the pager has moved to page 1, so the swipe happens
        // while it is still in progress.
        Support.idleUntil(() -> two.m_ProcessDialog != null);
        Support.idleUntil(() -> two.m_ProcessDialog == null);
        // The output still lands on page 0, and page 1 keeps its own file.
        assertEquals(new File(two.getExternalFilesDir(null), "crop_0.gif").getPath(), two.itemList.get(0).getFilePath());
        assertEquals(second, two.itemList.get(1).getFilePath());
    }

    /** A crop after an effect: the pages show the originals with the cropped one, and menu save takes those. */
    @Test
    public void cropAfterAnEffectSavesTheCroppedPage() throws Exception {
        // A scale effect is applied through MainEffectsTest's helper before cropping.
        MainEffectsTest.select(main, R.id.spinner_scale, 5, 1);
        main.findViewById(R.id.itemCrop).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The crop result is built by hand rather than by running CropActivity; only its file path
        // is set.
        MediaStoreItem cropped = new MediaStoreItem();
        cropped.setFilePath(Support.gif("cropped.gif", "100x80", 10).getPath());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(CropActivity.EXTRA_CROP_ITEM, cropped));
        Support.idle();

        // Saving from the menu needs the confirmation accepted, and it ends with a single toast.
        shadowOf(main).clickMenuItem(R.id.menu_save);
        MainEffectsTest.confirm();
        Support.idleUntil(() -> ShadowToast.shownToastCount() == 1);
        // Only the cropped page's 100x80 size appears among the saved images.
        assertEquals(Arrays.asList("100x80"), MainOutputTest.sizes(MainOutputTest.saved("images", "Pictures")));
    }

    /** Picks "typed size" (going through the first entry to reselect it) and types w x h. */
    private static void typeSize(Spinner ratio, String width, String height) {
        // A Spinner fires no selection callback when the same position is selected again, so the
        // test moves to entry 0 first to make entry 2 open its dialog once more.
        if (ratio.getSelectedItemPosition() == 2) {
            ratio.setSelection(0);
            Support.idle();
        }
        ratio.setSelection(2);
        Support.idle();
        // Entry 2 opens this dialog for typing a width and height.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.editWidth)).setText(width);
        ((EditText) dialog.findViewById(R.id.editHeigh)).setText(height);
        // The looper is idled after the click so that a refusal toast or a window update has run
        // before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.idle();
    }

    /** Drags the crop window from image point (x, y) by (dx, dy) image pixels. */
    private static void drag(CropImageView view, int x, int y, int dx, int dy) {
        // The image is fitted into the view and centred, so one image pixel covers scale view
        // pixels; in a 600x600 view, scale = min(2, 3) = 2.
        float scale = Math.min(view.getWidth() / 300f, view.getHeight() / 200f);
        // Centring margin plus the scaled image offset. In that 600x600 view, point 150,100 maps
        // to 0 + 300 = 300 across and (600 - 400) / 2 + 200 = 300 down.
        float left = (view.getWidth() - 300 * scale) / 2 + x * scale;
        float top = (view.getHeight() - 200 * scale) / 2 + y * scale;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp; only the positions matter to the crop view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, left + dx * scale, top + dy * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, left + dx * scale, top + dy * scale, 0));
    }
}
