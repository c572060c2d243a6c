/*
 * Starts the store and share intents for the settings screens, catching ActivityNotFoundException
 * so a missing handler only prints a stack trace.
 */
package screen.recorder.modules.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import screen.recorder.R;

public class RateUsHelper {

    /** Opens this app's store page: the market app, or the web page without it. */
    public static void openRateUs(Context context) {
        String pkg = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // Starting an activity from a non-activity context needs the new-task flag; an Activity
        // needs none.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent, flags included, is retried with the store's web address when no app
            // handles the market scheme.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    /** Shares a link as text through the system chooser. */
    public static void shareLink(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        try {
            // The chooser wraps the send intent so the user picks the receiving app.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_link_title)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
