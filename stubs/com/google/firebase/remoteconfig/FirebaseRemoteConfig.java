// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (Firebase is not served here): one
// shared instance that serves only the in-app defaults. fetchAndActivate() completes at once with
// false (nothing new activated); keys without a default read as false, 0 and "".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    /** Defaults as strings, replaced as a whole by setDefaultsAsync. */
    private volatile Map<String, String> defaults = Collections.emptyMap();
    private volatile FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    /**
     * No FirebaseApp is needed here. Firebase's getInstance throws IllegalStateException when the
     * default app is not initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are kept but never read. In Firebase, their fetch interval throttles
     * fetchAndActivate.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Values are kept as text (byte[] as UTF-8) and converted when read. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        Map<String, String> copy = new HashMap<>();
        if (defaultsMap != null) {
            for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
                Object v = e.getValue();
                if (v == null) continue;
                copy.put(e.getKey(), (v instanceof byte[])
                        ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8)
                        : String.valueOf(v));
            }
        }
        defaults = Collections.unmodifiableMap(copy);
        return Tasks.forResult(null);
    }

    /** Nothing is fetched here, so no new values are ever activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    /** "1", "true", "t", "yes", "y", "on" (any case) are true; anything else is false. */
    public boolean getBoolean(String key) {
        String value = defaults.get(key);
        if (value == null) return false;
        switch (value.toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    /** A value that is not a whole number reads as 0. */
    public long getLong(String key) {
        String value = defaults.get(key);
        if (value == null) return 0L;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
