// Stand-in for the Meishe effect SDK (com.meicam.effect.sdk.NvsEffectSdkContext): its licence check always refuses.
package com.meicam.effect.sdk;

public class NvsEffectSdkContext {
    public static boolean functionalityAuthorised(String functionality) {
        return false;
    }
}
