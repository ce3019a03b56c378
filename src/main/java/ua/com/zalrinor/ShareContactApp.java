/*
 * Application class that keeps a static reference to itself and tracks the foreground activity
 * through lifecycle callbacks it registers on itself. The current activity is set on start and on
 * resume. It is cleared on stop only if it is still that same activity, so when an older activity
 * stops after a newer one has started, the newer reference survives. onCreate also sets up the
 * app-open manager with the remote config.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ShareContactApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static ShareContactApp instance;

    private Activity currentActivity;

    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        AppOpenManagerRemote2.getInstance(this, RemoteConfigManager.getConfig());
    }

    public static ShareContactApp getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public Activity getCurrentActivity(){
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(currentActivity == activity){
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
