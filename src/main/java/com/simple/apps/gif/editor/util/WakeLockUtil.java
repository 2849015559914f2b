package com.simple.apps.gif.editor.util;

import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps the CPU running and the screen on while FFmpeg works. Each acquireCpuWakeLock is paired
 * with one releaseCpuLock; the screen may turn off again once the last one is released.
 */
public class WakeLockUtil {

    private static PowerManager.WakeLock sCpuWakeLock;
    private static Window sWindow;

    public static void acquireCpuWakeLock(Context context, Window window) {
        if (sCpuWakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // Reference counted (the default), so overlapping runs each hold it until they end.
            sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GifEditor:FFmpeg");
        }
        sCpuWakeLock.acquire();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sWindow = window;
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null && sCpuWakeLock.isHeld()) {
            sCpuWakeLock.release();
        }
        if (sCpuWakeLock != null && !sCpuWakeLock.isHeld() && sWindow != null) {
            sWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            sWindow = null;
        }
    }
}
