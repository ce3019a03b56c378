/*
 * Checks the help and about pages under three locales, and what each item of MainActivity's drawer
 * starts. page() opens HelpActivity with a type extra and reads back the toolbar title and the URL
 * its WebView loaded. drawer() opens the drawer, triggers one entry and returns the next intent
 * MainActivity started, or null when none started. The browser and camera cases first change the
 * package manager or the permissions, then check the message shown and whether nothing or the
 * right activity starts.
 */
package ua.com.zalrinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The help and about pages by locale, and the drawer's items. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Set at the start of each test that uses drawer(), which reads it.
     */
    MainActivity main;

    @Before
    public void setUp() {
        AppStart.prepareHost();
    }

    /** Opens HelpActivity with that type; returns "title | loaded url", checking the page exists. */
    static String page(int type) throws Exception {
        // Type 301 selects the help page and 302 the about page, as the test below expects.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("type", type))
                .setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.wvHelp)).getLastLoadedUrl();
        help.getAssets().open(url.substring("file:///android_asset/".length())).close();
        return ((Toolbar) help.findViewById(R.id.tb_help)).getTitle() + " | " + url;
    }

    @Test
    public void helpAndAboutShowThePageOfTheLocale() throws Exception {
        // Each pair is a resource qualifier and the page suffix expected for it; Ukrainian maps to
        // "ua", so uk-rUA expects help_ua.html.
        String[][] cases = {{"en-rUS", "en"}, {"ru-rRU", "ru"}, {"uk-rUA", "ua"}};
        for (String[] c : cases) {
            // The qualifiers are set before page() builds a new activity, so that activity loads
            // resources for this locale.
            RuntimeEnvironment.setQualifiers(c[0]);
            assertEquals("Help | file:///android_asset/help_" + c[1] + ".html", page(301));
            assertEquals("Share Contact 1.0 | file:///android_asset/about_" + c[1] + ".html", page(302));
        }
    }

    /**
     * itemId 0 stands for the navigation header, which opens about; any other id is run as a menu
     * action while the drawer is open.
     */
    Intent drawer(int itemId) {
        NavigationView navigation = main.findViewById(R.id.id_left_navigation_view);
        ((DrawerLayout) main.findViewById(R.id.id_left_drawer_layout)).openDrawer(GravityCompat.START);
        if (itemId == 0) {
            navigation.getHeaderView(0).performClick();
        } else {
            navigation.getMenu().performIdentifierAction(itemId, 0);
        }
        AppStart.idle();
        // Null when the entry started nothing, as in the no-browser case.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsStartWhatTheySay() throws Exception {
        main = AppStart.start().get();

        Intent help = drawer(R.id.mi_help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(301, help.getIntExtra("type", 0));
        Intent about = drawer(0);
        assertEquals(HelpActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(302, about.getIntExtra("type", 0));

        // no browser: a message, nothing started
        assertNull(drawer(R.id.mi_privacy_policy));
        assertEquals(main.getString(R.string.key_browser_not_installed), ShadowToast.getTextOfLatestToast());
        // Registering an activity with a VIEW filter for https lets the privacy link resolve, so
        // the second try starts it.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        Intent privacy = drawer(R.id.mi_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(main.getString(R.string.url_privacy_policy)), privacy.getData());
        // Rate app is tried only after the browser exists and opens url_link_to_app_google as its
        // data.
        assertEquals(Uri.parse(main.getString(R.string.url_link_to_app_google)), drawer(R.id.mi_rate_app).getData());

        assertEquals(QRScannerActivity.class.getName(), drawer(R.id.mi_scan_qr_code).getComponent().getClassName());

        // Exit finishes the activity instead of starting one.
        drawer(R.id.mi_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void scanAsksForTheCameraFirst() {
        // CAMERA is denied before start, so the scan item must ask for it instead of opening the
        // scanner.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main = AppStart.start().get();
        drawer(R.id.mi_scan_qr_code); // the system's permission dialog, not the scanner
        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);

        // A denial shows require_camera_permission and starts nothing; a later grant through the
        // same callback starts the scanner.
        main.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, camera,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.require_camera_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, camera,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QRScannerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
