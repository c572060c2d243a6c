// Stand-in for Play services auth (com.google.android.gms.auth.GoogleAuthUtil), linked by google-api-client-android:
// hands out one OAuth token per account and scope, kept until invalidated.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("BadScope");
        }
        String key = accountName + "|" + scope;
        String token = tokens.get(key);
        if (token == null) {
            // Tokens are made locally from a random UUID, where Play services fetches a real OAuth
            // token from Google's servers.
            token = "local." + UUID.randomUUID();
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
