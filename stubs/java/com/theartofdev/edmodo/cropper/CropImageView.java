/*
 * Stand-in for the Android-Image-Cropper library's CropImageView
 * (com.theartofdev.edmodo.cropper), which no registry here serves. Written from its one caller,
 * CropActivity, with only the members it calls: the image fitted to the view with a crop window
 * over it, in image pixels, that a drag inside moves.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    private Bitmap mBitmap;
    // The crop window in image pixels, with true right and bottom edges.
    private Rect mCropRect = new Rect();
    // 0 means no aspect ratio is set.
    private int mAspectRatioX, mAspectRatioY;
    private OnSetCropOverlayMovedListener mOnSetCropOverlayMovedListener;

    private Paint mWindowPaint;

    // The window and touch point when a drag started.
    private Rect mDragStartRect;
    private float mDragStartX, mDragStartY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWindowPaint.setStyle(Paint.Style.STROKE);
        mWindowPaint.setColor(Color.WHITE);
        mWindowPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        // This stand-in never zooms into the crop window, so there is nothing to switch.
    }

    /**
     * Shows the bitmap and sets the crop window to the whole image.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        moveCropWindow(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    /**
     * Later crop windows keep the ratio x:y.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
    }

    public void clearAspectRatio() {
        mAspectRatioX = 0;
        mAspectRatioY = 0;
    }

    /**
     * Takes a true Rect in image pixels. It is clipped to the image, and with an aspect ratio set,
     * the largest window of that ratio inside it, centred, is used.
     */
    public void setCropRect(Rect rect) {
        Rect cropRect = new Rect(Math.max(rect.left, 0), Math.max(rect.top, 0),
                Math.min(rect.right, mBitmap.getWidth()), Math.min(rect.bottom, mBitmap.getHeight()));
        if (mAspectRatioX > 0 && mAspectRatioY > 0) {
            int width = cropRect.width();
            int height = width * mAspectRatioY / mAspectRatioX;
            if (height > cropRect.height()) {
                height = cropRect.height();
                width = height * mAspectRatioX / mAspectRatioY;
            }
            int left = cropRect.left + (cropRect.width() - width) / 2;
            int top = cropRect.top + (cropRect.height() - height) / 2;
            cropRect.set(left, top, left + width, top + height);
        }
        moveCropWindow(cropRect);
    }

    /**
     * The crop window in image pixels, with true right and bottom edges.
     */
    public Rect getCropRect() {
        return new Rect(mCropRect);
    }

    public void setOnSetCropOverlayMovedListener(OnSetCropOverlayMovedListener listener) {
        mOnSetCropOverlayMovedListener = listener;
    }

    private void moveCropWindow(Rect cropRect) {
        mCropRect = cropRect;
        if (mOnSetCropOverlayMovedListener != null) {
            mOnSetCropOverlayMovedListener.onCropOverlayMoved(getCropRect());
        }
        invalidate();
    }

    /**
     * The scale that fits the whole image inside the view.
     */
    private float getImageScale() {
        return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
    }

    /**
     * Where the fitted, centred image lies in the view.
     */
    private RectF getImageBounds() {
        float scale = getImageScale();
        float width = mBitmap.getWidth() * scale;
        float height = mBitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2.0f;
        float top = (getHeight() - height) / 2.0f;
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        RectF imageBounds = getImageBounds();
        float scale = getImageScale();
        canvas.drawBitmap(mBitmap, null, imageBounds, null);
        canvas.drawRect(imageBounds.left + mCropRect.left * scale, imageBounds.top + mCropRect.top * scale,
                imageBounds.left + mCropRect.right * scale, imageBounds.top + mCropRect.bottom * scale,
                mWindowPaint);
    }

    /**
     * A drag that starts inside the crop window moves it, kept inside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF imageBounds = getImageBounds();
                float scale = getImageScale();
                float x = (event.getX() - imageBounds.left) / scale;
                float y = (event.getY() - imageBounds.top) / scale;
                if (!mCropRect.contains((int) x, (int) y)) {
                    return false;
                }
                mDragStartRect = new Rect(mCropRect);
                mDragStartX = event.getX();
                mDragStartY = event.getY();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mDragStartRect == null) {
                    return false;
                }
                // Measured from where the drag started, so moves smaller than an image pixel
                // still add up.
                int dx = Math.round((event.getX() - mDragStartX) / getImageScale());
                int dy = Math.round((event.getY() - mDragStartY) / getImageScale());
                dx = Math.max(-mDragStartRect.left, Math.min(dx, mBitmap.getWidth() - mDragStartRect.right));
                dy = Math.max(-mDragStartRect.top, Math.min(dy, mBitmap.getHeight() - mDragStartRect.bottom));
                Rect cropRect = new Rect(mDragStartRect);
                cropRect.offset(dx, dy);
                if (!cropRect.equals(mCropRect)) {
                    moveCropWindow(cropRect);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragStartRect = null;
                return true;
        }
        return false;
    }

    public interface OnSetCropOverlayMovedListener {
        void onCropOverlayMoved(Rect rect);
    }
}
