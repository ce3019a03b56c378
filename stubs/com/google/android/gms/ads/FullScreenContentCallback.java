// Stand-in for Google Mobile Ads' FullScreenContentCallback (the ad SDK is not served here):
// full-screen ad events with empty default bodies. Never fired here, since no ad is delivered.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
