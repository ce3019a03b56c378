/*
 * Keeps a first-in, first-out queue of preloaded native ads and tops it up to cacheSize on a
 * main-looper timer. startAutoReload schedules attemptLoadAdsIfNeeded, which reposts itself every
 * reloadIntervalMillis. When the queue is short and no request is pending, it resets the attempt
 * budget and calls loadNextAd. The success and failure callbacks of loadNextAd each call it again
 * until the queue is full or maxLoadAttempts is spent. Callers take ads with getAd, release them
 * with destroyAd, and end everything with clear.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.LinkedList;
import java.util.Queue;

public class NativeAdCacheManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<NativeAd> adCache = new LinkedList<>();

    private final int cacheSize;
    private final int maxLoadAttempts;
    private final long reloadIntervalMillis;
    /**
     * Counts both loaded and failed requests since the last reset. For example, with cacheSize 3
     * and maxLoadAttempts 5, one cycle sends at most 5 requests and stops earlier once 3 ads are
     * queued.
     */
    private int loadAttempts = 0;
    private boolean isLoading = false;

    public NativeAdCacheManager(Context context, int cacheSize, long reloadIntervalMillis, int maxLoadAttempts) {
        this.context = context.getApplicationContext();
        this.cacheSize = cacheSize;
        this.maxLoadAttempts = maxLoadAttempts;
        this.reloadIntervalMillis = reloadIntervalMillis;
    }

    public void startAutoReload() {
        handler.postDelayed(this::attemptLoadAdsIfNeeded, reloadIntervalMillis);
    }

    public void attemptLoadAdsIfNeeded() {
        // Skipping while isLoading is set keeps a timer tick from starting a second request chain
        // beside a pending one.
        if (adCache.size() < cacheSize && !isLoading) {
            loadAttempts = 0;
            loadNextAd();
        }
        // проверка повторяется периодически
        handler.postDelayed(this::attemptLoadAdsIfNeeded, reloadIntervalMillis);
    }

    public void loadNextAd() {
        if (adCache.size() >= cacheSize || loadAttempts >= maxLoadAttempts) {
            return;
        }
        isLoading = true;
        AdLoader loader = new AdLoader.Builder(context, context.getResources().getString(R.string.id_ad_test_banner))
                .forNativeAd(nativeAd -> {
                    adCache.offer(nativeAd);
                    isLoading = false;
                    loadAttempts++;
                    loadNextAd(); // сразу догружаем следующее, если нужно
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError e) {
                        isLoading = false;
                        loadAttempts++;
                        Log.d("MY_LOGS", "Ошибка загрузки рекламы.");
                        loadNextAd();
                    }
                })
                .build();
        Log.d("MY_LOGS", "Загружаем Native...");
        loader.loadAd(new AdRequest.Builder().build());
    }

    public NativeAd getAd() {
        // Returns null when the queue is empty, so callers must handle having no ad ready.
        return adCache.poll();
    } //  возвращаем первый
    // элемент и удаляем его из очереди

    public void destroyAd(NativeAd ad) {
        if (ad != null) {
            ad.destroy();
        }
    }

    public void clear() {
        // Ends the periodic reload too: the cache is no longer wanted.
        handler.removeCallbacksAndMessages(null);
        // Each queued ad is destroyed as it leaves the queue; ads already handed out by getAd are
        // not touched here.
        while (!adCache.isEmpty()) {
            NativeAd ad = adCache.poll();
            ad.destroy();
        }
    }
}
