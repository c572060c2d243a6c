/*
 * Holds process-wide ad state in a lazily created singleton: a weak reference to the application
 * context and the current activity, plus two maps of native ad policies keyed by id. init stores
 * the context once and starts the MoPub SDK when an app id is found under MAVL_AD_SDK_KEY.
 * updateAdConfig asks the config manager for two JSON strings and, on each successful update,
 * rebuilds the matching map from the parsed list. initialActivitySdk starts optional third-party
 * SDKs through reflection and only logs when their classes are absent.
 */
package com.ixbenex.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixbenex.ads.config.ChannelAdPolicyData;
import com.ixbenex.ads.config.NativeClickConfig;
import com.ixbenex.ads.utils.AdParser;
import com.ixbenex.common.AppUtils;
import com.ixbenex.common.MavlSdkManager;
import com.ixbenex.common.ReflectionUtils;
import com.ixbenex.common.config.MavlConfigErrorCode;
import com.ixbenex.common.config.MavlConfigManager;
import com.mopub.common.MoPub;
import com.mopub.common.MopubInitialHelper;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MavlAdManager {
    private static final String JSON_NATIVE_POLICY = "json_native_policy";
    private static final String JSON_NATIVE_CHANNEL_POLICY = "json_native_channel_policy";
    private static final String MAVL_AD_SDK_KEY = "com.ad.sdk.appid";
    private static final String TAG = "MavlAdManager";
    private WeakReference<Activity> mActivityWeakReference;
    private WeakReference<Context> mContext;
    /**
     * Rebuilt on each successful update and returned by getNativePolicy as the same live map, so
     * callers see later updates.
     */
    private Map<String, NativeClickConfig> mNativeClickConfig = new HashMap<>();
    private Map<String, ChannelAdPolicyData> mNativeChannelConfig = new HashMap<>();

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and class
     * initialization makes that thread-safe.
     */
    private static class MavlAdManagerHolder {
        private static final MavlAdManager INSTANCE = new MavlAdManager();
    }

    private void getFBNativeChannelConfig() {
        MavlConfigManager mavlConfigManager = MavlSdkManager.getInstance().getConfigManager();
        mavlConfigManager.getString(JSON_NATIVE_CHANNEL_POLICY, new MavlConfigManager.MavlConfigListener() {
            // Cached values are ignored; only a fresh update from the config manager rebuilds the
            // map.
            @Override
            public void onCacheSuccess(MavlConfigManager.ConfigType configType, String key, Object value) {

            }

            @Override
            public void onUpdateSuccess(MavlConfigManager.ConfigType configType, String key, Object value) {
                if (value == null) {
                    return;
                }
                String jsonString = (String) value;
                // Parses the string as json and extracts the values.
                if (!TextUtils.isEmpty(jsonString)) {
                    try {
                        List<ChannelAdPolicyData> channelAdPolicyDatas = AdParser.parseAdPolicyList(jsonString);
                        // A null list leaves the previous map untouched; otherwise the map is
                        // cleared first, and when an id repeats the later entry wins.
                        if (channelAdPolicyDatas != null) {
                            mNativeChannelConfig.clear();
                            for (ChannelAdPolicyData channelAdPolicyData : channelAdPolicyDatas) {
                                // Null entries (items without "id") from the parser are skipped.
                                if (channelAdPolicyData != null) {
                                    mNativeChannelConfig.put(channelAdPolicyData.id, channelAdPolicyData);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Parse errors are logged here rather than thrown.
                        Log.w(TAG, " get config exception: " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onUpdateFailed(MavlConfigManager.ConfigType configType, String key, MavlConfigErrorCode errorCode) {

            }
        });
    }

    private void getFBNativeClickConfig() {
        MavlConfigManager mavlConfigManager = MavlSdkManager.getInstance().getConfigManager();
        mavlConfigManager.getString(JSON_NATIVE_POLICY, new MavlConfigManager.MavlConfigListener() {
            @Override
            public void onCacheSuccess(MavlConfigManager.ConfigType configType, String key, Object value) {

            }

            @Override
            public void onUpdateSuccess(MavlConfigManager.ConfigType configType, String key, Object value) {
                if (value == null) {
                    return;
                }
                String jsonString = (String) value;
                // Parses the string as json and extracts the values.
                if (!TextUtils.isEmpty(jsonString)) {
                    try {
                        List<NativeClickConfig> nativeClickConfigs = AdParser.parseNativeClickConfigList(jsonString);
                        if (nativeClickConfigs != null) {
                            // Same rebuild as the channel map: cleared only after a non-null list
                            // arrives, then keyed by id.
                            mNativeClickConfig.clear();
                            for (NativeClickConfig nativeClickConfig : nativeClickConfigs) {
                                if (nativeClickConfig != null) {
                                    mNativeClickConfig.put(nativeClickConfig.id, nativeClickConfig);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, " get config exception: " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onUpdateFailed(MavlConfigManager.ConfigType configType, String key, MavlConfigErrorCode errorCode) {

            }
        });
    }

    public static final MavlAdManager getInstance() {
        return MavlAdManagerHolder.INSTANCE;
    }

    public static void init(Context context) {
        MavlAdManager mavlAdManager = getInstance();
        // Only the first call, or a call after the earlier context was collected, stores the
        // context and starts MoPub; later calls with a live context do nothing.
        if (mavlAdManager.mContext == null || mavlAdManager.mContext.get() == null) {
            mavlAdManager.mContext = new WeakReference<>(context);
            Object mopubId = AppUtils.loadDefaultsFromMetadata(context, MAVL_AD_SDK_KEY);
            // A null id skips MoPub initialization, but the context stays stored.
            if (mopubId != null) {
                MopubInitialHelper.initMopubSdk(String.valueOf(mopubId), new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {

                    }
                });
            }
        }

    }

    private void initAerServerSdk(Activity activity) {

        // The adapter is optional: its static initAarServer is called by reflection only if the
        // class is found, and any failure is logged, not thrown.
        if (ReflectionUtils.classFound("com.mopub.mobileads.AerServPluginUtil")) {
            try {
                final Class<?> basicClass = Class.forName("com.mopub.mobileads.AerServPluginUtil");
                new ReflectionUtils.MethodBuilder(basicClass, "initAarServer")
                        .setStatic(basicClass)
                        .addParam(Activity.class, activity)
                        .execute();
            } catch (Exception e) {
                MoPubLog.e("Error init AerServer ", e);
            }
        } else {
            MoPubLog.e("AerServer not supported.");
        }
    }

    private void initAppLovinSdk(Activity activity) {

        // Same pattern for the AppLovinManager class and its static init method.
        if (ReflectionUtils.classFound("com.ixbenex.mobileads.AppLovinManager")) {
            try {
                final Class<?> basicClass = Class.forName("com.ixbenex.mobileads.AppLovinManager");
                new ReflectionUtils.MethodBuilder(basicClass, "init")
                        .setStatic(basicClass)
                        .addParam(Activity.class, activity)
                        .execute();
            } catch (Exception e) {
                MoPubLog.e("Error init AppLovin ", e);
            }
        } else {
            MoPubLog.e("AppLovin not supported.");
        }
    }

    public void destroy() {
        // Only MoPub.destroy is called; the stored references and policy maps are left as they
        // are.
        MoPub.destroy();
    }

    public Context getAppContext() {
        // Null when init has not run or the context has been collected.
        Context context = null;
        if (mContext != null) {
            context = mContext.get();
        }
        return context;
    }

    public Activity getCurrentActivity() {
        // Null when no activity is registered, it was unregistered, or it has been collected.
        Activity activity = null;
        if (mActivityWeakReference != null) {
            activity = mActivityWeakReference.get();
        }
        return activity;
    }

    public Map<String, ChannelAdPolicyData> getNativeChannelPolicy() {
        return mNativeChannelConfig;
    }

    public Map<String, NativeClickConfig> getNativePolicy() {
        return mNativeClickConfig;
    }

    /**
     * 如果需要使用第三方渠道广告，需要调用此方法实现第三方SDK的初始化，比如在Activity生命周期中
     */
    public void initialActivitySdk(Activity activity) {
        // Each start is independent and catches its own errors, so a failure in the first does not
        // stop the second.
        initAerServerSdk(activity);
        initAppLovinSdk(activity);
    }

    public void registerActivity(Activity activity) {
        if (mActivityWeakReference != null) {
            mActivityWeakReference.clear();
        }
        mActivityWeakReference = new WeakReference<Activity>(activity);
    }

    public void unregisterActivity(Activity activity) {
        if (mActivityWeakReference != null) {
            // The argument is not compared with the stored activity, so any call clears whichever
            // activity is registered.
            mActivityWeakReference.clear();
        }
    }

    public void updateAdConfig() {
        // Starts both config requests; the maps change only when their listeners receive an
        // update.
        getFBNativeClickConfig();
        getFBNativeChannelConfig();
    }
}
