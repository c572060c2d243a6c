// Stand-in for Play services sign-in (com.google.android.gms.common.api.GoogleApiClient): signs in the first Google
// account on the device, adding one local account when there is none, or fails with SIGN_IN_REQUIRED when it cannot.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accountName;
    private boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.callbacks.addAll(callbacks);
        this.failedListeners.addAll(failedListeners);
    }

    /** The result arrives later on the main thread, as with the real client. */
    public void connect() {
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
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                    return;
                }
                accountName = accounts[0].name;
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    /** Forgets the signed-in account. */
    public void clearDefaultAccountAndReconnect() {
        // Only the account is cleared: connected stays true and nothing reconnects, unlike Play
        // services, which clears the default account and connects again.
        accountName = null;
    }

    public void disconnect() {
        connected = false;
        accountName = null;
    }

    /** The signed-in account, read by the Plus stand-in. */
    public String getAccountName() {
        return connected ? accountName : null;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api is ignored, and build() accepts a builder with none, where Play services
         * requires at least one addApi call.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is ignored rather than requested at sign-in.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListeners);
        }
    }

    public interface ConnectionCallbacks {
        void onConnectionSuspended(int cause);

        void onConnected(android.os.Bundle bundle);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
