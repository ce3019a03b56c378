// Stand-in for Google Mobile Ads' InterstitialAd (the ad SDK is not served here): load() never
// delivers an ad; it reports "no fill" to the callback on the main thread, so no instance exists.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        if (callback == null) return;
        // Posted, so it arrives after load returns, like the real load.
        new Handler(Looper.getMainLooper()).post(() ->
                // 3 is the "no fill" code: the request was fine but there is no ad to serve.
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public abstract ResponseInfo getResponseInfo();
}
