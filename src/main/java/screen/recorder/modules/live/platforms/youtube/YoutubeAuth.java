package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;

import screen.recorder.R;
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

    /**
     * The one place the YouTube client is built. Its root URL comes from the system property
     * "youtube.root.url" (default: the real service), so a run can point it at another server.
     */
    public static YouTube buildService(Context context, GoogleAccountCredential credential) {
        return new YouTube.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getString(R.string.app_name))
                .setRootUrl(System.getProperty("youtube.root.url", YouTube.DEFAULT_ROOT_URL))
                .build();
    }
}
