package ua.com.zalrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Remote settings and ads as the app uses them through the stand-ins: defaults, tips, no fill. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRemoteConfigTest {

    /** init reaches onReady (once fetched, at once) and the flags read the app's own defaults. */
    @Test
    public void remoteConfigInitGivesTheAppDefaults() {
        // a fresh start: app classes may be shared with other test classes of the same sandbox
        ReflectionHelpers.setStaticField(RemoteConfigManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        RemoteConfigManager.remoteConfig = null;
        int[] answers = new int[2]; // onReady, onError
        RemoteConfigManager.OnRemoteConfigReadyListener listener = new RemoteConfigManager.OnRemoteConfigReadyListener() {
            @Override public void onReady() { answers[0]++; }
            @Override public void onError(Exception e) { answers[1]++; }
        };

        RemoteConfigManager.init(RuntimeEnvironment.getApplication(), listener);
        AppStart.idle();
        assertEquals(1, answers[0]);
        RemoteConfigManager.init(RuntimeEnvironment.getApplication(), listener);
        assertEquals(2, answers[0]);
        assertEquals(0, answers[1]);

        assertTrue(RemoteConfigManager.isNativeEnabled());
        assertFalse(RemoteConfigManager.isInterstitialEnabled());
        assertFalse(RemoteConfigManager.isAppOpenEnabled());
        assertEquals(20, RemoteConfigManager.getConfig().getLong(RemoteConfigManager.NATIVE_NOFILL_THRESHOLD));
        // no translations in the config: the key itself comes back
        assertEquals("key_x", RemoteConfigManager.getTranslation("key_x"));
    }

    /** A translation asked for before the remote settings were ever read gives the key back. */
    @Test
    public void translationBeforeRemoteConfigGivesTheKey() {
        RemoteConfigManager.remoteConfig = null;
        assertEquals("key_y", RemoteConfigManager.getTranslation("key_y"));
    }

    /** A remote-config header ad stopped before the settings arrive requests no ad afterwards. */
    @Test
    public void remoteHeaderAdStoppedBeforeSettingsArriveLoadsNothing() {
        RemoteConfigManager.getConfig(); // the app's defaults: native ads on
        NativeAdHeaderManagerRemote ads = new NativeAdHeaderManagerRemote(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
        ads.stop();
        AppStart.idle();
        assertEquals(0, (int) ReflectionHelpers.getField(ads, "noFillCount"));
    }

    /** With no "tooltips" in the config the built-in tips are used, in English; next/previous wrap. */
    @Test
    public void tooltipsFallBackToDefaultsAndWrapAround() {
        TooltipManager tips = new TooltipManager(RemoteConfigManager.getConfig());
        tips.loadFromRemoteConfig();
        tips.setLanguage("uk");

        String first = "Select a contact, tap '+' and choose 'Generate QR Code'.";
        String second = "Tap 'Scan contact' and point your camera to QR code.";
        assertEquals("Share Contact easily", tips.getTitle());
        assertEquals(2, tips.getTipsCount());
        assertEquals(first, tips.getCurrentTip());
        assertEquals(second, tips.showNextTip());
        assertEquals(first, tips.showNextTip());
        assertEquals(second, tips.showPrevTip());
        assertEquals(first, tips.showPrevTip());
    }

    /**
     * The app's start creates the native header ad; every load ends in "no fill": no ad view, and
     * after the threshold of failures (20) loading pauses for an hour, then starts again.
     */
    @Test
    public void nativeHeaderAdNoFillBacksOffAndResumes() {
        AppStart.prepareHost();
        AppStart.start();
        NativeAdHeaderManager_v2 ads = MainActivity.tabSave.nativeAdManager;
        assertNotNull(ads);
        assertEquals(1, (int) ReflectionHelpers.getField(ads, "noFillCount"));
        assertEquals(0, MainActivity.tabSave.adContainer.getChildCount());

        for (int i = 1; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32_000));
        }
        assertEquals(20, (int) ReflectionHelpers.getField(ads, "noFillCount"));
        assertTrue(ReflectionHelpers.getField(ads, "isPaused"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(20, (int) ReflectionHelpers.getField(ads, "noFillCount"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse(ReflectionHelpers.getField(ads, "isPaused"));
        assertEquals(1, (int) ReflectionHelpers.getField(ads, "noFillCount"));
        assertEquals(0, MainActivity.tabSave.adContainer.getChildCount());
    }
}
