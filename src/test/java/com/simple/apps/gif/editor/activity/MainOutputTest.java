/*
 * Checks what MainActivity does with its items once they exist: saving results to the media store,
 * the share choosers, and conversion to MP4, plus an FFmpeg run on an unreadable GIF. Items come
 * from generated GIFs, and waiting, confirming and probing reuse MainEffectsTest's helpers. Saved
 * files are found by querying the media store for finished rows under <folder>/SimpleEditor and
 * then probed for their size. Toast counts show when background saves have ended.
 */
package com.simple.apps.gif.editor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.simple.apps.gif.editor.activity.MainEffectsTest.confirm;
import static com.simple.apps.gif.editor.activity.MainEffectsTest.ffprobe;
import static com.simple.apps.gif.editor.activity.MainEffectsTest.probe;
import static com.simple.apps.gif.editor.activity.MainEffectsTest.run;
import static com.simple.apps.gif.editor.activity.MainEffectsTest.select;
import static com.simple.apps.gif.editor.activity.MainEffectsTest.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 10: save to the gallery, share, convert to MP4; and an FFmpeg failure. */
@RunWith(RobolectricTestRunner.class)
public class MainOutputTest {

    @Before
    public void setUp() {
        Support.setUp(true);
    }

    /** Menu save inserts every result, a page's save button its own, each with a toast; file share then sends the results too. */
    @Test
    public void saveAndShareTakeTheResults() throws Exception {
        MainActivity activity = Support.startMainWith(Support.galleryGifs(
                Support.gif("a.gif", "300x200", 10), Support.gif("b.gif", "200x100", 10)));
        // Both items halved: 150x100 and 100x50.
        select(activity, R.id.spinner_scale, 5, 2);

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        confirm();
        // Two toasts, one per saved result, mark that the menu save has finished.
        Support.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Saved to the gallery.", ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<>(Arrays.asList("150x100", "100x50")), new HashSet<>(sizes(saved("images", "Pictures"))));

        // findViewById returns the first match in the view tree, so this is a single page's save
        // button.
        activity.findViewById(R.id.itemSave).performClick();
        confirm();
        Support.idleUntil(() -> ShadowToast.shownToastCount() == 3);
        List<String> sizes = sizes(saved("images", "Pictures"));
        assertEquals(3, sizes.size());
        // Removing the two earlier sizes leaves the third row, which must be the first result's
        // size.
        assertTrue(sizes.remove("150x100") && sizes.remove("100x50"));
        assertEquals(size(activity.tempList.get(0)), sizes.get(0));

        // Clearing earlier started activities makes shared read the chooser this click starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        ArrayList<Uri> uris = shared(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("com.simple.apps.gif.editor.provider", uri.getAuthority());
            // After an effect, file share sends the results through the app's file provider, as
            // files named temp_.
            assertTrue(uri.getPath(), uri.getLastPathSegment().startsWith("temp_"));
        }
    }

    /** File share sends every item, a page's share button its item, menu share the app's link as text. */
    @Test
    public void shareStartsChoosers() throws Exception {
        MainActivity activity = Support.startMainWith(Support.galleryGifs(
                Support.gif("a.gif", "300x200", 10), Support.gif("b.gif", "200x100", 10)));
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        // No effect has run, so file share sends the items' own uris, in list order.
        assertEquals(Arrays.asList(activity.itemList.get(0).getUri(), activity.itemList.get(1).getUri()),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.itemShare).performClick();
        send = shared(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.itemList.get(0).getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Menu share sends text rather than a file.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        send = shared(activity);
        assertEquals("text/plain", send.getType());
        assertEquals("[Simple GIF Editor]\nhttps://play.google.com/store/apps/details?id=com.simple.apps.gif.editor",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Each item becomes an H.264 MP4 of its size in the video collection, with one toast at the end. */
    @Test
    public void convertToMp4() throws Exception {
        MainActivity activity = Support.startMainWith(Support.galleryGifs(
                Support.gif("a.gif", "300x200", 10), Support.gif("b.gif", "200x100", 10)));

        activity.findViewById(R.id.btnMovie).performClick();
        // One confirm starts two MP4 runs, one per item; the gallery rows are written after the
        // runs end, hence the second wait.
        run(2, MainEffectsTest::confirm);
        Support.idleUntil(() -> saved("video", "DCIM").size() == 2);

        // A single toast covers both videos.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Video saved.", ShadowToast.getTextOfLatestToast());
        List<String> videos = saved("video", "DCIM");
        assertEquals(new HashSet<>(Arrays.asList("300x200", "200x100")), new HashSet<>(sizes(videos)));
        for (String video : videos) {
            assertEquals("h264", ffprobe(video, "stream=codec_name"));
        }
    }

    /** A GIF FFmpeg cannot read: the effect ends with an empty result page, the MP4 with the failure toast. */
    @Test
    public void ffmpegFailureOnACorruptGif() throws Exception {
        File corrupt = new File(Files.createTempDirectory("gif").toFile(), "bad.gif");
        // The GIF89a header alone, followed by bytes that are not image data.
        Files.write(corrupt.toPath(), "GIF89a not really".getBytes());
        MainActivity activity = Support.startMainWith(Support.galleryGifs(corrupt));

        // runs is still 1, since a failed run counts as finished.
        select(activity, R.id.spinner_scale, 5, 1);
        // The failed run leaves an empty result file.
        assertEquals(0, new File(activity.tempList.get(0).getFilePath()).length());
        assertEquals(View.GONE, activity.findViewById(R.id.ViewPager).findViewById(R.id.txtSize).getVisibility());
        assertEquals(null, activity.m_ProcessDialog);
        // Both the progress dialog and the running flag are cleared after a failure.
        assertFalse(activity.isRunning);

        activity.findViewById(R.id.btnMovie).performClick();
        run(1, MainEffectsTest::confirm);
        assertEquals("Could not make the video.", ShadowToast.getTextOfLatestToast());
        // The failed conversion writes no video row.
        assertEquals(0, saved("video", "DCIM").size());
    }

    // ---- helpers ----

    /** The chooser's target intent, from the next started activity. */
    static Intent shared(MainActivity activity) {
        // Each call takes the next started activity, so consecutive calls see consecutive
        // launches.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Paths of the media store's finished rows that the app saved under <folder>/SimpleEditor. */
    static List<String> saved(String collection, String folder) {
        // Any collection other than "video" queries the images collection.
        Uri uri = "video".equals(collection) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<String> paths = new ArrayList<>();
        // IS_PENDING = 0 leaves out rows still being written; DATA holds each row's file path.
        try (Cursor cursor = Support.app().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.IS_PENDING + " = 0 AND " + MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[]{"%/" + folder + "/SimpleEditor/%"}, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    static List<String> sizes(List<String> paths) throws Exception {
        List<String> sizes = new ArrayList<>();
        for (String path : paths) {
            int[] wh = probe(path);
            sizes.add(wh[0] + "x" + wh[1]);
        }
        return sizes;
    }
}
