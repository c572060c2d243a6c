// Stand-in for the MoPub ad SDK (project fork): the loader builder type NativeAdUtils configures.
package com.mopub.nativeads;

import java.util.HashSet;
import java.util.Set;

public class MoPubNativeAdLoader {

    public static class Builder {
        final Set<String> excludeClasses = new HashSet<>();
        boolean titleClickable = true;
        boolean descClickable = true;
        boolean mainImageClickable = true;
        boolean iconClickable = true;

        public Builder addExcludeClass(String className) {
            excludeClasses.add(className);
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
    }
}
