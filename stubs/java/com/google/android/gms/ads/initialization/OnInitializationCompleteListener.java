/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads; not served by
 * any registry here): told when MobileAds.initialize is done.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
