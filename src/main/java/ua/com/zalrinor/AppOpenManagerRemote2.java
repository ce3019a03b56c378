/*
 * Shows a Google Mobile Ads app-open ad each time the whole process returns to the foreground. A
 * Firebase Remote Config flag turns this on or off, and remote load and show intervals and one
 * daily cap limit it. The process-level onStart calls showAdIfAvailable. That call either shows
 * the cached ad on the activity most recently started or resumed, or falls back to fetchAd to
 * refill the cache for a later foreground. Timestamps, daily counters, the cached ad and the
 * isShowingAd and isPausedByFrequencyCap flags are shared between these paths and the ad
 * callbacks. A load error whose message mentions a frequency cap stops loading for three hours.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class AppOpenManagerRemote2 implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    private static final String TAG = "MY_LOGS";

    /**
     * A cached ad counts as stale this long after lastLoadTime, and isAdAvailable then reports
     * false.
     */
    private static final long APP_OPEN_EXPIRATION_MS = TimeUnit.HOURS.toMillis(4);

    /**
     * Only the first getInstance call constructs the manager, so the arguments of every later call
     * are ignored.
     */
    private static AppOpenManagerRemote2 instance;
    private final Application app;
    private final FirebaseRemoteConfig remoteConfig;
    private String adUnitId;
    private AppOpenAd appOpenAd;
    /**
     * Held weakly so that tracking the current screen does not keep a finished Activity in memory.
     */
    private WeakReference<Activity> currentActivity;

    /**
     * Epoch milliseconds. The zero start makes now minus the value huge, so the first interval
     * checks always pass.
     */
    private long lastLoadAttempt = 0;
    private long lastLoadTime = 0;
    private long lastShowTime = 0;

    /**
     * A zero lastReset makes the first canLoadAd call reset both counters and start the 24-hour
     * window.
     */
    private long lastReset = 0;
    private int dailyLoads = 0;
    private int dailyShows = 0;

    /**
     * Set just before show() and cleared in the dismiss and failure callbacks, so a second onStart
     * cannot show the same ad twice.
     */
    private boolean isShowingAd = false;
    private boolean isPausedByFrequencyCap = false;

    /** Private constructor for singleton */
    private AppOpenManagerRemote2(Application app, FirebaseRemoteConfig remoteConfig) {
        this.app = app;
        this.adUnitId = app.getString(R.string.id_ad_app_open);
        this.remoteConfig = remoteConfig;

        // Activity callbacks keep currentActivity up to date, and the process observer receives
        // onStart when the app as a whole comes to the foreground.
        app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /** Singleton accessor */
    public static AppOpenManagerRemote2 getInstance(Application app, FirebaseRemoteConfig remoteConfig) {
        if (instance == null) {
            instance = new AppOpenManagerRemote2(app, remoteConfig);
        }
        return instance;
    }

    /**
     * Read on every call, so a newly activated remote value takes effect at the next check without
     * restarting the manager.
     */
    private boolean isEnabled() {
        boolean enabled = remoteConfig.getBoolean(RemoteConfigManager.APP_OPEN_ENABLED);
        if (MainActivity.debug_mode) Log.e(TAG, "aoad_enabled = " + enabled);
        return enabled;
    }

    private long getLoadInterval() {
        long interval = remoteConfig.getLong(RemoteConfigManager.APP_OPEN_LOAD_INTERVAL_MS);
        if (MainActivity.debug_mode) Log.d(TAG, "(AppOpenAds) aoad_interval_ms = " + interval);
        // A zero or negative remote value falls back to the default. For example, an unset key
        // that reads as 0 gives DEFAULT_APP_OPEN_LOAD_INTERVAL_MS.
        return (interval > 0) ? interval : RemoteConfigManager.DEFAULT_APP_OPEN_LOAD_INTERVAL_MS;
    }

    private long getShowInterval() {
        long interval = remoteConfig.getLong(RemoteConfigManager.APP_OPEN_SHOW_INTERVAL_MS);
        if (MainActivity.debug_mode) Log.d(TAG, "(AppOpenAds) aoad_show_interval_ms = " + interval);
        return (interval > 0) ? interval : RemoteConfigManager.DEFAULT_APP_OPEN_SHOW_INTERVAL_MS;
    }

    /**
     * One limit serves both dailyLoads in canLoadAd and dailyShows in canShowAd.
     */
    private int getDailyLimit() {
        long limit = remoteConfig.getLong(RemoteConfigManager.APP_OPEN_DAILY_LIMIT);
        if (MainActivity.debug_mode) Log.d(TAG, "(AppOpenAds) aoad_daily_limit = " + limit);
        // A zero or negative value falls back to the default. A value above Integer.MAX_VALUE
        // wraps when cast to int.
        return (limit > 0) ? (int) limit : RemoteConfigManager.DEFAULT_APP_OPEN_DAILY_LIMIT;
    }

    private boolean isAdAvailable() {
        // The comparison is strict, so an ad loaded 3 h 59 min ago is available and one loaded
        // exactly 4 h ago is not.
        return appOpenAd != null
                && (System.currentTimeMillis() - lastLoadTime) < APP_OPEN_EXPIRATION_MS;
    }

    /**
     * The checks run in order: frequency-cap pause, 24-hour counter reset, daily load cap, minimum
     * spacing since the last attempt, and finally no fresh ad already cached.
     */
    private boolean canLoadAd() {
        if (isPausedByFrequencyCap) return false;

        long now = System.currentTimeMillis();

        // Сброс счетчика раз в сутки
        if (now - lastReset > TimeUnit.HOURS.toMillis(24)) {
            // The window restarts at the first check after 24 hours, not at a fixed time of day.
            // This is the only place dailyShows is reset, so the reset waits until a load is
            // considered.
            dailyLoads = 0;
            dailyShows = 0;
            lastReset = now;
        }

        if (dailyLoads >= getDailyLimit()) {
            Log.d(TAG, "⛔ Достигнут дневной лимит загрузок");
            return false;
        }

        // lastLoadAttempt is stamped when a request starts, so failed loads also count toward this
        // spacing.
        if (now - lastLoadAttempt < getLoadInterval()) {
            Log.d(TAG, "⚠ Слишком частые запросы — пропуск загрузки");
            return false;
        }

        return !isAdAvailable(); // не загружаем, если уже есть валидная реклама
    }

    private boolean canShowAd() {
        long now = System.currentTimeMillis();

        // An ad already on screen, a missing or stale ad, too short a gap since the last show, or
        // a reached daily cap each block showing.
        if (isShowingAd) return false;
        if (!isAdAvailable()) return false;

        // Минимальный интервал между показами
        if (now - lastShowTime < getShowInterval()) {
            if (MainActivity.debug_mode) Log.d(TAG, "⏳ Ещё не прошло минимальное время между показами");
            return false;
        }

        // Проверка дневного лимита показов
        if (dailyShows >= getDailyLimit()) {
            if (MainActivity.debug_mode) Log.d(TAG, "⛔ Достигнут дневной лимит показов");
            return false;
        }

        return true;
    }

    private void fetchAd() {
        if (!canLoadAd()) return;

        // Stamped before the asynchronous request, so another trigger within the load interval
        // skips instead of starting a parallel load.
        lastLoadAttempt = System.currentTimeMillis();
        if (MainActivity.debug_mode) Log.d(TAG, "Начата загрузка AppOpenAd...");

        AdRequest request = new AdRequest.Builder().build();

        AppOpenAd.load(
                app,
                adUnitId,
                request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        lastLoadTime = System.currentTimeMillis();
                        // Only successful loads count toward the daily cap. Failures affect only
                        // the spacing through lastLoadAttempt.
                        dailyLoads++;
                        if (MainActivity.debug_mode) Log.d(TAG, "✅ AppOpenAd загружено успешно");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError e) {
                        if (MainActivity.debug_mode) Log.e(TAG, "❌ Ошибка загрузки AppOpenAd: " + e.getMessage());

                        // The cap is recognised only by this text in the error message. Other load
                        // errors just wait for the next permitted attempt.
                        if (e.getMessage().contains("Frequency cap")) {
                            handleFrequencyCap();
                        }
                    }
                }
        );
    }

    private void showAdIfAvailable() {
        if (!isEnabled()) {
            if (MainActivity.debug_mode) Log.d(TAG, "App Open Ads отключены через Remote Config");
            return;
        }

        // When the cached ad cannot be shown, a fetch is attempted instead, so a later foreground
        // may have an ad ready.
        if (!canShowAd()) {
            if (MainActivity.debug_mode) Log.d(TAG, "AppOpenAd пока нельзя показать, попробуем обновить кэш");
            fetchAd();
            return;
        }

        // Null when no activity has started yet or the tracked one has stopped. The ad is kept for
        // the next attempt.
        Activity activity = (currentActivity != null) ? currentActivity.get() : null;
        if (activity == null) {
            if (MainActivity.debug_mode) Log.w(TAG, "⚠ Нет текущей Activity для показа AppOpenAd");
            return;
        }

        if (MainActivity.debug_mode) Log.d(TAG, "▶ Показываем AppOpenAd");
        // The flag, timestamp and counter are set before show(), so a show that later fails still
        // counts toward the interval and the daily cap.
        isShowingAd = true;
        lastShowTime = System.currentTimeMillis();
        dailyShows++;

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (MainActivity.debug_mode) Log.d(TAG, "AppOpenAd закрыто пользователем");
                // An app-open ad object is single-use. Clearing it makes isAdAvailable false,
                // which canLoadAd needs before it allows the refill below.
                appOpenAd = null;
                isShowingAd = false;
                // The refill is still subject to the load interval, so it is skipped if the last
                // attempt was too recent.
                fetchAd(); // подгружаем следующую
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
                if (MainActivity.debug_mode) Log.e(TAG, "Ошибка показа AppOpenAd: " + e.getMessage());
                appOpenAd = null;
                isShowingAd = false;
                fetchAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (MainActivity.debug_mode) Log.d(TAG, "✅ AppOpenAd показано успешно");
            }
        });

        appOpenAd.show(activity);
    }

    // === Обработка Frequency Cap ===
    private void handleFrequencyCap() {
        // While the flag is set, canLoadAd rejects every load. new Handler() uses the calling
        // thread's Looper, and after three hours the runnable clears the flag and retries fetchAd.
        if (MainActivity.debug_mode) Log.w(TAG, "🚫 Frequency cap reached — ставим паузу на 3 часа");
        isPausedByFrequencyCap = true;

        // Пауза на 3 часа
        new Handler().postDelayed(() -> {
            isPausedByFrequencyCap = false;
            if (MainActivity.debug_mode) Log.i(TAG, "Пауза снята, возобновляем загрузку AppOpenAd");
            fetchAd();
        }, TimeUnit.HOURS.toMillis(3));
    }


    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // isEnabled is checked again inside showAdIfAvailable. Here it only decides whether to log
        // the disabled state instead.
        if (isEnabled()) {
            showAdIfAvailable();
        } else {
            if (MainActivity.debug_mode) Log.d(TAG, "AppOpenAds выключены");
        }
    }

    // === Activity Lifecycle ===
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Both started and resumed update the reference, so it follows whichever activity is now
        // in the foreground.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Cleared only if the stopped activity is the tracked one. When screen B starts before
        // screen A stops, A's stop leaves B in place.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null;
        }
    }

    // === Unused Activity callbacks ===
    @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityPaused(@NonNull Activity activity) {}
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
    @Override public void onActivityDestroyed(@NonNull Activity activity) {}
}
