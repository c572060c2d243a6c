// Stand-in for the install-referrer SDK (com.base.sdk): keeps the Play install referrer and tells the
// install channel from it (10001 Google Play, 10002 app, 10003 ad, 20000 third party).
package com.base.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String PREFS = "install_referrer";
    private static final String KEY_CHANNEL = "channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        // The referrer is a query string, e.g. "utm_source=xx&channel=10003".
        String channel = Uri.parse("?" + referrer).getQueryParameter(KEY_CHANNEL);
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_CHANNEL, Integer.parseInt(channel)).apply();
        } catch (NumberFormatException ignored) {
        }
    }

    /** The install channel; Google Play (10001) when no referrer named one. */
    public static int getChannel(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CHANNEL, 10001);
    }
}
