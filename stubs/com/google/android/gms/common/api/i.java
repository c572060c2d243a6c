// Stand-in for Play services (obfuscated name of com.google.android.gms.common.api.ResultCallback, as the callers write it).
package com.google.android.gms.common.api;

public interface i<R extends h> {
    void onResult(R result);
}
