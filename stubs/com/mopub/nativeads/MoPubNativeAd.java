// Stand-in for the MoPub ad SDK (project fork): builder of a native loader.
package com.mopub.nativeads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Gathers a native loader's settings through chained setters that each return the same builder,
 * and build() passes the builder itself to a new MoPubNative.
 */
public class MoPubNativeAd {

    public static class Builder {
        Context context;
        String adId;
        boolean syncImage;
        boolean titleClickable = true;
        boolean descClickable = true;
        boolean mainImageClickable = true;
        boolean iconClickable = true;
        final Set<String> excludeClasses = new HashSet<>();
        int socialViewId;
        int rateViewId;
        int actionViewId;
        String googleTestId;
        int[] renderIds;
        MoPubNative.MoPubNativeNetworkListener listener;

        public Builder withActivity(Context context) {
            this.context = context;
            return this;
        }

        public Builder withAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder withSyncImage(boolean syncImage) {
            this.syncImage = syncImage;
            return this;
        }

        public Builder titleClickable(boolean clickable) {
            titleClickable = clickable;
            return this;
        }

        public Builder descClickable(boolean clickable) {
            descClickable = clickable;
            return this;
        }

        public Builder mainImageClickable(boolean clickable) {
            mainImageClickable = clickable;
            return this;
        }

        public Builder iconClickable(boolean clickable) {
            iconClickable = clickable;
            return this;
        }

        public Builder addExcludeClass(Set<String> classNames) {
            excludeClasses.addAll(classNames);
            return this;
        }

        public Builder addExcludeClass(String className) {
            excludeClasses.add(className);
            return this;
        }

        public Builder addSocialView(int id) {
            socialViewId = id;
            return this;
        }

        public Builder addRateView(int id) {
            rateViewId = id;
            return this;
        }

        public Builder addActionView(int id) {
            actionViewId = id;
            return this;
        }

        public Builder addGoogleTestId(String id) {
            googleTestId = id;
            return this;
        }

        public Builder nativeRender(int layoutId, int mainImageId, int iconImageId, int titleId,
                                    int bodyId, int callToActionId, int adChoiceId) {
            renderIds = new int[]{layoutId, mainImageId, iconImageId, titleId, bodyId, callToActionId, adChoiceId};
            return this;
        }

        public Builder networkListener(MoPubNative.MoPubNativeNetworkListener listener) {
            this.listener = listener;
            return this;
        }

        public MoPubNative build() {
            return new MoPubNative(this);
        }
    }
}
