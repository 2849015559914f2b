package com.simple.apps.gif.editor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * Helpers for screen and system bar sizes, aspect fitting, and dp/px conversion.
 */
public class DisplayUtil {


	/**
	 * Returns the full display size, including system bars.
	 */
	public static Point getScreenSize(Activity activity) {
		Point deviceSize = new Point();
		Display display;
		WindowManager windowManager = activity.getWindow().getWindowManager();
		display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			display.getRealMetrics(displayMetrics);
			deviceSize.x = displayMetrics.widthPixels;
			deviceSize.y = displayMetrics.heightPixels;
		} else {
			display.getRealSize(deviceSize);
		}
		// Zero means the real size was unavailable. The usable size is then widened by the status
		// bar (P and later) and navigation bar heights.
		if (deviceSize.equals(0, 0)) {
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			deviceSize.x = displayMetrics.widthPixels;
			deviceSize.y = displayMetrics.heightPixels;
			// mod for P cut out area
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				int statusBarHeight = getStatusBarHeight(activity);
				deviceSize.y = deviceSize.y + statusBarHeight;
			}
			int bottomMargin = 0;
			if (hasNavBar(activity)) {
				bottomMargin = getNavigationBarHeight(activity);
			}
			deviceSize.y = deviceSize.y + bottomMargin;
		}
		return deviceSize;
	}

	/**
	 * get cut out area
	 *
	 * @param displayCutout BoundingRects of Display Cut Out Area
	 * @return cutout area
	 */
	public static int getNorchHeight(List<Rect> displayCutout) {
		if (displayCutout != null && displayCutout.size() > 0) {
			for (Rect dspRect : displayCutout) {
				if (dspRect.top != 0) {
					return dspRect.height();
				}
			}
		}
		return 0;
	}


	/**
	 * get status bar height
	 *
	 * @param context context
	 * @return status bar height
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		Resources resources = context.getResources();
		// getIdentifier returns 0 when the system has no such resource, and the height then stays
		// 0.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
	}


	/**
	 * get navigation bar height
	 *
	 * @param context context
	 * @return navigation bar size
	 */
	public static int getNavigationBarHeight(Context context) {
		int result = 0;
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Prefers the system's config_showNavigationBar. Otherwise it reports a bar when the full
	 * display exceeds the usable area in either dimension.
	 */
	public static boolean hasNavBar(Activity activity) {
		int id = activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			return activity.getResources().getBoolean(id);
		}
		// The real size is read directly: getScreenSize calls this method when it has none.
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int usableHeight = metrics.heightPixels;
		int usableWidth = metrics.widthPixels;
		return ((size.x - usableWidth) > 0) || ((size.y - usableHeight) > 0);
	}

	/**
	 * Scales content to its own aspect ratio, capped by the device. A candidate is kept only if it
	 * fits inside the device size in both dimensions, otherwise content is returned. Device
	 * 1080x1920 and content 2160x3840 give 1080x1920; content 2000x2000 gives 1080x1080.
	 */
	public static Point getRatioSize(Point device, Point content) {
		int maxW = Math.min(device.x, content.x);
		int maxH = Math.min(device.y, content.y);
		int tmpMaxW = (int) (content.x * maxH * 1.0f / content.y);
		int tmpMaxH = (int) (content.y * maxW * 1.0f / content.x);
		Point tmpSzFitH = new Point(tmpMaxW, maxH);
		Point tmpSzFitW = new Point(maxW, tmpMaxH);
		Point tmpSz = new Point();
		if (tmpSzFitH.x <= device.x && tmpSzFitH.y <= device.y) {
			tmpSz = tmpSzFitH;
		}
		if (tmpSzFitW.x <= device.x && tmpSzFitW.y <= device.y) {
			tmpSz = tmpSzFitW;
		}
		if (tmpSz.equals(0, 0)) {
			tmpSz = content;
		}
		return tmpSz;
	}

	/**
	 * px 사이즈를 dp 사이즈로 변경한다.
	 *
	 * @return dp 사이즈
	 */
	public static int getPxToDp(Context context, int px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Truncates: 100 px at density 3 gives 33 dp.
		return (int) (px / scale);
	}

	/**
	 * dp 사이즈를 px 사이즈로 변경한다.
	 *
	 * @return px 사이즈
	 */
	public static int getDpToPix(Context context, double dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 so positive values round to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, so
		// 28 px.
		return (int) (dp * scale + 0.5D);
	}

}
