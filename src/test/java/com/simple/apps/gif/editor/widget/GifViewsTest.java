/*
 * Robolectric tests of GifMovieView and GIFCropper, both showing a 200x100 GIF in a 400x400
 * layout. show() attaches a view and calls the measure, layout and surface callbacks by hand so
 * that the view has a size and a surface to draw on. The movie test loads the GIF from a path, a
 * content Uri, a MediaStoreItem and an open stream, then draws onto a Frame canvas that records
 * the scale, the draw position and the pixels, and compares frames over time and while paused. The
 * cropper test checks the crop box in image pixels after loading, after touch drags and after
 * setCropRect, and checks what its change listener reports.
 */
package com.simple.apps.gif.editor.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.simple.apps.gif.editor.Support;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.telterix.imagecropper.GIFCropper;
import com.telterix.imagecropper.cropbox.CropBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: GifMovieView plays a GIF from each kind of source; GIFCropper's crop box. */
@RunWith(RobolectricTestRunner.class)
public class GifViewsTest {
    private Activity activity;
    private File gif;

    @Before
    public void setUp() throws Exception {
        Support.setUp(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 200x100 GIF: twice as wide as tall, so in the square 400x400 view it is fitted by
        // width.
        gif = Support.gif("view.gif", "200x100", 10);
    }

    /** Adds the view at 400x400 and calls what the surface would (Robolectric never does). */
    private <T extends GifMovieView> T show(T view) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new ViewGroup.LayoutParams(400, 400));
        activity.setContentView(root);
        // Measured and laid out explicitly at exactly 400x400, since the test drives no real
        // layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // surfaceCreated comes before surfaceChanged, as a real surface would call them, with the
        // same 400x400 size.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 400, 400);
        return view;
    }

    @Test
    public void movieViewPlaysFromPathUriItemAndStream() throws Exception {
        MediaStoreItem item = Support.galleryGifs(gif).get(0);
        // Four kinds of source: a file path, a content Uri, a MediaStoreItem and an open stream.
        List<Object> sources = Arrays.asList(gif.getPath(), item.getUri(), item, new FileInputStream(gif));
        for (Object source : sources) {
            // A fresh view for each source, so no earlier movie carries over.
            GifMovieView view = show(new GifMovieView(activity));
            view.setMovie(activity, source);
            // Loading is asynchronous; once the movie is set, a further idle lets any work the
            // load posted run before drawing.
            Support.idleUntil(() -> view.getMovie() != null);
            Support.idle();
            assertEquals(200, view.getMovie().width());
            assertEquals(100, view.getMovie().height());
            // Fitted at scale 2 and centred: drawn at (0, 100) in view pixels, (0, 50) scaled.
            Frame frame = new Frame();
            view.draw(frame);
            // The source's string names the failing source when an assertion fails.
            assertEquals(source.toString(), 2f, frame.scale, 0f);
            assertEquals(0f, frame.x, 0f);
            assertEquals(50f, frame.y, 0f);
        }

        GifMovieView view = show(new GifMovieView(activity));
        view.setMovie(activity, gif.getPath());
        Support.idleUntil(() -> view.getMovie() != null);
        Frame first = new Frame();
        view.draw(first);
        // A second of looper time passes, so the next draw shows a later frame with different
        // pixels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Frame later = new Frame();
        view.draw(later);
        assertFalse(Arrays.equals(first.pixels, later.pixels));

        // While paused, two draws 500 ms apart give identical pixels.
        view.setPaused(true);
        Frame paused = new Frame();
        view.draw(paused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Frame stillPaused = new Frame();
        view.draw(stillPaused);
        assertArrayEquals(paused.pixels, stillPaused.pixels);
    }

    @Test
    public void cropperBoxFollowsTouchInImagePixels() {
        // show() accepts GIFCropper, so it is a GifMovieView and gets the same 400x400 setup.
        GIFCropper cropper = show(new GIFCropper(activity));
        List<Rect> heard = new ArrayList<>();
        // The listener records the crop rectangle on every change of the box.
        cropper.setOnCropBoxChangedListener(new GIFCropper.OnCropBoxChangedListener() {
            @Override
            public void onCropBoxChange(CropBox cropBox) {
                heard.add(cropper.getCropRect());
            }
        });
        List<Rect> loaded = new ArrayList<>();
        // The third argument runs once the GIF has loaded and records the box at that moment.
        cropper.setMovie(activity, gif.getPath(), () -> loaded.add(cropper.getCropRect()));
        // There is no crop box before the GIF has loaded.
        assertNull(cropper.getCropRect());
        Support.idleUntil(() -> loaded.size() == 1);
        // The listener heard exactly the one change that the load callback saw.
        assertEquals(heard, loaded);
        // A 200x100 GIF in 400x400: scale 2, top margin 100; the round box starts centred at
        // 100x100 view pixels, 50x50 image pixels. Rects hold x, y, width, height.
        assertEquals(2f, cropper.getScale(), 0f);
        // The centred 50x50 box: x = (200 - 50) / 2 = 75 and y = (100 - 50) / 2 = 25.
        assertEquals(new Rect(75, 25, 50, 50), cropper.getCropRect());

        // From view 200,200 to 260,220 is a move of 60,20 view pixels, which at scale 2 is 30,10
        // image pixels, taking the corner from 75,25 to 105,35.
        touch(cropper, 200, 200, 260, 220);
        assertEquals(new Rect(105, 35, 50, 50), cropper.getCropRect());
        assertEquals(cropper.getCropRect(), heard.get(heard.size() - 1));

        // Dragging the bottom-right corner past the GIF: the box stops at its bottom edge and
        // stays round.
        touch(cropper, 310, 270, 410, 400);
        assertEquals(new Rect(105, 35, 65, 65), cropper.getCropRect());

        // A 100x100 box at 150,50 has only 200 - 150 = 50 pixels across and 100 - 50 = 50 down, so
        // it shrinks to 50x50 and the listener hears the result.
        cropper.setCropRect(new Rect(150, 50, 100, 100));
        assertEquals(new Rect(150, 50, 50, 50), cropper.getCropRect());
        assertEquals(new Rect(150, 50, 50, 50), heard.get(heard.size() - 1));
    }

    private static void touch(View view, float x, float y, float toX, float toY) {
        // Down, move and up share one timestamp; only the positions matter.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A canvas that keeps the scale and the movie frame drawn on it. */
    private static class Frame extends Canvas {
        /**
         * Stays 1 when the view draws without scaling.
         */
        float scale = 1f;
        float x;
        float y;
        int[] pixels;

        Frame() {
            // The 400x400 bitmap gives the canvas real memory, so drawing goes through as usual.
            super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void scale(float sx, float sy) {
            // Only the x scale is kept, because the view scales both axes by the same amount.
            scale = sx;
            super.scale(sx, sy);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            x = left;
            y = top;
            // The drawn bitmap's pixels are copied at the moment of drawing, so frames taken at
            // different times can be compared.
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            super.drawBitmap(bitmap, left, top, paint);
        }
    }
}
