/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads; not served by
 * any registry here): no ad network is reached, so a load never fills. It reports a failed load
 * (the SDK's no-fill code 3) on the main thread, as the SDK reports its results.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(
                        new LoadAdError(3, "No fill."));
            }
        });
    }

    public abstract void show(Activity activity);
}
