/*
 * Connects the app's in-memory Contact list with the Android contacts provider. It reads contacts
 * with their phones, emails and thumbnails into Contact objects, writes new or merged contacts
 * back, deletes them, and builds plain-text and vCard exports of the checked ones. State is shared
 * through static fields here and in MainActivity (FContactList, FContactMap, FVCFMap, tabSave).
 * The static FContext used by most provider calls is set only by the constructors, so a
 * ContactHelper must be created before those methods run. Longer provider work runs in AsyncTask
 * subclasses that raise tabSave.updateInProgress, make tabSave.fabMain unclickable and usually ask
 * tabSave to reload its contacts afterwards.
 */
package ua.com.zalrinor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * All members are static apart from the constructors, which only fill the shared static fields; an
 * instance carries no state of its own.
 */
public class ContactHelper {
    /**
     * Selectors for addContactsToPhonebook and doAddContactsToPhonebook; only CONTACT_ALL and
     * CONTACT_CHECKED are acted on there, so passing CONTACT_UNCHECKED leads to nothing being
     * written.
     */
    public final static int CONTACT_ALL = -1;
    public final static int CONTACT_CHECKED = 1;
    public final static int CONTACT_UNCHECKED = 0;
    /**
     * Context for most provider queries in this class; it is assigned only by the constructors, so
     * readPhones, checkContactNameExists, readContactList and the task messages depend on a
     * ContactHelper having been constructed first.
     */
    private static Context FContext;
    /**
     * Kept pointing at the same list as MainActivity.FContactList by setContactList and the
     * two-argument constructor; the one-argument constructor copies the reference the other way.
     */
    private static List<Contact> ContactList;
    /**
     * Points this field and MainActivity.FContactList at the same list object, so later edits
     * through either reference are seen by both; readContactList calls this with its freshly built
     * result.
     */
    public static void setContactList(List<Contact> dest){
        ContactList = dest;
        MainActivity.FContactList = dest;
    }

    /**
     * Adopts whatever list MainActivity currently holds rather than replacing it.
     */
    public ContactHelper(Context context) {
        ContactList = MainActivity.FContactList;
        FContext = context;
    }
    /**
     * Replaces the shared list in both places with conList, as setContactList does.
     */
    public ContactHelper(Context context, List<Contact> conList) {
        ContactList = conList;
        MainActivity.FContactList = conList;
        FContext = context;
    }

    /**
     * Queries the Phone data rows whose CONTACT_ID equals id and returns their numbers in cursor
     * order after PhoneFormatter.formatPhoneNumberSmart; a contact with no phone rows yields an
     * empty list. Formatting uses the static FContext, not the resolver passed in.
     */
    public static List<String> readPhones(ContentResolver contentResolver, long id){
        List<String> result = new ArrayList<String>();
        Cursor cp = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null);
        while (cp.moveToNext()) {
            String phoneNumber = cp.getString(cp.getColumnIndex(ContactsContract.
                    CommonDataKinds.Phone.NUMBER));
            int phoneType = cp.getInt(cp.getColumnIndex(ContactsContract.
                    CommonDataKinds.Phone.TYPE));

            // Because of this step the returned strings may differ from the stored ones;
            // readPhonesRaw returns them as stored.
            phoneNumber = PhoneFormatter.formatPhoneNumberSmart(FContext,phoneNumber);
            result.add(phoneNumber);
        }
        cp.close();
        return result;
    }
    /**
     * Returns the Email DATA values stored for the contact with this CONTACT_ID, unformatted and
     * in cursor order; empty when the contact has none.
     */
    public static List<String> readEmails(ContentResolver contentResolver, long id){
        List<String> result = new ArrayList<String>();
        Cursor ce = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null);
        while (ce.moveToNext()) {
            String emailAddress= ce.getString(ce.getColumnIndex(ContactsContract.
                    CommonDataKinds.Email.DATA));
            result.add(emailAddress);
        }
        ce.close();
        return result;
    }
    /**
     * Same query as readPhones, but the numbers are returned exactly as stored, without
     * PhoneFormatter.
     */
    private static List<String> readPhonesRaw(ContentResolver contentResolver, long id){
        List<String> result = new ArrayList<String>();
        Cursor cp = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null);
        while (cp.moveToNext()) {
            String phoneNumber = cp.getString(cp.getColumnIndex(ContactsContract.
                    CommonDataKinds.Phone.NUMBER));
            int phoneType = cp.getInt(cp.getColumnIndex(ContactsContract.
                    CommonDataKinds.Phone.TYPE));
            result.add(phoneNumber);
        }
        cp.close();
        return result;
    }
    /**
     * Inserts through the legacy Contacts.People API: first a person row carrying the name, then a
     * mobile phone row under that person's phones directory. It uses MainActivity.FContext rather
     * than the FContext field.
     */
    public static void addContact(String name, String phone){
        ContentResolver _ContentResolver = MainActivity.FContext.getContentResolver();
        ContentValues _ContentValues = new ContentValues();
        _ContentValues.put(Contacts.People.NUMBER, phone);
        _ContentValues.put(Contacts.People.TYPE, Contacts.People.TYPE_CUSTOM);
        _ContentValues.put(Contacts.People.LABEL, name);
        _ContentValues.put(Contacts.People.NAME, name);
        Uri _Uri_1 = _ContentResolver.insert(Contacts.People.CONTENT_URI,_ContentValues);
        // The phone row is addressed by appending the phones directory to the person URI returned
        // by the first insert.
        Uri _Uri_2 = Uri.withAppendedPath(_Uri_1, Contacts.People.Phones.CONTENT_DIRECTORY);
        // Clearing drops the person columns so the second insert carries only phone columns.
        _ContentValues.clear();
        _ContentValues.put(Contacts.People.Phones.TYPE,Contacts.People.Phones.TYPE_MOBILE);
        _ContentValues.put(Contacts.People.Phones.NUMBER,phone);
        Uri _Uri_3 = _ContentResolver.insert(_Uri_2,_ContentValues);
        Log.d("CONTACT", "" + _Uri_3);
    }

    /**
     * Walks every row of the aggregated contacts table and compares DISPLAY_NAME with exact,
     * case-sensitive String.equals, returning true at the first hit. A null or empty cursor gives
     * false. Each call scans the whole phonebook, and doAddContactsToPhonebook makes one call per
     * contact.
     */
    public static boolean checkContactNameExists(String contactName){
        boolean result = false;
        ContentResolver cr = FContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                if (contactName.equals(name)){
                    result = true;
                    break;
                }

            }
        }
        if (cur != null) cur.close();

        return result;
    }
    /**
     * Same full scan as checkContactNameExists, but returns the _ID of the first contact whose
     * display name equals contactName, or -1 when none does; with duplicate names the result is
     * whichever row the cursor yields first.
     */
    public static long getIdByExistsName(String contactName){
        long result = -1;
        ContentResolver cr = FContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                if (contactName.equals(name)){
                    result = cur.getInt(cur.getColumnIndex(
                            ContactsContract.Contacts._ID));
                    break;
                }

            }
        }
        if (cur != null) cur.close();
        return result;
    }
    /**
     * Scans all raw contacts and returns the _ID of the first whose CONTACT_ID equals id, or -1; a
     * contact built from several raw contacts is represented by that first one only, which is
     * where addPhones and addEmails write.
     */
    public static long getRAWIdByID(long id){
        long result = -1;
        ContentResolver cr = FContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                long CurrentID = cur.getLong(cur.getColumnIndex(
                        ContactsContract.RawContacts.CONTACT_ID));
                if (id == CurrentID){
                    result=cur.getLong(cur.getColumnIndex(
                            ContactsContract.RawContacts._ID));
                    break;
                }

            }
        }
        if (cur != null) cur.close();
        return result;
    }
    /**
     * Finds the raw contact for a contact ID given as a string, using a selection instead of a
     * full scan; only the first matching row is read.
     */
    public static String getRawContactId(String contactId) {
        String rawContactId = "";
        Cursor rawContactIdCursor = FContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + " = ?",
                new String[]{contactId},
                null);
        // When the cursor is null or has no row, the initial value is returned unchanged.
        if (rawContactIdCursor != null && rawContactIdCursor.moveToFirst()) {
            rawContactId = rawContactIdCursor.getString(rawContactIdCursor.getColumnIndex(ContactsContract.RawContacts._ID));
        }
        if (rawContactIdCursor != null) rawContactIdCursor.close();
        return rawContactId;
    }


    /**
     * Creates a new raw contact and fills it with a structured name, one mobile Phone row per
     * phone and one home Email row per email. The value returned is the raw contact ID, not an
     * aggregated contact ID, and callers store it with setId; -1 means the raw contact insert
     * returned no URI and nothing else was written.
     */
    public static long addContact2(Contact srcContact){
        long ContactID=-1;
        ContentResolver cr = MainActivity.FContext.getContentResolver();
        ContentValues cv = new ContentValues();
        // Disabling aggregation keeps the provider from joining this raw contact with others, such
        // as an existing contact of the same name, so it stays a separate entry.
        cv.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        Uri newRawContactUri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, cv);
        if (newRawContactUri != null) {
            // parseId reads the trailing numeric path segment of the returned URI, so a URI ending
            // in /57 gives 57.
            long newRawContactID = ContentUris.parseId(newRawContactUri);
            {
                cv.clear();
                cv.put(ContactsContract.Data.RAW_CONTACT_ID, newRawContactID);
                // MIMETYPE tells the provider which kind of Data row this is; only GIVEN_NAME is
                // set, so the whole name string is stored as the given name.
                cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                cv.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, srcContact.getName());
                cr.insert(ContactsContract.Data.CONTENT_URI, cv);
            }
            //TelePhone
            cv.clear();
            // RAW_CONTACT_ID and MIMETYPE stay in cv for the whole phone loop; each pass
            // overwrites only TYPE and NUMBER, so every inserted row carries both.
            cv.put(ContactsContract.Data.RAW_CONTACT_ID, newRawContactID);
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

            int phCount = srcContact.getPhones().size();
            List<String> phones = srcContact.getPhones();
            // Each phone becomes its own Data row typed TYPE_MOBILE whatever its original type; an
            // empty phone list inserts none.
            for (int i = 0; i < phCount;i++){
                cv.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER,phones.get(i));
                cr.insert(ContactsContract.Data.CONTENT_URI, cv);
            }
            // Drops the phone columns before the email rows are built.
            cv.clear();
            //e-mail
            int emCount = srcContact.getEmails().size();
            for (int i = 0; i < emCount;i++){
                String email= srcContact.getEmails().get(i);
                // Unlike the phone loop, cv is rebuilt from scratch for every email.
                cv.clear();
                cv.put(ContactsContract.Data.RAW_CONTACT_ID, newRawContactID);
                cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                cv.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                cv.put(ContactsContract.CommonDataKinds.Email.DATA,email);
                cr.insert(ContactsContract.Data.CONTENT_URI, cv);
            }

            Log.d("MY_LOGS","Добавили контакт. RAW CONTACT ID = "+newRawContactID);
            ContactID=newRawContactID;
        }else {Log.d("MY_LOGS","K\u043e\u043d\u0442\u0430\u043a\u0442 НЕ ДОБАВЛЕН. ID = -1");}
        return ContactID;
    }
    /**
     * Adds to an existing phonebook contact, found by exact name, each source email that has no
     * counterpart among those already stored. Both sides pass through
     * StringHelper.cleanPhoneForCompare before comparing, the same normalisation used for phones.
     * New rows go to the first raw contact of that contact; when no raw contact is found the email
     * is skipped without notice.
     */
    public static void addEmails(Contact srcContact) {
        ContentResolver cr = MainActivity.FContext.getContentResolver();
        long contactId = getIdByExistsName(srcContact.getName());
        List<String> realEmails = ContactHelper.readEmails(cr,contactId);
        List<String> srcEmails = srcContact.getEmails();
        int realCount = realEmails.size();
        int srcCount = srcEmails.size();

        for (int i =0; i < srcCount; i++) {
            boolean isPresent = false;
            // The inner scan stops at the first match, so isPresent still false after it means no
            // stored value matched.
            for (int j=0; j < realCount; j++){
                Log.d("MY_LOGS","COMPARE: INS="+srcEmails.get(i)+" REAL="+realEmails.get(j));
                if(StringHelper.cleanPhoneForCompare(srcEmails.get(i))
                        .equals(StringHelper.cleanPhoneForCompare(realEmails.get(j)))) {
                    isPresent = true;
                    break;
                }
            }
            if (!isPresent) {
                // The raw contact is looked up again for every missing email, each time by a full
                // scan of raw contacts.
                long rawContactId = getRAWIdByID(contactId);
                if (rawContactId != -1) {

                    ContentValues rawContactEmailValues = new ContentValues();

                    rawContactEmailValues.put(ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactId);
                    rawContactEmailValues.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    rawContactEmailValues.put(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                    rawContactEmailValues.put(ContactsContract.CommonDataKinds.Email.DATA,
                            srcEmails.get(i));
                    cr.insert(ContactsContract.Data.CONTENT_URI, rawContactEmailValues);
                    Log.d("MY_LOGS", "contact.getName() = " + srcContact.getName());
                    Log.d("MY_LOGS", "rawContactId = " + rawContactId);
                    Log.d("MY_LOGS", "Добавляем email " + srcEmails.get(i));
                }
            }
        }
    }
    /**
     * Phone counterpart of addEmails: same name lookup, same cleanPhoneForCompare comparison and
     * the same first raw contact as target, inserting each missing number as a TYPE_MOBILE Phone
     * row. Stored numbers come from readPhones, so they are compared in their formatted form.
     */
    public static void addPhones(Contact srcContact) {
        ContentResolver cr = MainActivity.FContext.getContentResolver();
        long contactId = getIdByExistsName(srcContact.getName());
        List<String> realPhones = ContactHelper.readPhones(cr,contactId);
        List<String> srcPhones = srcContact.getPhones();
        int realCount = realPhones.size();
        int srcCount = srcPhones.size();

        for (int i =0; i < srcCount; i++) {
            boolean isPresent = false;
            for (int j=0; j < realCount; j++){
                if(StringHelper.cleanPhoneForCompare(srcPhones.get(i))
                        .equals(StringHelper.cleanPhoneForCompare(realPhones.get(j)))) {
                    isPresent = true;
                    break;
                }
            }
            if (!isPresent) {
                long rawContactId = getRAWIdByID(contactId);
                if (rawContactId != -1) {

                    ContentValues rawContactPhoneValues = new ContentValues();
                    rawContactPhoneValues.put(ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactId);
                    rawContactPhoneValues.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    rawContactPhoneValues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    rawContactPhoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            srcPhones.get(i));
                    cr.insert(ContactsContract.Data.CONTENT_URI, rawContactPhoneValues);
                }
            }
        }
    }
    /**
     * Queries raw contacts whose display name equals name and returns the _ID of the first row, or
     * -1 when none match or the cursor is null.
     */
    private static long getRawContactIdByName(String name) {
        ContentResolver cr = FContext.getContentResolver();
        String[] PROJECTION = new String[] {
                ContactsContract.RawContacts._ID,
        };
        String selection =  ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" = ?";
        Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                PROJECTION,selection,new String[]{name},null);
        long rawContactId = -1;
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            // fetching raw contact ID
            rawContactId = c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
        }
        if (c != null) c.close();
        return rawContactId;
    }


    /**
     * Deletes by name in three steps: every Data row of one raw contact, that raw contact, then
     * the aggregated contact row. Only the first raw contact found for the name is removed by the
     * first two steps.
     */
    public static void deleteContactFromPhonebook(String name) {
        long rawContactId = getRawContactIdByName(name); // query to get raw contact id by name
        long contactId = getIdByExistsName(name); // and the contact's own id, before it is deleted
        ContentResolver contentResolver = MainActivity.FContext.getContentResolver();
        // The IDs are long values concatenated into the where clause, so no selection arguments
        // are passed.
        contentResolver.delete(ContactsContract.Data.CONTENT_URI,
                new StringBuffer().append(ContactsContract.Data.RAW_CONTACT_ID)
                        .append(" = ")
                        .append(rawContactId)
                        .toString(),null);

        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                new StringBuffer().append(ContactsContract.RawContacts._ID)
                        .append(" = ")
                        .append(rawContactId)
                        .toString(), null);

        contentResolver.delete(ContactsContract.Contacts.CONTENT_URI,
                new StringBuffer().append(ContactsContract.Contacts._ID)
                        .append(" = ")
                        .append(contactId)
                        .toString(), null);

    }
    /**
     * Removes, in a single applyBatch, every raw contact whose CONTACT_ID is id, so a contact made
     * of several raw contacts is covered as a whole. Remote and batch failures are printed and
     * swallowed, and the caller receives no sign of failure.
     */
    public static void deleteContactFromPhonebook2(long id) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver contentResolver = FContext.getContentResolver();
            ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { String.valueOf(id) })
                    .build());
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        ops.clear();
    }
    /**
     * Deletes data rows, then the raw contact, then the contact itself, logging each count.
     */
    public static void deleteContactFromPhonebook(long id) {
        // Only the first raw contact found for id is targeted by the first two deletes; the last
        // delete uses id directly.
        long rawContactId = ContactHelper.getRAWIdByID(id);
        ContentResolver contentResolver = FContext.getContentResolver();
        Log.d("MY_LOGS","rawContactId="+rawContactId);
        // All three deletes run even when the raw lookup returned -1, and the count each one
        // reports is logged.
        int dataDeleted = contentResolver.delete(ContactsContract.Data.CONTENT_URI,
                new StringBuffer().append(ContactsContract.Data.RAW_CONTACT_ID)
                        .append(" = ")
                        .append(rawContactId)
                        .toString(),null);
        Log.d("MY_LOGS","deta_deleted="+dataDeleted);
        int rawContactsDeleted = contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                new StringBuffer().append(ContactsContract.RawContacts._ID)
                        .append(" = ")
                        .append(rawContactId)
                        .toString(), null);

        Log.d("MY_LOGS","raw_contacts_deleted="+rawContactsDeleted);
        int contactsDeleted = contentResolver.delete(ContactsContract.Contacts.CONTENT_URI,
                new StringBuffer().append(ContactsContract.Contacts._ID)
                        .append(" = ")
                        .append(id)
                        .toString(), null);
        Log.d("MY_LOGS","contacts_deleted="+contactsDeleted);
    }
    /**
     * Deletes from the phonebook each checked contact of the given list via
     * deleteContactFromPhonebook2, treating the Contact's stored id as an aggregated contact ID;
     * the list itself is not modified. The parameter hides the static ContactList field.
     */
    public static void doDeleteCheckedContactsFromPhonebook(List<Contact> ContactList){
        int contactListSize = ContactList.size();
        for (int i = 0; i < contactListSize; i++){
            Contact contactDest = ContactList.get(i);
            if (contactDest.isChecked()){
                Log.d("MY_LOGS", "DELETE "+contactDest.getName()+" contact.getId()="+contactDest.getId());
                deleteContactFromPhonebook2(contactDest.getId());
            }
        }
    }


    /**
     * Wipes every raw contact in one batch, since the _ID > -1 selection matches all non-negative
     * IDs. The first operation is an ordinary delete; the second repeats it with
     * CALLER_IS_SYNCADAPTER set, which asks the provider to remove rows outright instead of only
     * marking them deleted. It raises tabSave.updateInProgress and leaves lowering it to the
     * caller.
     */
    public static void  doDeleteAllContacts(Context context){
        MainActivity.tabSave.updateInProgress = true;
        Log.d("MY_LOGS","doDeleteAllContacts: Удаляем ВСЕ контакты... ");
        ContentResolver cResolver = context.getContentResolver();
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ArrayList<ContentProviderOperation> ops = new ArrayList();
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.RawContacts._ID + ">? ",  new String[]{ "-1" }).build());
        ops.add(ContentProviderOperation.newDelete(rawContactUri).withSelection(ContactsContract.RawContacts._ID + ">? ", new String[]{"-1"}).build());
        try {
            // Failures are logged and swallowed, so the caller cannot tell whether the wipe
            // happened.
            cResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            Log.d("MY_LOGS","RemoteException --> "+e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.d("MY_LOGS","OperationApplicationException --> "+e);
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any raw contact behind contact_id has the account type
     * "ua.com.simplecontactsaving". It first collects the raw contact IDs, then queries each one's
     * ACCOUNT_TYPE separately and stops at the first match; a contact with no raw contacts gives
     * false.
     */
    public static boolean isAlreadyRegistered(ContentResolver contentResolver, String contact_id) {
        String[] RawContactProjection = new String[] { ContactsContract.RawContacts._ID, };
        boolean result=false;
        List<String> rid = new ArrayList<String>();
        Cursor rawContact = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                RawContactProjection,
                ContactsContract.Data.CONTACT_ID + "=?",
                new String[] {contact_id},
                null);

        if (rawContact != null && rawContact.moveToFirst()) {
            do{
                rid.add(rawContact.getString(rawContact.getColumnIndexOrThrow(
                        ContactsContract.RawContacts._ID)));

            }while(rawContact.moveToNext());
            rawContact.close();
        }
            // One query per collected raw contact; the loop ends early once a match is found.
            for (int i =0; i < rid.size(); i++) {
                Cursor contactVCard = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE },
                        ContactsContract.Data._ID + "=?",
                        new String[] { rid.get(i) },
                        null);
                if (contactVCard != null) {
                    contactVCard.moveToFirst();
                    String lvcfAccountType = contactVCard.getString(
                            contactVCard.getColumnIndexOrThrow(
                                    ContactsContract.RawContacts.ACCOUNT_TYPE));
                    // The null check makes raw contacts with no account type count as not
                    // matching.
                    if (lvcfAccountType != null && lvcfAccountType.equals("ua.com.simplecontactsaving")) {
                        result = true;
                        contactVCard.close();
                        break;
                    } else {
                        contactVCard.close();
                    }
                }
            }

        return result;
    }




    /**
     * Writes contacts from the list into the phonebook. With CONTACT_ALL every contact is handled:
     * a name not yet in the phonebook is inserted with addContact2, while an existing name only
     * gains missing phones and emails. With CONTACT_CHECKED only checked contacts are handled, and
     * mergeContacts decides whether an existing name is merged into or inserted again. Any other
     * selector writes nothing.
     */
    private static void  doAddContactsToPhonebook(List<Contact> ContactList, int WhatContact, boolean mergeContacts){
        MainActivity.tabSave.updateInProgress = true;
        int contactListSize = ContactList.size();
        // An empty list skips all work, but updateInProgress is still lowered at the end.
        if (contactListSize > 0) {
            //Добавляем все контакты из списка
            if ( WhatContact == CONTACT_ALL) {
                // mergeContacts is not consulted on this path: existing names are always merged
                // into and new names always inserted.
                for (int i = 0; i < contactListSize; i++) {
                    Contact contactDest = ContactList.get(i);
                        if (!checkContactNameExists(contactDest.getName())){
                            Log.d("MY_LOGS","NOT EXISTS:"+contactDest.getName()+" ID="+contactDest.getId());
                            // setId stores the raw contact ID from addContact2, or -1 on failure,
                            // in the list entry.
                            ContactList.get(i).setId(addContact2(contactDest));
                        }
                        else {
                            Log.d("MY_LOGS","Контакт "+contactDest.getName()+" Уже есть ID="+contactDest.getId());
                            addPhones(contactDest);
                            addEmails(contactDest);
                        }
                    }
                }
                // Добавляем ТОЛЬКО ОТМЕЧЕННЫЕ контакты
                else if ( WhatContact == CONTACT_CHECKED) {
                    for (int i = 0; i < contactListSize; i++) {
                        Contact contactDest = ContactList.get(i);
                        if (contactDest.isChecked()){
                            if (!checkContactNameExists(contactDest.getName())){
                                Log.d("MY_LOGS","Контакт отсутствует:"+contactDest.getName()+" ID="+contactDest.getId());
                                // With merging on, doUniqeData runs on the contact before it is
                                // written, as on the existing-name branch below.
                                if(mergeContacts){
                                    contactDest.doUniqeData();
                                }
                                ContactList.get(i).setId(addContact2(contactDest));
                            }
                            else {
                                if (mergeContacts) {

                                    Log.d("MY_LOGS", "Контакт " + contactDest.getName() + " Уже есть ID=" + contactDest.getId() + "Добавляем к нему номера, которых там ещё нет");
                                    contactDest.doUniqeData();
                                    addPhones(contactDest);
                                    Log.d("MY_LOGS", "Добавляем к нему email-ы, которых там ещё нет");
                                    addEmails(contactDest);
                                } else {
                                    // Without merging, a checked contact whose name already exists
                                    // is inserted again; since addContact2 disables aggregation it
                                    // stays a separate entry beside the old one.
                                    ContactList.get(i).setId(addContact2(contactDest));
                                }
                            }
                        }
                    }
                }
            }
            // Reached for every selector and list size, so the flag is lowered even when nothing
            // was written.
            MainActivity.tabSave.updateInProgress = false;
    }

    /**
     * Builds five sample contacts with IDs 0 to 4 and placeholder names and descriptions, each
     * created with the last constructor argument true; the phonebook is not touched.
     */
    public static List<Contact> generateContacts(){
        List<Contact> LContacts = new ArrayList<>();
        Contact Cnt;
        for (int i = 0; i < 5; i++){
            Cnt = new Contact(i, "Имя "+String.valueOf(i),"Это "+String.valueOf(i)+"-й контакт",true);
            LContacts.add(Cnt);
        }
           return  LContacts;
    }

    /**
     * Rebuilds the contact list from the phonebook. When MainActivity.FContactList is empty it
     * does a full first load: name, phones, emails, updateData and thumbnail photo. Otherwise it
     * reloads names, phones and emails, carries over each contact's checked flag and photo from
     * the old entry with the same ID, and tags it FROM_CONTACTS, without calling updateData. In
     * both cases the result is sorted by name and becomes the shared list through setContactList.
     */
    public static List<Contact> readContactList(){
        List<Contact> result = new ArrayList<Contact>();
        ContentResolver contentResolver = FContext.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                null, null, null);
        //Подгружаем контакты если FContactList пуст
        if (MainActivity.FContactList.isEmpty()) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Contact c = new Contact();
                    long id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    c.setId(id);
                    c.setName(cursor.getString(cursor.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME)));
                    String hasPhone = cursor.getString((cursor.getColumnIndex
                            (ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    // HAS_PHONE_NUMBER holds 1 when the contact has at least one number and 0
                    // otherwise; phones are queried only when it is positive, otherwise the
                    // Contact keeps the phone list it was constructed with.
                    if (Integer.parseInt(hasPhone) > 0){
                        c.setPhones(readPhones(contentResolver,id));
                    }
                    c.setEmails(readEmails(contentResolver,id));
                    c.updateData();
                    String imageUri = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    // Only contacts with a thumbnail URI get a photo; when the stream cannot be
                    // opened, is stays null and the FileNotFoundException is ignored.
                    if (imageUri != null){
                        Uri uri = Uri.parse(imageUri);
                        InputStream is = null;
                        try {
                            is = contentResolver.openInputStream(uri);
                        } catch (FileNotFoundException eF) {                        }
                        // Only a non-null decoded bitmap is stored below, so an unreadable image
                        // leaves the photo unset.
                        Bitmap photo = BitmapFactory.decodeStream(is);

                        try {
                            if (is != null) is.close();
                        } catch (IOException eIO) {
                            // A failure to close the stream is rethrown unchecked and ends the
                            // whole load.
                            throw new RuntimeException(eIO);
                        }

                        if (photo != null){
                            c.setPhoto(photo);
                        }

                    }
                    result.add(c);
                }
            }
        }
        // Список уже загружен: переносим отметки выбранных контактов
        else if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Contact c = new Contact();
                long id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                c.setId(id);
                c.setName(cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME)));
                // The old list is searched linearly for each phonebook row; contacts that are new
                // to the phonebook keep the Contact defaults for checked and photo.
                int s = MainActivity.FContactList.size();
                for (int i=0; i < s; i++){
                    // Matching is by ID only, so a renamed contact keeps its old check mark and
                    // photo.
                    if (id == MainActivity.FContactList.get(i).getId()){
                        c.setChecked(MainActivity.FContactList.get(i).isChecked());
                        c.setPhoto(MainActivity.FContactList.get(i).getPhoto());
                        break;
                    }
                }
                String hasPhone = cursor.getString((cursor.getColumnIndex
                        (ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if (Integer.parseInt(hasPhone) > 0){
                    c.setPhones(readPhones(contentResolver,id));

                }
                c.setEmails(readEmails(contentResolver,id));
                // Contacts rebuilt from the phonebook are tagged FROM_CONTACTS. doUniqeContacts
                // keeps this tag when merging.
                c.setFrom(Contact.FROM_CONTACTS);
                result.add(c);
            }
        }
        cursor.close();
        // Sorting happens before the list is published, so the shared list is name-ordered after
        // every reload.
        sortContactsByName(result);
        setContactList(result);
        return result;
    }
    /**
     * Returns false at the first unchecked contact; an empty list counts as all checked and gives
     * true.
     */
    static boolean isAllContatsChecked(List<Contact> ContactList){
        boolean result = true;
        int contactListSize = ContactList.size();
        if (contactListSize>0){
            for (int i = 0; i < contactListSize; i++){
                if (!ContactList.get(i).isChecked()){
                result = false;
                break;
                }
            }
        }
        return  result;
    }
    /**
     * Returns a new list holding the same checked Contact objects in their original order; changes
     * to those objects show through both lists.
     */
    static List<Contact> getCheckedContacts(List<Contact> ContactList){
        List<Contact> result = new ArrayList<>();
        int contactListSize = ContactList.size();
        for (int i =0;i < contactListSize; i++){
            if (ContactList.get(i).isChecked()) {
                result.add(ContactList.get(i));
            }
        }
        return result;
    }
    /**
     * Mirror of getCheckedContacts for unchecked contacts, again sharing the Contact objects.
     */
    static List<Contact> getUnCheckedContacts(List<Contact> ContactList){
        List<Contact> result = new ArrayList<>();
        int contactListSize = ContactList.size();
        for (int i =0;i < contactListSize; i++){
            if (!ContactList.get(i).isChecked()) {
                result.add(ContactList.get(i));
            }
        }
        return result;
    }
    /**
     * Sets the checked flag of every contact in the list to isChecked.
     */
    static void setCheckAllContacts(List<Contact> ContactList,boolean isChecked){
        int contactListSize = ContactList.size();
        for (int i =0;i < contactListSize; i++){
            ContactList.get(i).setChecked(isChecked);
        }
    }
    /**
     * Counts checked contacts; an empty list gives 0.
     */
    static int getCheckedCount(List<Contact> ContactList){
        int result = 0;
        int contactListSize = ContactList.size();
        for (int i =0;i < contactListSize; i++){
            if (ContactList.get(i).isChecked()) {
                result++;
            }
        }
        return result;
    }
    /**
     * Returns true as soon as one checked contact is found, false for an empty list.
     */
    static boolean isSomebodyChecked(List<Contact> ContactList){
       boolean result = false;
        int contactListSize = ContactList.size();
        for (int i =0;i < contactListSize; i++){
            if (ContactList.get(i).isChecked()) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Older text export into MainActivity.FContactMap: for each checked contact the name, then, if
     * it has phones, a line separator and each phone followed by PhoneSeparator, then
     * ContactSeparator. Unlike buildContactMap it reads getPhones and does not call updateData.
     */
    public static void buildContactMap_old(){
        clearContactMap();
        int s = MainActivity.FContactList.size();
        for (int i =0 ; i < s; i++){
            Contact c = MainActivity.FContactList.get(i);
            if (c.isChecked()){
                MainActivity.FContactMap.append(c.getName());
                int PhoneCount = c.getPhones().size();
                if (PhoneCount>0){
                    MainActivity.FContactMap.append(StringHelper.LineSeparator);
                    for (int i1 = 0; i1 < PhoneCount; i1++){
                        MainActivity.FContactMap.append(c.getPhones().get(i1)).
                                append(StringHelper.PhoneSeparator);
                    }
                }
                MainActivity.FContactMap.append(StringHelper.ContactSeparator);
            }
        }
    }
    /**
     * Rebuilds the text export in MainActivity.FContactMap from the checked contacts of
     * MainActivity.FContactList. For a contact with data entries a and b the block is the name,
     * LineSeparator, a, PhoneSeparator, LineSeparator, b, PhoneSeparator, LineSeparator, then
     * ContactSeparator; a contact without entries gets just the name and ContactSeparator.
     */
    public static void buildContactMap(){
        clearContactMap();
        int s = MainActivity.FContactList.size();
        for (int i =0 ; i < s; i++){
            Contact c = MainActivity.FContactList.get(i);
            // updateData runs before the checked test, so unchecked contacts also have their data
            // refreshed as a side effect.
            c.updateData();
            if (c.isChecked()){
                MainActivity.FContactMap.append(c.getName());
                int PhoneCount = c.getData().size();
                if (PhoneCount>0){
                    MainActivity.FContactMap.append(StringHelper.LineSeparator);
                    for (int i1 = 0; i1 < PhoneCount; i1++){
                        MainActivity.FContactMap.append(c.getData().get(i1)).
                                append(StringHelper.PhoneSeparator).
                                append(StringHelper.LineSeparator);
                    }
                }
                MainActivity.FContactMap.append(StringHelper.ContactSeparator);
            }
        }
    }
    /**
     * Empties the shared buffer in place, keeping the same object that other code holds.
     */
    public static void clearContactMap(){
        MainActivity.FContactMap.delete(0,MainActivity.FContactMap.length());
    }
    /**
     * Builds vCard text for every checked contact into MainActivity.FVCFMap: the begin and version
     * lines, the name line, one phone line per getPhones entry, one email line per getEmails
     * entry, and the end marker followed by ContactSeparator. Phone and email lines are written
     * only when getData is non-empty after updateData, so a contact without data yields a card
     * holding just its name.
     */
    public static void buildVCFMap(){
        clearVCFMap();
        int s = MainActivity.FContactList.size();
        for (int i =0 ; i < s; i++){
            Contact c = MainActivity.FContactList.get(i);
            c.updateData();
            if (c.isChecked()){

                // The begin marker and version are each followed by LineSeparator so they become
                // separate card lines.
                MainActivity.FVCFMap.append(StringHelper.BeginVcard.
                        concat(StringHelper.LineSeparator).
                        concat(StringHelper.VcardVersion).
                        concat(StringHelper.LineSeparator));


                MainActivity.FVCFMap.append(StringHelper.VcardName.
                        concat(c.getName()).
                        concat(StringHelper.LineSeparator));

                if (c.getData().size()>0){
                    c.updateData();
                    int PhoneCount = c.getPhones().size();

                    for (int i1 = 0; i1 < PhoneCount; i1++){
                        MainActivity.FVCFMap.append(StringHelper.VcardPhone.
                                concat(c.getPhones().get(i1)).
                                concat(StringHelper.LineSeparator));
                    }
                    int EmailCount = c.getEmails().size();
                    for (int i2 = 0; i2 < EmailCount; i2++){
                        MainActivity.FVCFMap.append(StringHelper.VcardEmail.
                                concat(c.getEmails().get(i2)).
                                concat(StringHelper.LineSeparator));
                    }
                    Log.d("MY_LOGS","Contact:"+c.getName() + " phones="+PhoneCount+
                    " emails="+EmailCount);
                }
                MainActivity.FVCFMap.append(StringHelper.EndVcard.
                        concat(StringHelper.ContactSeparator));
            }
        }
    }
    /**
     * Empties the vCard buffer in place, like clearContactMap.
     */
    public static void clearVCFMap(){
        MainActivity.FVCFMap.delete(0,MainActivity.FVCFMap.length());
    }
    /**
     * Logs content in pieces of at most 2000 characters by logging the first 2000 and recursing on
     * the rest; 4500 characters become pieces of 2000, 2000 and 500. Each piece is a separate log
     * entry, so text may be split in the middle of a line.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 2000) {
            Log.d(tag, content.substring(0, 2000));
            largeLog(tag, content.substring(2000));
        } else {
            Log.d(tag, content);
        }
    }
    /**
     * Debug dump of names and phones numbered from 1; emails are not logged.
     */
    public static void printContacts(List<Contact> res) {//метод для отладки
        int i = 0, j;
        while (i < res.size()) {
            Log.d("MY_LOGS", "contact " + (i + 1) + ":");
            Log.d("MY_LOGS", "Name: " + res.get(i).getName());
            List<String> nums = res.get(i).getPhones();
            int phones_size = nums.size();
            j = 0;
            while (j < phones_size) {
                Log.d("MY_LOGS", "phone " + (j + 1) + ": " + nums.get(j));
                j++;
            }
            i++;
        }
    }
    /**
     * Returns the contacts of first whose name exactly equals the name of at least one contact in
     * second, in first's order, as the same objects. Each element of first is added at most once
     * because the inner loop stops at the first match, but repeated names within first are all
     * kept: first [A, B, A] and second [A] give [A, A].
     */
    public static List<Contact> getMatchingNamesContactList(List<Contact> first, List<Contact> second){
        int firstSize = first.size();
        int secondSize = second.size();
        List<Contact> intersections = new ArrayList<Contact>();
        for (int i = 0; i < firstSize; i++) {

            Contact firstContact = first.get(i);
            for (int j =0 ; j < secondSize;j++){
                Contact secondContact = second.get(j);
                if (firstContact.getName().equals(secondContact.getName())) {
                    intersections.add(firstContact);
                    break;
                }
            }

        }

        return intersections;
    }

    /**
     * Returns true when no two entries are equal after StringHelper.cleanPhoneForCompare, and
     * false at the first repeat; empty and single-entry lists give true. For [555, 777, 555] the
     * third entry matches the first, so the result is false.
     */
    public static boolean isListMerged(List<String> sourceList){
        List<String> tmpList = new ArrayList<String>();
        String curPhone;
        boolean result = true;
        int phonesSize = sourceList.size();
        if (phonesSize > 0) {
            //Добавляем первый телефон
            tmpList.add(sourceList.get(0));
            //Пробегаем по остальным
            for (int i = 1; i < phonesSize; i++) {
                boolean isFound = false;
                curPhone = StringHelper.cleanPhoneForCompare(sourceList.get(i));
                int tmpListSize = tmpList.size();
                for (int k = 0; k < tmpListSize; k++) {
                    if (curPhone.equals(StringHelper.cleanPhoneForCompare(tmpList.get(k)))) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound){
                    result = false;
                    break;
                }else{ tmpList.add(curPhone);}
            }
        }
        return result;
    }
    /**
     * Checks that a contact list is already merged: no two contacts share a name, and each
     * contact's phones and emails pass isListMerged. It returns false at the first failure and
     * true for an empty list. Each later contact is compared by name against every contact already
     * accepted into tmpList.
     */
    public static boolean isContactListMerged(List<Contact> phones){
        List<Contact> tmpList = new ArrayList<Contact>();
        boolean result = true;
        int phonesSize = phones.size();
        if (phonesSize > 0) {
            Contact curContact;
            tmpList.add(phones.get(0));
            if (isListMerged(phones.get(0).getPhones())) {
                if (isListMerged(phones.get(0).getEmails())) {
                    for (int i = 1; i < phonesSize; i++) {
                        curContact = phones.get(i);
                        int tmpListSize = tmpList.size();

                        for (int j = 0; j < tmpListSize; j++) {

                            if (curContact.getName().equals(tmpList.get(j).getName())) {
                                Log.d("MY_LOGS", "MATCH " + curContact.getName() + " " + tmpList.get(j).getName());
                                result = false;
                                break;
                            }
                            if (!isListMerged(curContact.getPhones())) {
                                Log.d("MY_LOGS", "Телефоны последующего контакта не уникальны");
                                result = false;
                                break;
                            }
                            if (!isListMerged(curContact.getEmails())) {
                                Log.d("MY_LOGS", "Е-мейлы последующего контакта не уникальны");
                                result = false;
                                break;
                            }
                            if (result) {
                                result = true;
                            } else {
                                break;
                            }
                        }
                        if (result) {
                            tmpList.add(curContact);
                        } else {
                            break;
                        }
                    }
                }else{
                    Log.d("MY_LOGS","Е-Мейлы первого эл-та не уникальны");
                    result = false;
                }
            }else{
                Log.d("MY_LOGS","Телефоны первого эл-та не уникальны");
                result  = false;
            }
        }

        return result;
    }
    // Объединяет контакты с одинаковыми именами
    public static List<Contact> doUniqeContacts(List<Contact> source){
        // Builds the merged list from the source objects themselves, so Contact instances in
        // source are modified and the first contact of each name becomes the merged entry. For
        // names [A, B, A]: A is added, B is added after failing to match A, and the second A is
        // merged into the first, giving [A, B].
        List<Contact> uniqeContList = new ArrayList<Contact>();
        int sourceListSize = source.size();
        if (sourceListSize > 0) {
            // Обновляем список для первого контакта
            source.get(0).doUniqeData();
            // Every entry admitted to the result gets doUniqeData and updateData, here and on both
            // branches below.
            source.get(0).updateData();
            //Добавляем первый контакт
            uniqeContList.add(source.get(0));
            // Пробуем одинаковые контакты добавить
                Log.d("MY_LOGS", "Занесли=" + source.get(0).getName());

            for (int i = 1; i < sourceListSize; i++) {
                Log.d("MY_LOGS", "i=" + i);
                Contact sourceContact = source.get(i);
                int tmpListSize = uniqeContList.size();
                Log.d("MY_LOGS", "uniqueListSize=" + tmpListSize);
                for (int j = 0; j < tmpListSize; j++) {
                    // Names are compared exactly; a match folds the later contact's phones and
                    // emails into the earlier entry and ends the scan.
                    if (sourceContact.getName().equals(uniqeContList.get(j).getName())) {
                        Log.d("MY_LOGS", "MATCH " + sourceContact.getName() + " " + uniqeContList.get(j).getName());
                        // A merged entry is tagged FROM_CONTACTS if any of its sources was, so the
                        // phonebook origin survives merging.
                        if (sourceContact.getFrom() == Contact.FROM_CONTACTS){
                            uniqeContList.get(j).setFrom(Contact.FROM_CONTACTS);
                        }
                        uniqeContList.get(j).addPhonesIfUnique(sourceContact.getPhones());
                        uniqeContList.get(j).addEmailsIfUnique(sourceContact.getEmails());
                        uniqeContList.get(j).doUniqeData();
                        uniqeContList.get(j).updateData();
                        break;
                    } else {
                        // Reaching the last kept entry without a match means the name is new, so
                        // the contact is appended; tmpListSize was read before the loop, so the
                        // appended entry is not revisited in this pass.
                        if ((j == tmpListSize - 1) && (i != sourceListSize)) {
                            // Обновляем список для нового контакта
                            sourceContact.doUniqeData();
                            sourceContact.updateData();
                            uniqeContList.add(sourceContact);
                            Log.d("MY_LOGS", "Занесли=" + sourceContact.getName() + " HEX=" + StringHelper.lineToHex(sourceContact.getName()));
                        }
                    }
                }
            }
        }
        return uniqeContList;
    }
    /**
     * Runs doUniqeContacts on an AsyncTask worker and then waits with get(), so the caller blocks
     * until the merged list is ready and any worker exception arrives wrapped in
     * ExecutionException.
     */
    public static List<Contact> uniqeContacts(List<Contact> source) throws ExecutionException, InterruptedException {
       return (new UniqeContactsTask().execute(source).get());
    }
    // Объединяет уникальные номера и email в контактах
    public static List<Contact> doUniqeContactsData(List<Contact> source){
        // Applies doUniqeData and updateData to every contact in place and returns the same list
        // object, not a copy.
        int sourceListSize = source.size();
        if (sourceListSize>0){
            for (int i =0; i < sourceListSize;i++) {
                source.get(i).doUniqeData();
                source.get(i).updateData();
            }
        }
        return source;
    }
    /**
     * Background wrapper used by uniqeContacts; only the first list argument is processed.
     */
    static class  UniqeContactsTask extends AsyncTask<List<Contact>, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(List<Contact>... lists) {
            return doUniqeContacts(lists[0]);
        }
    }
    /**
     * Sorts in place with String.compareTo, which orders by UTF-16 code units and is
     * case-sensitive, so for example every uppercase Latin letter sorts before any lowercase one.
     */
    public static void sortContactsByName(List<Contact> source){
        Collections.sort(source, new Comparator<Contact>() {
            public int compare(Contact o1, Contact o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }
    /**
     * Starts the background add for CONTACT_ALL, with merging on, or CONTACT_CHECKED, with merging
     * taken from MainActivity.mergeWhenRestore; any other value starts nothing. The call returns
     * at once, before any contact is written.
     */
    public static void addContactsToPhonebook(List<Contact> ContactList, int WhatContacts){
        switch (WhatContacts){
            case CONTACT_ALL:
                new ContactHelper.AddAllContactsToPhonebookTask().execute(ContactList);
                break;
            case CONTACT_CHECKED:
                new ContactHelper.AddCheckedContactsToPhonebookTask().execute(ContactList);
                break;
        }
    }
    /**
     * Starts the background deletion of the checked contacts in MainActivity.FContactList;
     * needReload decides whether tabSave reloads afterwards.
     */
    public static void deleteContactsFromPhonebook(boolean needReload){
        new DeleteContactsFromPhonebookTask().execute(needReload);
    }
    /**
     * True once the shared list holds at least one contact, so an empty phonebook looks the same
     * as a list not yet loaded.
     */
    public static boolean isContactsLoaded() {
        return (MainActivity.FContactList.size() > 0);
    }
    /**
     * Starts a task that wipes all raw contacts and then adds the checked contacts of
     * RestoreActivity.FRestoredContacts.
     */
    public static void RestoreAllContacts(boolean needReload){
        new RestoreAllContactsTask().execute(needReload);
    }
    /**
     * Clears the flicked flag on every contact in the list.
     */
    public static void unFlickAll(List<Contact> contactList){
        for (int i =0; i < contactList.size(); i++){
            contactList.get(i).setFlicked(false);
        }
    }
    //inner classes

    static class AddCheckedContactsToPhonebookTask extends AsyncTask<List<Contact>, Boolean, Void>{
        /**
         * Marks the save tab busy, adds the checked contacts with merging taken from
         * MainActivity.mergeWhenRestore, then reloads the tab's contacts, all on the worker
         * thread. doAddContactsToPhonebook lowers updateInProgress when it finishes, before the
         * reload starts.
         */
        protected synchronized Void doInBackground(List<Contact>... params) {
            MainActivity.tabSave.updateInProgress = true;
            MainActivity.tabSave.fabMain.setClickable(false);
            Log.d("MY_LOGS","AddCheckedContactsToPhonebookTask: merge="+MainActivity.mergeWhenRestore);
            doAddContactsToPhonebook(params[0],CONTACT_CHECKED,MainActivity.mergeWhenRestore);
            Log.d("MY_LOGS","AddCheckedContactsToPhonebookTask: Все контакты добавлены");
            MainActivity.tabSave.LoadContacts();
            return null;
        }
        /**
         * Runs on the main thread after the add and reload: shows the contacts-added message in a
         * Snackbar anchored to the lv_contacts view and makes fabMain clickable again.
         */
        protected void onPostExecute(Void result){
            CharSequence text = FContext.getResources().getText(R.string.key_contacts_added);
            View v =MainActivity.tabSave.getActivity().getWindow().getDecorView().
                    findViewById(R.id.lv_contacts);
            Snackbar.make(v,text, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            MainActivity.tabSave.fabMain.setClickable(true);
            super.onPostExecute(result);

        }
    }

    static class AddAllContactsToPhonebookTask extends AsyncTask<List<Contact>, Void, Void> {

        /**
         * Adds every contact with merging on, reloads the list, then applies the current state of
         * RestoreActivity.chbCheckAll to all contacts.
         */
        protected Void doInBackground(List<Contact>... params) {
            MainActivity.tabSave.fabMain.setClickable(false);
            doAddContactsToPhonebook(params[0],CONTACT_ALL,true);
            Log.d("MY_LOGS","AddAllContactsToPhonebookTask: CONTACT_ALL");
            Log.d("MY_LOGS","AddAllContactsToPhonebookTask: tabSave.LoadContacts()");
            MainActivity.tabSave.LoadContacts();
            MainActivity.tabSave.setCheckedAllContacts(RestoreActivity.chbCheckAll.isChecked());
            return null;
        }
    }

    static class DeleteContactsFromPhonebookTask extends AsyncTask<Boolean, Void, Void> {
        /**
         * params[0] is the needReload flag; the deletion always runs and the reload only when the
         * flag is true.
         */
        protected Void doInBackground(Boolean... params) {
            MainActivity.tabSave.updateInProgress = true;
            MainActivity.tabSave.fabMain.setClickable(false);
            Log.d("MY_LOGS","DeleteContactsFromPhonebookTask: Удаляем ВСЕ контакты...");
            ContactHelper.doDeleteCheckedContactsFromPhonebook(MainActivity.FContactList);
            Log.d("MY_LOGS","DeleteContactsFromPhonebookTask: Need Reload (params[0]) = "+params[0]);
            if (params[0] ) {
                Log.d("MY_LOGS","DeleteContactsFromPhonebookTask: tabSave.LoadContacts()");
                MainActivity.tabSave.LoadContacts();
            }
            return null;
        }

        /**
         * Lowering the flag here rather than in doInBackground keeps it raised until the optional
         * reload has finished; the Snackbar and clickable fabMain then signal completion.
         */
        protected void onPostExecute(Void result){
            MainActivity.tabSave.updateInProgress = false;
            Log.d("MY_LOGS","DeleteContactsTask onPostExecute: tabSave.updateInProgress="+MainActivity.tabSave.updateInProgress);
            CharSequence text = FContext.getResources().getText(R.string.key_msg_deletion_complete);
            View v =MainActivity.tabSave.getView().findViewById(R.id.lv_contacts);
            Snackbar.make(v, text, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            MainActivity.tabSave.fabMain.setClickable(true);
            super.onPostExecute(result);

        }
    }

    static class RestoreAllContactsTask extends AsyncTask<Boolean, Void, Void>{
        /**
         * Wipes the phonebook, then passes RestoreActivity.FRestoredContacts to
         * addContactsToPhonebook with CONTACT_CHECKED, which starts a separate
         * AddCheckedContactsToPhonebookTask and returns at once; this task therefore completes
         * without waiting for the additions.
         */
        protected Void doInBackground(Boolean... params) {
            MainActivity.tabSave.updateInProgress = true;
            MainActivity.tabSave.fabMain.setClickable(false);
            Log.d("MY_LOGS","RestoreAllContactsTask: УДАЛЯЕМ ВСЕ контакты...");
            doDeleteAllContacts(FContext);
            Log.d("MY_LOGS","RestoreAllContactsTask: ДОБАВЛЯЕМ КОНТАКТЫ...");
            addContactsToPhonebook(RestoreActivity.FRestoredContacts,CONTACT_CHECKED);
            return null;
        }

        /**
         * Lowers updateInProgress once the wipe has run and the add task has been started.
         */
        protected void onPostExecute(Void result){
            MainActivity.tabSave.updateInProgress = false;
            Log.d("MY_LOGS","RestoreAllContactsTask onPostExecute: tabSave.updateInProgress="+MainActivity.tabSave.updateInProgress);
            super.onPostExecute(result);

        }
    }

    /**
     * AsyncTask для удаления номера телефона или email из телефонной книги
     */
    public static class DeleteContactTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Context used for the resolver and the Toast, supplied by the constructor.
         */
        private final Context context;
        public DeleteContactTask(Context ctx) { this.context = ctx; }

        @Override
        protected Boolean doInBackground(String... params) {
            // No argument means nothing to delete.
            if (params.length == 0) return false;
            String key = params[0].trim();
            ContentResolver resolver = context.getContentResolver();
            boolean deleted = false;
            // normalizePhone keeps only digits and '+', so "+1 (555) 010-2000" becomes
            // "+15550102000".
            String normalizedKey = normalizePhone(key);
            try {
                // 1. Поиск по телефону
                Cursor cursor = resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data._ID},
                        ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                        null
                );
                // The query returned only IDs; each number is fetched separately by
                // getPhoneNumber, which costs one extra query per phone row.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long dataId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
                        String phone = getPhoneNumber(resolver, dataId);
                        if (phone != null) {
                            String normalizedPhone = normalizePhone(phone);
                            if (normalizedPhone.equals(normalizedKey)) {
                                int rows = resolver.delete(
                                        ContactsContract.Data.CONTENT_URI,
                                        ContactsContract.Data._ID + "=?",
                                        new String[]{String.valueOf(dataId)}
                                );
                                // deleted becomes true after any successful deletion and is never
                                // reset, so later non-matching rows cannot undo it.
                                if (rows > 0) deleted = true;
                            }
                        }
                    }
                    cursor.close();
                }
                // 2. Если не удалось — пробуем по email
                if (!deleted && isEmail(key)) {
                    // Email match in SQL: spaces, '-' and '(' are stripped from both the stored
                    // address and the bound key before comparing, and the key is passed as a
                    // selection argument. Every matching email row is deleted.
                    int rows = resolver.delete(
                            ContactsContract.Data.CONTENT_URI,
                            ContactsContract.Data.MIMETYPE + "=? AND REPLACE(REPLACE(REPLACE(" + ContactsContract.CommonDataKinds.Email.DATA + ", ' ', ''), '-', ''), '(', '') = " +
                                    "REPLACE(REPLACE(REPLACE(?, ' ', ''), '-', ''), '(', '')",
                            new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, key}
                    );
                    if (rows > 0) deleted = true;
                }
            } catch (Exception e) {
                // A failure at any step ends in a false result, which the toast shows the same way
                // as no match.
                e.printStackTrace();
                return false;
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A true result shows the deleted message and false the not-found message.
            Toast.makeText(context, result ? "Удалено" : "Не найдено", Toast.LENGTH_SHORT).show();
            // Shows the progress bar and refreshes the adapter, then asks tabSave to reload its
            // contacts so that the removed entry disappears.
            TabSave.pbLoadContacts.setVisibility(View.VISIBLE);
            TabSave.contactListAdapterExp.notifyDataSetChanged();
            MainActivity.tabSave.LoadContacts();
        }

        // Получить номер по _ID из Data
        private String getPhoneNumber(ContentResolver resolver, long dataId) {
            // Returns the NUMBER of the Data row with this _ID, or null when the row no longer
            // exists or the cursor is null.
            Cursor cursor = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.Data._ID + "=?",
                    new String[]{String.valueOf(dataId)},
                    null);
            String number = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                cursor.close();
            }
            return number;
        }

        // Проверяем, что строка похожа на email
        private boolean isEmail(String value) {
            // Treats any value containing '@' as an email; no further format check is made.
            return value.contains("@");
        }
        private String normalizePhone(String phone) {
            // Removes every character other than digits and '+', keeping a '+' wherever it occurs
            // in the string.
            return phone.replaceAll("[^0-9+]", "");
        }
    }
}
