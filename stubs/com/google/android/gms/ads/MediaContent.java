// Stand-in for Google Mobile Ads' MediaContent (the ad SDK is not served here): only the type,
// passed from NativeAd.getMediaContent() to MediaView.setMediaContent().
package com.google.android.gms.ads;

public interface MediaContent {
}
