// Stand-in for the MoPub ad SDK: start-up configuration (kept, not sent anywhere).
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the builder's map and set by reference, not as copies, and MoPub.initializeSdk in this
 * stub never reads the configuration.
 */
public class SdkConfiguration {
    final String adUnitId;
    final MoPubLog.LogLevel logLevel;
    final MediationSettings[] mediationSettings;
    final Map<String, Map<String, String>> networkConfigurations;
    final Set<String> additionalNetworks;

    private SdkConfiguration(Builder b) {
        adUnitId = b.adUnitId;
        logLevel = b.logLevel;
        mediationSettings = b.mediationSettings;
        networkConfigurations = b.networkConfigurations;
        additionalNetworks = b.additionalNetworks;
    }

    public static class Builder {
        private final String adUnitId;
        private MoPubLog.LogLevel logLevel;
        private MediationSettings[] mediationSettings = new MediationSettings[0];
        private final Map<String, Map<String, String>> networkConfigurations = new HashMap<>();
        private final Set<String> additionalNetworks = new HashSet<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel level) {
            logLevel = level;
            return this;
        }

        public Builder withMediationSettings(MediationSettings... settings) {
            mediationSettings = settings;
            return this;
        }

        public Builder withMediatedNetworkConfiguration(String className, Map<String, String> config) {
            networkConfigurations.put(className, config);
            return this;
        }

        public Builder withAdditionalNetwork(String className) {
            additionalNetworks.add(className);
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
