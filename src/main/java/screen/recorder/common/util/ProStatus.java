package screen.recorder.common.util;

import android.content.Context;

/**
 * Paid state, read only from what the billing code stores: "pref_messages_premium" == 1 for the
 * one-time purchase, "pref_subs_user" for a subscription. Every call reads the store.
 */
public final class ProStatus {

    private ProStatus() {
    }

    public static boolean isPurchased(Context context) {
        return (Integer) PrefUtils.get(context, "pref_messages_premium", 0) == 1;
    }

    public static boolean isSubscribed(Context context) {
        return (Boolean) PrefUtils.get(context, "pref_subs_user", false);
    }

    public static boolean isPro(Context context) {
        return isPurchased(context) || isSubscribed(context);
    }

    public static boolean isPremium(Context context) {
        return isPurchased(context);
    }

    public static boolean isPremiumUser(Context context) {
        return isPurchased(context);
    }

    public static boolean isSubscriber(Context context) {
        return isSubscribed(context);
    }

    public static boolean isProUser(Context context) {
        return isPro(context);
    }

    public static boolean isAdFree(Context context) {
        return isPro(context);
    }

    public static void update(Context context) {
        // Nothing cached: every check reads the preferences.
    }
}
