// Stand-in for Play services Google+ (obfuscated name of com.google.android.gms.plus.Plus, as the callers write it):
// the API, its scopes, and the account and person of the connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.d;

public final class c {
    public static final Api b = new Api("Plus.API");
    public static final Scope c = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope d = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People e = new People();
    public static final Account f = new Account();

    private c() {
    }

    /** Plus.PeopleApi */
    public static final class People {
        /** getCurrentPerson: the connected account as a person, or null when not connected. */
        public com.google.android.gms.plus.a.a.a a(d client) {
            String name = client.getAccountName();
            return name == null ? null : new com.google.android.gms.plus.a.a.a(name);
        }
    }

    /** Plus.AccountApi */
    public static final class Account {
        /** getAccountName */
        public String a(d client) {
            return client.getAccountName();
        }
    }
}
