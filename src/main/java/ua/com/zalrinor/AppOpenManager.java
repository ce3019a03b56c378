/*
 * Keeps one app-open ad per process and shows it on every third lifecycle start. The constructor
 * reads the ad unit id and starts the first load. onStart counts starts and, at the threshold,
 * calls showAdIfAvailable. That method needs an ad younger than one hour and a current activity
 * from ShareContactApp; otherwise it starts a load or skips. The load and full-screen callbacks
 * share appOpenAd, loadTime and isShowingAd, and each dismissal or show failure clears the ad and
 * loads the next one.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements DefaultLifecycleObserver {

    private static final String TAG = "MY_LOGS";
    /**
     * This is 3,600,000 ms; isAdAvailable treats an ad older than this as unusable.
     */
    private static final long AD_EXPIRATION = 1000 * 60 * 60L; // 1 hour
    private static String AD_UNIT_ID;
    private static AppOpenManager instance;

    private final Application application;
    private final int AD_MAX_SHOW_ATTEMPTS = 3;

    private AppOpenAd appOpenAd = null;
    private long loadTime = 0L;
    private boolean isShowingAd = false;
    /**
     * Counts the starts since the last show. It is zeroed only when a show goes ahead, so once it
     * reaches 3, every later start retries until an ad is actually shown.
     */
    private int showAttempts = 0;

    // Приватный конструктор AppOpenManager
    private AppOpenManager(Application application) {
        this.application = application;
        AD_UNIT_ID = application.getResources().getString(R.string.id_ad_app_open);
        // Инициализация
        loadAd();
    }

    /**
     * Synchronized so that only one instance is built; the argument is used only on the first
     * call.
     */
    public static synchronized AppOpenManager getInstance(Application app) {
        if (instance == null) {
            instance = new AppOpenManager(app);
        }
        return instance;
    }

    // Показываем объявление только на каждый AD_MAX_SHOW_ATTEMPTS-й старт приложения
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (++showAttempts >= AD_MAX_SHOW_ATTEMPTS) {
            showAdIfAvailable();
        }
    }

    /**
     * Загрузка AppOpenAd
     */
    public void loadAd() {
        // An unexpired ad is kept, while a null or expired one is replaced by the new load.
        if (isAdAvailable()) return;

        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
                application,
                AD_UNIT_ID,
                request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = System.currentTimeMillis(); // время загрузки нового AppOpenAd
                        Log.d(TAG, "AppOpen ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e(TAG, "Failed to load AppOpen ad: " + loadAdError.getMessage());
                    }
                }
        );
    }

    /**
     * Проверка доступности AppOpenAd
     */
    public boolean isAdAvailable() {
        // An ad loaded 59 minutes ago is available; at 60 minutes the difference is no longer
        // below AD_EXPIRATION, so it is not.
        return appOpenAd != null
                && (System.currentTimeMillis() - loadTime < AD_EXPIRATION);
    }

    /**
     * Показ AppOpenAd (если он доступен и не показывается другой).
     */
    public void showAdIfAvailable() {
        if (isShowingAd) {
            Log.d(TAG, "Already showing an ad.");
            return;
        }

        Activity currentActivity = ShareContactApp.getInstance().getCurrentActivity();

        // Проверяем, готов ли AppOpen ad
        if (!isAdAvailable()) {
            Log.d(TAG, "No ad available, loading...");
            loadAd(); // грузим в фоне, если пока не загружен
            return;
        }

        // Проверяем текущую Activity
        if (currentActivity == null) {
            Log.d(TAG, "No current activity to show ad.");
            return;
        }

        // Лисенер для управления загрузкой и показом нового AppOpenAd
        FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad dismissed, loading new one");
                // Clearing the ad first makes isAdAvailable false, so the loadAd call below does
                // not return early.
                appOpenAd = null;
                isShowingAd = false;
                loadAd(); // подгружаем новый ad для следующего onStart()
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
                Log.e(TAG, "Ad failed to show: " + e.getMessage());
                appOpenAd = null;
                isShowingAd = false;
                loadAd(); // подгружаем новый ad после ошибки
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "Ad showed fullscreen");
            }
        };

        // Assign the callback to the full-screen ad
        isShowingAd = true;
        // isShowingAd is already true here, so a start that arrives while the ad is on screen
        // returns early instead of showing it twice.
        appOpenAd.setFullScreenContentCallback(callback);
        // Because of this reset, the next show needs three more starts: starts 4 and 5 skip, and
        // start 6 calls showAdIfAvailable.
        showAttempts = 0;
        appOpenAd.show(currentActivity);
    }
}
