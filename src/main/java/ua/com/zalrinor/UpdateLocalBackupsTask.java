/*
 * Timer job that re-resolves the current backup folder through MainActivity when it no longer
 * exists on disk, then shows its path in the backup tab label.
 */
package ua.com.zalrinor;

import android.app.Activity;

import java.util.TimerTask;

class UpdateLocalBackupsTask extends TimerTask {
        Activity mActivity;
UpdateLocalBackupsTask(Activity activity)
        {mActivity=activity;}
@Override
public void run() {
        if (!MainActivity.currentFolder.exists())
         MainActivity.defineCurrentFolderStart();
        //setText
        mActivity.runOnUiThread(new Runnable() {
// Views may only be changed on the main thread, so the label update is posted there from the timer
// thread.
@Override public void run() { TabBackup.tvCurrentFolder.setText(MainActivity.currentFolder.toString());
        }
        });
        }
        }
