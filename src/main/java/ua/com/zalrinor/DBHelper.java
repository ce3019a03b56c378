/*
 * Stores backup records (backup id, name, checked flag) in one SQLite table, through a static
 * database handle that static helpers share. The constructor opens the writable database; on first
 * creation this runs onCreate, which builds the table. The static helpers use that handle, so a
 * DBHelper must be constructed before any of them is called. reSaveBackups replaces the table
 * contents with a given list, and onUpgrade drops and rebuilds the table.
 */
package ua.com.zalrinor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Static handle shared by all instances and the static helpers; assigned in the constructor,
     * or in onCreate if still null.
     */
    private static SQLiteDatabase FDb;
    // database properties
    private static final String DATABASE_NAME = "SCS";

    // tables names
    private static final String TABLE_BACKUPS = "backups";
    // "unique" field
    private static final String ID = "id";
    // backup fields
    private static final String BACKUP_ID = "backup_id";
    private static final String BACKUP_NAME = "name";
    private static final String BACKUP_CHECKED = "checked";


    /**
     * Passed to SQLiteOpenHelper; a higher value makes onUpgrade drop and recreate the table.
     */
    private static final int DATABASE_VERSION = 1;

    private Context FContext;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        FContext = context;
        FDb = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d("MY_LOGS", "DB: onCreate()");

        // The first getWritableDatabase call runs onCreate before the constructor assigns FDb, so
        // the handle passed in is kept for createTable.
        if (FDb == null) FDb = db;

        createTable();

    }

    public void createTable(){

        // id autoincrements per row, backup_id defaults to -1 and checked defaults to 0, with 1
        // meaning checked.
        String query1=  "CREATE TABLE IF NOT EXISTS "
                + TABLE_BACKUPS
                + "("
                + ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BACKUP_ID
                + " INTEGER DEFAULT -1, "
                + BACKUP_NAME
                + " TEXT, "
                + BACKUP_CHECKED
                + " INTEGER DEFAULT 0" //  0/1
                + ")"
                + "; "
                ;

        FDb.execSQL(query1);

        Log.d("MY_LOGS", "БЫЛИ СОЗДАНЫ ТАБЛИЦЫ");
        Log.d("MY_LOGS", "query1=:"+query1);




    }



    public static void addBackup(Backup bu)  {
        ContentValues SaveVal = new ContentValues();


        SaveVal.put(BACKUP_ID, bu.getId());
        SaveVal.put(BACKUP_NAME, bu.getName());
        SaveVal.put(BACKUP_CHECKED, bu.isCheckedInt());

        FDb.insert(TABLE_BACKUPS, null, SaveVal);



        Log.d("MY_LOGS", " ДОБАВИЛИ backup "+bu.getName()+" Checked="+bu.isCheckedInt());

    }

    public static void removeAllBackups() {
        // A null where clause deletes every row; the returned row count is logged.
        Log.d("MY_LOGS", "УДАЛЕНО "+FDb.delete(TABLE_BACKUPS, null, null)+" записей из таблицы "+TABLE_BACKUPS);
    }

    public static void reSaveBackups(List<Backup> Backups){
        // Clearing first means the table ends up holding exactly the given list, in list order; an
        // empty list leaves it empty.
        removeAllBackups();

        for (int i=0; i<Backups.size(); i++){
            addBackup(Backups.get(i));

            Log.d("MY_LOGS", "backups[i].name="+Backups.get(i).getName()+" backups[i].isChecked="+Backups.get(i).isChecked());
        }

    }

    public boolean getBackupChecked(long Backup_Id){
        boolean Res=false;

        // Matches only a row with this backup_id and checked=1; e.g. backup_id 7 stored with
        // checked 0 returns false, as does an unknown id.
        String query = "SELECT * FROM " + TABLE_BACKUPS + " WHERE " + BACKUP_ID + "=" + Backup_Id +
                " AND " + BACKUP_CHECKED + "=" + 1 + " LIMIT 1;";

        Cursor c = FDb.rawQuery(query, null);

        if (c.moveToFirst()) {

            Res=true;
        }

        c.close();

        return Res;

    }

    public static List<Backup> readBackups(){

        List<Backup> Backups = new ArrayList<Backup>();



        String query = "SELECT * FROM " + TABLE_BACKUPS + " ;";

        Cursor c = FDb.rawQuery(query, null);

        // Walks every row from first to last, logging its name and checked value.
        if (c.moveToFirst()){
            do {
                Log.d("MY_LOGS", "BACKUP_NAME="+c.getString(c.getColumnIndex(BACKUP_NAME))+
                        " BACKUP_CHECKED="+c.getString(c.getColumnIndex(BACKUP_CHECKED)));

            } while (c.moveToNext());
        }

        c.close();

        return Backups;
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d("MY_LOGS", "DB: onUpgrade()");

        // Drops the table and reruns onCreate, so every stored backup is lost on a version change.
        eraseDataBase();
        onCreate(db);
    }



    @Override
    public synchronized void close() {

        // The shared static handle is closed before the helper's own close.
        FDb.close();
        super.close();

    }

    public void eraseDataBase(){
        FDb.execSQL("DROP TABLE IF EXISTS "+TABLE_BACKUPS+";");
    }


}
