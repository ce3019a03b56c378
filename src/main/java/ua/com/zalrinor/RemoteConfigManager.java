/*
 * Wraps Firebase Remote Config: it registers local defaults for ad switches, limits and intervals,
 * fetches and activates remote values, and exposes them through static getters. init runs the
 * first fetch and reports to an optional listener; getConfig creates the instance lazily if init
 * has not run; refreshNow repeats the fetch on demand. After each successful activation, the
 * "translations" JSON string is parsed into an in-memory map from locale to key-text pairs.
 * getTranslation reads that map for the locale captured in init, falling back to English and then
 * to the key itself.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Обёртка Firebase Remote Config.
 */
public class RemoteConfigManager {

    private static final String TAG = "MY_LOGS";

    // ===== Ключи нативной рекламы =====
    public static final String NATIVE_ENABLED = "native_enabled";
    public static final String NATIVE_NOFILL_THRESHOLD = "native_nofill_threshold";
    public static final String NATIVE_REFRESH_MS = "native_refresh_ms";
    public static final String NATIVE_DAILY_LIMIT = "native_daily_limit";

    // ===== Ключи полноэкранной рекламы =====
    public static final String INTERSTITIAL_ENABLED = "interstitial_enabled";

    // ===== Ключи App Open рекламы =====
    public static final String APP_OPEN_ENABLED = "aoad_enabled";
    public static final String APP_OPEN_LOAD_INTERVAL_MS = "aoad_interval_ms";
    public static final String APP_OPEN_SHOW_INTERVAL_MS = "aoad_show_interval_ms";
    public static final String APP_OPEN_DAILY_LIMIT = "aoad_daily_limit";

    // ===== Значения по умолчанию =====
    public static final boolean DEFAULT_NATIVE_ENABLED = true;
    public static final int DEFAULT_NOFILL_THRESHOLD = 20;
    public static final long DEFAULT_NATIVE_REFRESH_MS = 32_000L;
    public static final int DEFAULT_DAILY_LIMIT = 200;

    public static final boolean DEFAULT_INTERSTITIAL_ENABLED = false;

    public static final boolean DEFAULT_APP_OPEN_ENABLED = false;
    public static final long DEFAULT_APP_OPEN_LOAD_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);
    public static final long DEFAULT_APP_OPEN_SHOW_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);
    public static final int DEFAULT_APP_OPEN_DAILY_LIMIT = 10;

    public static final long BASE_PAUSE_MS = TimeUnit.HOURS.toMillis(1);
    public static final long MAX_PAUSE_MS = TimeUnit.HOURS.toMillis(8);

    /**
     * Public and static; assigned by init or by the first getConfig call.
     */
    public static FirebaseRemoteConfig remoteConfig;
    /**
     * Set true when the first fetchAndActivate completes, whether it succeeded or not. From then
     * on, init only calls onReady.
     */
    private static boolean initialized = false;

    /**
     * These defaults apply to any key the activated config lacks. "translations" defaults to an
     * empty JSON object, which parses to no locales.
     */
    private static final Map<String, Object> defaultValues = new HashMap<String, Object>() {{
        // native
        put(NATIVE_ENABLED, DEFAULT_NATIVE_ENABLED);
        put(NATIVE_NOFILL_THRESHOLD, DEFAULT_NOFILL_THRESHOLD);
        put(NATIVE_REFRESH_MS, DEFAULT_NATIVE_REFRESH_MS);
        put(NATIVE_DAILY_LIMIT, DEFAULT_DAILY_LIMIT);

        // interstitial
        put(INTERSTITIAL_ENABLED, DEFAULT_INTERSTITIAL_ENABLED);

        // app open
        put(APP_OPEN_ENABLED, DEFAULT_APP_OPEN_ENABLED);
        put(APP_OPEN_LOAD_INTERVAL_MS, DEFAULT_APP_OPEN_LOAD_INTERVAL_MS);
        put(APP_OPEN_SHOW_INTERVAL_MS, DEFAULT_APP_OPEN_SHOW_INTERVAL_MS);
        put(APP_OPEN_DAILY_LIMIT, DEFAULT_APP_OPEN_DAILY_LIMIT);

        // translations (JSON-строка по умолчанию)
        put("translations", "{}");
    }};

    /** Кэш локализаций в памяти, парсится из FRC при активации. */
    private static Map<String, Map<String, String>> translations = new HashMap<>();
    /**
     * Stays "en" until init runs. init sets it only before its first fetch completes, since later
     * calls return at the initialized check.
     */
    private static String currentLocale = "en";

    /**
     * init reports through these. onError receives either the task's exception or the exception
     * thrown while setting up.
     */
    public interface OnRemoteConfigReadyListener {
        void onReady();
        void onError(Exception e);
    }

    public static void init(Context context, OnRemoteConfigReadyListener listener) {
        if (initialized) {
            if (listener != null) listener.onReady();
            return;
        }

        try {
            // Определяем текущую локаль здесь — удобно после смены языка
            currentLocale = Locale.getDefault().getLanguage(); // "ru"/"en"/...

            remoteConfig = FirebaseRemoteConfig.getInstance();

            // The minimum fetch interval is 3600 s (one hour) in debug mode and 10 800 s (three
            // hours) otherwise; fetches inside that window use cached values.
            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(MainActivity.debug_mode ? 3600 : 10_800)
                    .build();

            remoteConfig.setConfigSettingsAsync(settings);
            remoteConfig.setDefaultsAsync(defaultValues);

            // On success, the translation cache is rebuilt before onReady, so the listener can
            // call getTranslation at once.
            remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                initialized = true;
                if (task.isSuccessful()) {
                    // Загружаем переводы из текущих параметров Remote Config
                    parseTranslations();
                    if (MainActivity.debug_mode) Log.d(TAG, "Remote Config инициализирован и активирован.");
                    if (listener != null) listener.onReady();
                } else {
                    if (MainActivity.debug_mode) Log.w(TAG, "Remote Config не удалось активировать: " + task.getException());
                    if (listener != null) listener.onError(task.getException());
                }
            });
        } catch (Exception e) {
            if (MainActivity.debug_mode) Log.e(TAG, "Ошибка инициализации RemoteConfig: " + e.getMessage());
            if (listener != null) listener.onError(e);
        }
    }

    /**
     * Парсит JSON-строку "translations" из FRC в map: locale -> (key -> text)
     * Вызывать после успешного fetchAndActivate()
     */
    private static void parseTranslations() {
        // Because the cache is cleared first, an empty string leaves it empty, and a JSON error
        // keeps only the locales stored before the failing one.
        translations.clear(); // сбросили старое содержимое
        try {
            String json = getConfig().getString("translations"); // {"ru":{...},"en":{...}}
            if (json == null || json.trim().isEmpty()) {
                if (MainActivity.debug_mode) Log.w(TAG, "Пустой JSON переводов");
                return;
            }

            JSONObject root = new JSONObject(json); // превращаем в объект

            for (Iterator<String> li = root.keys(); li.hasNext(); ) { // locales (ru, en, ...)
                String locale = li.next();

                // Each top-level value must be an object; otherwise getJSONObject throws and
                // parsing stops here.
                JSONObject dict = root.getJSONObject(locale);
                Map<String, String> map = new HashMap<>();

                for (Iterator<String> ki = dict.keys(); ki.hasNext(); ) { // ключи переводов
                    String k = ki.next();
                    map.put(k, dict.getString(k));
                }
                translations.put(locale, map);
            }

            if (MainActivity.debug_mode) Log.d(TAG, "Переводы загружены: " + translations.keySet());

        } catch (JSONException e) {
            if (MainActivity.debug_mode) Log.e(TAG, "Ошибка парсинга JSON переводов: " + e.getMessage());
        }
    }

    /**
     * Возвращает перевод по ключу для ТЕКУЩЕЙ локали.
     * Если перевода нет — отдаём en. Если и en нет — возвращаем сам ключ.
     */
    public static String getTranslation(String key) {
        // Re-parses lazily for calls made before activation. With an empty or "{}" config the
        // cache stays empty, so this parse repeats on every call.
        if (translations.isEmpty()) {
            parseTranslations();
        }

        // Example: with locale "uk" and key "title", if "uk" lacks "title" but "en" has it, the
        // English text is returned; if neither has it, "title" itself is returned.
        if (translations.containsKey(currentLocale)) {
            Map<String, String> m = translations.get(currentLocale);
            if (m != null && m.containsKey(key)) {
                return m.get(key);
            }
        }

        // фолбэк на английский
        if (translations.containsKey("en")) {
            Map<String, String> m = translations.get("en");
            if (m != null && m.containsKey(key)) {
                return m.get(key);
            }
        }

        // если совсем нет — вернём ключ, чтобы не получить null и не упасть
        return key;
    }

    // === Геттеры флагов на активацию ===
    public static boolean isNativeEnabled() { return getConfig().getBoolean(NATIVE_ENABLED); }
    /**
     * These read the active value, or the registered default while no fetched value exists; for
     * example, interstitials stay off by default.
     */
    public static boolean isInterstitialEnabled() { return getConfig().getBoolean(INTERSTITIAL_ENABLED); }
    public static boolean isAppOpenEnabled() { return getConfig().getBoolean(APP_OPEN_ENABLED); }

    public static FirebaseRemoteConfig getConfig() {
        // Lets the getters work before init: the instance is created and its defaults registered
        // on first use, and init later reuses the same singleton.
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(defaultValues);
        }
        return remoteConfig;
    }

    /**
     * Принудительно перезагружает значения Remote Config «здесь и сейчас».
     * (fetchAndActivate + парсинг переводов)
     */
    public static void refreshNow() {
        try {
            // Unlike init, this ignores the initialized flag, has no listener and leaves
            // currentLocale unchanged. The outer catch only covers exceptions thrown while
            // starting the fetch.
            getConfig().fetchAndActivate().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    parseTranslations();
                    if (MainActivity.debug_mode) Log.d(TAG, "Remote Config обновлён вручную.");
                } else {
                    if (MainActivity.debug_mode) Log.w(TAG, "Ошибка при ручном обновлении Remote Config.");
                }
            });
        } catch (Exception e) {
            if (MainActivity.debug_mode) Log.e(TAG, "Ошибка refreshNow: " + e.getMessage());
        }
    }

    public static String getCurrentLocale() {
        return currentLocale;
    }
}
