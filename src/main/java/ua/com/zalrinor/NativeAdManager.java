package ua.com.zalrinor;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps a pool of preloaded native ads. Ads older than adLifetimeMs are never returned.
 */
public class NativeAdManager {

    private final Context context;
    private final int cacheSize;
    private final long adLifetimeMs;
    private final List<CachedAd> adCache = new ArrayList<>();
    private int pendingLoads = 0;

    public NativeAdManager(Context context, int cacheSize, long adLifetimeMs) {
        this.context = context;
        this.cacheSize = cacheSize;
        this.adLifetimeMs = adLifetimeMs;
    }

    // Возвращает готовую рекламу из кэша, если она ещё не устарела
    public NativeAd getAd() {
        long now = System.currentTimeMillis();
        Iterator<CachedAd> iterator = adCache.iterator();
        while (iterator.hasNext()) {
            CachedAd cached = iterator.next();
            // An ad that is exactly adLifetimeMs old still counts as fresh. Stale entries leave the
            // list and are destroyed, so loadAdsIfNeeded refills their places.
            if (now - cached.loadTime <= adLifetimeMs) {
                // A returned ad leaves the cache. From then on the caller owns it.
                iterator.remove();
                return cached.ad;
            }
            iterator.remove();
            cached.ad.destroy();
        }
        return null;
    }

    // Пополняет кэш, если нужно (загрузка асинхронная, поэтому считаем недостающие заранее)
    public void loadAdsIfNeeded() {
        // The gap is counted from the current cache size and the requests still in flight.
        for (int i = adCache.size() + pendingLoads; i < cacheSize; i++) {
            loadNewAd();
        }
    }

    private void loadNewAd() {

        Log.d("MY_LOGS", "ПОПЫТКА загрузить рекламу");

        AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.id_ad_native))
                .forNativeAd(ad -> {
                    pendingLoads--;
                    adCache.add(new CachedAd(ad, System.currentTimeMillis()));
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        pendingLoads--;
                    }
                })
                .build();

        pendingLoads++;
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private static class CachedAd {
        NativeAd ad;
        long loadTime;

        CachedAd(NativeAd ad, long loadTime) {
            this.ad = ad;
            this.loadTime = loadTime;
        }
    }
}
