// Stand-in for Google Mobile Ads' InitializationStatus (the ad SDK is not served here): the empty
// status object MobileAds.initialize hands to its listener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {

    public InitializationStatus() {
    }
}
