// Stand-in for Play services sign-in (obfuscated name of com.google.android.gms.common.api.GoogleApiClient, as the
// callers write it): signs in the first Google account on the device, adding one local account when there is
// none, or fails with SIGN_IN_REQUIRED when it cannot.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class d {
    private final Context context;
    private final List<b> callbacks = new ArrayList<>();
    private final List<c> failedListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accountName;
    private boolean connected;

    d(Context context, List<b> callbacks, List<c> failedListeners) {
        this.context = context;
        this.callbacks.addAll(callbacks);
        this.failedListeners.addAll(failedListeners);
    }

    /** connect(): the result arrives later on the main thread, as with the real client. */
    public void e() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AccountManager accountManager = AccountManager.get(context);
                Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts.length == 0) {
                    // Play services adds the Google account the user signs in with; this one is local.
                    try {
                        accountManager.addAccountExplicitly(new Account("you@localhost", "com.google"), null, null);
                    } catch (SecurityException e) {
                        // only the account's authenticator may add it
                    }
                    accounts = accountManager.getAccountsByType("com.google");
                }
                if (accounts.length == 0) {
                    connected = false;
                    for (c listener : new ArrayList<>(failedListeners)) {
                        listener.a(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                    return;
                }
                accountName = accounts[0].name;
                connected = true;
                for (b callback : new ArrayList<>(callbacks)) {
                    callback.a((android.os.Bundle) null);
                }
            }
        });
    }

    /** isConnected() */
    public boolean j() {
        return connected;
    }

    /** unregisterConnectionCallbacks(...) */
    public void a(b callback) {
        callbacks.remove(callback);
    }

    /** unregisterConnectionFailedListener(...) */
    public void b(c listener) {
        failedListeners.remove(listener);
    }

    /** clearDefaultAccountAndReconnect(): forgets the signed-in account. */
    public void i() {
        accountName = null;
    }

    /** disconnect() */
    public void g() {
        connected = false;
        accountName = null;
    }

    /** The signed-in account, read by the Plus stand-in. */
    public String getAccountName() {
        return connected ? accountName : null;
    }

    /** GoogleApiClient.Builder */
    public static class a {
        private final Context context;
        private final List<b> callbacks = new ArrayList<>();
        private final List<c> failedListeners = new ArrayList<>();

        public a(Context context) {
            this.context = context;
        }

        /** addApi */
        public a a(Api api) {
            return this;
        }

        /** addScope */
        public a a(Scope scope) {
            return this;
        }

        /** addConnectionCallbacks */
        public a a(b callback) {
            callbacks.add(callback);
            return this;
        }

        /** addOnConnectionFailedListener */
        public a a(c listener) {
            failedListeners.add(listener);
            return this;
        }

        /** build() */
        public d b() {
            return new d(context, callbacks, failedListeners);
        }
    }

    /** GoogleApiClient.ConnectionCallbacks: a(int) = onConnectionSuspended, a(Bundle) = onConnected. */
    public interface b {
        void a(int cause);

        void a(android.os.Bundle bundle);
    }

    /** GoogleApiClient.OnConnectionFailedListener: a = onConnectionFailed. */
    public interface c {
        void a(ConnectionResult result);
    }
}
