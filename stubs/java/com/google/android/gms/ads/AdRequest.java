/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads; not served by
 * any registry here): an ad request with no targeting.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
