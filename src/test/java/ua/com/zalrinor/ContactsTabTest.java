/*
 * Drives the contacts tab of MainActivity under Robolectric on a 360x640 dp screen, with statics
 * cleared before each test and the phonebook seeded with CARDS. Helpers find list rows by their
 * shown name, open the speed dial and tap its buttons, and collect snackbar texts from the view
 * tree, so each test acts through the same clicks a user makes. Expected outputs are exact
 * strings. ANNA_VCARD is what the QR code must hold, and BOTH_TEXT is what the clipboard and the
 * text share must hold when both contacts are checked. The counter reads as two spaces, the
 * checked count, " / " and the total.
 */
package ua.com.zalrinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Contacts tab: load and check contacts, QR code, clipboard, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTabTest {

    /**
     * Two cards in the loose form used to seed the phonebook: the first has two phones and an
     * email, the second only a name, so output is checked both with and without data lines.
     */
    static final String CARDS = "BEGIN:VCARD\nFN:Anna Koval\nTEL:+380501234567\nTEL:+380671112233\n"
            + "EMAIL:anna@example.com\nEND:VCARD\n"
            + "BEGIN:VCARD\nFN:Olena Shevchuk\nEND:VCARD\n";
    /**
     * Phones are expected grouped in the list and in exports, e.g. TEL:+380501234567 in CARDS is
     * expected as +380 50 123 4567.
     */
    static final String ANNA_PHONE = "+380 50 123 4567";
    static final String ANNA_PHONE2 = "+380 67 111 2233";
    /**
     * The export form differs from the input: CRLF line ends, an added VERSION:3.0 line, grouped
     * phones and a blank line after END:VCARD.
     */
    static final String ANNA_VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Anna Koval\r\nTEL:" + ANNA_PHONE
            + "\r\nTEL:" + ANNA_PHONE2 + "\r\nEMAIL:anna@example.com\r\nEND:VCARD\r\n\r\n";
    static final String OLENA_VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Olena Shevchuk\r\nEND:VCARD\r\n\r\n";
    /**
     * Plain-text export: the name line, then each phone or email followed by ';' and CRLF; the
     * second card has no data, so it gives only its name line and one blank line.
     */
    static final String BOTH_TEXT = "Anna Koval\r\n" + ANNA_PHONE + ";\r\n" + ANNA_PHONE2
            + ";\r\nanna@example.com;\r\n\r\n\r\n"
            + "Olena Shevchuk\r\n\r\n";

    /**
     * Set by start() or by a test that builds its own activity; every helper below reads views
     * from it, so it must be set before they run.
     */
    MainActivity activity;

    /**
     * Robolectric can keep loaded classes between tests, so without these four assignments a list
     * or flag left by an earlier test could carry into this one.
     */
    @Before
    public void resetAppState() {
        // a new process on a phone: the app's statics start empty
        MainActivity.FContactList = new ArrayList<>();
        TabSave.needReload = true;
        TabSave.isMainFabOpen = false;
        TabSave.is_contact_permissions_just_granted = false;
    }

    /**
     * The cards are added before the activity starts, so its first load already finds both
     * contacts.
     */
    void start() throws Exception {
        AppStart.prepareHost();
        AppStart.addVCards(CARDS);
        activity = AppStart.start().get();
    }

    /**
     * The window's texts as AppStart.shownTexts returns them; tests use contains or containsAll on
     * the result, so other texts on screen do not make them fail.
     */
    List<String> texts() {
        return AppStart.shownTexts(activity.getWindow().getDecorView());
    }

    /**
     * Read right after each click; the tests expect the counter to change without any idling.
     */
    String counter() {
        return ((TextView) activity.findViewById(R.id.tv_check_contact_count)).getText().toString();
    }

    /** The check box of the contact's row in the list. */
    CheckBox rowCheckBox(String name) {
        // Only rows that are laid out are children of the list, so the contact must be on screen;
        // rows with no tv_item_name view are skipped by the null check.
        ExpandableListView list = activity.findViewById(R.id.lv_contacts);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView tv = row.findViewById(R.id.tv_item_name);
            if (tv != null && name.contentEquals(tv.getText())) {
                return row.findViewById(R.id.chb_item_check);
            }
        }
        // Failing here names the missing contact, rather than failing later with a
        // NullPointerException.
        throw new AssertionError(name + " not in the list");
    }

    /**
     * Each click toggles the box, so naming a contact twice leaves it unchecked.
     */
    void check(String... names) {
        for (String name : names) {
            rowCheckBox(name).performClick();
        }
    }

    /** Opens the speed dial and taps one of its buttons. */
    void tapFab(int id) {
        // The main button must open the speed dial before the sub-button is clicked;
        // AppStart.idle() then lets the tap's queued work run before the caller's asserts.
        activity.findViewById(R.id.fab_contacts_main).performClick();
        activity.findViewById(id).performClick();
        AppStart.idle();
    }

    /**
     * Snackbar texts in view-tree order; an empty list means no snackbar is in the window.
     */
    List<String> snackbarTexts() {
        List<String> found = new ArrayList<>();
        collectSnackbars(activity.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Depth-first walk that matches the Material library's snackbar_text id at any depth, so where
     * the snackbar sits in the hierarchy does not matter.
     */
    static void collectSnackbars(View view, List<String> found) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSnackbars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void loadsContactsWithPhonesEmailsAndCounter() throws Exception {
        start();
        // Right after start, both names are shown and none is checked.
        assertTrue(texts().containsAll(Arrays.asList("Anna Koval", "Olena Shevchuk", "  0 / 2")));

        ExpandableListView list = activity.findViewById(R.id.lv_contacts);
        // Clicking the first group row expands it, so its two phones and its email become shown
        // texts.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppStart.idle();
        assertTrue(texts().containsAll(Arrays.asList(ANNA_PHONE, ANNA_PHONE2, "anna@example.com")));

        check("Olena Shevchuk");
        // Worked counter: one of two checked gives "  1 / 2".
        assertEquals("  1 / 2", counter());
        CheckBox all = activity.findViewById(R.id.chb_check_all_contacts);
        // The check-all box checks both; a second click on it unchecks both.
        all.performClick();
        assertEquals("  2 / 2", counter());
        all.performClick();
        assertEquals("  0 / 2", counter());
        // Checking both rows one by one must also tick the check-all box.
        check("Anna Koval", "Olena Shevchuk");
        assertEquals("  2 / 2", counter());
        assertTrue(all.isChecked());
    }

    /** The load task reads the phonebook on its own thread; the main thread only shows the list. */
    @Test
    public void contactsAreReadOnTheLoadTasksThread() throws Exception {
        AppStart.prepareHost();
        AppStart.addVCards(CARDS);
        List<Runnable> tasks = new ArrayList<>();
        // The AsyncTask's runnables are stored in the list instead of run, so the test decides
        // which thread runs them.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The worker runs the captured runnables and join waits for it; the main looper has not
        // been idled, so only the background part has run.
        Thread worker = new Thread(() -> tasks.forEach(Runnable::run));
        worker.start();
        worker.join();
        assertEquals(2, MainActivity.FContactList.size()); // read before the main thread ran again
        // Idling now runs the main-thread part that fills the views.
        AppStart.idle();
        activity = controller.get();
        assertTrue(texts().containsAll(Arrays.asList("Anna Koval", "Olena Shevchuk", "  0 / 2")));
    }

    @Test
    public void withoutPermissionListStaysHiddenUntilGranted() throws Exception {
        AppStart.prepareHost();
        AppStart.addVCards(CARDS);
        Application app = RuntimeEnvironment.getApplication();
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        // Both contact permissions are denied before start, so the start must ask for them with
        // CONTACTS_PERMISSION_REQUEST_CODE.
        shadowOf(app).denyPermissions(perms);
        activity = AppStart.start().get();
        assertEquals(MainActivity.CONTACTS_PERMISSION_REQUEST_CODE,
                shadowOf(activity).getLastRequestedPermission().requestCode);

        int denied = PackageManager.PERMISSION_DENIED;
        // The result is delivered by hand, since Robolectric shows no permission dialog.
        activity.onRequestPermissionsResult(MainActivity.CONTACTS_PERMISSION_REQUEST_CODE, perms, new int[]{denied, denied});
        AppStart.idle();
        assertTrue(texts().contains(string(R.string.key_goto_contact_permissions_denyed2)));
        assertFalse(texts().contains("Anna Koval"));
        // The request object is kept so that a new request after the touch can be told apart with
        // assertNotSame.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // A bare ACTION_DOWN at 0,0 on the hint is enough to ask again for the same two
        // permissions.
        activity.findViewById(R.id.tv_goto_contacts_permission).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(perms, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The permissions are granted in the shadow as well as reported through the callback, so
        // any permission check the app makes agrees with the callback.
        shadowOf(app).grantPermissions(perms);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(MainActivity.CONTACTS_PERMISSION_REQUEST_CODE, perms, new int[]{granted, granted});
        AppStart.idle();
        List<String> shown = texts();
        assertTrue(shown.containsAll(Arrays.asList("Anna Koval", "Olena Shevchuk", "  0 / 2")));
        assertFalse(shown.contains(string(R.string.key_goto_contact_permissions_denyed2)));
    }

    @Test
    public void qrCodeOfExactlyOneCheckedContact() throws Exception {
        start();
        // The dialog that is latest after start is kept; equality with it later proves that a tap
        // opened no new dialog.
        Dialog tooltip = ShadowDialog.getLatestDialog();
        // With nothing checked the save button only shows the choose_one_contact snackbar.
        tapFab(R.id.fab_contacts_save);
        assertEquals(Arrays.asList(string(R.string.choose_one_contact)), snackbarTexts());
        assertEquals(tooltip, ShadowDialog.getLatestDialog());

        check("Anna Koval");
        tapFab(R.id.fab_contacts_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof dlgQRCode && dialog.isShowing());
        // The QR bitmap is read back as ARGB ints and decoded with ZXing, so the test checks the
        // encoded text rather than the picture.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // The decoded text must match ANNA_VCARD exactly, CRLFs and grouped phones included.
        assertEquals(ANNA_VCARD, new QRCodeReader().decode(image).getText());
        dialog.dismiss();

        // A second check makes two; the save button refuses again with the snackbar, and the
        // latest dialog is still the dismissed one.
        check("Olena Shevchuk");
        tapFab(R.id.fab_contacts_save);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(snackbarTexts().contains(string(R.string.choose_one_contact)));
    }

    @Test
    public void copiesCheckedContactsToClipboard() throws Exception {
        start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With nothing checked there is a snackbar and no clip is set at all.
        tapFab(R.id.fab_contacts_copytobuffer);
        assertEquals(Arrays.asList(string(R.string.key_nothing_is_selected)), snackbarTexts());
        assertNull(clipboard.getPrimaryClip());

        check("Anna Koval", "Olena Shevchuk");
        tapFab(R.id.fab_contacts_copytobuffer);
        // The clip's first item holds both contacts as BOTH_TEXT.
        assertEquals(BOTH_TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(snackbarTexts().contains(string(R.string.key_contacts_copied_to_clipboard)));
    }

    @Test
    public void sharesCheckedContactsAsVcfFileOrText() throws Exception {
        start();
        // Android creates the manifest's FileProvider; Robolectric does not
        ProviderInfo info = activity.getPackageManager().resolveContentProvider(
                "ua.com.zalrinor.provider", PackageManager.GET_META_DATA);
        // With the provider created from the manifest's info, the content Uri checked below can be
        // opened through the resolver.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        // Nothing is checked yet, so sharing only shows the nothing_is_selected snackbar.
        tapFab(R.id.fab_contacts_share);
        assertEquals(Arrays.asList(string(R.string.key_nothing_is_selected)), snackbarTexts());

        check("Anna Koval", "Olena Shevchuk");
        tapFab(R.id.fab_contacts_share);
        // The share button opens a dialog; its vcf button starts the chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_vcf_file_share_dlg).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and the file goes as a content
        // Uri in EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/x-vcard", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ua.com.zalrinor.provider/files/contacts.vcf", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The file holds the two export cards back to back, each with its trailing blank line.
            assertEquals(ANNA_VCARD + OLENA_VCARD, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // an app that takes text: the app asks the phone's chooser to send it
        AppStart.installTextApp(Intent.ACTION_SEND);
        // Both contacts are still checked, so the text button sends BOTH_TEXT as EXTRA_TEXT.
        tapFab(R.id.fab_contacts_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_text_share_dlg).performClick();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(BOTH_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
