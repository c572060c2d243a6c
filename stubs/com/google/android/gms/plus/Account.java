// Stand-in for Play services Google+ (com.google.android.gms.plus.Account, the type of Plus.AccountApi).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    public String getAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }
}
