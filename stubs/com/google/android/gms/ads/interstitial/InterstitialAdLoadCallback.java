// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (the ad SDK is not served here): load
// result callbacks with empty default bodies (the app calls super on both).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
