// Stand-in for Google Mobile Ads' AdListener (the ad SDK is not served here): ad event callbacks
// with empty default bodies, overridden by the app as needed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
