/*
 * Stand-in for Android's contacts provider (the phone's contacts database).
 *
 * Robolectric has no contacts database: a query on a ContactsContract URI returns null. This
 * small ContentProvider keeps contacts in SQLite and serves the authority
 * ContactsContract.AUTHORITY ("com.android.contacts") with just the URIs, columns and operations
 * the app uses. It is not declared in the manifest; the start and the tests register it with
 *     Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
 *
 * Model (much simpler than the real thing):
 *  - every raw contact is its own contact (no aggregation): contact _id = raw contact _id;
 *  - a contact's display name comes from its structured-name row: DISPLAY_NAME (data1) if set,
 *    else "GIVEN_NAME FAMILY_NAME" (or whichever of the two is set); without a name row it falls
 *    back to the first email, then the first phone number, else null;
 *  - deleting a contact or raw contact deletes it for good together with its data rows, with or
 *    without CALLER_IS_SYNCADAPTER (no "deleted" marking, no sync state);
 *  - every change notifies observers of ContactsContract.Contacts.CONTENT_URI (once per
 *    applyBatch, after the batch's transaction has committed).
 *
 * Tables: raw_contacts, data. Views give the column names of ContactsContract, so the callers'
 * selections, arguments and sort orders are handed to SQLite unchanged:
 *  - view_raw_contacts : _id, contact_id, account_name, account_type, aggregation_mode,
 *                        display_name                          (RawContacts.CONTENT_URI)
 *  - view_contacts     : _id, display_name, has_phone_number, photo_thumb_uri (always null)
 *                                                              (Contacts.CONTENT_URI)
 *  - view_data         : _id, raw_contact_id, contact_id, mimetype, data1..data15,
 *                        display_name, account_name, account_type  (Data.CONTENT_URI)
 *  - view_phones / view_emails : view_data restricted to one mimetype
 *                                (Phone.CONTENT_URI / Email.CONTENT_URI)
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int RAW_CONTACTS_ID = 4;
    private static final int DATA = 5;
    private static final int DATA_ID = 6;
    private static final int PHONES = 7;
    private static final int PHONES_ID = 8;
    private static final int EMAILS = 9;
    private static final int EMAILS_ID = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/#", EMAILS_ID);
    }

    private static final String T_RAW = "raw_contacts";
    private static final String T_DATA = "data";
    private static final String V_RAW = "view_raw_contacts";
    private static final String V_CONTACTS = "view_contacts";
    private static final String V_DATA = "view_data";
    private static final String V_PHONES = "view_phones";
    private static final String V_EMAILS = "view_emails";

    /** Columns a caller may write into raw_contacts. */
    private static final Set<String> RAW_WRITABLE = new HashSet<>(Arrays.asList(
            RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.AGGREGATION_MODE));
    /** Columns a caller may write into data (besides raw_contact_id and mimetype on insert). */
    private static final Set<String> DATA_WRITABLE = new HashSet<>();
    static {
        for (int i = 1; i <= 15; i++) {
            DATA_WRITABLE.add("data" + i);
        }
    }

    private DbHelper helper;
    /** Set while applyBatch runs on this thread: notifications wait for the end of the batch. */
    private final ThreadLocal<boolean[]> batch = new ThreadLocal<>();

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    // ------------------------------------------------------------------ query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        String view;
        switch (match) {
            case CONTACTS: case CONTACTS_ID: view = V_CONTACTS; break;
            case RAW_CONTACTS: case RAW_CONTACTS_ID: view = V_RAW; break;
            case DATA: case DATA_ID: view = V_DATA; break;
            case PHONES: case PHONES_ID: view = V_PHONES; break;
            case EMAILS: case EMAILS_ID: view = V_EMAILS; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = withIdFromUri(match, uri, selection);
        SQLiteDatabase db = helper.getReadableDatabase();
        // URI query parameters such as limit are never read here, though the real provider honors
        // them.
        return db.query(view, projection, where, selectionArgs, null, null, sortOrder);
    }

    // ------------------------------------------------------------------ insert

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                // Any other column, such as the sync columns the real provider stores, is rejected
                // here.
                checkColumns(v, RAW_WRITABLE, uri);
                if (!v.containsKey(RawContacts.AGGREGATION_MODE)) {
                    v.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);
                }
                long id = db.insertOrThrow(T_RAW, RawContacts.ACCOUNT_NAME, v);
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
                break;
            }
            case DATA: {
                Long rawId = v.getAsLong(Data.RAW_CONTACT_ID);
                String mimetype = v.getAsString(Data.MIMETYPE);
                if (rawId == null) {
                    throw new IllegalArgumentException(Data.RAW_CONTACT_ID + " is required");
                }
                if (TextUtils.isEmpty(mimetype)) {
                    throw new IllegalArgumentException(Data.MIMETYPE + " is required");
                }
                v.remove(Data.RAW_CONTACT_ID);
                v.remove(Data.MIMETYPE);
                // is_primary and the sync columns, which the real provider stores, are rejected
                // here.
                checkColumns(v, DATA_WRITABLE, uri);
                if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + T_RAW
                        + " WHERE _id = ?", new String[]{String.valueOf(rawId)}) == 0) {
                    throw new IllegalArgumentException("No raw contact with _id " + rawId);
                }
                v.put(Data.RAW_CONTACT_ID, rawId);
                v.put(Data.MIMETYPE, mimetype);
                long id = db.insertOrThrow(T_DATA, null, v);
                result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                break;
            }
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        changed();
        return result;
    }

    // ------------------------------------------------------------------ update

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the real provider updates raw contacts and data rows.
        throw new UnsupportedOperationException("The app updates no contacts: " + uri);
    }

    // ------------------------------------------------------------------ delete

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // RawContacts with CALLER_IS_SYNCADAPTER=true behave like the plain delete: rows go away
        // for good either way.
        int match = MATCHER.match(uri);
        String where = withIdFromUri(match, uri, selection);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            switch (match) {
                case CONTACTS: case CONTACTS_ID:
                case RAW_CONTACTS: case RAW_CONTACTS_ID: {
                    String view = (match == CONTACTS || match == CONTACTS_ID) ? V_CONTACTS : V_RAW;
                    // The selection is evaluated once, against the view; the raw contacts'
                    // data rows are removed afterwards as orphans.
                    count = db.delete(T_RAW,
                            "_id IN (SELECT _id FROM " + view + whereClause(where) + ")",
                            selectionArgs);
                    db.delete(T_DATA, Data.RAW_CONTACT_ID + " NOT IN (SELECT _id FROM "
                            + T_RAW + ")", null);
                    break;
                }
                case DATA: case DATA_ID:
                    count = db.delete(T_DATA,
                            "_id IN (SELECT _id FROM " + V_DATA + whereClause(where) + ")",
                            selectionArgs);
                    break;
                default:
                    throw new UnsupportedOperationException("Delete not supported on " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            changed();
        }
        return count;
    }

    // ------------------------------------------------------------------ batch

    /**
     * The default implementation applies the operations (resolving back references); it runs
     * here inside one transaction, so a failing operation rolls the whole batch back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        boolean[] outer = batch.get();
        if (outer != null) { // nested: the outer batch owns the transaction and the notification
            return super.applyBatch(operations);
        }
        boolean[] changedFlag = new boolean[1];
        batch.set(changedFlag);
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean committed = false;
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            committed = true;
        } finally {
            db.endTransaction();
            batch.remove();
        }
        if (committed && changedFlag[0]) {
            notifyContacts();
        }
        return results;
    }

    // ------------------------------------------------------------------ type

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return Contacts.CONTENT_TYPE;
            case CONTACTS_ID: return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS: return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID: return RawContacts.CONTENT_ITEM_TYPE;
            case DATA: return Data.CONTENT_TYPE;
            case PHONES: return Phone.CONTENT_TYPE;
            case EMAILS: return Email.CONTENT_TYPE;
            case PHONES_ID: return Phone.CONTENT_ITEM_TYPE;
            case EMAILS_ID: return Email.CONTENT_ITEM_TYPE;
            case DATA_ID: {
                Cursor c = helper.getReadableDatabase().query(T_DATA,
                        new String[]{Data.MIMETYPE}, "_id = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, null);
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    private void changed() {
        boolean[] flag = batch.get();
        if (flag != null) {
            flag[0] = true;
        } else {
            notifyContacts();
        }
    }

    private void notifyContacts() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    /** For an item URI (…/#) adds "_id = #" to the caller's selection. */
    private static String withIdFromUri(int match, Uri uri, String selection) {
        switch (match) {
            case CONTACTS_ID: case RAW_CONTACTS_ID: case DATA_ID: case PHONES_ID: case EMAILS_ID:
                String idClause = "_id = " + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection)
                        ? idClause : idClause + " AND (" + selection + ")";
            default:
                return selection;
        }
    }

    private static String whereClause(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
    }

    private static void checkColumns(ContentValues v, Set<String> allowed, Uri uri) {
        for (String key : v.keySet()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("Column '" + key + "' is not supported on "
                        + uri + " by this stand-in provider");
            }
        }
    }

    // ------------------------------------------------------------------ schema

    private static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(android.content.Context context) {
            // Contacts last only as long as this helper, while the real provider keeps them on
            // disk.
            super(context, null, null, 1); // name null: in-memory database
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String name = DatabaseUtils.sqlEscapeString(StructuredName.CONTENT_ITEM_TYPE);
            String phone = DatabaseUtils.sqlEscapeString(Phone.CONTENT_ITEM_TYPE);
            String email = DatabaseUtils.sqlEscapeString(Email.CONTENT_ITEM_TYPE);

            db.execSQL("CREATE TABLE " + T_RAW + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_name TEXT, "
                    + "account_type TEXT, "
                    + "aggregation_mode INTEGER NOT NULL DEFAULT 0)");

            StringBuilder dataCols = new StringBuilder();
            StringBuilder dataSelect = new StringBuilder();
            for (int i = 1; i <= 15; i++) {
                // data15 holds blobs in the real provider; leaving it untyped keeps any value.
                dataCols.append(", data").append(i).append(i == 15 ? "" : " TEXT");
                dataSelect.append(", d.data").append(i).append(" AS data").append(i);
            }
            db.execSQL("CREATE TABLE " + T_DATA + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "raw_contact_id INTEGER NOT NULL, "
                    + "mimetype TEXT NOT NULL" + dataCols + ")");
            db.execSQL("CREATE INDEX data_raw_contact ON " + T_DATA
                    + " (raw_contact_id, mimetype)");

            // Display name: structured name (data1 = DISPLAY_NAME, data2 = GIVEN_NAME,
            // data3 = FAMILY_NAME), else first email, else first phone number.
            String displayName = "COALESCE("
                    + "(SELECT CASE"
                    + " WHEN n.data1 IS NOT NULL AND n.data1 <> '' THEN n.data1"
                    + " WHEN COALESCE(n.data2, '') <> '' AND COALESCE(n.data3, '') <> ''"
                    + "  THEN n.data2 || ' ' || n.data3"
                    + " WHEN COALESCE(n.data2, '') <> '' THEN n.data2"
                    + " WHEN COALESCE(n.data3, '') <> '' THEN n.data3"
                    + " END FROM " + T_DATA + " n WHERE n.raw_contact_id = r._id"
                    + " AND n.mimetype = " + name + " ORDER BY n._id LIMIT 1), "
                    + firstValue(email) + ", " + firstValue(phone) + ")";

            db.execSQL("CREATE VIEW " + V_RAW + " AS SELECT "
                    + "r._id AS _id, "
                    + "r._id AS contact_id, "
                    + "r.account_name AS account_name, "
                    + "r.account_type AS account_type, "
                    + "r.aggregation_mode AS aggregation_mode, "
                    + displayName + " AS display_name "
                    + "FROM " + T_RAW + " r");

            db.execSQL("CREATE VIEW " + V_CONTACTS + " AS SELECT "
                    + "c._id AS _id, "
                    + "c.display_name AS display_name, "
                    // CAST gives the column INTEGER affinity, so "has_phone_number = ?" with
                    // the argument "1" matches like a stored column would.
                    + "CAST(EXISTS (SELECT 1 FROM " + T_DATA + " p WHERE p.raw_contact_id = c._id"
                    + " AND p.mimetype = " + phone + ") AS INTEGER) AS has_phone_number, "
                    + "NULL AS photo_thumb_uri "
                    + "FROM " + V_RAW + " c");

            db.execSQL("CREATE VIEW " + V_DATA + " AS SELECT "
                    + "d._id AS _id, "
                    + "d.raw_contact_id AS raw_contact_id, "
                    + "d.raw_contact_id AS contact_id, "
                    + "d.mimetype AS mimetype" + dataSelect + ", "
                    + "r.display_name AS display_name, "
                    + "r.account_name AS account_name, "
                    + "r.account_type AS account_type "
                    + "FROM " + T_DATA + " d JOIN " + V_RAW + " r ON r._id = d.raw_contact_id");

            db.execSQL("CREATE VIEW " + V_PHONES + " AS SELECT * FROM " + V_DATA
                    + " WHERE mimetype = " + phone);
            db.execSQL("CREATE VIEW " + V_EMAILS + " AS SELECT * FROM " + V_DATA
                    + " WHERE mimetype = " + email);
        }

        /** data1 of the raw contact's first non-empty row of the given (quoted) mimetype. */
        private static String firstValue(String quotedMimetype) {
            return "(SELECT f.data1 FROM " + T_DATA + " f WHERE f.raw_contact_id = r._id"
                    + " AND f.mimetype = " + quotedMimetype
                    + " AND f.data1 IS NOT NULL AND f.data1 <> '' ORDER BY f._id LIMIT 1)";
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // single version
        }
    }
}
