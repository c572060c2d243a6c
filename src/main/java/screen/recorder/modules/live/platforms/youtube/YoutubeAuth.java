package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;

import screen.recorder.common.util.PrefUtils;

public class YoutubeAuth {
    /**
     * Both scopes are requested together when YoutubeChatManager builds its credential.
     */
    public static final String[] SCOPES = {
            "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl"
    };

    public static String getAccountName(Context context) {
        // Returns "" when no account has been saved.
        return (String) PrefUtils.get(context, "ytb_accountName", "");
    }

    public static void setAccountName(Context context, String accountName) {
        PrefUtils.put(context, "ytb_accountName", accountName);
    }
}
