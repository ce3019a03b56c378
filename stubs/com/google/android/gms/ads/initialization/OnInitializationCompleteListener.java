// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (the ad SDK is not served
// here): the callback passed (as a lambda) to MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
