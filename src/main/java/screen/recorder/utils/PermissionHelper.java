/*
 * Static helpers for runtime permissions: fixed permission groups, grant checks, requests through
 * an activity or a fragment, and the split of a request result into granted and denied lists. A
 * caller makes a request with a code, then passes the platform's result arrays and its
 * PermissionCallback to dispatchPermissionResult. It may then check shouldShowRationale on the
 * denied list before falling back to showPermissionDeniedDialog, whose button opens the app
 * settings page. Below API 23, hasPermissions and canDrawOverlays both report true. The class also
 * collapses the notification shade through reflection.
 */
package screen.recorder.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;

/**
 * Runtime permissions: checks, requests, and the split of a request's result into the granted and
 * the denied permissions for a {@link PermissionCallback}.
 */
public final class PermissionHelper {

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    public static final String[] RECORD_AUDIO_STORAGE_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * This is the same array object as STORAGE_PERMISSIONS, not a copy, so writing into one
     * changes the other.
     */
    public static final String[] PERMISSION_REQUEST_NAMES_SD = STORAGE_PERMISSIONS;

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode, List<String> perms);

        void onPermissionDenied(int requestCode, List<String> perms);
    }

    private PermissionHelper() {
    }

    /**
     * Returns true only when every listed permission is granted. An empty list also returns true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String... perms) {
        // ActivityCompat sends the request through the activity, and the result comes back to that
        // activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    public static void requestPermissions(Fragment fragment, int requestCode, String... perms) {
        // Uses the support Fragment's own request, so the result is delivered to that fragment's
        // onRequestPermissionsResult.
        fragment.requestPermissions(perms, requestCode);
    }

    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                                                PermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // The loop only runs as far as the shorter array, so extra entries in either array are
        // ignored. Empty arrays leave both lists empty, so neither callback runs.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // The lists are built before this check; with no callback the result is simply dropped.
        if (callback == null) {
            return;
        }
        // Granted is reported before denied, and a mixed result calls both. For example,
        // RECORD_AUDIO_STORAGE_PERMISSIONS with audio granted and storage refused gives
        // onPermissionGranted with one entry, then onPermissionDenied with two.
        if (!granted.isEmpty()) {
            callback.onPermissionGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            callback.onPermissionDenied(requestCode, denied);
        }
    }

    /** True when the system would still show a rationale for one of the permissions. */
    public static boolean shouldShowRationale(Activity activity, List<String> perms) {
        // Returns at the first permission that still has a rationale; an empty list gives false.
        // By platform rule the answer is also false for a permission that was never requested, not
        // only after the user chose not to be asked again.
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldShowRationale(Fragment fragment, List<String> perms) {
        for (String perm : perms) {
            if (fragment.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    public static void openAppSettings(Activity activity) {
        // Opens the system app details screen for this package. Any failure to start it, such as
        // no matching activity, is printed and ignored.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Explains a denied permission; its button opens the app's settings page. */
    public static void showPermissionDeniedDialog(final Activity activity, String message) {
        // A dialog on a finishing or missing activity has no window to attach to, so nothing is
        // shown in that case.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.core_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                    }
                })
                .setNegativeButton(R.string.core_permission_cancel, null)
                .show();
    }

    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Before API 23 the overlay permission is granted at install, so true is returned without
        // asking the system.
        return Settings.canDrawOverlays(context);
    }

    /** Collapses the notification shade (hidden StatusBarManager.collapsePanels, by reflection). */
    @SuppressLint("WrongConstant")
    public static void collapseStatusBar(Context context) {
        try {
            // The service is named by a raw string, and the lint suppression above covers that
            // non-standard constant.
            Object statusBar = context.getSystemService("statusbar");
            if (statusBar == null) {
                return;
            }
            // The method is looked up by name with no parameters: collapsePanels from API 17 on,
            // collapse before that.
            Method collapse = statusBar.getClass().getMethod(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse");
            collapse.invoke(statusBar);
        } catch (Throwable t) {
            // Not allowed or not present on this device.
        }
    }
}
