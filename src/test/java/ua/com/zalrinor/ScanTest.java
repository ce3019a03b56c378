/*
 * Tests the QR scan flow end to end. picture() writes a PNG of a QR code, and scan() puts its path
 * in the camera.frame system property, taps the toolbar's scan item and runs QRScannerActivity,
 * handing its result back to MainActivity when it finishes. For a vCard, MainActivity then starts
 * ContactPreviewActivity; the tests press its buttons and read the phonebook back through
 * phonebook(). The property is cleared after each test, and NATIVE graphics mode gives real
 * bitmaps for encoding, PNG output and drawing the overlay.
 */
package ua.com.zalrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;

/** Scanning a contact's QR code, the preview's add / merge / replace / cancel, its share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /**
     * Lines end in LF and the phone carries a TYPE=CELL parameter; the parsed contact is expected
     * to keep only +380501112233.
     */
    static final String CARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Olena Kovalenko\n"
            + "TEL;TYPE=CELL:+380501112233\nEMAIL:olena@example.com\nEND:VCARD";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each test before scan() or preview() use it.
     */
    MainActivity main;

    @Before
    public void setUp() {
        AppStart.prepareHost();
    }

    @After
    public void tearDown() {
        // Cleared so that a later test does not scan a leftover picture.
        System.clearProperty("camera.frame");
    }

    /** A PNG holding the QR code of text, or a blank picture when text is null. */
    File picture(String text) throws Exception {
        // 300 px square, the same size handed to the encoder, so the matrix has one entry per
        // pixel.
        int size = 300;
        int[] pixels = new int[size * size];
        BitMatrix matrix = text == null ? null
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        for (int i = 0; i < pixels.length; i++) {
            // Row-major index: x = i % size and y = i / size, e.g. i = 301 is x 1, y 1; with null
            // text every pixel is white.
            pixels[i] = matrix != null && matrix.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the code's black and white pixels survive; the quality argument
            // does not apply to PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Clicks the toolbar's scan item with the picture before the camera; the scanner left open. */
    ActivityController<QRScannerActivity> scan(File picture) {
        // Set before the click, so the scanner already has this picture when it starts.
        System.setProperty("camera.frame", picture.getAbsolutePath());
        shadowOf(main).clickMenuItem(R.id.id_toolbar_scan_button);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(QRScannerActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the scanner through create, start and resume, and the idle after it lets
        // the scanner work on the frame.
        ActivityController<QRScannerActivity> scanner =
                Robolectric.buildActivity(QRScannerActivity.class, started).setup();
        AppStart.idle();
        ShadowActivity shadow = shadowOf(scanner.get());
        // Robolectric does not deliver a finished activity's result, so it is handed to
        // MainActivity by hand; a scanner still open passes nothing.
        if (scanner.get().isFinishing()) {
            shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
            AppStart.idle();
        }
        return scanner;
    }

    /** Scans the card and opens the preview that MainActivity starts for it. */
    ContactPreviewActivity preview(String card) throws Exception {
        // The scanner must finish for a vCard before MainActivity can start the preview.
        assertTrue(scan(picture(card)).get().isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ContactPreviewActivity.class, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick also works on hidden views, so visibility is checked first; a hidden button
        // such as btnAdd for a known contact cannot be pressed by mistake.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        AppStart.idle();
    }

    /** The phonebook's contacts with that name, each as its sorted phones (digits) and emails. */
    static List<TreeSet<String>> phonebook(String name) {
        List<TreeSet<String>> found = new ArrayList<>();
        // Sorting by RAW_CONTACT_ID keeps each raw contact's rows together, so a new set begins
        // whenever the id changes.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.DISPLAY_NAME + " = ?",
                new String[]{name}, ContactsContract.Data.RAW_CONTACT_ID)) {
            long raw = -1;
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID));
                if (id != raw) {
                    found.add(new TreeSet<>());
                    raw = id;
                }
                String type = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
                String value = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DATA1));
                // Only phone and email rows add values; other rows, such as the name, still start
                // a set when their id is new.
                if (type.equals(Phone.CONTENT_ITEM_TYPE)) {
                    // Phones keep digits only, e.g. +380449998877 becomes 380449998877, so
                    // formatting does not affect the comparison.
                    found.get(found.size() - 1).add(value.replaceAll("[^0-9]", ""));
                } else if (type.equals(Email.CONTENT_ITEM_TYPE)) {
                    found.get(found.size() - 1).add(value);
                }
            }
        }
        // One set per raw contact, so asserting List.of(set(...)) also asserts that exactly one
        // contact has the name.
        return found;
    }

    static TreeSet<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    @Test
    public void scannedVCardOpensPreviewAndAddsContact() throws Exception {
        main = AppStart.start().get();
        ContactPreviewActivity preview = preview(CARD);
        // The preview's intent carries the parsed contact and an exist flag.
        Contact contact = (Contact) preview.getIntent().getSerializableExtra("contact");
        assertEquals("Olena Kovalenko", contact.getName());
        assertEquals(List.of("+380501112233", "olena@example.com"), contact.getData());
        // No contact has this name yet, so exist is false.
        assertFalse(preview.getIntent().getBooleanExtra("exist", false));
        assertTrue(AppStart.shownTexts(preview.getWindow().getDecorView()).contains("Olena Kovalenko"));

        click(preview, R.id.btnAdd);
        assertTrue(preview.isFinishing());
        assertEquals(List.of(set("380501112233", "olena@example.com")), phonebook("Olena Kovalenko"));
    }

    @Test
    public void sameNamedContactIsCancelledMergedOrReplaced() throws Exception {
        // A contact with the same name but another phone and email is seeded before start.
        AppStart.addVCards("BEGIN:VCARD\nFN:Olena Kovalenko\nTEL:+380449998877\nEMAIL:old@example.com\nEND:VCARD");
        main = AppStart.start().get();

        ContactPreviewActivity preview = preview(CARD);
        assertTrue(preview.getIntent().getBooleanExtra("exist", false));
        // For a name already in the phonebook btnAdd is hidden, leaving cancel, merge and replace.
        assertEquals(View.GONE, preview.findViewById(R.id.btnAdd).getVisibility());
        click(preview, R.id.btnCancel2);
        // Cancel returns RESULT_CANCELED and leaves the old contact as it was.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        assertEquals(List.of(set("380449998877", "old@example.com")), phonebook("Olena Kovalenko"));

        // Merge keeps one contact holding both phones and both emails.
        click(preview(CARD), R.id.btnMerge);
        assertEquals(List.of(set("380449998877", "old@example.com", "380501112233", "olena@example.com")),
                phonebook("Olena Kovalenko"));

        // the merged contact is the one in the list now: replacing it leaves the scanned card only
        click(preview(CARD), R.id.btnReplace);
        assertEquals(List.of(set("380501112233", "olena@example.com")), phonebook("Olena Kovalenko"));
    }

    @Test
    public void textOrNoCodeGivesNoPreview() throws Exception {
        main = AppStart.start().get();
        // A QR code holding plain text also ends the scan, shows the text as a toast and opens no
        // preview.
        assertTrue(scan(picture("Meet at 10:00")).get().isFinishing());
        assertEquals("Meet at 10:00", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // no code in the frames: the scanner stays open and returns nothing
        ActivityController<QRScannerActivity> scanner = scan(picture(null));
        // With no code in the picture the scanner keeps running and sets no result.
        assertFalse(scanner.get().isFinishing());
        assertNull(shadowOf(scanner.get()).getResultIntent());
    }

    @Test
    public void scanFrameIsGivenInThePreviewsCoordinates() throws Exception {
        main = AppStart.start().get();
        QRScannerActivity scanner = scan(picture(null)).get();
        // The scanner's root layout holds the preview first and the overlay second.
        ViewGroup container = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        OverlayView overlay = (OverlayView) container.getChildAt(1);
        // the overlay lies 40 px right of and 30 px below the preview
        overlay.setTranslationX(40);
        overlay.setTranslationY(30);
        // Drawing once lets the overlay compute its frame before it is read.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF frame = overlay.getFrameRect();
        assertTrue(frame.width() > 0);
        // The expected rectangle is the frame shifted by the translation after truncation to ints,
        // e.g. a left of 10.7 gives 10 + 40 = 50.
        assertEquals(new Rect((int) frame.left + 40, (int) frame.top + 30, (int) frame.right + 40, (int) frame.bottom + 30),
                overlay.getFramingRect((PreviewView) container.getChildAt(0)));
    }

    @Test
    public void previewSharesContactAsVcfAndText() throws Exception {
        main = AppStart.start().get();
        ContactPreviewActivity preview = preview(CARD);
        // An app that takes ACTION_SEND is installed before sharing, so the text path has a
        // target.
        AppStart.installTextApp(Intent.ACTION_SEND);

        preview.findViewById(R.id.fab_contacts_share_scan).performClick();
        // The vcf button of the share dialog starts a chooser whose wrapped intent carries the
        // file.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_vcf_file_share_dlg).performClick();
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-vcard", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = preview.getContentResolver().openInputStream(uri)) {
            // The \A delimiter makes next() return the whole stream at once.
            String vcf = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            // The single scanned card, with CRLF line ends, no TYPE parameter and no trailing
            // blank line.
            assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Olena Kovalenko\r\nTEL:+380501112233\r\n"
                    + "EMAIL:olena@example.com\r\nEND:VCARD", vcf);
        }

        preview.findViewById(R.id.fab_contacts_share_scan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_text_share_dlg).performClick();
        Intent chosen = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chosen.getAction());
        Intent text = chosen.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        // The name line, then each phone and email followed by ';' and CRLF.
        assertEquals("Olena Kovalenko\r\n+380501112233;\r\nolena@example.com;\r\n",
                text.getStringExtra(Intent.EXTRA_TEXT));
    }
}
