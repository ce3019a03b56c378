/*
 * Shows one native ad at a time in the given container and replaces it on a repeating main-looper
 * timer. start calls loadAd and schedules refresh, which reposts itself while not paused. The
 * loader callbacks hand a received ad to onAdLoadedSuccessfully or count a failure in
 * handleNoFill. After each shown ad, the code measures the gap to TabSave's main button and moves
 * the static TabSave buttons through setFabsMargin. isLoading, isPaused and isStopped are shared
 * by every path, and stop cancels all pending timer work.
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

/**
 * Менеджер, который управляет загрузкой, показом и обновлением нативной рекламы над кнопками TabSave.
 * ⚠️ Реклама обновляется автоматически каждые 32 секунды.
 * ⚠️ Если набирается 20 ошибок NoFill, реклама приостанавливается на 1 час, затем на 2, 4, до 8 часов.
 * ⚠️ Положение кнопок:
 * - Отступы FAB-кнопок задаются методом `setFabsMargin()`.
 */

public class NativeAdHeaderManager {
    private final Context context;
    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long refreshInterval = 32000; // 32 секунды

    private NativeAd currentAd;
    private boolean isLoading = false;
    private boolean isPaused = false;
    /**
     * Set by stop and cleared by start; the load callbacks check it because a request sent before
     * stop can still complete afterwards.
     */
    private boolean isStopped = false;

    private int noFillCount = 0;
    /**
     * Number of pauses since the last successful ad; it picks the pause length and is reset only
     * by a shown ad.
     */
    private int pauseStep = 0;
    private static final int MAX_NOFILL_THRESHOLD = 20;
    private static final long BASE_PAUSE_MS = 3600000L;     // 1 час
    private static final long MAX_PAUSE_MS = 28800000L;        // 8 часов

    public NativeAdHeaderManager(Context context, FrameLayout container) {
        this.context = context.getApplicationContext();
        this.container = container;
    }

    public void start() {
        isStopped = false;
        // While paused, only isStopped is cleared; the timer set in handleNoFill calls start again
        // when the pause ends.
        if (!isPaused) {
            loadAd();
            handler.postDelayed(this::refresh, refreshInterval);
        }
    }

    public void stop() {
        isStopped = true;
        handler.removeCallbacksAndMessages(null);
        destroyAd();
        // The removeCallbacksAndMessages call above also dropped any pending resume, so clearing
        // isPaused lets the next start load at once.
        isPaused = false;
    }

    private void refresh() {
        // A paused tick posts nothing, so the chain ends here until start restarts it.
        if (!isPaused) {
            loadAd();
            handler.postDelayed(this::refresh, refreshInterval);
        }
    }

    private void loadAd() {
        // Only one request runs at a time: ticks that land while a request is pending or during a
        // pause do nothing.
        if (isLoading || isPaused) return;

        isLoading = true;

        String adUnitId = context.getResources().getString(R.string.id_ad_native);
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(ad -> {
                    isLoading = false;
                    // An ad that arrives after stop() is not shown.
                    if (isStopped) { ad.destroy(); return; }
                    onAdLoadedSuccessfully(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        isLoading = false;
                        if (isStopped) return;
                        // Every failure counts toward the pause threshold, whatever its error
                        // code.
                        handleNoFill();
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

    private void onAdLoadedSuccessfully(NativeAd nativeAd) {
        // The previously shown ad is destroyed before the new one takes its place, and a success
        // clears all backoff state.
        destroyAd();
        currentAd = nativeAd;
        noFillCount = 0;
        pauseStep = 0;
        isPaused = false;

        LayoutInflater inflater = LayoutInflater.from(context);
        View adView = inflater.inflate(R.layout.native_ad_template, container, false);

        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
        TemplateView template = adView.findViewById(R.id.native_ad_template);
        template.setStyles(styles);
        template.setNativeAd(nativeAd);

        container.removeAllViews();
        container.addView(adView);

        // Posted so the distance is measured after the container has laid out the new ad view.
        // Example: at 300 dp the three other buttons get 14 dp margins and fabDelete is left
        // alone; at 400 dp fabShare gets 107 dp and fabDelete 40 dp.
        container.post(() -> {
            float distanceDp = TabSave.getVerticalDistance(container, TabSave.fabMain);
            Log.d("MY_LOGS", "Расстояние ПОСЛЕ: " + distanceDp + " dp");

            // At 335 dp or less the ad would crowd the buttons: all FABs drop to 14 dp and
            // fabDelete is swapped for fabDelete2.
            if (distanceDp <= 335) {
                Log.d("MY_LOGS", "Расстояние достигло лимита: 335.0 dp");

                // Set before setFabsMargin, which then leaves the fabDelete margin untouched.
                TabSave.fabs_mode2 = true;
                // Реклама близко к кнопкам: опускаем их и переключаемся на fabDelete2
                setFabsMargin(14, 14, 14, 0);
                // The fabDelete to fabDelete2 swap is animated only while the button menu is open.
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
        Log.d("AdBackoff", "NoFill #" + noFillCount);

        if (noFillCount >= MAX_NOFILL_THRESHOLD) {
            // pauseStep is post-incremented, so the first pause uses step 0. From step 4 on, the
            // product passes MAX_PAUSE_MS (16 h at step 4), so every later pause is 8 h until a
            // shown ad resets the step.
            long pauseDuration = BASE_PAUSE_MS * (1L << pauseStep++); // 1ч, 2ч, 4ч, ...
            if (pauseDuration > MAX_PAUSE_MS) pauseDuration = MAX_PAUSE_MS;

            isPaused = true;
            // Dropping the pending refresh means no request is made until the resume below runs.
            handler.removeCallbacksAndMessages(null);

            Log.w("AdBackoff", "Превышен лимит NoFill. Пауза на " + (pauseDuration / 1000 / 60) + " минут");

            handler.postDelayed(() -> {
                // noFillCount restarts at 0, so a fresh run of failures is needed before the next,
                // longer pause.
                noFillCount = 0;
                isPaused = false;
                Log.i("AdBackoff", "Пауза закончена, возобновляем загрузку рекламы");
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

    /**
     * Устанавливает bottomMargin для FAB-кнопок (в dp).
     *
     * @param qrCodeBottomDp  отступ снизу для fabQRCode
     * @param copyBottomDp  отступ снизу для fabCopyToBuffer
     * @param shareBottomDp  отступ снизу для fabShare
     * @param deleteBottomDp  отступ снизу для fabDelete (только если fabs_mode2 выключен)
     */
    private void setFabsMargin(int qrCodeBottomDp, int copyBottomDp, int shareBottomDp, int deleteBottomDp) {

        ViewGroup.MarginLayoutParams qrCodePrs = (ViewGroup.MarginLayoutParams) TabSave.fabQRCode.getLayoutParams();
        // applyDimension turns dp into pixels through the display density, and the cast truncates:
        // 107 dp at density 2.625 gives 280.875, stored as 280 px. Setting the params back makes
        // the view lay out again.
        qrCodePrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, qrCodeBottomDp, TabSave.fabQRCode.getResources().getDisplayMetrics());
        TabSave.fabQRCode.setLayoutParams(qrCodePrs);

        ViewGroup.MarginLayoutParams copyPrs = (ViewGroup.MarginLayoutParams) TabSave.fabCopyToBuffer.getLayoutParams();
        copyPrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, copyBottomDp, TabSave.fabCopyToBuffer.getResources().getDisplayMetrics());
        TabSave.fabCopyToBuffer.setLayoutParams(copyPrs);

        ViewGroup.MarginLayoutParams sharePrs = (ViewGroup.MarginLayoutParams) TabSave.fabShare.getLayoutParams();
        sharePrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shareBottomDp, TabSave.fabShare.getResources().getDisplayMetrics());
        TabSave.fabShare.setLayoutParams(sharePrs);

        if (!TabSave.fabs_mode2) {
            ViewGroup.MarginLayoutParams deletePrs = (ViewGroup.MarginLayoutParams) TabSave.fabDelete.getLayoutParams();
            deletePrs.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deleteBottomDp, TabSave.fabDelete.getResources().getDisplayMetrics());
            TabSave.fabDelete.setLayoutParams(deletePrs);
        }
    }
}
