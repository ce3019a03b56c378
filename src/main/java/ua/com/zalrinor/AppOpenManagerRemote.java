package ua.com.zalrinor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class AppOpenManagerRemote implements
        Application.ActivityLifecycleCallbacks,
        DefaultLifecycleObserver {

    private static final String TAG = "MY_LOGS";

    // 4 hours in milliseconds
    private static final long AD_EXPIRATION_TIME =
            1000 * 60 * 60 * 4;

    private static AppOpenManagerRemote instance;

    private final Application app;
    private String adUnitId;

    private AppOpenAd appOpenAd = null;
    private long loadTime = 0L;

    /// для контроля частоты загрузки объявлений
    private long lastLoadAttempt = 0L;
    private long lastReset = 0L;
    private int dailyLoads = 0;

    // минимальный интервал между запросами объявлений
    private static final long DEFAULT_INTERVAL_MS = TimeUnit.SECONDS.toMillis(45);
    // максимальное количество загрузок объявлений в день
    private static final int DEFAULT_DAILY_LIMIT = 15;

    /// показывается ли в данный момент объявление
    private boolean isShowingAd = false;
    /// текущая Activity, чтобы можно было показывать объявление
    private WeakReference<Activity> currentActivity;

    /// Firebase Remote Config
    public FirebaseRemoteConfig remoteConfig;

    /*
        Приватный конструктор AppOpenManagerRemote
     */
    private AppOpenManagerRemote(Application app) {
        this.app = app;
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        this.adUnitId = app.getString(R.string.id_ad_app_open);

        // Отслеживаем Activity для корректного показа
        app.registerActivityLifecycleCallbacks(this);

        // Отслеживаем состояние приложения в целом
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Fetching is async. The first onStart may read defaults or previously activated values.
        remoteConfig.fetchAndActivate();
        // Инициализация - загрузка объявления
        fetchAd();
    }

    // API
    // ============================================================================================

    public static AppOpenManagerRemote getInstance(Application app) {
        // This is not synchronized. It relies on being called from the main thread.
        if (instance == null) {
            instance = new AppOpenManagerRemote(app);
        }
        return instance;
    }

    // внутреннее API
    // ============================================================================================

    // Проверяет, есть ли готовая к показу реклама и не устарела ли она
    private boolean isAdAvailable() {
        return appOpenAd != null &&
                (System.currentTimeMillis() - loadTime) < AD_EXPIRATION_TIME;
    }

    // Получаем минимальный интервал между запросами объявлений из Firebase Remote Config.
    // Используем значение по умолчанию, если значение не задано.
    private long getMinInterval() {
        long interval = remoteConfig.getLong(RemoteConfigManager.APP_OPEN_LOAD_INTERVAL_MS);
        if (MainActivity.debug_mode) {
            Log.d(TAG, "(AppOpenAds) aoad_interval_ms = " + interval);
        }

        // Если значение с Firebase есть — используем его, иначе по умолчанию
        return (interval > 0) ? interval : DEFAULT_INTERVAL_MS;
    }

    // Получаем дневной лимит загрузок из Firebase Remote Config.
    // Также используем безопасный fallback с константой по умолчанию.
    private int getDailyLimit() {
        long limit = remoteConfig.getLong(RemoteConfigManager.APP_OPEN_DAILY_LIMIT);
        if (MainActivity.debug_mode) {
            Log.d(TAG, "(AppOpenAds) aoad_daily_limit = " + limit);
        }

        // Если значение с Firebase есть — используем его, иначе по умолчанию
        return (limit > 0) ? (int) limit : DEFAULT_DAILY_LIMIT;
    }

    // общий лимит загрузок объявлений за день (по умолчанию 15).
    // защита от слишком частых запросов (интервал из конфигурации).
    // проверка "переполнен ли день" и "слишком ли рано запрашиваем снова"
    // защита от запроса при уже загруженной рекламе
    private boolean canLoadAd() {
        long now = System.currentTimeMillis();

        // Восстановим лимит, если прошли сутки
        if ((now - lastReset) > TimeUnit.HOURS.toMillis(24)) {
            dailyLoads = 0;
            lastReset = now;
        }

        // Проверим, не превышен ли дневной лимит загрузок
        if (dailyLoads >= getDailyLimit()) {
            if (MainActivity.debug_mode) {
                Log.d(TAG, "Достигнут дневной лимит загрузок AppOpenAd");
            }
            return false;
        }

        // Слишком частые запросы? (по умолчанию: если прошло меньше 45 секунд с предыдущего)
        if (now - lastLoadAttempt < getMinInterval()) {
            if (MainActivity.debug_mode) {
                Log.d(TAG, "Слишком частые запросы AppOpenAd — пропуск");
            }
            return false;
        }

        // Проверка доступности
        return !isAdAvailable();
    }

    private void fetchAd() {
        if (!canLoadAd()) return;
        // This is set before the async load, so the interval also applies while a request is in
        // flight and after a failure.
        lastLoadAttempt = System.currentTimeMillis();

        Log.d(TAG, "Начата загрузка AppOpenAd...");
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
                app,
                adUnitId,
                request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        if (MainActivity.debug_mode) {
                            Log.d(TAG, "AppOpenAd загружено успешно");
                        }
                        appOpenAd = ad;
                        loadTime = System.currentTimeMillis();
                        // Only successful loads count toward the daily limit. Failed loads are
                        // limited by lastLoadAttempt alone.
                        dailyLoads++;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Если не удалось загрузить — ничего не делаем, ждём следующий onStart
                        if (MainActivity.debug_mode) {
                            Log.e(TAG, "Ошибка загрузки AppOpenAd: " + loadAdError.getMessage());
                        }
                    }
                }
        );
    }

    private void showAdIfAvailable() {
        if (isShowingAd) {
            if (MainActivity.debug_mode) {
                Log.d(TAG, "AppOpenAd уже показывается — пропуск");
            }
            return;
        }

        if (!isAdAvailable()) {
            if (MainActivity.debug_mode) {
                Log.d(TAG, "Нет доступной AppOpenAd — попробуем загрузить");
            }
            fetchAd();
            return;
        }

        // The reference may be null after onActivityStopped or cleared by the GC, and either case
        // skips the show.
        Activity activity = currentActivity != null ? currentActivity.get() : null;
        if (activity == null) {
            if (MainActivity.debug_mode) {
                Log.w(TAG, "Нет текущей Activity — пропуск показа AppOpenAd");
            }
            return;
        }

        if (MainActivity.debug_mode) {
            Log.d(TAG, "Показываем AppOpenAd");
        }

        // Нужно создать callback, чтобы получить info о том, когда AppOpenAd был
        // показано полноэкранно, закрыто пользователем, или не удалось показать.
        isShowingAd = true;
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (MainActivity.debug_mode) {
                    Log.d(TAG, "AppOpenAd закрыто пользователем");
                }
                appOpenAd = null;
                isShowingAd = false;
                // Reloading here still goes through canLoadAd, so it can be skipped by the limit
                // or the interval.
                fetchAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                if (MainActivity.debug_mode) {
                    Log.e(TAG, "Ошибка показа AppOpenAd: " + adError.getMessage());
                }
                appOpenAd = null;
                isShowingAd = false;
                fetchAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (MainActivity.debug_mode) {
                    Log.d(TAG, "AppOpenAd показано успешно");
                }
            }
        });

        appOpenAd.show(activity);
    }

    // ============================================================================================
    // ============================================================================================

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // The flag is read on every foreground start, so a newly activated value takes effect on
        // the next start.
        boolean isEnabled = remoteConfig.getBoolean(RemoteConfigManager.APP_OPEN_ENABLED);
        Log.e(TAG, "aoad_enabled = " + isEnabled);
        // Показываем рекламу, только если флаг активирован
        if (isEnabled) {
            showAdIfAvailable();
        } else {
            if (MainActivity.debug_mode) {
                Log.d(TAG, "App Open Ads отключены");
            }
        }
    }

    /// ActivityLifecycleCallbacks methods
    // ============================================================================================

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Only the tracked activity clears the reference. Stopping an older activity after a newer
        // one started leaves the newer one in place.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null; // очищаем слабую ссылку, если Activity закрывается
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Set on both start and resume, so the most recently visible activity wins.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}
    // ============================================================================================
}
