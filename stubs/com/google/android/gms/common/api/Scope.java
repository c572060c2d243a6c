// Stand-in for Play services (com.google.android.gms.common.api.Scope): an OAuth scope asked for at sign-in.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
