/*
 * Single entry point that starts the shared SDK pieces from an application context. On the first
 * initialize(Context) call it stores the context, starts Firebase, builds one MavlConfigManager
 * and initialises MavlAdManager. It then reads a remote config flag on a background thread to
 * switch MavlLog debug output on. The activity methods only forward to MavlAdManager, and
 * handleLowMemory forwards to the config manager. Other classes such as MavlSpUtil read the stored
 * context through getContext.
 */
package com.ixbenex.common;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.ixbenex.ads.MavlAdManager;
import com.ixbenex.common.config.MavlConfigErrorCode;
import com.ixbenex.common.config.MavlConfigManager;

public class MavlSdkManager {
    private static final String TAG = "MavlSdkManager";
    private Context mContext;
    private MavlConfigManager mMavlConfigManager;

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily and thread-safely by class initialisation.
     */
    public static final MavlSdkManager getInstance() {
        return MavlSdkManagerHolder.INSTANCE;
    }

    MavlSdkManager() {

    }

    public MavlConfigManager getConfigManager() {
        return mMavlConfigManager;
    }

    private static class MavlSdkManagerHolder {
        private static final MavlSdkManager INSTANCE = new MavlSdkManager();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * This is a no-op until initialize(Context) has created the config manager.
     */
    public void handleLowMemory() {
        if(mMavlConfigManager != null) {
            mMavlConfigManager.clean();
        }
    }

    public void initLogConfig() {
        // The thread does nothing if it runs before initialize(Context) has created the config
        // manager.
        new Thread(){
            @Override
            public void run() {
                super.run();
                if (mMavlConfigManager != null) {
                    mMavlConfigManager.getBoolean("boolean_debug_log", new MavlConfigManager.MavlConfigListener<Boolean>() {
                        @Override
                        public void onUpdateSuccess(MavlConfigManager.ConfigType configType, String key, Boolean value) {
                            // Only a successful update carrying true changes the flag. False,
                            // failures and cached values leave it as it was, so this path never
                            // turns logging off.
                            if (value != null && value) {
                                MavlLog.enableDebug(value);
                            }
                        }

                        @Override
                        public void onUpdateFailed(MavlConfigManager.ConfigType configType, String key, MavlConfigErrorCode errorCode) {

                        }

                        @Override
                        public void onCacheSuccess(MavlConfigManager.ConfigType configType, String key, Boolean value) {

                        }
                    });
                }
            }
        }.start();
    }

    public void initialize(Context context) {
        // The identity check makes repeat calls with the same context no-ops. A different context
        // reruns the Firebase and ad setup and restarts the flag read, but the config manager
        // keeps the first context.
        if (mContext != context) {
            mContext = context;
            FirebaseApp.initializeApp(mContext);
            if (mMavlConfigManager == null) {
                mMavlConfigManager = new MavlConfigManager(mContext);
            }
            MavlAdManager.init(mContext);
            initLogConfig();
        }
    }

    public void initialize(Activity activity) {
        MavlAdManager.getInstance().initialActivitySdk(activity);
    }

    public void registerActivity(Activity activity) {
        MavlAdManager.getInstance().registerActivity(activity);
    }

    public void unRegisterActivity(Activity activity) {
        MavlAdManager.getInstance().unregisterActivity(activity);
    }

}
