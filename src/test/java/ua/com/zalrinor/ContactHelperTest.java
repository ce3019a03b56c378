/*
 * Checks ContactHelper's static operations against the contacts provider under Robolectric.
 * Contacts are written with addContact2, addPhones and addEmails, or deleted, then read back
 * through readContactList, whose result is also held in MainActivity.FContactList. Each test
 * starts the app first, so MainActivity.FContext exists. phonebook() clears the static list before
 * reading, so a read takes the first-load path unless a test reads twice on purpose. Phones come
 * back formatted by country; emails come back as written.
 */
package ua.com.zalrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ContactHelper over the phonebook, as the contacts tab and the restore screen use it. */
@RunWith(RobolectricTestRunner.class)
public class ContactHelperTest {

    private Context context;

    @Before
    public void startApp() {
        AppStart.prepareHost();
        AppStart.start();
        context = MainActivity.FContext;
    }

    /**
     * A contact with only a name, phones and emails; no id or photo is set.
     */
    private static Contact contact(String name, List<String> phones, List<String> emails) {
        Contact c = new Contact();
        c.setName(name);
        c.addPhones(phones);
        c.setEmails(emails);
        return c;
    }

    /** The phonebook read afresh, as the list loads it. */
    private List<Contact> phonebook() {
        // An empty list makes readContactList do a first load, not a reload. The ContactHelper
        // built next is not kept.
        MainActivity.FContactList.clear();
        new ContactHelper(context);
        return ContactHelper.readContactList();
    }

    @Test
    public void addedContactsReadBackSortedWithFormattedPhonesAndEmails() {
        ContactHelper.addContact2(contact("Zoe", Arrays.asList("+380501234567", "+442071838750"),
                Arrays.asList("zoe@mail.com")));
        ContactHelper.addContact2(contact("Adam", Arrays.asList("+12025550123"), new ArrayList<>()));

        // Sorted by name, so Adam comes first though added last. +12025550123 reads back as +1
        // 202-555-0123, and the list returned is equal to the static one.
        List<Contact> list = phonebook();
        assertEquals(2, list.size());
        assertEquals("Adam", list.get(0).getName());
        assertEquals(Arrays.asList("+1 202-555-0123"), list.get(0).getPhones());
        assertEquals("Zoe", list.get(1).getName());
        assertEquals(Arrays.asList("+380 50 123 4567", "+44 20 7183 8750"), list.get(1).getPhones());
        assertEquals(Arrays.asList("zoe@mail.com"), list.get(1).getEmails());
        assertEquals(list, MainActivity.FContactList);
    }

    /** Merging into a same-named contact adds only the phones and emails it lacks. */
    @Test
    public void addPhonesAndEmailsAddOnlyWhatIsMissing() {
        ContactHelper.addContact2(contact("Zoe", Arrays.asList("+380501234567"), Arrays.asList("zoe@mail.com")));
        new ContactHelper(context);
        Contact backup = contact("Zoe", Arrays.asList("+380 50 123 45 67", "+442071838750"),
                Arrays.asList("zoe@mail.com", "zoe@work.com"));
        ContactHelper.addPhones(backup);
        ContactHelper.addEmails(backup);

        List<Contact> list = phonebook();
        assertEquals(1, list.size());
        assertEquals(Arrays.asList("+380 50 123 4567", "+44 20 7183 8750"), list.get(0).getPhones());
        assertEquals(Arrays.asList("zoe@mail.com", "zoe@work.com"), list.get(0).getEmails());
    }

    /** Reading the phonebook when a list is already loaded (it keeps checks and photos) reads the emails too. */
    @Test
    public void reloadedListKeepsTheEmails() {
        ContactHelper.addContact2(contact("Zoe", Arrays.asList("+380501234567"), Arrays.asList("zoe@mail.com")));
        // This read loads the list, so the next readContactList takes the reload path.
        phonebook();
        assertEquals(Arrays.asList("zoe@mail.com"), ContactHelper.readContactList().get(0).getEmails());
    }

    /** The phone's contacts database where every contact's thumbnail file is gone. */
    public static class ThumbnailGoneProvider extends ContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Wraps every cursor; only the thumbnail column is answered with a file URI that does
            // not exist, and other columns pass through.
            return new CursorWrapper(super.query(uri, projection, selection, args, order)) {
                @Override
                public String getString(int column) {
                    return ContactsContract.Contacts.PHOTO_THUMBNAIL_URI.equals(getColumnName(column))
                            ? "file:///gone/thumbnail.jpg" : super.getString(column);
                }
            };
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as a phone does
    public void contactWhoseThumbnailIsGoneLoadsWithoutPhoto() {
        // Replaces the contacts provider for this test, so every read sees the missing thumbnail.
        Robolectric.setupContentProvider(ThumbnailGoneProvider.class, ContactsContract.AUTHORITY);
        ContactHelper.addContact2(contact("Zoe", Arrays.asList("+380501234567"), new ArrayList<>()));

        List<Contact> list = phonebook();
        assertEquals("Zoe", list.get(0).getName());
        // The contact still loads by name, but without a photo.
        assertFalse(list.get(0).withPhoto());
    }

    /** A contact with a photo passed on in an intent, as the scan's preview gets "exist_contact". */
    @Test
    public void contactWithPhotoGoesThroughAnIntent() {
        Contact zoe = contact("Zoe", Arrays.asList("+380501234567"), Arrays.asList("zoe@mail.com"));
        // The bitmap must survive serialization along with the contact; the read copy is checked
        // for name, phones and emails.
        zoe.setPhoto(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("exist_contact", zoe).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        Contact read = (Contact) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("exist_contact");
        assertEquals("Zoe", read.getName());
        assertEquals(zoe.getPhones(), read.getPhones());
        assertEquals(zoe.getEmails(), read.getEmails());
    }

    @Test
    public void deleteContactRemovesOnlyThatContact() {
        ContactHelper.addContact2(contact("Adam", Arrays.asList("+12025550123"), new ArrayList<>()));
        ContactHelper.addContact2(contact("Zoe", Arrays.asList("+380501234567"), new ArrayList<>()));

        // phonebook() is sorted, so index 1 is Zoe.
        ContactHelper.deleteContactFromPhonebook2(phonebook().get(1).getId());
        List<Contact> list = phonebook();
        assertEquals(1, list.size());
        assertEquals("Adam", list.get(0).getName());
    }

    /** A child row's delete: by the phone as shown, by email, and a value that is not there. */
    @Test
    public void deleteContactTaskRemovesOnePhoneOrEmail() {
        ContactHelper.addContact2(contact("Zoe", Arrays.asList("+380501234567", "+442071838750"),
                Arrays.asList("zoe@mail.com", "zoe@work.com")));
        // Loads the contacts tab list, which the task searches and reloads.
        MainActivity.tabSave.LoadContacts();
        AppStart.idle();

        // A phone given as shown, formatted, is found and deleted, and so is an email. The
        // unformatted number given afterwards is already gone, so the last call shows a different
        // toast.
        new ContactHelper.DeleteContactTask(context).execute("+380 50 123 4567");
        AppStart.idle();
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        new ContactHelper.DeleteContactTask(context).execute("zoe@work.com");
        AppStart.idle();
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        new ContactHelper.DeleteContactTask(context).execute("+380501234567");
        AppStart.idle();
        assertEquals("Не найдено", ShadowToast.getTextOfLatestToast());

        // the list reloaded by the task shows what is left
        Contact zoe = MainActivity.FContactList.get(0);
        assertEquals(Arrays.asList("+44 20 7183 8750"), zoe.getPhones());
        assertEquals(Arrays.asList("zoe@mail.com"), zoe.getEmails());
    }
}
