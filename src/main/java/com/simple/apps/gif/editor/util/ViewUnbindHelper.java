package com.simple.apps.gif.editor.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases the drawables and listeners of a finished screen's views so they can be collected.
 */
public class ViewUnbindHelper {

    /**
     * Unbinds every view under the view with rootViewId. Nothing happens when there is no such
     * view.
     */
    public static void unbindReferences(Activity activity, int rootViewId) {
        View root = activity.findViewById(rootViewId);
        if (root != null) {
            unbindViewReferences(root);
        }
    }

    private static void unbindViewReferences(View view) {
        // AdapterView refuses a click listener, even a null one.
        if (view.hasOnClickListeners() && !(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        view.setOnTouchListener(null);

        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            view.setBackground(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            imageView.setImageDrawable(null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindViewReferences(viewGroup.getChildAt(i));
            }
            // AdapterView does not support removeAllViews; its adapter owns the children.
            if (!(view instanceof AdapterView)) {
                viewGroup.removeAllViews();
            }
        }
    }
}
