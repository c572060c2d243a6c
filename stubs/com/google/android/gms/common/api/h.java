// Stand-in for Play services (obfuscated name of com.google.android.gms.common.api.Result, as the callers write it).
package com.google.android.gms.common.api;

public interface h {
}
