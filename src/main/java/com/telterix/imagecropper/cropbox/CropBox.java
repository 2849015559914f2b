package com.telterix.imagecropper.cropbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.telterix.imagecropper.GIFCropper;

/**
 * The crop box GIFCropper draws over its GIF. The box is held in view coordinates and kept inside
 * the bound (the fitted image). In image pixels it is the view coordinates less the margins,
 * divided by the scale.
 */
public class CropBox {

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_LEFT_TOP = 2;
    private static final int TOUCH_RIGHT_TOP = 3;
    private static final int TOUCH_LEFT_BOTTOM = 4;
    private static final int TOUCH_RIGHT_BOTTOM = 5;

    private int mBoxType;
    private int mLeftMargin;
    private int mTopMargin;
    private Rect mBound;
    private float mScale;
    private int mAnchorSize;
    private int mTouchSlop;

    private RectF mBox;
    private Paint mLinePaint;
    private Paint mAnchorPaint;

    private int mTouchMode = TOUCH_NONE;
    private float mLastX, mLastY;

    private CropBox(Context context, CropBoxBuilder builder) {
        mBoxType = builder.mBoxType;
        mLeftMargin = builder.mLeftMargin;
        mTopMargin = builder.mTopMargin;
        mBound = builder.mBound;
        mScale = builder.mScale;
        mAnchorSize = builder.mAnchorSize;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(builder.mBoxColor);
        mLinePaint.setStrokeWidth(builder.mLineWidth);

        mAnchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAnchorPaint.setStyle(Paint.Style.FILL);
        mAnchorPaint.setColor(builder.mBoxColor);

        // Starts centred at half the bound's size. A circle box is a square: 400x200 gives a
        // 100x100 circle box, a rect box 200x100.
        float width = mBound.width() / 2.0f;
        float height = mBound.height() / 2.0f;
        if (mBoxType != GIFCropper.RECT_CROP_BOX) {
            width = height = Math.min(width, height);
        }
        float left = mBound.left + (mBound.width() - width) / 2.0f;
        float top = mBound.top + (mBound.height() - height) / 2.0f;
        mBox = new RectF(left, top, left + width, top + height);
    }

    /**
     * A drag that starts on an anchor (corner) resizes the box, one that starts inside moves it.
     * Returns true when the box changed.
     */
    public boolean processTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchMode = getTouchMode(x, y);
                mLastX = x;
                mLastY = y;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == TOUCH_NONE) {
                    return false;
                }
                RectF before = new RectF(mBox);
                if (mTouchMode == TOUCH_MOVE) {
                    moveBox(x - mLastX, y - mLastY);
                } else {
                    resizeBox(x - mLastX, y - mLastY);
                }
                mLastX = x;
                mLastY = y;
                return !before.equals(mBox);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = TOUCH_NONE;
                return false;
        }
        return false;
    }

    private int getTouchMode(float x, float y) {
        float reach = mAnchorSize / 2.0f + mTouchSlop;
        if (isNear(x, y, mBox.left, mBox.top, reach)) {
            return TOUCH_LEFT_TOP;
        }
        if (isNear(x, y, mBox.right, mBox.top, reach)) {
            return TOUCH_RIGHT_TOP;
        }
        if (isNear(x, y, mBox.left, mBox.bottom, reach)) {
            return TOUCH_LEFT_BOTTOM;
        }
        if (isNear(x, y, mBox.right, mBox.bottom, reach)) {
            return TOUCH_RIGHT_BOTTOM;
        }
        if (mBox.contains(x, y)) {
            return TOUCH_MOVE;
        }
        return TOUCH_NONE;
    }

    private boolean isNear(float x, float y, float anchorX, float anchorY, float reach) {
        return Math.abs(x - anchorX) <= reach && Math.abs(y - anchorY) <= reach;
    }

    private void moveBox(float dx, float dy) {
        // The move stops at the bound's edges.
        dx = Math.max(mBound.left - mBox.left, Math.min(dx, mBound.right - mBox.right));
        dy = Math.max(mBound.top - mBox.top, Math.min(dy, mBound.bottom - mBox.bottom));
        mBox.offset(dx, dy);
    }

    private void resizeBox(float dx, float dy) {
        // The dragged corner stays inside the bound and at least an anchor's size from the
        // opposite corner, which does not move.
        float left = mBox.left;
        float top = mBox.top;
        float right = mBox.right;
        float bottom = mBox.bottom;
        boolean leftEdge = mTouchMode == TOUCH_LEFT_TOP || mTouchMode == TOUCH_LEFT_BOTTOM;
        boolean topEdge = mTouchMode == TOUCH_LEFT_TOP || mTouchMode == TOUCH_RIGHT_TOP;
        if (leftEdge) {
            left = Math.max(mBound.left, Math.min(left + dx, right - mAnchorSize));
        } else {
            right = Math.min(mBound.right, Math.max(right + dx, left + mAnchorSize));
        }
        if (topEdge) {
            top = Math.max(mBound.top, Math.min(top + dy, bottom - mAnchorSize));
        } else {
            bottom = Math.min(mBound.bottom, Math.max(bottom + dy, top + mAnchorSize));
        }
        if (mBoxType != GIFCropper.RECT_CROP_BOX) {
            // A circle box stays square: the shorter side wins.
            float side = Math.min(right - left, bottom - top);
            if (leftEdge) {
                left = right - side;
            } else {
                right = left + side;
            }
            if (topEdge) {
                top = bottom - side;
            } else {
                bottom = top + side;
            }
        }
        mBox.set(left, top, right, bottom);
    }

    public void draw(Canvas canvas) {
        if (mBoxType == GIFCropper.RECT_CROP_BOX) {
            canvas.drawRect(mBox, mLinePaint);
        } else {
            canvas.drawOval(mBox, mLinePaint);
        }
        drawAnchor(canvas, mBox.left, mBox.top);
        drawAnchor(canvas, mBox.right, mBox.top);
        drawAnchor(canvas, mBox.left, mBox.bottom);
        drawAnchor(canvas, mBox.right, mBox.bottom);
    }

    private void drawAnchor(Canvas canvas, float x, float y) {
        float half = mAnchorSize / 2.0f;
        canvas.drawRect(x - half, y - half, x + half, y + half, mAnchorPaint);
    }

    public void setColor(int color) {
        mLinePaint.setColor(color);
        mAnchorPaint.setColor(color);
    }

    public void setLineWidth(int width) {
        mLinePaint.setStrokeWidth(width);
    }

    public void setAnchorSize(int size) {
        mAnchorSize = size;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Takes the form GIFCropper.getCropRect returns: left and top are x and y in image pixels,
     * right and bottom hold width and height. The box is clipped to the bound.
     */
    public void setCropRect(Rect cropRect) {
        float left = cropRect.left * mScale + mLeftMargin;
        float top = cropRect.top * mScale + mTopMargin;
        float right = (cropRect.left + cropRect.right) * mScale + mLeftMargin;
        float bottom = (cropRect.top + cropRect.bottom) * mScale + mTopMargin;
        mBox.set(Math.max(left, mBound.left), Math.max(top, mBound.top),
                Math.min(right, mBound.right), Math.min(bottom, mBound.bottom));
    }

    public int getCropX() {
        return Math.round((mBox.left - mLeftMargin) / mScale);
    }

    public int getCropY() {
        return Math.round((mBox.top - mTopMargin) / mScale);
    }

    public int getCropWidth() {
        // Rounds the right edge, so x + width is the rounded right edge.
        return Math.round((mBox.right - mLeftMargin) / mScale) - getCropX();
    }

    public int getCropHeight() {
        return Math.round((mBox.bottom - mTopMargin) / mScale) - getCropY();
    }

    /**
     * Holds the settings GIFCropper gives, so a rebuilt box keeps them.
     */
    public static class CropBoxBuilder {
        private int mBoxColor;
        private int mBoxType;
        private int mLineWidth;
        private int mAnchorSize;
        private int mLeftMargin;
        private int mTopMargin;
        // An empty bound until the first load, so a box built before it has no size.
        private Rect mBound = new Rect();
        private float mScale = 1.0f;

        public CropBoxBuilder setBoxColor(int boxColor) {
            mBoxColor = boxColor;
            return this;
        }

        /**
         * GIFCropper.RECT_CROP_BOX or GIFCropper.CIRCLE_CROP_BOX.
         */
        public CropBoxBuilder setBoxType(int boxType) {
            mBoxType = boxType;
            return this;
        }

        public CropBoxBuilder setLineWidth(int lineWidth) {
            mLineWidth = lineWidth;
            return this;
        }

        public CropBoxBuilder setAnchorSize(int anchorSize) {
            mAnchorSize = anchorSize;
            return this;
        }

        public CropBoxBuilder setLeftMargin(int leftMargin) {
            mLeftMargin = leftMargin;
            return this;
        }

        public CropBoxBuilder setTopMargin(int topMargin) {
            mTopMargin = topMargin;
            return this;
        }

        public CropBoxBuilder setBound(Rect bound) {
            mBound = bound;
            return this;
        }

        public CropBoxBuilder setScale(float scale) {
            mScale = scale;
            return this;
        }

        public CropBox createCropBox(Context context) {
            return new CropBox(context, this);
        }
    }
}
