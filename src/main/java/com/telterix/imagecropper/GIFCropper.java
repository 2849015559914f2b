/*
 * Plays a GIF movie on a surface-backed view and draws an interactive crop box over it. The
 * constructors put box styling into a builder, taken from XML attributes or from resource
 * defaults. Once the view has a nonzero size, setMovie loads the movie through the superclass.
 * When loading finishes, the movie is scaled to fit the view and centred, and a crop box is built
 * for that area. Touches are passed to the box, the box is drawn over each movie frame, and a
 * listener hears of every new or changed box.
 */
package com.telterix.imagecropper;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telterix.imagecropper.cropbox.CropBox;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.widget.GifMovieView;

public class GIFCropper extends GifMovieView implements SurfaceHolder.Callback {

    /**
     * Box type codes handed to the builder; the XML style "rect" maps here and "circle" maps to
     * CIRCLE_CROP_BOX.
     */
    public static final int RECT_CROP_BOX = 1;
    public static final int CIRCLE_CROP_BOX = 0;

    /**
     * Used when the XML style is missing or is neither "circle" nor "rect", and by the code-only
     * constructor.
     */
    private static final int DEFAULT_BOX_TYPE = CIRCLE_CROP_BOX;

    private CropBox mCropBox;
    /**
     * Source last passed to setMovie, kept so surfaceCreated can load it again; null until then.
     */
    private Object mInput;
    /**
     * Pixel size of the loaded movie, or (0,0) when no movie was available; getCropRect clips
     * against it.
     */
    private Point mImageSize;

    /**
     * View-space rectangle covering the scaled and centred movie, given to the builder as the
     * box's bound.
     */
    private Rect mBound;

    private Context mContext;
    private OnCropBoxChangedListener mOnCropBoxChangedListener;
    /**
     * Holds the current style and geometry, so a box rebuilt by a later load or setBoxType keeps
     * earlier setter values.
     */
    private CropBox.CropBoxBuilder mCropBoxBuilder;

    /**
     * View size recorded by the surface callbacks; while either value is zero, setMovie only
     * stores its arguments.
     */
    private int mViewWidth, mViewHeight;

    public GIFCropper(Context context) {
        super(context);
        mContext = context;
        mCropBoxBuilder = new CropBox.CropBoxBuilder();
        // With no AttributeSet, every style comes from resource defaults.
        initAttributes();
        initImageCropper();
    }

    public GIFCropper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mCropBoxBuilder = new CropBox.CropBoxBuilder();
        initAttributes(context, attrs, 0);
        initImageCropper();
    }

    public GIFCropper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mCropBoxBuilder = new CropBox.CropBoxBuilder();
        initAttributes(context, attrs, defStyleAttr);
        initImageCropper();
    }

    private void initAttributes() {
        mCropBoxBuilder.setBoxColor(getResources().getColor(R.color.default_box_color))
                .setBoxType(DEFAULT_BOX_TYPE)
                .setLineWidth(getResources().getDimensionPixelSize(R.dimen.default_line_width))
                .setAnchorSize(getResources().getDimensionPixelSize(R.dimen.default_anchor_size));
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageCropper, defStyleAttr, 0);

        int boxColor = typedArray.getColor(R.styleable.ImageCropper_boxColor, getResources().getColor(R.color.default_box_color));
        String boxStyle = typedArray.getString(R.styleable.ImageCropper_boxStyle);
        // Any other string, including null for a missing attribute, falls back to
        // DEFAULT_BOX_TYPE.
        int boxType = TextUtils.equals(boxStyle, "circle") ? CIRCLE_CROP_BOX : TextUtils.equals(boxStyle, "rect") ? RECT_CROP_BOX : DEFAULT_BOX_TYPE;
        int defLineWidth = getResources().getDimensionPixelSize(R.dimen.default_line_width);
        int defAnchorSize = getResources().getDimensionPixelSize(R.dimen.default_anchor_size);
        // Gives the attribute in pixels, or the resource default when the attribute is not set.
        int lineWidth = typedArray.getLayoutDimension(R.styleable.ImageCropper_lineWidth, defLineWidth);
        int anchorSize = typedArray.getLayoutDimension(R.styleable.ImageCropper_anchorSize, defAnchorSize);
        // The TypedArray must not be read after recycle, so every value is copied out first.
        typedArray.recycle();

        mCropBoxBuilder.setBoxColor(boxColor)
                .setBoxType(boxType)
                .setLineWidth(lineWidth)
                .setAnchorSize(anchorSize);
    }

    private void initImageCropper() {
        // Surface callbacks drive loading, because setMovie needs the view size they record.
        getHolder().addCallback(this);
        mInput = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView skips onDraw by default; clearing the flag lets onDraw paint the movie and
        // the box.
        setWillNotDraw(false);
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        // Repeats setMovie with the stored arguments, because earlier calls made while the size
        // was zero only stored them; a null input still loads nothing.
        setMovie(mActivity, mInput, onLoadListener);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroyDrawingCache();
    }

    @Override
    public void setMovie(final Activity activity, Object input, final OnLoadListener onLoadListener) {
        // Stored before the size check so a deferred call can be replayed from surfaceCreated.
        this.mActivity = activity;
        this.mInput = input;
        this.onLoadListener = onLoadListener;

        if (mViewWidth != 0 && mViewHeight != 0) {
            if (input != null) {
                // The superclass only gets this wrapper; the caller's listener is reached through
                // it, after the box is set up.
                super.setMovie(activity, input, new OnLoadListener() {

                    @Override
                    public void finish() {
                        if (activity != null) {
                            // The crop box is built on the UI thread, and the caller's finish()
                            // is posted after it, so it sees the box. With a null activity
                            // neither happens.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Movie mMovie = getMovie();
                                    Point imageSize = mMovie == null ? new Point() : new Point(mMovie.width(), mMovie.height());
                                    mImageSize = imageSize;

                                    // With no movie, no box is built, but the separately posted
                                    // caller finish() still runs.
                                    if (imageSize.equals(0, 0)) {
                                        return;
                                    }
                                    float rx = ((float)getWidth() / (float)imageSize.x);
                                    float ry = ((float)getHeight() / (float)imageSize.y);
                                    // The smaller ratio fits the whole movie in the view. For
                                    // example, a 200x100 movie in a 600x600 view gives rx 3, ry 6
                                    // and scale 3.
                                    float scale = Math.min(rx, ry);

                                    // In that example the bound is 600x300.
                                    int boundWidth = (int)(imageSize.x * scale);
                                    int boundHeight = (int)(imageSize.y * scale);

                                    // Half the leftover space on each side centres the movie:
                                    // (600-600)/2 = 0 across and (600-300)/2 = 150 down, so mBound
                                    // is (0,150,600,450).
                                    int leftMargin = (mViewWidth - boundWidth) / 2;
                                    int topMargin = (mViewHeight - boundHeight) / 2;
                                    mBound = new Rect(leftMargin, topMargin, boundWidth + leftMargin, boundHeight + topMargin);

                                    mCropBoxBuilder.setLeftMargin(leftMargin)
                                            .setTopMargin(topMargin)
                                            .setBound(mBound)
                                            .setScale(scale);

                                    // Each completed load replaces any previous box with a fresh
                                    // one.
                                    mCropBox = mCropBoxBuilder.createCropBox(getContext());

                                    if (mOnCropBoxChangedListener != null) {
                                        mOnCropBoxChangedListener.onCropBoxChange(mCropBox);
                                    }

                                    // Requests a redraw so the new box appears over the movie.
                                    invalidate();
                                }
                            });

                            if (onLoadListener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLoadListener.finish();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until a box exists, touches do nothing but are still consumed.
        if (mCropBox != null) {
            // The listener is told only when the box reports a change; the view is redrawn either
            // way.
            if (mCropBox.processTouchEvent(event)) {
                if (mOnCropBoxChangedListener != null) {
                    mOnCropBoxChangedListener.onCropBoxChange(mCropBox);
                }
            }
            invalidate();
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The movie is drawn first so the box sits on top of it.
        super.onDraw(canvas);
        drawCropBox(canvas);
    }

    private void drawCropBox(Canvas canvas) {
        if (mCropBox != null) {
            mCropBox.draw(canvas);
        }
    }

    public void setBoxColor(int color) {
        // The builder is updated too, so later rebuilt boxes keep the colour; a live box is
        // changed in place.
        mCropBoxBuilder.setBoxColor(color);
        if (mCropBox != null) {
            mCropBox.setColor(color);
        }
    }

    public void setBoxColor(String hexColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        setBoxColor(Color.parseColor(hexColor));
    }

    public void setBoxType(int type) {
        mCropBoxBuilder.setBoxType(type);
        // The type cannot be changed on a live box, so a new box is built from the builder's last
        // bound, margins and scale.
        if (mInput != null) {
            mCropBox = mCropBoxBuilder.createCropBox(getContext());
            invalidate();
        }
    }

    public void setLineWidth(int width) {
        mCropBoxBuilder.setLineWidth(width);
        if (mCropBox != null) {
            mCropBox.setLineWidth(width);
        }
    }

    public void setAnchorSize(int size) {
        mCropBoxBuilder.setAnchorSize(size);
        if (mCropBox != null) {
            mCropBox.setAnchorSize(size);
        }
    }

    public float getScale() {
        // Falls back to 1.0 while no box exists.
        return mCropBox != null ? mCropBox.getScale() : 1.0f;
    }

    /**
     * Without a box this only redraws; the listener fires only when a box took the new rectangle.
     */
    public void setCropRect(Rect cropRect) {
        if (mCropBox != null) {
            mCropBox.setCropRect(cropRect);
            if (mOnCropBoxChangedListener != null) {
                mOnCropBoxChangedListener.onCropBoxChange(mCropBox);
            }
        }
        invalidate();
    }

    public Rect getCropRect() {
        // Null until a loaded movie has its crop box.
        if (mInput == null || mCropBox == null) {
            return null;
        } else {
            int cropX = mCropBox.getCropX();
            int cropY = mCropBox.getCropY();
            int cropWidth = mCropBox.getCropWidth();
            int cropHeight = mCropBox.getCropHeight();

            // keep the crop area inside the image
            if (cropX + cropWidth > mImageSize.x) {
                // Trims the overhang. For example, cropX 150 and cropWidth 100 on a 200-pixel-wide
                // movie give cropWidth 50.
                cropWidth -= (cropX + cropWidth) - mImageSize.x;
            }

            if (cropY + cropHeight > mImageSize.y) {
                cropHeight -= (cropY + cropHeight) - mImageSize.y;
            }

            return new Rect(cropX, cropY, cropWidth, cropHeight);
        }
    }

    /**
     * Only one listener is held; a new call replaces it, and null turns notification off.
     */
    public void setOnCropBoxChangedListener(OnCropBoxChangedListener onCropBoxChangedListener) {
        mOnCropBoxChangedListener = onCropBoxChangedListener;
    }

    /**
     * Called with the box when a load builds it, when a touch changes it and when setCropRect sets
     * it.
     */
    public interface OnCropBoxChangedListener {
        void onCropBoxChange(CropBox cropBox);
    }
}
