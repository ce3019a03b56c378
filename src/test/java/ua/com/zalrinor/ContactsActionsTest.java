/*
 * Exercises the contacts tab of MainActivity under Robolectric: deleting checked contacts or one
 * phone or email through the yes/no dialog, the call and mail buttons, the search field and its
 * filter, and the start-up tooltip dialog. prepare resets the statics with newProcess and seeds
 * three contacts from vCards. Most tests then start the activity with start, which closes the
 * tooltips first. Rows are found by the texts they show, and the phonebook is read straight from
 * the provider as sorted "name value" lines. restart destroys the activity and resets the statics
 * as a new process would, so tests can check what lasts across starts.
 */
package ua.com.zalrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Delete contacts / one value, call and mail, search, tooltips. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActionsTest {
    /**
     * Three contacts, each with one phone; only Anna has an email.
     */
    static final String CARDS =
            "BEGIN:VCARD\nFN:Anna Smith\nTEL:+380501112233\nEMAIL:anna@example.com\nEND:VCARD\n"
            + "BEGIN:VCARD\nFN:Bob Brown\nTEL:+380672223344\nEND:VCARD\n"
            + "BEGIN:VCARD\nFN:Carl Johnson\nTEL:+380933334455\nEND:VCARD\n";

    MainActivity activity;

    @Before
    public void prepare() throws Exception {
        newProcess();
        AppStart.prepareHost();
        AppStart.addVCards(CARDS);
    }

    /** The app's statics outlive a test (and an activity) in Robolectric's sandbox: reset them. */
    static void newProcess() {
        // A fresh list, the reload flag set and the fab menu closed, as at a cold start.
        MainActivity.FContactList = new ArrayList<>();
        TabSave.needReload = true;
        TabSave.isMainFabOpen = false;
    }

    void start() {
        activity = AppStart.start().get();
        ShadowDialog.getLatestDialog().dismiss(); // the start-up tooltips
        AppStart.idle();
    }

    @Test
    public void deletesCheckedContactsAfterYes() {
        start();
        // A snapshot to compare against after the dialog is answered no.
        List<String> before = phonebook();
        row("Anna Smith").findViewById(R.id.chb_item_check).performClick();
        row("Carl Johnson").findViewById(R.id.chb_item_check).performClick();

        Dialog no = askToDelete();
        // No closes the dialog and leaves the provider unchanged.
        no.findViewById(R.id.btn_no_yesno_dlg).performClick();
        AppStart.idle();
        assertFalse(no.isShowing());
        assertEquals(before, phonebook());

        askToDelete().findViewById(R.id.btn_yes_yesno_dlg).performClick();
        AppStart.idle();
        assertEquals(Arrays.asList("Bob Brown +380672223344"), phonebook());
        // After yes, only Bob is shown, the count reads "  0 / 1" with no row checked, and the
        // completion message appears.
        List<String> shown = AppStart.shownTexts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Bob Brown") && !shown.contains("Anna Smith")
                && !shown.contains("Carl Johnson") && shown.contains("  0 / 1")
                && shown.contains(activity.getString(R.string.key_msg_deletion_complete)));
    }

    Dialog askToDelete() {
        // Opens the fab menu and presses delete. The latest dialog must be a shown dlgYesNo that
        // carries the confirmation text.
        TabSave.fabMain.performClick();
        TabSave.fabDelete.performClick();
        AppStart.idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof dlgYesNo && dlg.isShowing());
        assertTrue(AppStart.shownTexts(dlg.getWindow().getDecorView())
                .contains(activity.getString(R.string.key_confirm_deletion)));
        return dlg;
    }

    @Test
    public void deletesOnePhoneOrEmailOfAContact() {
        start();
        // Expanding Anna shows her child rows; the phone is matched in its shown, formatted form.
        expand("Anna Smith");
        deleteValue("+380 50 111 2233");
        // Anna keeps her email after her phone goes. After the email goes too, she has no phone or
        // email rows left.
        assertEquals(Arrays.asList("Anna Smith anna@example.com", "Bob Brown +380672223344",
                "Carl Johnson +380933334455"), phonebook());
        // Anna is expanded again before the second delete.
        expand("Anna Smith");
        deleteValue("anna@example.com");
        assertEquals(Arrays.asList("Bob Brown +380672223344", "Carl Johnson +380933334455"), phonebook());
    }

    void deleteValue(String value) {
        row(value).findViewById(R.id.ib_delete).performClick();
        AppStart.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_yesno_dlg).performClick();
        AppStart.idle();
    }

    @Test
    public void callsAPhoneAndMailsAnEmail() {
        start();
        expand("Anna Smith");
        // row("+380") takes the first shown row starting with it, Anna's phone. The same ib_phone
        // button on an email row sends mail instead.
        row("+380").findViewById(R.id.ib_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // Characters other than digits and '+' are removed, so the check holds whether the dialed
        // number keeps spaces or not.
        assertEquals("+380501112233", dial.getData().getSchemeSpecificPart().replaceAll("[^0-9+]", ""));
        row("anna@example.com").findViewById(R.id.ib_phone).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:anna@example.com", mail.getDataString());
    }

    @Test
    public void searchSuggestsContactsAndFlicksTheChosenOne() throws Exception {
        start();
        // Starts on page 1, so the jump to page 0 after the choice can be seen.
        TabBackup.viewPager.setCurrentItem(1);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.id_toolbar_search_button).expandActionView();
        AppStart.idle();
        SearchView.SearchAutoComplete text = searchText();
        text.setText("SMI");
        // Polls up to 200 times, 10 ms apart, until exactly one suggestion remains.
        for (int i = 0; i < 200 && names(text).size() != 1; i++) {
            Thread.sleep(10);
            AppStart.idle();
        }
        assertEquals(Arrays.asList("Anna Smith"), names(text));
        // Robolectric's window reports itself GONE, so the field does not open its list by itself
        text.showDropDown();
        AppStart.idle();
        ListView dropDown = dropDown();
        // Choosing the suggestion switches to page 0 and flicks Anna. Her row gets the Lime50100
        // background, while Bob keeps Lime50.
        dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
        AppStart.idle();

        assertEquals(0, TabBackup.viewPager.getCurrentItem());
        assertTrue(MainActivity.FContactList.get(0).isFlicked());
        assertEquals(activity.getColor(R.color.Lime50100), background("Anna Smith"));
        assertEquals(activity.getColor(R.color.Lime50), background("Bob Brown"));
    }

    @Test
    public void searchFilterMatchesAllContactsBySubstring() throws Exception {
        start();
        // filter() waits for each pass to be published before reading the adapter.
        SearchContactAdapter adapter = (SearchContactAdapter) searchText().getAdapter();
        // "SMI" matches "Anna Smith" whatever the case.
        assertEquals(Arrays.asList("Anna Smith"), filter(adapter, "SMI"));
        // each query searches all contacts, not the last suggestions
        assertEquals(Arrays.asList("Bob Brown", "Carl Johnson"), filter(adapter, "o"));
        // no match leaves the last suggestions
        assertEquals(Arrays.asList("Bob Brown", "Carl Johnson"), filter(adapter, "zzz"));
    }

    @Test
    public void searchResultsKeepWhenTheNextQueryFiltersBeforeTheyAreShown() throws Exception {
        start();
        Filter filter = ((SearchContactAdapter) searchText().getAdapter()).getFilter();
        // On a phone the filter's passes run on a worker thread: the user types on, and the next
        // pass runs while the first results wait for the main thread (Robolectric runs both at once).
        Object first = ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                ClassParameter.from(CharSequence.class, "o"));
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "SMI"));
        // The first pass's results are published after the second pass has run; the names shown
        // must be the first pass's.
        ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, "o"),
                ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), first));
        assertEquals(Arrays.asList("Bob Brown", "Carl Johnson"), names(searchText()));
    }

    @Test
    public void tooltipsPageAndCanBeTurnedOffAtStartUp() {
        // Started without start(), so the tooltip dialog is still open.
        ActivityController<MainActivity> controller = AppStart.start();
        dlgToolTip dlg = (dlgToolTip) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        String first = dlg.tvTip.getText().toString();
        // Next changes the tip, and Prev brings the first tip back.
        dlg.btnNext.performClick();
        assertNotEquals(first, dlg.tvTip.getText().toString());
        dlg.btnPrev.performClick();
        assertEquals(first, dlg.tvTip.getText().toString());
        // With the box checked and the dialog closed, the restart shows no new dialog, so the
        // latest one is still this one.
        dlg.chbDontShow.performClick();
        dlg.btnClose.performClick();
        AppStart.idle();
        assertFalse(dlg.isShowing());

        restart(controller);
        assertSame(dlg, ShadowDialog.getLatestDialog());
    }

    @Test
    public void tooltipStartUpFlag() {
        ActivityController<MainActivity> controller = AppStart.start();
        // closed without the box: shown again at the next start
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.btn_close_tooltip_dlg).performClick();
        controller = restart(controller);
        dlgToolTip again = (dlgToolTip) ShadowDialog.getLatestDialog();
        // A different dialog instance after the restart shows the tips were opened again.
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        // closed by the back key with the box checked: still kept off
        again.chbDontShow.performClick();
        again.onBackPressed();
        restart(controller);
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    ActivityController<MainActivity> restart(ActivityController<MainActivity> controller) {
        // Only statics are reset, so what the app stored, such as the tooltip choice, carries over
        // to the new start.
        controller.pause().stop().destroy();
        newProcess();
        return AppStart.start();
    }

    static SearchView.SearchAutoComplete searchText() {
        // The text field inside the static SearchView.
        return MainActivity.FSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
    }

    static List<String> names(SearchView.SearchAutoComplete text) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < text.getAdapter().getCount(); i++) {
            // The adapter's items are Contacts, read by position.
            names.add(((Contact) text.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static List<String> filter(SearchContactAdapter adapter, String query) throws Exception {
        // A one-element array lets the listener set the flag; it is polled for up to about 2
        // seconds.
        boolean[] done = {false};
        // The listener is called once the results have been published.
        adapter.getFilter().filter(query, count -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            AppStart.idle();
        }
        assertTrue(done[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    /** The shown suggestions list of the search field, or null. */
    ListView dropDown() {
        // Searches every root the window manager holds, since the suggestions appear in their own
        // popup window. Empty lists and the contacts list, an ExpandableListView, are skipped.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ListView list = find(root, ListView.class);
            if (list != null && list.getChildCount() > 0 && !(list instanceof ExpandableListView)) {
                return list;
            }
        }
        return null;
    }

    static <T> T find(View view, Class<T> type) {
        // Only shown views match; depth first, the first match wins.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    int background(String name) {
        // The row's background is a plain color drawable, read as an int.
        return ((ColorDrawable) row(name).findViewById(R.id.iv_item_background).getBackground()).getColor();
    }

    /** The shown row of the contacts list that holds a text starting with the given one. */
    static View row(String text) {
        // Searches only rows present as children and returns the whole row; the first text
        // starting with the argument wins, so a short prefix matches the first such row.
        ExpandableListView list = TabSave.lvContacts;
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String shown : AppStart.shownTexts(list.getChildAt(i))) {
                if (shown.startsWith(text)) return list.getChildAt(i);
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no row " + text + " in " + AppStart.shownTexts(list));
        return null;
    }

    static void expand(String name) {
        View group = row(name);
        // Clicking a group row toggles its expansion.
        TabSave.lvContacts.performItemClick(group, TabSave.lvContacts.getPositionForView(group), 0);
        AppStart.idle();
    }

    /** "name value" of each phone and email of the phonebook. */
    static List<String> phonebook() {
        List<String> rows = new ArrayList<>();
        // Only phone and email rows, ordered by name then row id, so each contact's values keep
        // their insertion order. A contact with neither has no line.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.DISPLAY_NAME, Data.DATA1}, Data.MIMETYPE + " IN (?, ?)",
                new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}, Data.DISPLAY_NAME + ", " + Data._ID)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
        }
        return rows;
    }
}
