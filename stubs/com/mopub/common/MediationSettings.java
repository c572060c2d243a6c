// Stand-in for the MoPub ad SDK: mediation settings marker type.
package com.mopub.common;

public interface MediationSettings {
}
