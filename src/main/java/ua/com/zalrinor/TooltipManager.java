/*
 * Loads localized tip texts from a Firebase Remote Config string holding a JSON object keyed by
 * language code, then steps through them as a wrapping carousel. loadFromRemoteConfig must run
 * first: it fills tipsByLang and tipsCount, which the getters and the next and previous methods
 * read. setLanguage chooses which language map is read and resets the position, and getCurrentTip
 * looks up the current index as a string key.
 */
package ua.com.zalrinor;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TooltipManager {
    private static final String TAG = "MY_LOGS";
    private static final String CONFIG_KEY = "tooltips";

    /**
     * Fallback content in the expected shape: a language code mapped to an object whose numeric
     * keys are the tips in order and whose title_main key is the caption.
     */
    private static final String DEFAULT_JSON =
            "{\n" +
                    "  \"en\": {\n" +
                    "    \"0\": \"Select a contact, tap '+' and choose 'Generate QR Code'.\",\n" +
                    "    \"1\": \"Tap 'Scan contact' and point your camera to QR code.\",\n" +
                    "    \"title_main\": \"Share Contact easily\"\n" +
                    "  }\n" +
                    "}";

    private final FirebaseRemoteConfig remoteConfig;
    private final HashMap<String, HashMap<String, String>> tipsByLang = new HashMap<>();
    private String currentLang = "en";
    /**
     * Position in the carousel; it is read as the key String.valueOf(currentIndex), so index 1
     * reads key "1".
     */
    private int currentIndex = 0;
    private int tipsCount = 0;

    public TooltipManager(FirebaseRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    /**
     * Invalid JSON, or a language whose value is not a JSON object, throws inside the try and ends
     * in the catch, which leaves only an empty English map and zero tips.
     */
    public void loadFromRemoteConfig() {
        String json = remoteConfig.getString(CONFIG_KEY);
        if (json == null || json.isEmpty()) {
            Log.w(TAG, "Remote Config empty, using default JSON");
            json = DEFAULT_JSON;
        }

        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> langKeys = root.keys();

            tipsByLang.clear();
            while (langKeys.hasNext()) {
                String lang = langKeys.next();
                JSONObject langObj = root.getJSONObject(lang);

                HashMap<String, String> langTips = new HashMap<>();
                Iterator<String> keys = langObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    langTips.put(key, langObj.getString(key));
                }

                tipsByLang.put(lang, langTips);
            }

            // Определяем количество подсказок на основе "en", исключая title_main
            if (tipsByLang.containsKey("en")) {
                // The count comes from English alone and is not reset when "en" is absent, so it
                // keeps the value from an earlier load; the default JSON gives 2. Other languages
                // are read with the same indexes and return "" for a missing key.
                HashMap<String, String> enTips = tipsByLang.get("en");
                tipsCount = (int) enTips.keySet()
                        .stream()
                        .filter(k -> k.matches("\\d+")) // только цифровые ключи
                        .count();
            }

            Log.i(TAG, "Loaded tooltips for " + tipsByLang.size() + " languages");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing tooltips JSON: " + e.getMessage());
            tipsByLang.clear();
            tipsByLang.put("en", new HashMap<>());
            tipsCount = 0;
        }
    }

    /**
     * Unknown codes fall back to "en", and the index restarts at the first tip either way.
     */
    public void setLanguage(String lang) {
        if (tipsByLang.containsKey(lang)) {
            currentLang = lang;
        } else {
            currentLang = "en";
        }
        currentIndex = 0;
    }

    public String getCurrentTip() {
        HashMap<String, String> tips = tipsByLang.get(currentLang);
        if (tips == null) return "";
        return tips.getOrDefault(String.valueOf(currentIndex), "");
    }

    public String getTitle() {
        HashMap<String, String> tips = tipsByLang.get(currentLang);
        if (tips == null) return "";
        return tips.getOrDefault("title_main", "");
    }

    /**
     * Wraps at tipsCount: with 2 tips the index runs 0, 1, 0. With zero tips the index stays 0 and
     * the lookup of "0" in an empty map returns "".
     */
    public String showNextTip() {
        currentIndex++;
        if (currentIndex >= tipsCount) currentIndex = 0;
        return getCurrentTip();
    }

    /**
     * Stepping back from 0 jumps to tipsCount - 1, e.g. index 1 with 2 tips; with zero tips that
     * is -1, whose key "-1" is absent, so "" is returned.
     */
    public String showPrevTip() {
        currentIndex--;
        if (currentIndex < 0) currentIndex = tipsCount - 1;
        return getCurrentTip();
    }

    public int getTipsCount() {
        return tipsCount;
    }
}
