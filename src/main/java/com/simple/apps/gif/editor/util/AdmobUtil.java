package com.simple.apps.gif.editor.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Interstitial (full screen) ads through the Google Mobile Ads SDK. makeAdver loads one ahead so
 * showFullAdver can show it at once; when none is ready, showFullAdver loads one and shows it when
 * it arrives. A failed load only ends that try.
 */
public class AdmobUtil {

    private static final String TAG = "AdmobUtil";
    // Google's published sample interstitial unit.
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /** True while an interstitial load is in flight. */
    public static boolean isFullAdLoading = false;

    // Loaded and not yet shown.
    private static InterstitialAd mInterstitialAd;
    // Where showFullAdver wants the load in flight shown; cleared by onPause and onDestroy.
    private static Activity mShowActivity;

    public interface OnAdLoadedListener {
        void OnAdLoaded();

        void OnAdFailed();
    }

    /**
     * True would mean an ad-free state. Nothing in the app grants one, so ads are always wanted
     * (and BaseActivity's network check always runs).
     */
    public static boolean hasAdver(Context context) {
        return false;
    }

    public static void showFullAdver(Activity activity) {
        showFullAdver(activity, true);
    }

    /**
     * Shows the interstitial that is ready. With none ready, loadIfNone loads one and shows it on
     * arrival; otherwise nothing is shown.
     */
    public static void showFullAdver(final Activity activity, final boolean loadIfNone) {
        // Some callers are on a worker thread; the SDK is used on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(activity);
                    mInterstitialAd = null;
                } else if (loadIfNone) {
                    mShowActivity = activity;
                    if (!isFullAdLoading) {
                        load(activity, null);
                    }
                }
            }
        });
    }

    /**
     * Loads an interstitial of its own: shows it and calls OnAdLoaded when it arrives, or calls
     * OnAdFailed.
     */
    public static void showAdmob(Activity activity, OnAdLoadedListener listener) {
        load(activity, listener);
    }

    /**
     * Loads an interstitial ahead, unless one is ready or loading.
     */
    public static void makeAdver(Activity activity) {
        if (mInterstitialAd == null && !isFullAdLoading) {
            load(activity, null);
        }
    }

    /**
     * The screen is left: an interstitial that arrives later is kept for the next showFullAdver
     * instead of covering another screen.
     */
    public static void onPause() {
        mShowActivity = null;
    }

    public static void onDestroy() {
        mShowActivity = null;
        mInterstitialAd = null;
    }

    private static void load(final Activity activity, final OnAdLoadedListener listener) {
        isFullAdLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                isFullAdLoading = false;
                if (listener != null) {
                    interstitialAd.show(activity);
                    listener.OnAdLoaded();
                } else if (mShowActivity != null) {
                    interstitialAd.show(mShowActivity);
                    mShowActivity = null;
                } else {
                    mInterstitialAd = interstitialAd;
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isFullAdLoading = false;
                if (listener != null) {
                    listener.OnAdFailed();
                } else {
                    mShowActivity = null;
                }
                LogUtil.e(TAG, "onAdFailedToLoad: " + loadAdError.getCode() + " " + loadAdError.getMessage());
            }
        });
    }
}
