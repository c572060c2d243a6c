package screen.recorder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ixbenex.ads.MavlAdManager;
import com.ixbenex.common.MavlSdkManager;

import screen.recorder.common.util.VersionChecker;

/**
 * The app's Application: keeps the instance for getInstance() and runs the start-up that nothing
 * else runs.
 */
public class ScreenRecorderApplication extends Application {

    private static ScreenRecorderApplication instance;

    public static ScreenRecorderApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ads: start the ad SDK (Firebase, remote config, MoPub) before any ad code reads its prefs,
        // then fetch the ad policies.
        MavlSdkManager.getInstance().initialize(getApplicationContext());
        MavlAdManager.getInstance().updateAdConfig();
        // Keeps the installed/first/previous version codes that the what's-new and update prompts read.
        VersionChecker.recordVersionChange(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { MavlSdkManager.getInstance().registerActivity(a); }
            @Override public void onActivityPaused(Activity a) { MavlSdkManager.getInstance().unRegisterActivity(a); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MavlSdkManager.getInstance().handleLowMemory();
    }
}
