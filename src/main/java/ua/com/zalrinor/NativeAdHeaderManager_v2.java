/*
 * Runs a refreshing native ad slot driven by Firebase Remote Config. It shows a TemplateView-based
 * ad in the container, reloads it at the configured interval, caps successful loads per 24-hour
 * window, and pauses for growing periods after repeated load failures. The constructor starts the
 * cycle, and refresh() reposts itself on a main-looper handler; handleNoFill() cancels that chain
 * and posts one resume task that calls start() again. isLoading, isPaused and isStopped gate
 * loadAd() and the ad callbacks. After each shown ad, the TabSave floating buttons are re-laid out
 * according to the ad's distance from the main button.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;

public class NativeAdHeaderManager_v2 {

    private final Context context;
    private final FrameLayout container;
    private final FirebaseRemoteConfig remoteConfig;
    private final PrefsManager prefsManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean isLoading = false;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private NativeAd currentAd;

    private int dailyLoads = 0;
    private long lastReset = 0;

    private int noFillCount = 0;
    private int pauseStep = 0;

    public NativeAdHeaderManager_v2(
            Context context,
            FrameLayout container,
            FirebaseRemoteConfig remoteConfig,
            PrefsManager prefsManager
    ) {
        this.context = context.getApplicationContext();
        this.container = container;
        this.remoteConfig = remoteConfig;
        this.prefsManager = prefsManager;

        // ✅ старт цикла (важно!)
        start();
    }

    // ===================== Remote Config =====================

    private long getRefreshInterval() {
        long v = remoteConfig.getLong(RemoteConfigManager.NATIVE_REFRESH_MS);
        if (MainActivity.debug_mode) Log.d("MY_LOGS", "(Native) native_refresh_ms=" + v);
        // Remote values are read on every call, so a newly fetched value applies at the next tick;
        // zero or negative values fall back to the RemoteConfigManager default.
        return v > 0 ? v : RemoteConfigManager.DEFAULT_NATIVE_REFRESH_MS;
    }

    private int getDailyLimit() {
        int d = (int) remoteConfig.getLong(RemoteConfigManager.NATIVE_DAILY_LIMIT);
        if (MainActivity.debug_mode) Log.d("MY_LOGS", "(Native) native_daily_limit=" + d);
        return d > 0 ? d : RemoteConfigManager.DEFAULT_DAILY_LIMIT;
    }

    private int getNoFillThreshold() {
        int t = (int) remoteConfig.getLong(RemoteConfigManager.NATIVE_NOFILL_THRESHOLD);
        if (MainActivity.debug_mode) Log.d("MY_LOGS", "(Native) native_nofill_threshold=" + t);
        return t > 0 ? t : RemoteConfigManager.DEFAULT_NOFILL_THRESHOLD;
    }

    private boolean isEnabled() {
        boolean enabled = remoteConfig.getBoolean(RemoteConfigManager.NATIVE_ENABLED);
        if (MainActivity.debug_mode) Log.d("MY_LOGS", "(Native) native_enabled=" + enabled);
        return enabled;
    }

    // ===================== Public API =====================

    public void start() {
        // isStopped is cleared before the enabled check, so an ad arriving after a restart is
        // handled even when nothing new is scheduled here.
        isStopped = false;
        if (!isEnabled()) {
            if (MainActivity.debug_mode)
                Log.d("MY_LOGS", "Native реклама отключена");
            return;
        }

        // During a backoff pause start() does nothing; the resume task clears isPaused and then
        // calls start() itself.
        if (!isPaused) {
            loadAd();
            handler.postDelayed(this::refresh, getRefreshInterval());
        }
    }

    public void stop() {
        isStopped = true;
        handler.removeCallbacksAndMessages(null);
        destroyAd();
        // isPaused is reset here because stop() also removes the pending resume task, which is
        // otherwise the only thing that clears it.
        isPaused = false;
    }

    // ===================== Core Logic =====================

    private void refresh() {
        // Returning without reposting ends the refresh chain, so a disabled flag or a pause stops
        // ticks until start() runs again.
        if (isPaused || !isEnabled()) return;
        loadAd();
        handler.postDelayed(this::refresh, getRefreshInterval());
    }

    private boolean canLoadAd() {
        long now = System.currentTimeMillis();
        // lastReset starts at 0, so the first call always opens a window at the current time. The
        // window runs 24 hours from that moment, not from midnight, and the counts live only in
        // these fields.
        if (now - lastReset > TimeUnit.HOURS.toMillis(24)) {
            dailyLoads = 0;
            lastReset = now;
        }
        // Only successful loads raise dailyLoads, so failures never use up the limit; with a limit
        // of 5, once five ads have been shown, loadAd() returns early until the window resets.
        return dailyLoads < getDailyLimit();
    }

    private void loadAd() {
        // canLoadAd() is evaluated last, so its window reset runs only when no request is in
        // flight and no pause is active.
        if (isLoading || isPaused || !canLoadAd()) return;

        isLoading = true;
        String adId = context.getResources().getString(R.string.id_ad_native);

        AdLoader adLoader = new AdLoader.Builder(context, adId)
                .forNativeAd(ad -> {
                    isLoading = false;
                    // An ad that arrives after stop() is not shown.
                    if (isStopped) { ad.destroy(); return; }
                    onAdLoadedSuccessfully(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        isLoading = false;
                        if (isStopped) return;
                        if (MainActivity.debug_mode)
                            Log.w("AdBackoff", "Ошибка загрузки Native: " + error.getMessage());
                        handleNoFill();
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void onAdLoadedSuccessfully(NativeAd ad) {
        // The previous ad is destroyed before the new one replaces it in currentAd.
        destroyAd();

        currentAd = ad;
        dailyLoads++;

        // ✅ успешная загрузка = цикл no-fill ЗАКРЫТ
        noFillCount = 0;
        // pauseStep is reset only here, so pause lengths keep doubling across backoff rounds until
        // an ad actually loads.
        pauseStep = 0;
        isPaused = false;

        View adView = LayoutInflater.from(context)
                .inflate(R.layout.native_ad_template, container, false);

        NativeTemplateStyle style = new NativeTemplateStyle.Builder().build();
        TemplateView templateView = adView.findViewById(R.id.native_ad_template);
        templateView.setStyles(style);
        templateView.setNativeAd(ad);

        container.removeAllViews();
        container.addView(adView);

        // The check runs in a later main-thread message, so the distance is measured after the new
        // view has been added to the container.
        container.post(() -> {
            // With 335 or less between the ad and the main FAB, the FABs switch to the compact
            // mode2 layout. If the menu is open, the delete buttons are swapped by animation.
            if (TabSave.getVerticalDistance(container, TabSave.fabMain) <= 335) {
                TabSave.fabs_mode2 = true;
                // fabs_mode2 must be set before setFabsMargin(), which reads it to decide whether
                // the delete button's margin changes.
                setFabsMargin(14, 14, 14, 0);

                if (TabSave.isMainFabOpen) {
                    TabSave.fabDelete.startAnimation(TabSave.anim_fab_close2);
                    TabSave.tvFabDelete.startAnimation(TabSave.anim_tv_close2);
                    TabSave.fabDelete2.startAnimation(TabSave.anim_fab_open);
                    TabSave.tvFabDelete2.startAnimation(TabSave.anim_tv_open);
                }

            } else {
                TabSave.fabs_mode2 = false;
                // Both layouts share the same values except share and delete. delete is
                // applied only when fabs_mode2 is false.
                setFabsMargin(14, 14, 107, 40);
            }
        });
    }

    // ===================== No-Fill / Backoff =====================

    private void handleNoFill() {
        // Each failed load counts toward the threshold; when a pause ends the count restarts from
        // zero, so the next pause needs a full run of failures.
        noFillCount++;

        if (MainActivity.debug_mode)
            Log.d("AdBackoff", "NoFill #" + noFillCount);

        if (noFillCount >= getNoFillThreshold()) {
            // The pause doubles each round: pauseStep 0, 1 and 2 give 1, 2 and 4 times
            // BASE_PAUSE_MS, capped at MAX_PAUSE_MS, while pauseStep keeps growing.
            long delay = (1L << pauseStep++) * RemoteConfigManager.BASE_PAUSE_MS;
            if (delay > RemoteConfigManager.MAX_PAUSE_MS) {
                delay = RemoteConfigManager.MAX_PAUSE_MS;
            }

            isPaused = true;
            handler.removeCallbacksAndMessages(null); // убираем refresh

            if (MainActivity.debug_mode)
                Log.w("AdBackoff", "Пауза на " + delay / 1000 / 60 + " мин.");

            // The counters are cleared before start(), because start() skips loading while
            // isPaused is set.
            handler.postDelayed(() -> {
                noFillCount = 0;
                isPaused = false;

                if (MainActivity.debug_mode)
                    Log.i("AdBackoff", "Пауза закончена — возобновляем загрузку");

                start();
            }, delay);
        }
    }

    // ===================== Utils =====================

    private void destroyAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
    }

    private void setFabsMargin(int qrCode, int copy, int share, int delete) {
        ViewGroup.MarginLayoutParams p =
                (ViewGroup.MarginLayoutParams) TabSave.fabQRCode.getLayoutParams();
        // Each value is in dp and is converted to pixels with the button's display density, then
        // truncated; 14 dp at density 2.0 gives 28 px.
        p.bottomMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                qrCode,
                TabSave.fabQRCode.getResources().getDisplayMetrics()));
        TabSave.fabQRCode.setLayoutParams(p);

        p = (ViewGroup.MarginLayoutParams) TabSave.fabCopyToBuffer.getLayoutParams();
        p.bottomMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                copy,
                TabSave.fabCopyToBuffer.getResources().getDisplayMetrics()));
        TabSave.fabCopyToBuffer.setLayoutParams(p);

        p = (ViewGroup.MarginLayoutParams) TabSave.fabShare.getLayoutParams();
        p.bottomMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                share,
                TabSave.fabShare.getResources().getDisplayMetrics()));
        TabSave.fabShare.setLayoutParams(p);

        if (!TabSave.fabs_mode2) {
            p = (ViewGroup.MarginLayoutParams) TabSave.fabDelete.getLayoutParams();
            p.bottomMargin = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    delete,
                    TabSave.fabDelete.getResources().getDisplayMetrics()));
            TabSave.fabDelete.setLayoutParams(p);
        }
    }
}
