/*
 * Checks the rules the shared utility layer rests on, reading results back from the default shared
 * preferences, the shadowed AlarmManager, plain callbacks or the main looper. Every PrefUtils
 * put/get name lands in the one default preference store, which ProStatus, the once-a-day check
 * and the day counter then read. Permission results are split into granted and denied lists for a
 * callback, and AsyncTaskManager runs work off the main thread, delivering the result or a
 * cancellation on it; that test polls the looper, since the work runs on another thread.
 */
package screen.recorder.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import screen.recorder.utils.AppUtils;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskManager;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.Preferences;

/** Rules the shared core rests on: the preference store, the paid state, the day-once rule, permission results. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Application Robolectric sets up for the running test; every check below reads and writes its
     * default preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void prefUtilsKeepsTypesInTheDefaultStoreUnderEveryName() {
        // One put per type, through each of PrefUtils' write names, so the reads below show that
        // each type and each name survive the round trip.
        PrefUtils.put(context, "b", true);
        PrefUtils.putPref(context, "i", 7);
        // Five billion is beyond int range; reading back exactly 5_000_000_000L shows the value is
        // kept as a long, not narrowed.
        PrefUtils.putValue(context, "l", 5_000_000_000L);
        PrefUtils.put(context, "f", 1.5f);
        PrefUtils.putPref(context, "s", "low");
        PrefUtils.putInt(context, "i2", 3);
        PrefUtils.putBoolean(context, "b2", false);

        assertEquals(Boolean.TRUE, PrefUtils.getValue(context, "b", false));
        assertEquals(7, PrefUtils.get(context, "i", 0));
        assertEquals(5_000_000_000L, PrefUtils.getPref(context, "l", 0L));
        // A zero delta demands the float back exactly.
        assertEquals(1.5f, (Float) PrefUtils.get(context, "f", 0f), 0f);
        assertEquals("low", PrefUtils.get(context, "s", "normal"));
        assertEquals(3, PrefUtils.get(context, "i2", 0));
        assertEquals(Boolean.FALSE, PrefUtils.get(context, "b2", true));
        // unset keys give the default, typed as the default
        assertEquals(720, PrefUtils.get(context, "missing", 720));
        // the same store VersionChecker writes directly
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_update_summary", true).commit();
        // A value written straight through PreferenceManager is visible to PrefUtils, and a
        // PrefUtils write is visible the other way, so both use one store.
        assertEquals(Boolean.TRUE, PrefUtils.get(context, "pref_show_update_summary", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("b", false));
    }

    @Test
    public void applicationStartUpKeepsTheInstanceAndRecordsTheVersion() {
        // The static instance must be the very application object Robolectric created.
        assertTrue(screen.recorder.ScreenRecorderApplication.getInstance() == context);
        // Start-up must already have recorded the first-install version code; -1 would mean the
        // key was never written.
        assertEquals(AppUtils.getAppVersionCode(context), PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("VersionChecker_first_install_version_code", -1));
    }

    @Test
    public void proStatusComesOnlyFromWhatBillingStores() {
        // A fresh store is not pro.
        assertFalse(ProStatus.isPro(context));
        // pref_is_pro alone grants nothing: pro status is read only from the premium and
        // subscription keys billing writes.
        PrefUtils.put(context, "pref_is_pro", true);
        PrefUtils.put(context, "pref_messages_premium", 0);
        assertFalse(ProStatus.isPro(context));
        assertFalse(ProStatus.isAdFree(context));

        // A premium value of 1 counts as purchased, premium and pro, but not as subscribed.
        PrefUtils.put(context, "pref_messages_premium", 1);
        assertTrue(ProStatus.isPurchased(context));
        assertTrue(ProStatus.isPremium(context));
        assertFalse(ProStatus.isSubscribed(context));
        assertTrue(ProStatus.isProUser(context));

        PrefUtils.put(context, "pref_messages_premium", 0);
        // A subscription with no purchase counts as subscriber and pro but not purchased.
        PrefUtils.putBoolean(context, "pref_subs_user", true);
        assertTrue(ProStatus.isSubscriber(context));
        assertFalse(ProStatus.isPurchased(context));
        assertTrue(ProStatus.isPro(context));

        // Written through put instead of putBoolean, yet it clears the same key, and pro status
        // drops.
        PrefUtils.put(context, "pref_subs_user", false);
        assertFalse(ProStatus.isPro(context));
    }

    @Test
    public void parameterSettingShowsOnceADay() {
        // The first call returns true and stores today's date, so a second call the same day, and
        // the AppUtils check, return false.
        assertTrue(Preferences.shouldShowParameterSetting(context));
        assertFalse(Preferences.shouldShowParameterSetting(context));
        assertFalse(AppUtils.needShowParameterSetting(context));
        // a date from another day opens it again
        PrefUtils.put(context, "pref_parameter_setting_show_date", "2020-01-01");
        // With a stored date from another day, the AppUtils check opens the setting again.
        assertTrue(AppUtils.needShowParameterSetting(context));
    }

    @Test
    public void daysSinceCountsWholeDaysFromTheStoredDate() {
        // An unset key counts as 0 days, the same as today's date.
        assertEquals(0, AppUtils.getDaysSince(context, "pref_guide_rate_dialog_date"));
        PrefUtils.put(context, "pref_guide_rate_dialog_date", AppUtils.getCurrentDate());
        assertEquals(0, AppUtils.getDaysSince(context, "pref_guide_rate_dialog_date"));
        // Formatted in the same yyyy-MM-dd form the store uses, three days before now; the
        // expected count is 3.
        String threeDaysAgo = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        PrefUtils.put(context, "pref_guide_rate_dialog_date", threeDaysAgo);
        assertEquals(3, AppUtils.getDaysSince(context, "pref_guide_rate_dialog_date"));
    }

    @Test
    public void wakeUpAlarmIsAddressedToTheReceiver() {
        // Scheduling twice must leave a single alarm, so the second schedule replaces the first.
        AppUtils.scheduleWakeUpAlarm(context);
        AppUtils.scheduleWakeUpAlarm(context);
        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager shadow = org.robolectric.Shadows.shadowOf(am);
        assertEquals(1, shadow.getScheduledAlarms().size());
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(
                shadow.getNextScheduledAlarm().operation).getSavedIntent();
        // The alarm's intent is addressed to the ScReceiver component with the wake-up action.
        assertEquals("screen.recorder.receiver.ALARM_SERVICE_WAKE_UP", intent.getAction());
        assertEquals("screen.recorder.modules.broadcast.ScReceiver", intent.getComponent().getClassName());
    }

    @Test
    public void permissionResultIsSplitForTheCallback() {
        final List<String> calls = new ArrayList<>();
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms) {
                calls.add("granted " + requestCode + " " + perms);
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> perms) {
                calls.add("denied " + requestCode + " " + perms);
            }
        };
        // The results array lines up with the permission array: the first entry is denied, the
        // other two granted. The expected lists show that the array holds RECORD_AUDIO first and
        // the storage permissions after it.
        PermissionHelper.dispatchPermissionResult(6, PermissionHelper.RECORD_AUDIO_STORAGE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED},
                callback);
        // Granted is reported before denied, each with the request code and its own list.
        assertEquals(Arrays.asList(
                "granted 6 " + Arrays.asList(PermissionHelper.STORAGE_PERMISSIONS),
                "denied 6 [" + Manifest.permission.RECORD_AUDIO + "]"), calls);

        calls.clear();
        // With every permission granted, only the granted callback runs; no denied call with an
        // empty list.
        PermissionHelper.dispatchPermissionResult(7, PermissionHelper.AUDIO_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED}, callback);
        assertEquals(Arrays.asList("granted 7 [" + Manifest.permission.RECORD_AUDIO + "]"), calls);
    }

    @Test
    public void backgroundTaskDeliversOnTheMainThreadAndCancelStopsDelivery() throws Exception {
        // seen collects deliveries in order; release holds the slow task inside doInBackground
        // until the test lets it go.
        final List<String> seen = new ArrayList<>();
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        AsyncTaskManager manager = new AsyncTaskManager();
        manager.execute(new AsyncTaskEx<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                // The worker thread's name goes back to onPostExecute, which records both the
                // delivery looper and whether that name starts with "LoadBitmapAsyncTask".
                return Thread.currentThread().getName();
            }

            @Override
            public void onPostExecute(String thread) {
                seen.add("done on " + (android.os.Looper.myLooper() == android.os.Looper.getMainLooper() ? "main" : "other")
                        + ", worked on " + thread.startsWith("LoadBitmapAsyncTask"));
            }
        });
        AsyncTaskEx<Void, Void, String> slow = new AsyncTaskEx<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                try {
                    // Blocks so the task is still running when cancelAll is called.
                    release.await();
                } catch (InterruptedException ignored) {
                }
                return "late";
            }

            @Override
            public void onPostExecute(String s) {
                seen.add(s);
            }

            @Override
            public void onCancelled() {
                seen.add("cancelled");
            }
        };
        manager.execute(slow);
        // Polls up to 200 times, 10 ms apart, running the main looper each time, until the first
        // result arrives.
        for (int i = 0; i < 200 && seen.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Cancel while the slow task waits, then release it; the expected list shows that only
        // onCancelled is delivered, never "late".
        manager.cancelAll(false);
        release.countDown();
        // Polls again until the second entry arrives or about two seconds pass.
        for (int i = 0; i < 200 && seen.size() < 2; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("done on main, worked on true", "cancelled"), seen);
    }
}
