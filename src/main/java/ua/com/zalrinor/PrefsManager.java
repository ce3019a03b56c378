/*
 * Keeps load and show counters for three ad kinds, plus a start-up tooltip flag, in the private
 * SharedPreferences file "ad_prefs". Each counter has increment, get and set methods, and all of
 * them go through the single static prefs handle that the constructor assigns. Every instance
 * therefore shares one store with the static tooltip methods, and a counter that was never written
 * reads as 0.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {

    private static final String PREF_NAME = "ad_prefs";

    // Ключи для нативки
    private static final String KEY_NATIVE_SHOWS = "native_shows";
    private static final String KEY_NATIVE_LOADS = "native_loads";

    // Ключи для интерстишл
    private static final String KEY_INTERSTITIAL_SHOWS = "interstitial_shows";
    private static final String KEY_INTERSTITIAL_LOADS = "interstitial_loads";

    // Ключи для AppOpen
    private static final String KEY_APPOPEN_SHOWS = "appopen_shows";
    private static final String KEY_APPOPEN_LOADS = "appopen_loads";

    // Ключ для отображения Tooltip при старте
    private static final String KEY_SHOW_TOOLTIP_ON_START = "show_tooltip_on_start";

    /**
     * Static, and reassigned by every constructor call. The static tooltip methods dereference it,
     * so a PrefsManager must have been constructed before they are called.
     */
    private static SharedPreferences prefs;

    public PrefsManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ===== NATIVE =====
    public void incrementNativeShow() { increment(KEY_NATIVE_SHOWS); }
    public void incrementNativeLoad() { increment(KEY_NATIVE_LOADS); }

    public int getNativeShows() { return prefs.getInt(KEY_NATIVE_SHOWS, 0); }
    public int getNativeLoads() { return prefs.getInt(KEY_NATIVE_LOADS, 0); }

    /**
     * Setters overwrite a count directly; for example, setNativeShows(0) restarts that one counter
     * without touching the others.
     */
    public void setNativeShows(int count) { prefs.edit().putInt(KEY_NATIVE_SHOWS, count).apply(); }
    public void setNativeLoads(int count) { prefs.edit().putInt(KEY_NATIVE_LOADS, count).apply(); }

    // ===== INTERSTITIAL =====
    public void incrementInterstitialShow() { increment(KEY_INTERSTITIAL_SHOWS); }
    public void incrementInterstitialLoad() { increment(KEY_INTERSTITIAL_LOADS); }

    public int getInterstitialShows() { return prefs.getInt(KEY_INTERSTITIAL_SHOWS, 0); }
    public int getInterstitialLoads() { return prefs.getInt(KEY_INTERSTITIAL_LOADS, 0); }

    public void setInterstitialShows(int count) { prefs.edit().putInt(KEY_INTERSTITIAL_SHOWS, count).apply(); }
    public void setInterstitialLoads(int count) { prefs.edit().putInt(KEY_INTERSTITIAL_LOADS, count).apply(); }

    // ===== APP OPEN =====
    public void incrementAppOpenShow() { increment(KEY_APPOPEN_SHOWS); }
    public void incrementAppOpenLoad() { increment(KEY_APPOPEN_LOADS); }

    public int getAppOpenShows() { return prefs.getInt(KEY_APPOPEN_SHOWS, 0); }
    public int getAppOpenLoads() { return prefs.getInt(KEY_APPOPEN_LOADS, 0); }

    public void setAppOpenShows(int count) { prefs.edit().putInt(KEY_APPOPEN_SHOWS, count).apply(); }
    public void setAppOpenLoads(int count) { prefs.edit().putInt(KEY_APPOPEN_LOADS, count).apply(); }

    // ===== Tooltip: настройка отображения при старте =====
    public static void setShowTooltipOnStart(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_TOOLTIP_ON_START, show).apply();
    }

    public static boolean isShowTooltipOnStart() {
        return prefs.getBoolean(KEY_SHOW_TOOLTIP_ON_START, true); // по умолчанию true
    }

    // ===== Сброс всех настроек =====
    public void resetAll() {
        // Clears the whole file, so every counter reads 0 afterwards and the tooltip flag reverts
        // to its default of true.
        prefs.edit().clear().apply();
    }

    private void increment(String key) {
        // Read-modify-write: apply() updates the in-memory values at once and writes to disk in
        // the background, so a getter called right after sees the new count. For example, a stored
        // 4 becomes 5.
        int value = prefs.getInt(key, 0);
        prefs.edit().putInt(key, value + 1).apply();
    }

    private void resetKey(String key) {
        prefs.edit().putInt(key, 0).apply();
    }
}
