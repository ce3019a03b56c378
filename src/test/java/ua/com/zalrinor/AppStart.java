package ua.com.zalrinor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part (the phone's contacts database, the permissions a user grants),
 * starts MainActivity as Android does, lets its tasks run, then prints the texts the screen shows
 * and writes target/screen.png. The phonebook is filled from the vCard file named by -Dcontacts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** Registers the host's stand-ins and grants the permissions that a user would. */
    static void prepareHost() {
        // a new process: no snackbar of an earlier test, whose timeout the reset looper dropped,
        // holds the snackbar queue
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppStart.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(InitializationProvider.class, "ua.com.zalrinor.androidx-startup");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes each card's name (FN), phones (TEL) and emails (EMAIL) into the phonebook. */
    static void addVCards(String text) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (String card : text.split("END:VCARD")) {
            int raw = ops.size();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            boolean named = false;
            for (String line : card.split("\\r?\\n")) {
                String value = line.substring(line.indexOf(':') + 1).trim();
                String key = line.split("[:;]")[0].trim().toUpperCase();
                if (key.equals("FN")) {
                    named = true;
                    ops.add(data(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, value));
                } else if (key.equals("TEL")) {
                    ops.add(data(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, value));
                } else if (key.equals("EMAIL")) {
                    ops.add(data(raw, Email.CONTENT_ITEM_TYPE, Email.DATA, value));
                }
            }
            if (!named) {
                ops.subList(raw, ops.size()).clear();
            }
        }
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation data(int raw, String mimeType, String column, String value) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, raw)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                .withValue(column, value).build();
    }

    /** Installs an app whose activity takes plain text sent with the action, as on a phone. */
    static void installTextApp(String action) throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName textApp = new ComponentName("org.example.notes", "org.example.notes.Share");
        shadowOf(packageManager).addActivityIfNotPresent(textApp);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(packageManager).addIntentFilterForActivity(textApp, filter);
    }

    /** The texts of the shown views of the activity's window and of its open dialogs. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void writeScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        prepareHost();
        String contacts = System.getProperty("contacts", "");
        if (!contacts.isEmpty()) {
            addVCards(new String(Files.readAllBytes(new File(contacts).toPath()), StandardCharsets.UTF_8));
        }
        MainActivity activity = start().get();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            for (String text : shownTexts(root)) {
                System.out.println("screen: " + text);
            }
        }
        writeScreen(activity, new File("target/screen.png"));
        System.out.println("screen picture: target/screen.png");
    }
}
