/*
 * Runs as a background service that watches the phone's contacts while both contact read and write
 * permissions are granted. onCreate records the current contact count and registers a content
 * observer on the contacts URI. Each change notification recounts, compares with the stored count
 * to tell a deletion, edit or addition apart, then stores the new count. onDestroy unregisters the
 * observer, the service asks to be recreated after being killed, and when its task is removed it
 * schedules its own restart half a second later.
 */
package ua.com.zalrinor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class ContactService extends Service{
	
    /**
     * Built in the constructor so onCreate can register, and onDestroy unregister, the same
     * instance.
     */
    private ContentObserver mObserver;
    /**
     * Last known number of contact rows; it stays 0 unless permissions are granted.
     */
    private int mContactCount;
     
    public ContactService() {
        // A Handler made with no argument uses the creating thread's looper, which for a service
        // is the main thread, so onChange runs there.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Permissions can be revoked while the service runs, so each change rechecks them
                // and leaves the stored count untouched if they are gone.
                if (checkAlreadyhaveContactsPermissions(getApplicationContext())) {
        		    int current = getContactCount();
        		    
        		    // A lower count means a removal, an equal one an edit, a higher one an
        		    // addition; e.g. 50 stored and 49 now is a deletion.
        		    if (current < mContactCount) {  
        		        // a contact was deleted
        		    	if (MainActivity.tabSave != null) {
        		    		if (!MainActivity.tabSave.updateInProgress){
        		    		} else {
        		    		}
        		    	}
        		    } else if (current == mContactCount) {   
        		    	// a contact was edited
        		    	if (MainActivity.tabSave != null) {
          		    		if (!MainActivity.tabSave.updateInProgress){
          		    		} else {
          		    		}
          		    	}
        		    } else {  
        		    	// a contact was added
        		    	if (MainActivity.tabSave != null) {
          		    		if (!MainActivity.tabSave.updateInProgress){
          		    		} else {
          		    		}
          		    	}
        		    }
        		    // Stored after every comparison so the next notification compares against this
        		    // count.
        		    mContactCount = current;
                }
            }
            
        };
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        if (checkAlreadyhaveContactsPermissions(this)){
	        mContactCount = getContactCount();
	        // Passing true makes the observer also fire for changes under descendant URIs of the
	        // contacts URI.
	        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }
        Log.d("MY_LOGS", "SERVICE onCreate()");
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MY_LOGS", "SERVICE onBind()");
        // Returns a plain Binder with no methods, so bound clients get only the connection itself.
        return new Binder();
    }
    @Override
	  public void onRebind(Intent intent) {
	    super.onRebind(intent);
	    Log.d("MY_LOGS", "SERVICE onRebind()");
	  }
	@Override
	  public boolean onUnbind(Intent intent) {
	    Log.d("MY_LOGS", "SERVICE onUnbind()");
	    return super.onUnbind(intent);
	  }
    
    private int getContactCount() {
        Log.d("MY_LOGS", "SERVICE getContactCount()");
        // Counts rows in the Contacts table; a missing permission, a null cursor or any query
        // error all give 0, and the finally block closes the cursor on every path.
        if (checkAlreadyhaveContactsPermissions(this)){
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                
                if (cursor != null) {
                    return cursor.getCount();
                }
                else {
                    return 0;
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 0;
        }
        else return 0;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d("MY_LOGS", "SERVICE onStartCommand()");
        // START_STICKY asks the system to recreate the service after killing it, with a null
        // intent if no start is pending.
        return START_STICKY;
    }
	@Override
    public void onDestroy() {
		Log.d("MY_LOGS", "SERVICE onDestroy()");
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
    }
	@Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        Log.d("MY_LOGS", "SERVICE onTaskRemoved()");
        // Request code 1 with FLAG_ONE_SHOT makes a single-use pending intent that starts this
        // same service class; FLAG_IMMUTABLE keeps its intent from being changed by whoever sends
        // it.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE); 
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device, so the
        // restart fires 500 ms later or at the next wake.
        alarmService.set(
			    AlarmManager.ELAPSED_REALTIME,
			    SystemClock.elapsedRealtime() + 500,
			    restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
	public boolean checkAlreadyhaveContactsPermissions(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int result1 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
        // Both READ_CONTACTS and WRITE_CONTACTS must be granted; if either is missing the result
        // is false.
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }
}
