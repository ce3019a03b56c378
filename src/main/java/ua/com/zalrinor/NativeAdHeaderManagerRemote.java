/*
 * Shows a native ad in the given container and refreshes it on a main-looper timer, with its
 * limits read from Firebase Remote Config. The constructor fetches and activates the config and
 * then calls start itself. start and refresh load only while the enabled flag is on, and loadAd
 * also requires the daily cap not to be reached. The loader callbacks route to
 * onAdLoadedSuccessfully or handleNoFill. stop cancels pending timer work and keeps the config
 * callback from starting anything later.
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.TimeUnit;

public class NativeAdHeaderManagerRemote {

    /**
     * Fallbacks used when the matching config value is 0 or less.
     */
    private static final long DEFAULT_REFRESH_MS = 32000;
    private static final int DEFAULT_DAILY_LIMIT = 200;
    private static final int DEFAULT_NOFILL_THRESHOLD = 20;

    private static final long BASE_PAUSE_MS = 3600000L;      // 1 час
    private static final long MAX_PAUSE_MS  = 28800000L;     // 8 часов

    private final Context context;
    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FirebaseRemoteConfig remoteConfig;

    private NativeAd currentAd;
    private boolean isLoading = false;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private int dailyLoads = 0;
    /**
     * Start of the current 24 h window; the initial 0 makes the first check open a new window.
     * Held only in memory, so a new instance starts a fresh count.
     */
    private long lastReset = 0;

    private int noFillCount = 0;
    private int pauseStep = 0;

    public NativeAdHeaderManagerRemote(Context context, FrameLayout container) {
        this.context = context.getApplicationContext();
        this.container = container;
        this.remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        remoteConfig.setConfigSettingsAsync(settings);
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (MainActivity.debug_mode){
                            Log.d("MY_LOGS", "RemoteConfig OK. Параметры применены.");}
                    } else {
                        if (MainActivity.debug_mode){
                            Log.w("MY_LOGS", "Не удалось обновить RemoteConfig");}
                    }
                    // Выполняется и при ошибке RemoteConfig: тогда
                    // используются значения по умолчанию. After stop() nothing starts here.
                    if (!isStopped) start();
                });
    }

    private long getRefreshInterval() {
        long value = remoteConfig.getLong(RemoteConfigManager.NATIVE_REFRESH_MS);
        if (MainActivity.debug_mode){ Log.d("MY_LOGS", "(Native) native_refresh_ms=" + value);}
        // Read on every call, so the interval follows whatever config is active at that moment; a
        // stored 0 or -1 yields 32000 ms.
        return value > 0 ? value : DEFAULT_REFRESH_MS;
    }

    private int getDailyLimit() {
        int value = (int) remoteConfig.getLong(RemoteConfigManager.NATIVE_DAILY_LIMIT);
        if (MainActivity.debug_mode){ Log.d("MY_LOGS", "(Native) native_daily_limit=" + value);}
        return value > 0 ? value : DEFAULT_DAILY_LIMIT;
    }

    private int getNoFillThreshold() {
        int value = (int) remoteConfig.getLong(RemoteConfigManager.NATIVE_NOFILL_THRESHOLD);
        if (MainActivity.debug_mode){ Log.d("MY_LOGS", "(Native) native_nofill_threshold=" + value);}
        return value > 0 ? value : DEFAULT_NOFILL_THRESHOLD;
    }

    private boolean isEnabled() {
        boolean enabled = remoteConfig.getBoolean(RemoteConfigManager.NATIVE_ENABLED);
        if (MainActivity.debug_mode){ Log.d("MY_LOGS", "(Native) native_enabled=" + enabled);}
        return enabled;
    }

    public void start() {
        isStopped = false;
        // When the flag is off, nothing loads and no refresh is scheduled; another start call is
        // needed once it turns on.
        if (!isEnabled()) {
            if (MainActivity.debug_mode){ Log.d("MY_LOGS", "Native реклама отключена");}
            return;
        }
        if (!isPaused) {
            loadAd();
            handler.postDelayed(this::refresh, getRefreshInterval());
        }
    }

    public void stop() {
        isStopped = true;
        handler.removeCallbacksAndMessages(null);
        destroyAd();
        isPaused = false;
    }

    private void refresh() {
        // The flag is checked on each tick, so turning it off ends the chain here until start runs
        // again.
        if (!isPaused && isEnabled()) {
            loadAd();
            handler.postDelayed(this::refresh, getRefreshInterval());
        }
    }

    private boolean canLoadAd() {
        long now = System.currentTimeMillis();
        // On the first call lastReset is 0, so elapsed is the whole epoch time, the window resets
        // and lastReset becomes now.
        long elapsed = now - lastReset;
        long MILLISECONDS_IN_DAY = TimeUnit.HOURS.toMillis(24);

        // The window rolls 24 h from its start rather than following the calendar. With limit 200,
        // loadAd returns early on each tick once the 200th ad is shown. The refresh chain keeps
        // running meanwhile, so loading resumes on the first tick more than 24 h after lastReset.
        if (elapsed > MILLISECONDS_IN_DAY) {
            dailyLoads = 0;
            lastReset = now;
        }

        return dailyLoads < getDailyLimit();
    }

    private void loadAd() {
        if (isLoading || isPaused || !canLoadAd()) return;

        isLoading = true;

        String adUnitId = context.getResources().getString(R.string.id_ad_native);

        new AdLoader.Builder(context, adUnitId)
                .forNativeAd(nativeAd -> {
                    isLoading = false;
                    // An ad that arrives after stop() is not shown.
                    if (isStopped) { nativeAd.destroy(); return; }
                    onAdLoadedSuccessfully(nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        isLoading = false;
                        if (isStopped) return;
                        // Any load failure, whatever its code, feeds the NoFill backoff.
                        if (MainActivity.debug_mode){ Log.w("AdBackoff", "Ошибка загрузки Native: " + adError.getMessage());}
                        handleNoFill();
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    private void onAdLoadedSuccessfully(NativeAd nativeAd) {
        destroyAd();
        currentAd = nativeAd;
        // Only shown ads count toward the daily limit; failed requests do not.
        dailyLoads++;
        noFillCount = 0;
        pauseStep = 0;
        isPaused = false;

        View adView = LayoutInflater.from(context).inflate(R.layout.native_ad_template, container, false);

        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
        TemplateView template = adView.findViewById(R.id.native_ad_template);
        template.setStyles(styles);
        template.setNativeAd(nativeAd);

        container.removeAllViews();
        container.addView(adView);

        // Posted so the distance is measured after the container has laid out the new view.
        container.post(() -> {
            float distanceDp = TabSave.getVerticalDistance(container, TabSave.fabMain);
            // At 335 dp or less the FABs drop to 14 dp and fabDelete2 takes the place of
            // fabDelete, as in NativeAdHeaderManager.
            if (distanceDp <= 335) {
                // Set before setFabsMargin so that fabDelete's margin is left alone; at 400 dp the
                // else branch instead gives fabShare 107 dp and fabDelete 40 dp.
                TabSave.fabs_mode2 = true;
                setFabsMargin(14, 14, 14, 0);
                // The swap animation plays only while the button menu is open.
                if (TabSave.isMainFabOpen) {
                    TabSave.fabDelete.startAnimation(TabSave.anim_fab_close2);
                    TabSave.tvFabDelete.startAnimation(TabSave.anim_tv_close2);
                    TabSave.fabDelete2.startAnimation(TabSave.anim_fab_open);
                    TabSave.tvFabDelete2.startAnimation(TabSave.anim_tv_open);
                }
            } else {
                TabSave.fabs_mode2 = false;
                setFabsMargin(14, 14, 107, 40);
            }
        });
    }

    private void handleNoFill() {
        noFillCount++;
        if (MainActivity.debug_mode){ Log.d("AdBackoff", "NoFill #" + noFillCount);}

        // The threshold is read on each failure, so a config change applies to the count already
        // reached. If it drops from 20 to 5 while noFillCount is 8, the next failure makes 9 and
        // pauses at once.
        if (noFillCount >= getNoFillThreshold()) {
            // pauseStep is post-incremented, so pauses last 1, 2, 4 and then 8 h. From the fifth
            // pause on (16 h before the clamp) each pause is 8 h until a shown ad resets the step.
            long pauseDuration = BASE_PAUSE_MS * (1L << pauseStep++);
            if (pauseDuration > MAX_PAUSE_MS) pauseDuration = MAX_PAUSE_MS;

            isPaused = true;
            // Dropping the pending refresh means no request is sent during the pause; refresh
            // would also stop on isPaused.
            handler.removeCallbacksAndMessages(null);
            if (MainActivity.debug_mode){ Log.w("AdBackoff", "Пауза на " + (pauseDuration / 1000 / 60) + " мин.");}

            handler.postDelayed(() -> {
                noFillCount = 0;
                isPaused = false;
                if (MainActivity.debug_mode){ Log.i("AdBackoff", "Пауза закончена — возобновляем загрузку");}
                // start checks the enabled flag again, so a pause that ends while the flag is off
                // restarts nothing.
                start();
            }, pauseDuration);
        }
    }

    private void destroyAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
    }

    private void setFabsMargin(int qrCodeBottomDp, int copyBottomDp, int shareBottomDp, int deleteBottomDp) {
        ViewGroup.MarginLayoutParams qrCodePrs = (ViewGroup.MarginLayoutParams) TabSave.fabQRCode.getLayoutParams();
        // dp become pixels through the display density, and the cast truncates: 14 dp at density
        // 2.625 is 36.75, stored as 36 px. setLayoutParams makes the view lay out again.
        qrCodePrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, qrCodeBottomDp, TabSave.fabQRCode.getResources().getDisplayMetrics());
        TabSave.fabQRCode.setLayoutParams(qrCodePrs);

        ViewGroup.MarginLayoutParams copyPrs = (ViewGroup.MarginLayoutParams) TabSave.fabCopyToBuffer.getLayoutParams();
        copyPrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, copyBottomDp, TabSave.fabCopyToBuffer.getResources().getDisplayMetrics());
        TabSave.fabCopyToBuffer.setLayoutParams(copyPrs);

        ViewGroup.MarginLayoutParams sharePrs = (ViewGroup.MarginLayoutParams) TabSave.fabShare.getLayoutParams();
        sharePrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shareBottomDp, TabSave.fabShare.getResources().getDisplayMetrics());
        TabSave.fabShare.setLayoutParams(sharePrs);

        // In mode 2, fabDelete keeps its current margin and deleteBottomDp is ignored.
        if (!TabSave.fabs_mode2) {
            ViewGroup.MarginLayoutParams deletePrs = (ViewGroup.MarginLayoutParams) TabSave.fabDelete.getLayoutParams();
            deletePrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deleteBottomDp, TabSave.fabDelete.getResources().getDisplayMetrics());
            TabSave.fabDelete.setLayoutParams(deletePrs);
        }
    }
}
