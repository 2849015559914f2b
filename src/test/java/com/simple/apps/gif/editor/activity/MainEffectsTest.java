/*
 * Drives MainActivity's effect spinners under Robolectric on GIFs that ffmpeg generates, then
 * checks each output file with the host's ffprobe and ffmpeg. Each test loads gallery items
 * through Support.startMainWith and picks a spinner position through select. That counts finished
 * WorkManager requests tagged with BaseWorker's class name, so the test blocks until the expected
 * number of FFmpeg runs have ended. Results are read from activity.tempList and sources from
 * activity.itemList. The static helpers also serve MainOutputTest, which imports them.
 */
package com.simple.apps.gif.editor.activity;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.Support;
import com.simple.apps.gif.editor.adapter.ViewPagerAdapter;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.worker.BaseWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: the effect spinners run FFmpeg on every item; btnSet and btnDelete. */
@RunWith(RobolectricTestRunner.class)
public class MainEffectsTest {

    @Before
    public void setUp() {
        Support.setUp(true);
    }

    @Test
    public void scaleRunsOnEveryItemAndThePagerShowsTheResults() throws Exception {
        MainActivity activity = Support.startMainWith(Support.galleryGifs(
                Support.gif("a.gif", "300x200", 10), Support.gif("b.gif", "200x100", 10)));

        // Two runs, one per item; each result should be its source halved, 300x200 to 150x100 and
        // 200x100 to 100x50.
        select(activity, R.id.spinner_scale, 5, 2); // 50%

        assertEquals(2, activity.tempList.size());
        for (int i = 0; i < 2; i++) {
            // Source sizes are probed rather than assumed; integer division halves them, e.g. 300
            // / 2 = 150.
            int[] source = probe(activity.itemList.get(i).getFilePath());
            assertEquals(source[0] / 2 + "x" + source[1] / 2, size(activity.tempList.get(i)));
        }
        ViewPager pager = activity.findViewById(R.id.ViewPager);
        // assertSame checks identity: the pager's adapter must hold the very list the effect
        // filled.
        assertSame(activity.tempList, ((ViewPagerAdapter) pager.getAdapter()).getItems());
        // pageTexts keeps only the upper-case "WxH" part of each label; comparing as sets ignores
        // the order of the pager's children.
        assertEquals(new HashSet<>(Arrays.asList("150X100", "100X50")), new HashSet<>(pageTexts(pager)));
        assertNull(activity.m_ProcessDialog);
    }

    /** Every quality keeps the chosen scale (even sides); quality alone runs nothing; a quarter turn scales the height. */
    @Test
    public void eachQualityWithAScaleGivesTheScaledSize() throws Exception {
        MainActivity activity = Support.startMainWith(Support.galleryGifs(Support.gif("a.gif", "350x250", 10)));

        // Quality with no scale chosen starts no run (runs 0), so no result list exists yet.
        select(activity, R.id.spinner_quality, 1, 0);
        assertNull(activity.tempList);

        // 250 * 0.9 = 225 also rounds down to the even 224.
        select(activity, R.id.spinner_scale, 1, 1); // 90%: 315 rounds down to 314
        assertEquals("314x224", size(activity.tempList.get(0)));
        for (int quality = 2; quality <= 4; quality++) {
            // The previous result is deleted first, so the size check can only pass on a file this
            // run wrote.
            new File(activity.tempList.get(0).getFilePath()).delete();
            select(activity, R.id.spinner_quality, quality, 1);
            assertEquals("quality " + quality, "314x224", size(activity.tempList.get(0)));
        }
        // A quarter turn swaps the sides: 314x224 becomes 224x314.
        select(activity, R.id.spinner_rotate, 1, 1); // 90 degrees: 90% of the height 250
        assertEquals("224x314", size(activity.tempList.get(0)));
    }

    /** setpts halves or doubles the length; reverse plays the last frame first. */
    @Test
    public void speedAndReverse() throws Exception {
        // Red for 1 s, then blue for 1 s, at 10 frames a second: a 2 s clip whose halves are told
        // apart by colour.
        File redThenBlue = host.Host.ffmpeg(java.nio.file.Files.createTempDirectory("gif").toFile(), "rb.gif",
                "color=c=red:s=300x200:r=10:d=1[r];color=c=blue:s=300x200:r=10:d=1[b];[r][b]concat");
        MainActivity activity = Support.startMainWith(Support.galleryGifs(redThenBlue));

        select(activity, R.id.spinner_speed, 1, 1); // slowest
        // The 0.3 s tolerance absorbs frame timing; the slowest speed doubles 2 s to 4 s.
        assertEquals(4.0, duration(activity.tempList.get(0)), 0.3);
        select(activity, R.id.spinner_speed, 4, 1); // fastest
        assertEquals(1.0, duration(activity.tempList.get(0)), 0.3);
        select(activity, R.id.spinner_speed, 5, 1); // reverse
        // Reverse keeps the 2 s length; only the frame order changes.
        assertEquals(2.0, duration(activity.tempList.get(0)), 0.3);
        int[] rgb = firstPixel(activity.tempList.get(0).getFilePath());
        // High blue and low red in the first frame means the clip's second half now plays first.
        assertTrue(Arrays.toString(rgb), rgb[2] > 200 && rgb[0] < 50);
    }

    /** An empty width puts the spinner back and runs nothing; a typed width is used as the width. */
    @Test
    public void customWidth() throws Exception {
        MainActivity activity = Support.startMainWith(Support.galleryGifs(Support.gif("a.gif", "300x200", 10)));
        Spinner scale = activity.findViewById(R.id.spinner_scale);

        // Position 10 opens a dialog instead of running FFmpeg, so runs is 0.
        select(activity, R.id.spinner_scale, 10, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirmed with the text field still empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals(0, scale.getSelectedItemPosition());
        assertNull(activity.tempList);

        select(activity, R.id.spinner_scale, 10, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtEdit)).setText("120");
        // The confirm runs inside run, so the wait covers the FFmpeg run the confirm starts; the
        // spinner then keeps position 10.
        run(1, MainEffectsTest::confirm);
        assertEquals(10, scale.getSelectedItemPosition());
        // Only the width is checked; the height is left to the app.
        assertEquals(120, probe(activity.tempList.get(0).getFilePath())[0]);
    }

    /** btnSet: a new effect starts from the results; btnDelete empties the screen. */
    @Test
    public void setMakesResultsTheOriginalsAndDeleteClears() throws Exception {
        MainActivity activity = Support.startMainWith(Support.galleryGifs(Support.gif("a.gif", "300x200", 10)));
        select(activity, R.id.spinner_scale, 5, 1);

        activity.findViewById(R.id.btnSet).performClick();
        confirm();
        // The copy back runs off the main thread; the loop ends once items no longer carry a
        // media-store uri and the scale spinner is back at 0.
        Support.idleUntil(() -> activity.itemList.get(0).getUri() == null && ((Spinner) activity.findViewById(R.id.spinner_scale)).getSelectedItemPosition() == 0);
        Support.idle();
        assertEquals("150x100", size(activity.itemList.get(0)));

        select(activity, R.id.spinner_scale, 5, 1);
        // Half of 150x100 is 75x50; 75 rounds down to the even 74.
        assertEquals("74x50", size(activity.tempList.get(0)));

        activity.findViewById(R.id.btnDelete).performClick();
        confirm();
        Support.idle();
        assertNull(activity.itemList);
        assertNull(activity.tempList);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.ViewPager)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.itemLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svInfo).getVisibility());
    }

    // ---- helpers ----

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Picks a spinner position and waits for the FFmpeg runs it starts. */
    static void select(MainActivity activity, int spinnerId, int position, int runs) throws Exception {
        // Idling inside the action lets the selection listener fire before run starts waiting.
        run(runs, () -> {
            ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
            Support.idle();
        });
    }

    /** Does the action, then waits until `runs` more FFmpeg work requests have ended and the main looper has taken their results. */
    static void run(int runs, Runnable action) throws Exception {
        // The count is taken before the action, so runs finished by earlier steps do not count
        // toward this one.
        int before = finishedWork();
        action.run();
        Support.idleUntil(() -> finishedWork() >= before + runs);
        // One more second of looper time lets result callbacks posted after the work ends reach
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Equality, not at least: one run too many fails the test.
        assertEquals(before + runs, finishedWork());
    }

    static int finishedWork() {
        try {
            int count = 0;
            // get blocks on the future; isFinished is true for succeeded, failed and cancelled
            // work, so a failed FFmpeg run still counts.
            for (WorkInfo info : WorkManager.getInstance(Support.app()).getWorkInfosByTag(BaseWorker.class.getName()).get()) {
                count += info.getState().isFinished() ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static List<String> pageTexts(ViewPager pager) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The regex keeps the "WxH" between " / " separators; a label without that shape is
            // kept whole.
            texts.add(String.valueOf(((TextView) pager.getChildAt(i).findViewById(R.id.txtSize)).getText()).replaceAll(".* / (\\d+X\\d+) / .*", "$1"));
        }
        return texts;
    }

    static String size(MediaStoreItem item) throws Exception {
        int[] wh = probe(item.getFilePath());
        return wh[0] + "x" + wh[1];
    }

    static int[] probe(String path) throws Exception {
        // With csv=p=0 ffprobe prints "width,height" on one line; an empty reply makes parseInt
        // throw.
        String[] parts = ffprobe(path, "stream=width,height").split(",");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    static double duration(MediaStoreItem item) throws Exception {
        return Double.parseDouble(ffprobe(item.getFilePath(), "format=duration"));
    }

    static String ffprobe(String path, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", entries, "-of", "csv=p=0", path).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Only the first line is read, before waitFor.
            String line = reader.readLine();
            process.waitFor();
            return line == null ? "" : line.trim();
        }
    }

    static int[] firstPixel(String path) throws Exception {
        // scale=1:1 shrinks the first frame to one pixel, and rgb24 rawvideo on stdout gives
        // exactly three bytes.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1",
                "-vf", "scale=1:1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = process.getInputStream().readAllBytes();
        process.waitFor();
        // & 255 turns Java's signed bytes into 0 to 255.
        return new int[]{rgb[0] & 255, rgb[1] & 255, rgb[2] & 255};
    }
}
