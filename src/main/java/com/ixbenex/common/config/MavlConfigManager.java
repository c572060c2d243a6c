package com.ixbenex.common.config;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import screen.recorder.R;

/**
 * Reads config values from Firebase Remote Config, whose in-app defaults ship in
 * res/xml/remote_config_defaults.xml. A value already handed out is first reported from the memory
 * cache (onCacheSuccess); the current remote value then follows through onUpdateSuccess, or
 * onUpdateFailed when the key is unknown. Callbacks run on the calling thread.
 */
public class MavlConfigManager {

    public enum ConfigType {
        STRING, BOOLEAN
    }

    public interface MavlConfigListener<T> {
        void onCacheSuccess(ConfigType configType, String key, T value);

        void onUpdateSuccess(ConfigType configType, String key, T value);

        void onUpdateFailed(ConfigType configType, String key, MavlConfigErrorCode errorCode);
    }

    private final FirebaseRemoteConfig mRemoteConfig;
    private final Map<String, Object> mCache = new HashMap<>();

    public MavlConfigManager(Context context) {
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        mRemoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    public void getString(String key, MavlConfigListener<String> listener) {
        deliver(ConfigType.STRING, key, listener);
    }

    public void getBoolean(String key, MavlConfigListener<Boolean> listener) {
        deliver(ConfigType.BOOLEAN, key, listener);
    }

    @SuppressWarnings("unchecked")
    private <T> void deliver(ConfigType type, String key, MavlConfigListener<T> listener) {
        Object cached;
        synchronized (mCache) {
            cached = mCache.get(key);
        }
        if (cached != null) {
            listener.onCacheSuccess(type, key, (T) cached);
        }
        if (!mRemoteConfig.getKeysByPrefix(key).contains(key)) {
            listener.onUpdateFailed(type, key, MavlConfigErrorCode.KEY_NOT_FOUND);
            return;
        }
        Object value = type == ConfigType.BOOLEAN ? (Object) mRemoteConfig.getBoolean(key) : mRemoteConfig.getString(key);
        synchronized (mCache) {
            mCache.put(key, value);
        }
        listener.onUpdateSuccess(type, key, (T) value);
    }

    /** Drops the memory cache (low memory). */
    public void clean() {
        synchronized (mCache) {
            mCache.clear();
        }
    }
}
