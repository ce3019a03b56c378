/*
 * Loads one native ad at a time through AdLoader, renders it in a CustomNativeAdSmallView and
 * places that view in the given container, replacing whatever the container held. start() loads at
 * once and schedules refresh(). refresh() loads again and reposts itself on a main-looper handler
 * every 40 seconds until stop() clears the handler and destroys the shown ad. isLoading keeps
 * requests from overlapping, and currentAd holds the single ad that is destroyed before it is
 * replaced.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdHeaderManager_fb {

    private final Context context;
    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long refreshInterval = 40_000; // 40 сек.

    private boolean isLoading = false;
    private NativeAd currentAd;

    public NativeAdHeaderManager_fb(Context context, FrameLayout container) {
        // The application context is kept because the loader outlives each request and the passed
        // context may be an activity.
        this.context = context.getApplicationContext();
        this.container = container;
    }

    // вкл отображение рекламных баннеров, запуск периодического обновления
    public void start() {
        loadAd();
        handler.postDelayed(this::refresh, refreshInterval);
    }

    // выкл отображение рекламных баннеров, останов периодического обновления
    public void stop() {
        // A null token removes every pending message on this handler, which ends the refresh
        // chain.
        handler.removeCallbacksAndMessages(null);
        destroyAd();
    }

    private void refresh() {
        loadAd();
        handler.postDelayed(this::refresh, refreshInterval);
    }

    private void loadAd() {
        // A tick that finds a request still in flight loads nothing, but refresh() still schedules
        // the next tick.
        if (isLoading) return;
        isLoading = true;

        String adId = context.getResources().getString(R.string.id_ad_native);

        if (MainActivity.debug_mode){
            adId = context.getResources().getString(R.string.id_ad_test_native);
        }

        AdLoader adLoader = new AdLoader.Builder(context, adId)
                .forNativeAd(ad -> {
                    isLoading = false;
                    destroyAd(); // уничтожаем старый
                    currentAd = ad;

                    // Показываем AdView с собственным шаблоном
                    CustomNativeAdSmallView adView = new CustomNativeAdSmallView(context);
                    adView.bind(ad);

                    container.removeAllViews();
                    container.addView(adView);

                    Log.d("NativeAdHeaderManager", "Native Ad loaded successfully");
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failure leaves the current ad on screen; the next tick retries.
                        isLoading = false;
                        Log.w("NativeAdHeaderManager", "Ad failed to load: " + error.getMessage());
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void destroyAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
    }
}
