/*
 * Drives the backups tab of MainActivity under Robolectric. Each test writes text backup files
 * into the app's current folder and starts the activity on the second tab. It then acts through
 * views, dialogs and started intents, and checks rows, check boxes, snackbar texts, files on disk
 * and the contacts provider. setUp must run first, because the app keeps its state in statics (the
 * database handle, loaded flags, the backup and contact lists) that outlive one test in the
 * sandbox. Child activities such as the file browser and the restore screen are built from the
 * intent the main activity started, and their result is handed back with receiveResult.
 */
package ua.com.zalrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The backups tab: list, folder, restore, share and delete of backup files. */
@RunWith(RobolectricTestRunner.class)
public class BackupsTest {
    /**
     * Both storage permissions, denied or granted together, and sent back as the names of a
     * permission result.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's current folder as computed in setUp; files written here are what the backups list
     * reads.
     */
    private File folder;
    /**
     * Set by startTab; stays null in a test that never starts the tab.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareHost();
        // a new process on a phone: the app's statics start empty (DBHelper's handle is of the
        // previous test's database, which is gone)
        Field db = DBHelper.class.getDeclaredField("FDb");
        // The field is private and static, so reflection opens it and sets it with no instance.
        db.setAccessible(true);
        db.set(null, null);
        // Recomputes currentFolder for this sandbox before copying it, so folder is fixed for the
        // test even if the browser later changes currentFolder.
        MainActivity.defineCurrentFolderStart();
        folder = MainActivity.currentFolder;
        // Clears the loaded flag, the fab state and the lists, so the tab reads the folder anew
        // instead of keeping the previous test's backups.
        TabBackup.isLocalBackupsLoaded = false;
        TabBackup.isMainFabOpen = false;
        MainActivity.FLocalBackups.clear();
        MainActivity.FContactList = new ArrayList<>();
    }

    /** One contact as the app writes it: name, each phone or email ended by ';', a blank line. */
    private static String card(String name, String... data) {
        // Lines end in CRLF. For example, card("Ann", "1") gives "Ann\r\n1;\r\n\r\n\r\n".
        StringBuilder text = new StringBuilder(name).append("\r\n");
        for (String item : data) text.append(item).append(";\r\n");
        return text.append("\r\n\r\n").toString();
    }

    private File write(File dir, String name, long age, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Age counts minutes before a fixed instant, so a larger age is older. Age 30 gives
        // 1_700_000_000_000 - 1_800_000 = 1_699_998_200_000 ms, and the list order rests on these
        // times.
        file.setLastModified(1_700_000_000_000L - age * 60_000);
        return file;
    }

    private void startTab() {
        // Tab index 1 is the backups tab. Idling lets the tab's queued loading finish before the
        // rows are read.
        main = AppStart.start().get();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        AppStart.idle();
    }

    private void click(Activity activity, int id) {
        // Idling after each click runs posted work (list reloads, snackbars, started activities)
        // before the next assertion.
        activity.findViewById(id).performClick();
        AppStart.idle();
    }

    /** The names shown by the rows of a list (each row's tv_item_name). */
    private static List<String> rows(ViewGroup list) {
        // Idles first so that a changed adapter has been laid out. Only the child views that are
        // present are read.
        AppStart.idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_item_name)).getText().toString());
        }
        return names;
    }

    private List<String> backupRows() {
        return rows(main.findViewById(R.id.lv_local_backups));
    }

    private static CheckBox rowCheck(ViewGroup list, int row) {
        // The row is a child index, which equals the adapter position while the list is not
        // scrolled.
        return list.getChildAt(row).findViewById(R.id.chb_item_check);
    }

    private void checkBackup(int row) {
        rowCheck(main.findViewById(R.id.lv_local_backups), row).performClick();
    }

    private List<Boolean> backupChecks() {
        List<Boolean> checks = new ArrayList<>();
        // backupRows is called on every pass and idles each time; its size bounds the loop.
        for (int i = 0; i < backupRows().size(); i++) checks.add(rowCheck(main.findViewById(R.id.lv_local_backups), i).isChecked());
        return checks;
    }

    private static String snackbar(Activity activity) {
        List<View> found = new ArrayList<>();
        // Searches the whole window tree for the message view of a Material snackbar.
        find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        // Takes the last match in tree order as the newest snackbar, or null when none is
        // attached.
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    private static void find(View view, int id, List<View> found) {
        // Pre-order, depth-first walk that collects every view with the id.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** Each contact of the phonebook as "name data1 data2 ...", data in the order written, sorted. */
    private List<String> phonebook() {
        // Keyed by contact id, so each contact gets one entry. Rows come in _ID order, so values
        // join in the order they were written.
        Map<Long, String> contacts = new TreeMap<>();
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1}, null, null, Data._ID)) {
            while (c.moveToNext()) {
                String text = contacts.getOrDefault(c.getLong(0), c.getString(1));
                contacts.put(c.getLong(0), StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(2)) ? text : text + " " + c.getString(3));
            }
        }
        List<String> list = new ArrayList<>(contacts.values());
        // Sorted by the whole string, so two contacts of the same name are ordered by their
        // values.
        Collections.sort(list);
        return list;
    }

    @Test
    public void listsBackupFilesNewestFirstChecksThemAndRefreshes() throws Exception {
        // The first assertion shows that only the three prefixed .txt files are listed, newest
        // first (ages 10, 20, 30). notes.txt, the .vcf, MyContacts_y.txt and the directory stay
        // out.
        write(folder, "Contacts_old.txt", 30, card("Ann", "1"));
        write(folder, "Контакты_new.txt", 10, card("Bob", "2"));
        write(folder, "Контакти_mid.txt", 20, card("Cid", "3"));
        write(folder, "notes.txt", 0, card("Dan", "4"));
        write(folder, "Contacts_x.vcf", 0, "BEGIN:VCARD");
        write(folder, "MyContacts_y.txt", 0, card("Eve", "5"));
        new File(folder, "Contacts_dir.txt").mkdir();
        startTab();
        assertEquals(Arrays.asList("Контакты_new.txt", "Контакти_mid.txt", "Contacts_old.txt"), backupRows());

        CheckBox all = main.findViewById(R.id.chb_check_all_local_backups);
        // One checked row leaves the all box clear; once the other two are checked, the box sets
        // itself.
        checkBackup(1);
        assertFalse(all.isChecked());
        checkBackup(0);
        checkBackup(2);
        assertTrue(all.isChecked());
        // The all box toggles every row: first all off, then all on.
        all.performClick();
        assertEquals(Arrays.asList(false, false, false), backupChecks());
        all.performClick();
        assertEquals(Arrays.asList(true, true, true), backupChecks());

        // A file newer than all the others appears at the top after a refresh. The refresh clears
        // every row check and the all box.
        write(folder, "Contacts_newest.txt", 0, card("Fay", "6"));
        click(main, R.id.ib_local_backups_folder_refresh);
        assertEquals(Arrays.asList("Contacts_newest.txt", "Контакты_new.txt", "Контакти_mid.txt", "Contacts_old.txt"), backupRows());
        assertEquals(Arrays.asList(false, false, false, false), backupChecks());
        assertFalse(all.isChecked());
        assertEquals("Folder updated", snackbar(main));
    }

    /** Answers the storage permission request as the system does, through the activity result. */
    private void answerStorageRequest(int result) {
        Intent request;
        do {
            // Skips other started intents until the one sent for a permission request. There is no
            // bound, so the test fails on a null intent if no request was sent.
            request = shadowOf(main).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction()));
        // Replies as the system permission screen does: RESULT_OK, the requested names, and one
        // result per name, both the same value.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
        AppStart.idle();
    }

    // without the storage permission
    @Test
    public void withoutStoragePermissionAsksForItAndGrantingListsBackups() throws Exception {
        write(folder, "Contacts_1.txt", 0, card("Ann", "1"));
        // Denied before start, so the tab asks at start-up, and the first answer given is a
        // denial.
        shadowOf(app).denyPermissions(STORAGE);
        startTab();
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        TextView ask = main.findViewById(R.id.tv_goto_storage_permission);
        assertTrue(ask.isShown());
        assertEquals(app.getString(R.string.key_goto_storage_permissions_denyed2), ask.getText().toString());
        assertTrue(backupRows().isEmpty());

        // the user taps the text and grants the permission
        ask.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(app).grantPermissions(STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertFalse(ask.isShown());
        assertEquals(Collections.singletonList("Contacts_1.txt"), backupRows());
    }

    @Test
    public void choosesTheFolderInTheFileBrowser() throws Exception {
        write(folder, "Contacts_top.txt", 0, card("Bob", "2"));
        // A second folder under external storage, with its own backup, to be chosen in the
        // browser.
        File sd = Environment.getExternalStorageDirectory();
        File old = new File(sd, "Old");
        old.mkdirs();
        write(old, "Contacts_old.txt", 0, card("Ann", "1"));
        startTab();
        click(main, R.id.ib_local_backups_folder);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The browser receives the current folder as the current_folder extra.
        assertEquals(folder.toString(), started.getStringExtra("current_folder"));

        BrowseFilesActivity browse = Robolectric.buildActivity(BrowseFilesActivity.class, started).setup().get();
        ListView list = browse.findViewById(R.id.lv_browse_files);
        TextView where = browse.findViewById(R.id.tv_browse_files_current_folder);
        // The browser lists the parent entry ".." first, then the folder's contents.
        assertEquals(Arrays.asList("..", "Contacts_top.txt"), rows(list));
        // The private-folder button jumps to the app's files directory; the other-places button
        // jumps to the external storage root.
        click(browse, R.id.btn_private_folder_browse_dlg);
        assertEquals(browse.getFilesDir().toString(), where.getText().toString());
        click(browse, R.id.btn_other_places_browse_dlg);
        assertEquals(sd.toString(), where.getText().toString());
        // Clicking a row by index opens that folder; row 0, "..", goes back up to its parent.
        list.performItemClick(null, rows(list).indexOf("Old"), 0);
        assertEquals(old.toString(), where.getText().toString());
        assertEquals(Arrays.asList("..", "Contacts_old.txt"), rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals(sd.toString(), where.getText().toString());
        list.performItemClick(null, rows(list).indexOf("Old"), 0);

        // The OK menu item finishes the browser with a result, which is passed to main as the
        // framework would.
        shadowOf(browse).clickMenuItem(R.id.mi_browse_files_ok);
        assertTrue(browse.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
        AppStart.idle();
        assertEquals(old.toString(), ((TextView) main.findViewById(R.id.tv_local_backups_location)).getText().toString());
        assertEquals(Collections.singletonList("Contacts_old.txt"), backupRows());
    }

    @Test
    public void restoresTheCheckedContactsOfTheCheckedBackups() throws Exception {
        File one = write(folder, "Contacts_1.txt", 10, card("Ann", "+380501112233", "ann@mail.com"));
        File two = write(folder, "Contacts_2.txt", 0, card("Cid", "111") + card("Bob", "222"));
        startTab();
        // Checks both files, opens the fab menu and presses its backup button, which starts the
        // restore screen.
        click(main, R.id.chb_check_all_local_backups);
        click(main, R.id.fab_backups_main);
        click(main, R.id.fab_backups_backup);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), started.getComponent().getClassName());
        // The checked files' paths go under fileNames in row order, newest first.
        assertEquals(Arrays.asList(two.getPath(), one.getPath()), started.getStringArrayListExtra("fileNames"));

        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, started).setup().get();
        ViewGroup list = restore.findViewById(R.id.lv_restore);
        TextView count = restore.findViewById(R.id.tv_check_restored_count);
        // The contacts of both files are read together and sorted by name. All start checked, and
        // the count shows checked / total after two spaces.
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), rows(list));
        assertEquals("  3 / 3", count.getText().toString());
        click(restore, R.id.chb_check_all_restored);
        assertEquals("  0 / 3", count.getText().toString());
        click(restore, R.id.fab_restore_main);
        click(restore, R.id.fab_restore_add);
        // With nothing checked, add shows a snackbar and the screen stays open.
        assertEquals("Nothing is selected", snackbar(restore));
        assertFalse(restore.isFinishing());

        // Rows 0 and 2 are Ann and Cid, so Bob stays unchecked.
        rowCheck(list, 0).performClick();
        rowCheck(list, 2).performClick();
        assertEquals("  2 / 3", count.getText().toString());
        click(restore, R.id.fab_restore_main);
        click(restore, R.id.fab_restore_add);
        assertTrue(restore.isFinishing());
        // Only the checked contacts are written, with Ann's phone and email in the order they were
        // written.
        assertEquals(Arrays.asList("Ann +380501112233 ann@mail.com", "Cid 111"), phonebook());
        // main receives RESULT_OK with no data, and then shows its snackbar.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        AppStart.idle();
        assertEquals("Contacts added to the phonebook", snackbar(main));
    }

    /**
     * Opens the restore screen, unchecks the given rows and presses the fab. The restore fab asks
     * for confirmation, which is answered yes. Every call must end with the screen finishing.
     */
    private void restore(Intent intent, int fab, int... uncheckRows) {
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        AppStart.idle();
        for (int row : uncheckRows) rowCheck(restore.findViewById(R.id.lv_restore), row).performClick();
        click(restore, fab);
        if (fab == R.id.fab_restore_restore) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_yesno_dlg).performClick();
            AppStart.idle();
        }
        assertTrue(restore.isFinishing());
    }

    // the restore's rules: merge adds only what is missing, add writes a second contact of a name,
    // replace empties the phonebook first
    @Test
    public void mergeAddsMissingDataAddWritesDuplicatesReplaceEmptiesPhonebookFirst() throws Exception {
        AppStart.addVCards("BEGIN:VCARD\nFN:Ann\nTEL:+380501112233\nEMAIL:ann@old.com\nEND:VCARD\n"
                + "BEGIN:VCARD\nFN:Carl\nTEL:333\nEND:VCARD\n");
        // The backup's Ann has her stored number written with spaces and dashes, a new number, her
        // stored email and a new one.
        File file = write(folder, "Contacts_1.txt", 0,
                card("Ann", "+380 50 111-22-33", "+380509999999", "ann@old.com", "ann@new.com") + card("Bob", "444"));
        startTab();
        Intent intent = new Intent(main, RestoreActivity.class)
                .putStringArrayListExtra("fileNames", new ArrayList<>(Collections.singletonList(file.getPath())));

        restore(intent, R.id.fab_merge);
        assertEquals(Arrays.asList("Ann +380501112233 ann@old.com +380509999999 ann@new.com", "Bob 444", "Carl 333"), phonebook());
        // Add writes a second Ann, with values exactly as written in the file, and a second Bob.
        restore(intent, R.id.fab_restore_add);
        assertEquals(Arrays.asList("Ann +380 50 111-22-33 +380509999999 ann@old.com ann@new.com",
                "Ann +380501112233 ann@old.com +380509999999 ann@new.com", "Bob 444", "Bob 444", "Carl 333"), phonebook());
        // Backup rows are Ann, Bob, so unchecking row 0 leaves Bob. The restore empties the
        // phonebook, Carl included, and writes only him.
        restore(intent, R.id.fab_restore_restore, 0);
        assertEquals(Collections.singletonList("Bob 444"), phonebook());
    }

    // the parsing of backup files
    @Test
    public void readsContactsFromBackupFiles() throws Exception {
        // Set by hand, since no activity is started in this test.
        MainActivity.FColorHelper = new ColorHelper();
        // The first file starts with a byte-order mark and blank lines, puts two values on one
        // line split by ';', separates contacts with a whitespace-only line, and ends without a
        // line break. The second file has one value per line.
        File one = write(folder, "Contacts_1.txt", 0,
                "\uFEFF\r\n\r\nZed\r\n+380501112233;zed@x.com;\r\n \t\r\n\r\n\r\nAmy\r\namy@y.org;");
        File two = write(folder, "Contacts_2.txt", 0, "\uFEFFCid\r\n111;\r\n222;\r\n\r\n\r\n");
        List<String> read = new ArrayList<>();
        for (Contact c : BackupHelper.readFromBackupList(FileHelper.doReadBackupsFromFileNames(
                new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))))) {
            read.add(c.getName() + " " + c.getPhones() + " " + c.getEmails() + " " + c.isChecked());
        }
        // Contacts of both files come out sorted by name and checked. Values are split into phones
        // and emails, and phones are kept as written.
        assertEquals(Arrays.asList("Amy [] [amy@y.org] true", "Cid [111, 222] [] true",
                "Zed [+380501112233] [zed@x.com] true"), read);
    }

    // each contact keeps where it was read from: the reloaded phonebook or a backup file
    @Test
    public void phonebookAndBackupContactsKeepTheirOwnOrigin() throws Exception {
        AppStart.addVCards("BEGIN:VCARD\nFN:Carl\nTEL:333\nEND:VCARD\n");
        File file = write(folder, "Contacts_1.txt", 0, card("Bob", "444"));
        startTab();
        // This first call loads the list, so the next call takes the reload path, which must still
        // mark contacts as from the phonebook.
        ContactHelper.readContactList();
        List<Contact> phonebook = ContactHelper.readContactList(); // the list is loaded: its reload
        List<Contact> backup = BackupHelper.readFromBackupList(FileHelper.doReadBackupsFromFileNames(
                new ArrayList<>(Collections.singletonList(file.getPath()))));
        assertEquals(Contact.FROM_CONTACTS, phonebook.get(0).getFrom());
        assertEquals(Contact.FROM_BACKUP, backup.get(0).getFrom());
    }

    // a backup entry that has its file's address, passed on in an intent
    @Test
    public void backupWithItsUriGoesThroughAnIntent() {
        startTab();
        // The cache backup is written to a real parcel and read back, as an extra travels between
        // activities; the copy must keep the path.
        Backup cache = FileHelper.SaveToLocalCache();
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("backup", cache).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Backup read = (Backup) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("backup");
        assertEquals(cache.getPath(), read.getPath());
    }

    @Test
    public void sharesTheCheckedBackupFiles() throws Exception {
        File a = write(folder, "Contacts_a.txt", 10, card("Ann", "1"));
        File b = write(folder, "Contacts_b.txt", 0, card("Bob", "2"));
        write(folder, "Contacts_c.txt", 20, card("Cid", "3"));
        // An ACTION_SEND_MULTIPLE handler is set up so that the share has a target.
        AppStart.installTextApp(Intent.ACTION_SEND_MULTIPLE);
        startTab();
        click(main, R.id.fab_backups_main);
        click(main, R.id.fab_backups_share);
        // With nothing checked, share shows a snackbar and starts nothing.
        assertEquals("Nothing is selected", snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Rows 0 and 1 are b (age 0) and a (age 10); c, the oldest, stays unchecked.
        checkBackup(0);
        checkBackup(1);
        click(main, R.id.fab_backups_main);
        click(main, R.id.fab_backups_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The URIs follow row order, and each opens through the content resolver to its file's
        // exact text.
        assertEquals(Arrays.asList(card("Bob", "2"), card("Ann", "1")), Arrays.asList(read(uris.get(0)), read(uris.get(1))));
    }

    private String read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void deletesTheCheckedBackupFilesAfterConfirmation() throws Exception {
        File a = write(folder, "Contacts_a.txt", 10, card("Ann", "1"));
        File b = write(folder, "Contacts_b.txt", 0, card("Bob", "2"));
        File c = write(folder, "Contacts_c.txt", 20, card("Cid", "3"));
        startTab();
        // Rows 0 and 1 are b and a; c is the oldest and is kept.
        checkBackup(0);
        checkBackup(1);
        click(main, R.id.fab_backups_main);
        click(main, R.id.fab_backups_delete);
        assertEquals("Delete the selected items?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_yesno_dlg_caption)).getText().toString());
        // Answering no keeps both files.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no_yesno_dlg).performClick();
        assertTrue(a.exists() && b.exists());

        click(main, R.id.fab_backups_main);
        click(main, R.id.fab_backups_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_yesno_dlg).performClick();
        AppStart.idle();
        // After yes, both checked files are gone, c remains and is the only row, and the snackbar
        // reports completion.
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
        assertEquals(Collections.singletonList("Contacts_c.txt"), backupRows());
        assertEquals("Deletion complete", snackbar(main));
    }

    // the delete's rule: an entry whose file could not be deleted stays
    @Test
    public void aFailedDeleteKeepsItsEntry() throws Exception {
        File a = write(folder, "Contacts_a.txt", 10, card("Ann", "1"));
        write(folder, "Contacts_b.txt", 0, card("Bob", "2"));
        startTab();
        a.delete(); // removed by someone else after the list was read
        // Row 1 is a, the older file; delete is pressed here without opening the fab menu first.
        checkBackup(1);
        click(main, R.id.fab_backups_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_yesno_dlg).performClick();
        AppStart.idle();
        // b stays because it was not checked, and a stays because its delete failed; the order is
        // unchanged.
        assertEquals(Arrays.asList("Contacts_b.txt", "Contacts_a.txt"), backupRows());
        assertEquals("Unable to delete the file", snackbar(main));
    }
}
