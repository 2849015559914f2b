/*
 * Plays an animated Movie inside a SurfaceView. The Movie can come from a raw resource, a path, a
 * Uri, a MediaStoreItem or a stream, and it is drawn through onDraw. Every setMovie path ends in
 * the private setMovie(Movie), which stores the movie and, after layout, fits and centres it by
 * computing mScale, mLeft and mTop. onDraw draws the frame at mCurrentAnimationTime. While
 * unpaused, onDraw derives that time from the uptime clock relative to mMovieStart and requests
 * another frame as long as mVisible holds, so the visibility and screen callbacks start and stop
 * the loop.
 */
package com.simple.apps.gif.editor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;

import java.io.IOException;
import java.io.InputStream;

public class GifMovieView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Loop length in milliseconds used when the Movie reports a duration of zero, so the modulo in
     * updateAnimationTime always has a nonzero divisor.
     */
    private static final int DEFAULT_MOVIEW_DURATION = 100;

    private int mMovieResourceId;
    private Movie mMovie;
    /**
     * Set by the asynchronous setMovie to the activity it was given.
     */
    public Activity mActivity;

    /**
     * Uptime in milliseconds that counts as frame zero; 0 means not started, and
     * updateAnimationTime then anchors it at the current time.
     */
    private long mMovieStart;
    /**
     * Position in the movie in milliseconds, written by updateAnimationTime and seekTo and read by
     * drawMovieFrame.
     */
    private int mCurrentAnimationTime = 0;

    /**
     * Offset of the scaled movie in view pixels, divided by mScale before drawing on the scaled
     * canvas.
     */
    private float mLeft;
    private float mTop;
    private float mScale;
    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;

    /**
     * Read by onDraw on each frame; while true the same frame is redrawn and no further frame is
     * requested.
     */
    private volatile boolean mPaused = false;
    /**
     * Gates invalidateView, so new frames are requested only while this is true.
     */
    private boolean mVisible = true;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
    }

    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Reads the gif resource and the paused flag from XML, with Widget_GifMoviewView as the
        // default style; -1 marks that no gif was given.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifMoviewView, defStyle, R.style.Widget_GifMoviewView);
        mMovieResourceId = array.getResourceId(R.styleable.GifMoviewView_gif, -1);
        mPaused = array.getBoolean(R.styleable.GifMoviewView_paused, false);
        array.recycle();
        if (mMovieResourceId != -1) {
            setMovie(mMovieResourceId);
        }
        // The callback lets surfaceCreated switch drawing on, since a SurfaceView skips onDraw by
        // default.
        getHolder().addCallback(this);
    }

    /**
     * Decodes a raw resource synchronously on the calling thread, and try-with-resources closes
     * the stream after decoding; an IOException is printed, not rethrown.
     */
    public void setMovie(int movieResourceId) {
        mMovieResourceId = movieResourceId;
        try (InputStream inputStream = getResources().openRawResource(mMovieResourceId)) {
            setMovie(Movie.decodeStream(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public <T> void setMovie(Activity activity, T t) {
        setMovie(activity, t, null);
    }

    /**
     * Opens the source on a new thread and then decodes and applies it on the UI thread. A String,
     * Uri or MediaStoreItem is opened through MediaStoreUtil and an InputStream is used as given;
     * any other type, or a null activity, loads nothing. The listener's finish runs on the
     * background thread right after the decode is posted, and it runs even when opening threw.
     */
    public <T> void setMovie(Activity activity, T t, OnLoadListener onLoadListener) {
        mActivity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity != null) {
                        InputStream inputStream = null;

                        if (t instanceof String) {
                            final String path = (String) t;
                            inputStream = MediaStoreUtil.getInputStream(activity, path);
                        }

                        if (t instanceof Uri) {
                            final Uri uri = (Uri) t;
                            inputStream = MediaStoreUtil.getInputStream(activity, uri);
                        }

                        if (t instanceof MediaStoreItem) {
                            final MediaStoreItem item = (MediaStoreItem) t;
                            inputStream = MediaStoreUtil.getInputStream(activity, item);
                        }

                        if (t instanceof InputStream) {
                            inputStream = (InputStream) t;
                        }

                        if (inputStream != null) {
                            // Copied into an effectively final local so the UI-thread Runnable can
                            // capture it.
                            final InputStream finalInputStream = inputStream;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setMovie(Movie.decodeStream(finalInputStream));
                                    // A stream opened here is closed once decoded; one handed in
                                    // stays the caller's.
                                    if (finalInputStream != t) {
                                        try {
                                            finalInputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from opening the source are printed; the listener below is still
                    // notified.
                    e.printStackTrace();
                }
                if (onLoadListener != null) {
                    onLoadListener.finish();
                }
            }
        }).start();
    }

    /**
     * requestLayout comes first and the fitting is posted, so it runs once measured sizes exist.
     * Example: a 200x100 movie in a 400x400 view gives scales 2.0 and 4.0, so mScale is 2.0, the
     * drawn size is 400x200, mLeft is 0 and mTop is 100.
     */
    private void setMovie(Movie movie) {
        mMovie = movie;
        requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                // Reads the field rather than the argument, so if setMovie was called again before
                // this runs, the newest movie is the one fitted.
                if (mMovie != null) {
                    int movieWidth = mMovie.width();
                    int movieHeight = mMovie.height();
                    int viewWidth = getMeasuredWidth();
                    int viewHeight = getMeasuredHeight();

                    float scaleW = viewWidth / (float) movieWidth;
                    float scaleH = viewHeight / (float) movieHeight;
                    // The smaller ratio keeps the whole movie inside the view, leaving bands on
                    // the other axis.
                    mScale = Math.min(scaleW, scaleH);

                    mMeasuredMovieWidth = (int) (movieWidth * mScale);
                    mMeasuredMovieHeight = (int) (movieHeight * mScale);

                    mLeft = (viewWidth - mMeasuredMovieWidth) / 2.0F;
                    mTop = (viewHeight - mMeasuredMovieHeight) / 2.0F;
                    // Re-read here so the draw loop only keeps going if the view is visible right
                    // now.
                    mVisible = getVisibility() == VISIBLE;
                    invalidate();
                }
            }
        });
    }

    /**
     * Replaces the fitted scale with a fixed one and recentres using the laid-out size; for
     * example, scale 0.5 on a 200x100 movie in a 400x400 view draws 100x50 at offsets 150 and 175.
     */
    public void setScale(final float scale) {
        requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                if (mMovie != null) {
                    int movieWidth = mMovie.width();
                    int movieHeight = mMovie.height();

                    mScale = scale;

                    mMeasuredMovieWidth = (int) (movieWidth * mScale);
                    mMeasuredMovieHeight = (int) (movieHeight * mScale);

                    mLeft = (getWidth() - mMeasuredMovieWidth) / 2.0F;
                    mTop = (getHeight() - mMeasuredMovieHeight) / 2.0F;
                    mVisible = getVisibility() == VISIBLE;
                    invalidate();
                }
            }
        });
    }

    /**
     * Sets the frame time in milliseconds; it only sticks while paused, because an unpaused onDraw
     * recomputes the time from mMovieStart.
     */
    public void seekTo(int t) {
        mCurrentAnimationTime = t;
        invalidate();
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!paused) {
            // Moving the start back by the current time resumes from the shown frame: at uptime
            // 10000 with frame time 300, the start becomes 9700.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Clearing the will-not-draw flag lets onDraw run once the surface exists.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroyDrawingCache();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When paused, one frame is drawn and nothing more is scheduled; when playing, the time
        // advances, the frame is drawn and the next frame is requested, forming a loop.
        if (mMovie != null) {
            if (mPaused) {
                drawMovieFrame(canvas);
            } else {
                updateAnimationTime();
                drawMovieFrame(canvas);
                invalidateView();
            }
        }
    }

    /**
     * Wraps elapsed time into the movie length: with start 1000, now 3500 and a 1000 ms movie, the
     * frame time is 2500 % 1000 = 500.
     */
    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int dur = mMovie.duration();
        if (dur == 0) {
            dur = DEFAULT_MOVIEW_DURATION;
        }
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }


    /**
     * The canvas is scaled about its origin, so the view-space offsets are divided by mScale to
     * land at mLeft and mTop after scaling; save and restore keep the scale out of later drawing.
     */
    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);
        canvas.save();
        canvas.scale(mScale, mScale);
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
        canvas.restore();
    }

    private void invalidateView() {
        if (mVisible) {
            // Schedules a redraw for the next display frame instead of redrawing at once, which
            // paces the animation loop.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen off stops the frame loop, and screen on restarts it.
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each visibility callback overwrites mVisible, so the last one to fire decides whether
        // frames continue.
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    public Movie getMovie() {
        return mMovie;
    }

    public boolean isPaused() {
        return mPaused;
    }


    /**
     * The asynchronous setMovie uses its own parameter, not this field.
     */
    public OnLoadListener onLoadListener = null;

    /**
     * Called on the loader's background thread after loading has been attempted, whether or not it
     * succeeded.
     */
    public interface OnLoadListener {
        void finish();
    }
}
