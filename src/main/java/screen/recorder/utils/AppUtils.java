/*
 * Static helpers used across the app: dialog building and layout, soft keyboard, sampled bitmap
 * decoding, deleting screenshot and video rows, sorting videos, sharing files through send
 * intents, package and service checks, asset text, counting days from stored dates, recording
 * analytics, and an hourly wake-up alarm. Several public methods are aliases that only forward to
 * another method, so a change in behaviour belongs in the method they call. Several helpers return
 * early on null or empty input instead of throwing.
 */
package screen.recorder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.settings.RateUsHelper;

/**
 * App-wide helpers: dialogs, keyboard, sharing, deleting media rows, dates and reports.
 */
public final class AppUtils {

    /**
     * One day-level pattern shared by getCurrentDate and getDaysSince, so both sides of the day
     * difference are parsed the same way.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private AppUtils() {
    }

    // ---- dialogs ----

    /** Builds a centered, dimmed dialog holding the view; not shown. */
    public static Dialog createDialog(Context context, View view) {
        // The style supplies the look. Width, dim amount and gravity are applied only in
        // setupDialog, which this method does not call.
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        return dialog;
    }

    /** Builds the dialog, lays it out and shows it. */
    public static Dialog showCenteredDialog(Activity activity, View view) {
        Dialog dialog = createDialog(activity, view);
        // The layout is applied before show so the window opens at its final size.
        setupDialog(activity, dialog);
        dialog.show();
        return dialog;
    }

    public static Dialog showCustomDialog(Activity activity, View view) {
        return showCenteredDialog(activity, view);
    }

    public static void setupDialog(Context context, Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // Assigning the flags, instead of OR-ing them in, replaces every flag already on the
        // window with the dim flag alone.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        // Fixed width from resources, while the height follows the content.
        params.width = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    public static void applyDialogLayout(Activity activity, Dialog dialog) {
        setupDialog(activity, dialog);
    }

    /**
     * Rate-us prompt; once shown, the rate windows already reached (days 1, 3, 7 since the stored
     * date) are switched off so it does not come back within them.
     */
    public static void showRateDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // 0 when the date is unset or cannot be read, in which case no window is switched off.
        int days = getDaysSince(activity, "pref_guide_rate_dialog_date");
        // Each threshold is checked separately, so for example 5 days switches off tip1 and tip2
        // but leaves tip3 on.
        if (days >= 1) PrefUtils.put(activity, "pref_is_show_rate_dialog_tip1", false);
        if (days >= 3) PrefUtils.put(activity, "pref_is_show_rate_dialog_tip2", false);
        if (days >= 7) PrefUtils.put(activity, "pref_is_show_rate_dialog_tip3", false);
        EventLogger.logEvent(activity, "rate_dialog_show");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_rate_title)
                .setMessage(R.string.core_rate_message)
                .setPositiveButton(R.string.core_rate_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventLogger.logEvent(activity, "rate_dialog_click_rate");
                        RateUsHelper.openRateUs(activity);
                    }
                })
                .setNegativeButton(R.string.core_rate_later, null)
                .show();
    }

    // ---- keyboard ----

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) return;
        // Focus is requested first because the input method shows the keyboard for the focused
        // view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    public static void showSoftInput(View view) {
        showKeyboard(view);
    }

    // ---- bitmaps ----

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image's size and does not allocate pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // A zero or negative requested size leaves the sample at 1, which means a full-size
            // decode.
            if (reqWidth > 0 && reqHeight > 0) {
                // Doubles the sample while the next halving still meets both requested sizes. For
                // example, 4000x3000 with a 1000x700 request: 2000x1500 fits, 1000x750 fits,
                // 500x375 does not, so the sample is 4.
                while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                    sample *= 2;
                }
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- media rows and files ----

    /** Deletes a screenshot file and its Picture row. */
    public static void deletePicture(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The row is deleted whether or not the file delete succeeds.
        new File(path).delete();
        DaoUtil.delete(context, "Picture", "url=?", new String[]{path});
    }

    public static void deleteFile(Context context, String path) {
        deletePicture(context, path);
    }

    public static void deleteImage(Context context, String path) {
        deletePicture(context, path);
    }

    /** Deletes only the Video row; the caller deletes the file. */
    public static void deleteVideo(Context context, Video video) {
        if (video == null) {
            return;
        }
        // Matches on the entity id, turned into a string for the selection argument.
        DaoUtil.delete(context, "Video", "video_id=?", new String[]{String.valueOf(video.id)});
    }

    public static void sortVideosByDate(List<Video> videos) {
        if (videos == null) {
            return;
        }
        Collections.sort(videos, new Comparator<Video>() {
            @Override
            public int compare(Video a, Video b) {
                // A zero modified date falls back to the added date.
                long da = a.dateModified != 0 ? a.dateModified : a.dateAdded;
                long db = b.dateModified != 0 ? b.dateModified : b.dateAdded;
                // The comparison is reversed so the newest video comes first. Comparing explicitly
                // avoids the overflow that casting a long difference to int could cause.
                return da < db ? 1 : (da == db ? 0 : -1);
            }
        });
    }

    // ---- sharing ----

    private static Uri uriFor(Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "screen.recorder.fileProvider", file);
        }
        return Uri.fromFile(file);
    }

    private static void share(Context context, String mimeType, String text, String path, String pkg) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uriFor(context, path));
            if (!TextUtils.isEmpty(text)) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Lets the receiving app read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent start = intent;
            // With a package, the intent goes straight to that app. Without one, the user picks an
            // app from a chooser. The new-task flag below is added to whichever intent is started.
            if (pkg != null) {
                intent.setPackage(pkg);
            } else {
                start = Intent.createChooser(intent, context.getString(R.string.core_share_title));
            }
            // Starting an activity from a context that is not an activity needs a new task.
            if (!(context instanceof Activity)) {
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(start);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareFile(Context context, String path) {
        // Always sent with an image MIME type, whatever kind of file the path points to.
        share(context, "image/*", null, path, null);
    }

    public static void shareImage(Context context, String path) {
        shareFile(context, path);
    }

    public static void sharePicture(Activity activity, String path) {
        shareFile(activity, path);
    }

    public static void shareVideo(Context context, String text, String path) {
        share(context, "video/*", text, path, null);
    }

    public static void shareVideoToApp(Context context, String text, String path, String pkg) {
        share(context, "video/*", text, path, pkg);
    }

    // ---- packages and services ----

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Returns -1 when the package info cannot be read.
            return -1;
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        return isPackageInstalled(context, pkg);
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Asks for every running service. On recent Android versions this list holds only the
        // caller's own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // className must not be null, because equals is called on it.
                if (info.service != null && className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String loadText(Context context, String assetName) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline goes only between lines, so the result has no trailing newline and
                // every line ending becomes \n.
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    // ---- dates ----

    public static String getCurrentDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /** Whole days from the date stored under prefKey to today; 0 when unset or unreadable. */
    public static int getDaysSince(Context context, String prefKey) {
        // The stored value must be a String in yyyy-MM-dd form, because the result is cast to
        // String and parsed with DATE_FORMAT.
        String saved = (String) PrefUtils.get(context, prefKey, "");
        if (TextUtils.isEmpty(saved)) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            Date then = format.parse(saved);
            // Today is parsed through the same day-level format, so the time of day drops out and
            // the difference is truncated to whole days. A future stored date gives a negative
            // count.
            Date today = format.parse(getCurrentDate());
            return (int) TimeUnit.MILLISECONDS.toDays(today.getTime() - then.getTime());
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---- recording ----

    public static boolean needShowParameterSetting(Context context) {
        return Preferences.shouldShowParameterSetting(context);
    }

    public static void reportRecordError(Context context) {
        Bundle params = new Bundle();
        // Only the device model and API level are sent with the event.
        params.putString("model", Build.MODEL);
        params.putInt("sdk", Build.VERSION.SDK_INT);
        EventLogger.logEvent(context, "record_error", params);
    }

    /** Reports the package in front when a recording starts or stops (best effort). */
    public static void reportTopAppPackage(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null manager or a null process list ends the method without logging anything.
            List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
            if (processes == null) {
                return;
            }
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Only the first foreground process with at least one package is reported, and
                // only its first package, so each call logs at most one event.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.pkgList != null && info.pkgList.length > 0) {
                    Bundle params = new Bundle();
                    params.putString("package", info.pkgList[0]);
                    EventLogger.logEvent(context, "record_top_app", params);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Hourly alarm to ScReceiver (action ALARM_SERVICE_WAKE_UP); rescheduling replaces it. */
    public static void scheduleWakeUpAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent intent = new Intent("screen.recorder.receiver.ALARM_SERVICE_WAKE_UP");
        // An explicit component, so only that receiver gets the broadcast.
        intent.setClassName(context, "screen.recorder.modules.broadcast.ScReceiver");
        // The same action, component and request code 0 give the same PendingIntent on each call,
        // which is why scheduling again replaces the earlier alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The elapsed-realtime clock keeps counting while the device sleeps, and the wakeup type
        // wakes it. The first alarm fires one hour from now, then roughly hourly, since inexact
        // repeats may be batched.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi);
    }
}
