/*
 * Exercises the photo and video selectors that MainActivity opens for a result: filtering the grid
 * to GIFs, returning the checked items to the main pager, merging and resizing into new GIFs,
 * sharing, and discarding with a fallback for refused deletes. Media files are written with the
 * host's ffmpeg and registered in the media store, and the output GIFs are measured with ffprobe
 * so the tests can compare real sizes and frame counts. startPhotoSelector, grid and check drive
 * the UI; resizeDialog and typeSize walk the resize dialogs; newGif waits for the gallery work to
 * finish before returning its file.
 */
package com.simple.apps.gif.editor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;
import com.simple.apps.gif.editor.util.FFmpegUtil;
import com.simple.apps.gif.editor.util.FileUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import host.Host;
import host.StandInMediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 11 and 12: the photo and video selectors, their grid, accept, merge/resize, share and discard. */
@RunWith(RobolectricTestRunner.class)
public class MediaSelectorTest {

    /** The device refusing deletes from another app's media until the user grants folder access. */
    public static class RefusingMediaProvider extends StandInMediaProvider {
        /**
         * Static so a test can switch refusal on and off without holding the provider instance
         * that Robolectric registers; a test that sets it must clear it again.
         */
        static boolean refuse;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (refuse) {
                // A SecurityException here is what the selector catches as a refused delete, and
                // it leads to the folder-access request.
                throw new SecurityException("not the owner of " + uri);
            }
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Before
    public void setUp() {
        // Every test starts from the same setup with the flag true, so no consent dialog
        // interrupts the flows below.
        Support.setUp(true);
    }

    @Test
    public void pickGifsShowsTheCheckedOnesOnTheMainScreen() throws Exception {
        File png = Host.ffmpeg(Files.createTempDirectory("png").toFile(), "still.png", "testsrc=size=64x64", "-frames:v", "1");
        // A PNG is also put in the image store, so a grid of only two cells shows that non-GIF
        // images are left out.
        Host.addMedia(Support.app(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, png, "image/png", "Pictures/");
        ArrayList<MediaStoreItem> gifs = Support.galleryGifs(Support.gif("a.gif", "300x200", 10), Support.gif("b.gif", "160x120", 10));
        MainActivity main = Support.startMain();
        main.findViewById(R.id.btnMulti).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The photo selector is opened for a result with request code 99, and its intent is reused
        // below to build the selector directly.
        assertEquals(99, started.requestCode);

        // Accept with nothing checked just closes, with no result.
        MultiPhotoSelectorActivity empty = Robolectric.buildActivity(MultiPhotoSelectorActivity.class, started.intent).setup().get();
        // Accepting with nothing checked finishes at once, leaving the result at RESULT_CANCELED.
        empty.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_accept));
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        // Only the GIFs are listed, each cell with its size; check the second (a.gif, listed newest first).
        MultiPhotoSelectorActivity selector = Robolectric.buildActivity(MultiPhotoSelectorActivity.class, started.intent).setup().get();
        GridView grid = grid(selector);
        assertEquals(2, grid.getChildCount());
        assertEquals(FileUtil.getReadableFileSize(gifs.get(1).getFileSize()), ((TextView) grid.getChildAt(1).findViewById(R.id.txt)).getText().toString());
        check(grid, 1);
        selector.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_accept));
        // Accept shows a choice dialog; its positive button returns the checked items under
        // KEY_MULTI_IMAGES and finishes with RESULT_OK.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        ArrayList<MediaStoreItem> chosen = result.getParcelableArrayListExtra(MultiPhotoSelectorActivity.KEY_MULTI_IMAGES);
        assertEquals(1, chosen.size());
        assertEquals(gifs.get(1).getUri(), chosen.get(0).getUri());

        // Feeding the selector's result back into MainActivity adds one page to the pager for the
        // one chosen GIF.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        Support.idle();
        ViewPager pager = main.findViewById(R.id.ViewPager);
        assertEquals(1, pager.getAdapter().getCount());
        // Measures the pager at a 320x470 screen so that its first page view exists and its labels
        // can be read.
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        TextView size = pager.getChildAt(0).findViewById(R.id.txtSize);
        // The label joins readable file size, width "X" height and format; for a.gif that gives
        // size / 300X200 / GIF.
        assertEquals(FileUtil.getReadableFileSize(gifs.get(1).getFileSize()) + " / 300X200 / GIF", size.getText().toString());
        // Probed through its content uri too, the fallback when its path cannot be read.
        assertEquals(300, FFmpegUtil.getVideoStreamInformation(FFmpegUtil.getMediaInformation(main, chosen.get(0).getUri())).getWidth().intValue());

        // The page shows the GIF itself, all 20 frames, as Glide decodes it from the media store.
        ImageView page = pager.getChildAt(0).findViewById(R.id.GifImageView);
        // Glide decodes off the main thread, so the loop alternates sleeping and idling for up to
        // five seconds until a GifDrawable appears; the assertion after it reports a timeout.
        for (long end = System.currentTimeMillis() + 5000; !(page.getDrawable() instanceof GifDrawable) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Support.idle();
        }
        assertTrue("no GIF on the page", page.getDrawable() instanceof GifDrawable);
        GifDrawable shown = (GifDrawable) page.getDrawable();
        assertEquals(20, shown.getFrameCount());
        // For a 300x200 source, width times 2 equals height times 3 at any scale, so this checks
        // the ratio without fixing a size.
        assertEquals("fitted to the page in the GIF's 3:2", shown.getIntrinsicWidth() * 2, shown.getIntrinsicHeight() * 3);
    }

    @Test
    public void mergeMakesOneGifOfAllTheCheckedOnes() throws Exception {
        Support.galleryGifs(Support.gif("a.gif", "300x200", 10), Support.gif("b.gif", "160x240", 10));
        MultiPhotoSelectorActivity selector = startPhotoSelector();
        check(grid(selector), 0);
        check(grid(selector), 1);
        selector.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_accept));
        AlertDialog work = latestDialog();
        // The neutral button of the accept dialog is labelled merge here, and pressing it starts
        // the merge of every checked cell.
        assertEquals(selector.getString(R.string.btn_name_merge), work.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        work.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Support.idle();

        // The largest width and height of the two, both clips one after the other.
        assertEquals("300,240,40", probe(newGif(selector, 3)));
    }

    @Test
    public void resizeRunsOnlyForAPositiveSizeOrTheScreenSize() throws Exception {
        Support.galleryGifs(Support.gif("a.gif", "300x200", 10));
        MultiPhotoSelectorActivity selector = startPhotoSelector();

        // An empty or a zero size runs nothing.
        typeSize(selector, "", "100");
        settle(selector);
        typeSize(selector, "0", "100");
        settle(selector);
        assertEquals(1, grid(selector).getChildCount());

        typeSize(selector, "150", "100");
        // A typed 150x100 is used exactly and keeps all 20 frames; the grid goes from 1 to 2
        // items.
        assertEquals("150,100,20", probe(newGif(selector, 2)));

        // The screen's ratio (320x470 here) at the largest size inside the image.
        resizeDialog(selector).getListView().performItemClick(null, 0, 0);
        File screen = newGif(selector, 3);
        assertEquals("136,200,20", probe(screen));
    }

    @Test
    public void videoSelectorListsSharesAndDiscardsVideos() throws Exception {
        File clip = Host.ffmpeg(Files.createTempDirectory("video").toFile(), "clip.mp4", "testsrc2=size=320x240:rate=25", "-pix_fmt", "yuv420p");
        // A real MP4 is written under Movies, and the one GIF added next lets the end check show
        // that discarding a video leaves the image store alone.
        Uri video = Host.addMedia(Support.app(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4", "Movies/");
        Support.galleryGifs(Support.gif("a.gif", "300x200", 10));
        MainActivity main = Support.startMain();
        main.findViewById(R.id.btnVideo).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        MultiVideoSelectorActivity selector = Robolectric.buildActivity(MultiVideoSelectorActivity.class, started).setup().get();
        Support.idle();
        // The video selector hides the accept item, so its only actions here are share and
        // discard.
        assertFalse(selector.getMenu().findItem(R.id.ic_action_accept).isVisible());
        GridView grid = grid(selector);
        assertEquals(1, grid.getChildCount());
        check(grid, 0);

        selector.onOptionsItemSelected(new RoboMenuItem(R.id.menu_file_share));
        // The started intent is a chooser; the actual send intent is wrapped in its EXTRA_INTENT.
        Intent send = shadowOf(selector).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The path is read before discard, since the checked list no longer holds the item
        // afterwards.
        String path = selector.chckList.get(0).getFilePath();
        selector.onOptionsItemSelected(new RoboMenuItem(R.id.menu_discard));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals(0, grid(selector).getChildCount());
        assertFalse(new File(path).exists());
        assertEquals(1, MediaStoreUtil.getMediaStoreItems(Support.app(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true).size());
    }

    @Test
    public void refusedDiscardAsksForFolderAccessThenDiscards() throws Exception {
        // Registering under MediaStore.AUTHORITY routes every media store call in this test
        // through the refusing provider.
        Robolectric.setupContentProvider(RefusingMediaProvider.class, MediaStore.AUTHORITY);
        ArrayList<MediaStoreItem> gifs = Support.galleryGifs(Support.gif("a.gif", "300x200", 10), Support.gif("b.gif", "160x120", 10));
        MultiPhotoSelectorActivity selector = startPhotoSelector();
        check(grid(selector), 0);
        check(grid(selector), 1);

        selector.onOptionsItemSelected(new RoboMenuItem(R.id.menu_file_share));
        Intent send = shadowOf(selector).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Two checked items are sent with ACTION_SEND_MULTIPLE, their uris in the order of the
        // checked list.
        assertEquals(Arrays.asList(gifs.get(0).getUri(), gifs.get(1).getUri()), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        RefusingMediaProvider.refuse = true;
        selector.onOptionsItemSelected(new RoboMenuItem(R.id.menu_discard));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        ShadowActivity.IntentForResult access = shadowOf(selector).getNextStartedActivityForResult();
        // A refused delete makes the selector ask for a document tree with request code 113 and
        // leaves both cells in the grid.
        assertEquals(113, access.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, access.intent.getAction());
        assertEquals(2, grid(selector).getChildCount());

        RefusingMediaProvider.refuse = false;
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures");
        // Returning the tree uri stores it under "treeUri" and shows the discard confirmation
        // again, and this time the provider allows the delete.
        shadowOf(selector).receiveResult(access.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), selector.loadString("treeUri"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals(0, grid(selector).getChildCount());
        assertFalse(new File(gifs.get(0).getFilePath()).exists());
    }

    /**
     * Opens the photo selector the way the main screen does, through the btnMulti intent, then
     * idles so the grid's items are loaded.
     */
    private static MultiPhotoSelectorActivity startPhotoSelector() {
        MainActivity main = Support.startMain();
        main.findViewById(R.id.btnMulti).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        MultiPhotoSelectorActivity selector = Robolectric.buildActivity(MultiPhotoSelectorActivity.class, started).setup().get();
        Support.idle();
        return selector;
    }

    private static GridView grid(Activity activity) {
        GridView grid = activity.findViewById(R.id.gridView);
        // Robolectric does not lay out a GridView by itself; populateItems creates the child views
        // so cells can be read and clicked.
        shadowOf(grid).populateItems();
        return grid;
    }

    private static void check(GridView grid, int position) {
        CheckBox box = grid.getChildAt(position).findViewById(R.id.chk);
        // Clicking only when unchecked keeps the call idempotent, because a second click would
        // uncheck the cell.
        if (!box.isChecked()) {
            box.performClick();
        }
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Checks the first cell, accepts and picks resize: the dialog offering screen size or a typed size. */
    private static AlertDialog resizeDialog(MultiPhotoSelectorActivity selector) {
        // Checks the cell at position getChildCount() - 1; with the single item these tests list,
        // that is the only cell.
        check(grid(selector), grid(selector).getChildCount() - 1);
        selector.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_accept));
        AlertDialog work = latestDialog();
        assertEquals(selector.getString(R.string.btn_name_resize), work.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        work.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Support.idle();
        return latestDialog();
    }

    private static void typeSize(MultiPhotoSelectorActivity selector, String width, String height) {
        // Item 1 of the resize list opens the dialog for a typed width and height; the positive
        // button starts the resize when the size passes its check.
        resizeDialog(selector).getListView().performItemClick(null, 1, 1);
        AlertDialog input = latestDialog();
        ((EditText) input.findViewById(R.id.editWidth)).setText(width);
        ((EditText) input.findViewById(R.id.editHeigh)).setText(height);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
    }

    /** Runs the main looper for a second and checks that no work started (no progress dialog). */
    private static void settle(CommonActivity activity) {
        // Wall-clock time is used, so the looper keeps running for a real second and any work the
        // click posted has a chance to begin.
        long end = System.currentTimeMillis() + 1000;
        Support.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(activity.m_ProcessDialog);
    }

    /** Waits until the grid lists count items and returns the new GIF the work put into the gallery. */
    private static File newGif(MultiPhotoSelectorActivity selector, int count) {
        // The work is done when the grid has reached count items and the progress dialog has been
        // cleared; the check list's first entry is then taken as the new GIF.
        Support.idleUntil(() -> grid(selector).getChildCount() == count && selector.m_ProcessDialog == null);
        MediaStoreItem item = selector.chckList.get(0);
        // New GIFs are saved under Pictures/SimpleEditor/ with the GIF mime type; the path is
        // repeated as the failure message.
        assertTrue(item.getFilePath(), item.getFilePath().contains("/Pictures/SimpleEditor/"));
        assertEquals("image/gif", item.getMimeType());
        return new File(item.getFilePath());
    }

    /** "width,height,frames" of the file's video stream, from Debian's ffprobe. */
    private static String probe(File file) throws Exception {
        // -count_frames decodes the whole stream so nb_read_frames is an actual count, and csv=p=0
        // prints only the values, as "300,240,40".
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
                "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", file.getAbsolutePath()).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // The line is read before waitFor so that the process cannot block on a full output
            // pipe; a file ffprobe cannot read gives an empty string.
            String line = reader.readLine();
            process.waitFor();
            return line == null ? "" : line.trim();
        }
    }
}
