/*
 * Shows one native ad at a time in the given container for the scan screen and swaps in a new one
 * on a repeating main-looper timer. start loads at once and schedules refresh, which loads and
 * reposts itself. The loader callback destroys the previous ad before inflating the template with
 * the new one. Failures only clear isLoading, so the next tick simply tries again, and stop
 * cancels the timer and destroys the shown ad.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Менеджер, который управляет загрузкой, показом и обновлением нативной рекламы на экране сканирования.
 * ⚠️ Реклама обновляется автоматически каждые 40 секунд.
 */

public class NativeAdHeaderManagerScan {
    private final Context context;
    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long refreshInterval = 40000; // 40 секунд

    private NativeAd currentAd;
    /**
     * Guards against overlapping requests: a tick that fires while one is pending is skipped.
     */
    private boolean isLoading = false;

    public NativeAdHeaderManagerScan(Context context, FrameLayout container) {
        this.context = context.getApplicationContext();
        this.container = container;
    }

    public void start() {
        loadAd();
        // Each start call schedules its own refresh chain, so start is paired with stop rather
        // than called twice.
        handler.postDelayed(this::refresh, refreshInterval);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        destroyAd();
    }

    private void refresh() {
        loadAd();
        handler.postDelayed(this::refresh, refreshInterval);
    }

    private void loadAd() {
        if (isLoading) return;
        isLoading = true;

        String adUnitId = context.getResources().getString(R.string.id_ad_native_scan);
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(nativeAd -> {
                    isLoading = false;
                    // The old ad is destroyed only once its replacement has arrived, so a failed
                    // refresh leaves the current ad on screen.
                    destroyAd();
                    currentAd = nativeAd;

                    LayoutInflater inflater = LayoutInflater.from(context);
                    View adView = inflater.inflate(R.layout.native_ad_template_scan, container, false);

                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                    TemplateView template = adView.findViewById(R.id.native_ad_template_scan);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);

                    // Clearing the container first keeps a single ad view in it.
                    container.removeAllViews();
                    container.addView(adView);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // There is no retry or backoff here: the next request waits for the
                        // regular tick.
                        isLoading = false;
                    }
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }
                })
                .build();

        AdRequest request = new AdRequest.Builder().build();

        adLoader.loadAd(request);
    }

    private void destroyAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
    }
}
