/*
 * Restarts the app in one of two ways, each ending with System.exit(0) to kill the current
 * process. The one-argument form schedules the package's launch activity through AlarmManager, and
 * it logs instead of exiting when a needed object is missing or an exception occurs. The
 * two-argument form starts the given activity directly in a fresh task.
 */
package ua.com.zalrinor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class RestartHelper {

    public static void doRestart(Context context) {
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {

                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());

                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code for the PendingIntent. FLAG_CANCEL_CURRENT discards any
                        // earlier matching pending intent before creating this one.
                        int mPendingIntentId = 223344;

                        PendingIntent mPendingIntent = PendingIntent.getActivity(context,
                                mPendingIntentId,
                                mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC uses wall-clock time. The launch is set for 100 ms from now, and
                        // exit(0) follows at once.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);

                    } else {
                        Log.d("MY_LOGS", "Was not able to restart application, mStartActivity null");
                    }

                } else {
                    Log.d("MY_LOGS", "Was not able to restart application, PM null");
                }
            } else {
                Log.d("MY_LOGS", "Was not able to restart application, Context null");
            }
        }
        catch (Exception ex) {
            Log.d("MY_LOGS", "Was not able to restart application");
        }
    }

    public static void doRestart(Context context, Class activity) {
        Log.d("MY_LOGS", "doRestart()");
        Intent mStartActivity = new Intent(context, activity);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the old
        // task's activities so the target becomes its only one.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mStartActivity);
        System.exit(0);
    }
}
