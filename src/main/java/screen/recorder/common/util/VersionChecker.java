/*
 * Tracks app version codes in the default shared preferences and compares the installed code with
 * a version description read from the remote-config key json_app_version_in_store through
 * FirebaseReporter. recordVersionChange keeps the current, previous and first-install codes and
 * raises what's-new flags when the installed code changes; the getters read those keys back.
 * checkNewVersion sets pref_is_show_update_dialog only when the remote code exceeds the last one
 * it recorded. showUpdateDialog reads that flag through PrefUtils and starts
 * UpgradeAppWithinActivity with the parsed info.
 */
package screen.recorder.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONObject;

import screen.recorder.common.firebase.remoteconfig.FirebaseReporter;
import screen.recorder.common.firebase.upgrade.NewVersionInfo;
import screen.recorder.common.firebase.upgrade.UpgradeAppWithinActivity;
import screen.recorder.utils.AppUtils;

public class VersionChecker {


	//新版本信息
	public static NewVersionInfo loadStoredVersionInfo() {
		// Returns null when the remote value is empty or parsing fails. JSONObject.getInt and
		// getString throw when a key is missing, and the catch below swallows that, so a partial
		// JSON also yields null.
		NewVersionInfo info = null;
		try {
			String json = FirebaseReporter.getInstance().getRemoteConfig().getString("json_app_version_in_store");
	    	if (!TextUtils.isEmpty(json)) {
	    		json = new String(json);//copy
	    		JSONObject obj = new JSONObject(json);
	    		int versionCode = obj.getInt("int_versioncode");
	    		String versionName = obj.getString("str_versionname");
	    		String whatsnew = obj.getString("str_whatsnew");
	    		info = new NewVersionInfo();
	    		info.setVersionCode(versionCode);
	    		info.setVersionName(versionName);
	    		info.setWhatsNew(whatsnew);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Compares the installed code with the stored current code, where -1 means nothing is stored
	 * yet. Example: stored 5 and installed 6 give prev 5, current 6 and both flags true; a later
	 * call with 6 installed changes nothing.
	 */
	public static void recordVersionChange(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int curVersion = AppUtils.getAppVersionCode(context);
		int prevVersion = pref.getInt("VersionChecker_current_version_code",  -1);
		// First run: all three keys get the installed code, so prev equals current and no
		// what's-new flag is raised.
		if (prevVersion == -1) {// first install 
			pref.edit().putInt("VersionChecker_current_version_code",  curVersion).apply();
			pref.edit().putInt("VersionChecker_first_install_version_code",  curVersion).apply();
			pref.edit().putInt("VersionChecker_prev_version_code",  curVersion).apply();

			EventLogger.logEvent(context, "first_launch_app");

		} else if (curVersion != prevVersion) {//版本升级
			pref.edit().putInt("VersionChecker_prev_version_code",  prevVersion).apply();
			pref.edit().putInt("VersionChecker_current_version_code",  curVersion).apply();
			pref.edit().putBoolean("VersionChecker_show_whats_new",  true).apply();
			pref.edit().putBoolean("pref_show_update_summary",  true).apply();
		}
	}

	public static int getFirstInstallVersionCode(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt("VersionChecker_first_install_version_code",  -1);
	}

	public static int getCurrentVersionCode(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt("VersionChecker_current_version_code",  -1);
	}

	public static boolean isShowWhatsNew(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("VersionChecker_show_whats_new",  false);
	}

	//检查是否有新版本
	public static boolean checkNewVersion(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean newerVersion = false;
		try {
			NewVersionInfo docInfo = VersionChecker.loadStoredVersionInfo();

			int curVersionCode = AppUtils.getAppVersionCode(context);
			int versionCode = curVersionCode;

			// With no remote info, versionCode stays equal to the installed code, so the
			// comparison below fails and the method returns false.
			if (docInfo != null) {
				versionCode = docInfo.getVersionCode();
			}
			if (versionCode > curVersionCode) {
                // Defaults to the installed code. Example: installed 10, remote 12, nothing
                // stored: 12 > 10 sets the dialog flag and stores 12. A later call with the remote
                // code still 12 returns true but leaves the flag alone.
                int prevVersionCode = pref.getInt("int_prev_app_version_code", curVersionCode);
                if (versionCode > prevVersionCode) {
                    pref.edit().putBoolean("pref_is_show_update_dialog", true).apply();
                    pref.edit().putInt("int_prev_app_version_code", versionCode).apply();
                }
		        newerVersion = true;
			} else {
		        newerVersion = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newerVersion;
	}

	public static void showUpdateDialog(Context context) {
        NewVersionInfo docInfo = VersionChecker.loadStoredVersionInfo();
        // The flag defaults to true when unset. Nothing is started when no remote info can be
        // parsed.
        boolean isShow = (Boolean)PrefUtils.get(context, "pref_is_show_update_dialog", true);
        if (isShow && docInfo != null) {
            Intent intent = new Intent(context, UpgradeAppWithinActivity.class);
            // The caller's context need not be an activity, and starting an activity from a
            // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("upgrade_info", docInfo);
            context.startActivity(intent);
        }
	}
}
