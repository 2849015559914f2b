package com.simple.apps.gif.editor.fullscreen.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars of an activity through the system UI visibility of an anchor
 * view in its layout, and tells a listener each time the bars' visibility changes.
 */
public class SystemUiHider {

    /** Flag bit: hide() hides the status bar. */
    private static final int FLAG_FULLSCREEN = 0x2;
    /** Flag bit: hide() hides the navigation bar. */
    private static final int FLAG_HIDE_NAVIGATION = 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final View mAnchorView;
    private final int mHideFlags;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;

    private SystemUiHider(View anchorView, int flags) {
        mAnchorView = anchorView;
        int hideFlags = 0;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mHideFlags = hideFlags;
    }

    /**
     * @param anchorView a view in the activity's layout; its system UI visibility is the
     *                   activity's
     * @param flags      FLAG_FULLSCREEN (2) and/or FLAG_HIDE_NAVIGATION (4): the bars hide() hides
     */
    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    /**
     * Follows changes the system makes itself (e.g. the user swiping the bars back in).
     */
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setVisible((visibility & mHideFlags) == 0);
            }
        });
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        setVisible(false);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        setVisible(true);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    // The listener hears only real changes, so a listener that calls show() or hide() in turn
    // does not loop.
    private void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            if (mOnVisibilityChangeListener != null) {
                mOnVisibilityChangeListener.onVisibilityChange(visible);
            }
        }
    }
}
