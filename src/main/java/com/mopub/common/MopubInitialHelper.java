/*
 * Initializes the MoPub SDK from an ad unit id. The public overloads lead to a private method that
 * builds an SdkConfiguration with optional logging, mediation settings and an AppMonet network
 * read from manifest meta-data, then calls MoPub.initializeSdk. The one-argument path takes the
 * Activity from MavlAdManager's current activity. Every path needs the app context from
 * MavlAdManager.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ixbenex.ads.MavlAdManager;
import com.ixbenex.common.AppUtils;
import com.ixbenex.common.MavlLog;
import com.mopub.common.logging.MoPubLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MopubInitialHelper {

    private static final String TAG = MopubInitialHelper.class.getName();

    private static final String MANIFEST_KEY_APPMONET_APP_KEY  = "appmonet.application.id";

    private static final String APPMONET_CONFIG =
            "com.mopub.mobileads.AppmonetAdapterConfiguration";

    /**
     * Does nothing for a null or empty key. Otherwise it registers the AppMonet adapter
     * configuration class as a mediated network, with the key under appmonet.application.id, and
     * also as an additional network.
     */
    private static void addAppmonetSupported(final SdkConfiguration.Builder builder,
            final String appMonetKey) {
        if (TextUtils.isEmpty(appMonetKey)) {
            return;
        }
        final Map<String, String> configuration = new HashMap<>();
        configuration.put(MANIFEST_KEY_APPMONET_APP_KEY, appMonetKey);
        builder.withMediatedNetworkConfiguration(APPMONET_CONFIG, configuration);
        builder.withAdditionalNetwork(APPMONET_CONFIG);
    }

    /**
     * build the {@link MediationSettings} passed to the sdk, currently none
     *
     * @return MediationSetting array
     */
    public static MediationSettings[] buildMediationSetting() {
        // The list is empty, so the returned array has length 0 and initMopubSdk's length check
        // skips withMediationSettings.
        List<MediationSettings> settings = new ArrayList<>();
        MediationSettings[] mediationSettings = new MediationSettings[settings.size()];
        settings.toArray(mediationSettings);
        return mediationSettings;
    }

    /**
     * initial mopub sdk with the current activity
     *
     * @param adUnitId place ad unit id
     * @param listener initialization completed listener
     */
    public static void initMopubSdk(final String adUnitId,
            final SdkInitializationListener listener) {
        // An empty id returns without initializing and without calling the listener.
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        initMopubSdk(MavlAdManager.getInstance().getCurrentActivity(), adUnitId, listener);
    }

    /**
     * initial mopub sdk
     *
     * @param activity current activity
     * @param adUnitId place ad unit id
     * @param listener initialization completed listener
     */
    public static void initMopubSdk(final Activity activity,
            final String adUnitId,
            final SdkInitializationListener listener) {
        initMopubSdk(activity, adUnitId, listener, buildMediationSetting());
    }

    private static void initMopubSdk(final Activity activity,
            final String adUnitId,
            final SdkInitializationListener listener,
            MediationSettings... settings) {
        // create configuration builder instance
        final SdkConfiguration.Builder builder = new SdkConfiguration.Builder(adUnitId);
        // INFO-level SDK logging is enabled only when MavlLog.isDebug() is true.
        if (MavlLog.isDebug()) {
            builder.withLogLevel(MoPubLog.LogLevel.INFO);
        }
        if (settings != null && settings.length > 0) {
            builder.withMediationSettings(settings);
        }

        final Context context = MavlAdManager.getInstance().getAppContext();
        // appmonet open adapter initial, add meta-data in manifest to open this function
        Object appmonetId = AppUtils.loadDefaultsFromMetadata(context,
                MANIFEST_KEY_APPMONET_APP_KEY);
        // The meta-data value may be any object; String.valueOf turns it into the key, and null
        // leaves AppMonet out.
        if (appmonetId != null) {
            addAppmonetSupported(builder, String.valueOf(appmonetId));
        }

        SdkConfiguration configuration = builder.build();
        // A null context stops here after the configuration is already built, so the listener is
        // never called.
        if (context == null) {
            MavlLog.w(TAG, "Context is empty, cannot initial SDK.");
            return;
        }
        // Prefers the Activity and falls back to the application context when it is null.
        MoPub.initializeSdk(activity == null ? context : activity, configuration, listener);
    }

}
