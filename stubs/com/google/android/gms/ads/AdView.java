// Stand-in for Google Mobile Ads' banner AdView (the ad SDK is not served here): a plain, empty
// FrameLayout usable from layouts and code. loadAd() never shows a banner: no ad comes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
