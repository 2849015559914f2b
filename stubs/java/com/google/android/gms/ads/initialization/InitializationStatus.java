/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads; not served by
 * any registry here): the status MobileAds.initialize reports (no adapters here).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
