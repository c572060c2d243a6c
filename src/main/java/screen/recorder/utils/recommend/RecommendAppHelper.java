/*
 * Reads two lists of suggested apps from remote config JSON and filters them against the packages
 * on the device. getRecommendApps and getPushApps parse the "recommend_apps" and "push_apps"
 * arrays into RecommendAppInfo entries, skipping any entry with an empty package name or uri.
 * getUninstalledRecommendApps keeps titled apps that are neither this app nor installed, and
 * getPushAppToRecommend returns the first push app that is neither installed nor flagged in
 * preferences. Unless loadUserInstalledApps is set, isAppInstalled stores that flag for each
 * installed package it finds.
 */
package screen.recorder.utils.recommend;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import screen.recorder.common.firebase.remoteconfig.FirebaseReporter;
import screen.recorder.common.util.PrefUtils;

public class RecommendAppHelper {
    private static String recommendAppsKey = "recommend_apps";
    private static String packageNameKey = "packagename";
    private static String uriKey = "uri";
    private static String titleKey = "title";
    private static String detailKey = "detail";
    private static String iconUrlKey = "icon_url";

    /**
     * Push entries take their icon from "icon_uri" rather than "icon_url", though both end up in
     * iconUrl.
     */
    private static String pushAppsKey = "push_apps";
    private static String iconUriKey = "icon_uri";

    private static String getOwnPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the config string is empty or the object has no "recommend_apps" array,
     * because getJSONArray throws and the outer catch leaves apps null. Otherwise it returns the
     * entries parsed before any failure.
     */
    public static List<RecommendAppInfo> getRecommendApps() {
        List<RecommendAppInfo> apps = null;
        JSONArray jsonArray = null;

        try {
            String json = FirebaseReporter.getInstance().getRemoteConfig().getString("json_recommend_apps_settings");
            if (TextUtils.isEmpty(json) || json == "") {
                return apps;
            }

            JSONObject jsonObject = new JSONObject(json);
            if (null == jsonObject) {
                return apps;
            }
            jsonArray = jsonObject.getJSONArray(recommendAppsKey);

            if (null == jsonArray) {
                return null;
            }
            // The list is created only once the array exists, so null means there is no usable
            // config and an empty list means no entry qualified.
            apps = new ArrayList<RecommendAppInfo>();
            // parse each app entry; parsing stops at the first malformed one
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    // getString throws for a missing key, so an entry without title, detail or
                    // icon_url ends the loop instead of being skipped.
                    if (TextUtils.isEmpty(item.getString(packageNameKey)) || TextUtils.isEmpty(item.getString(uriKey))) {
                        continue;
                    }

                    RecommendAppInfo app = new RecommendAppInfo();
                    app.packageName = item.getString(packageNameKey);
                    app.uri = item.getString(uriKey);
                    app.title = item.getString(titleKey);
                    app.detail = item.getString(RecommendAppHelper.detailKey);
                    app.iconUrl = item.getString(iconUrlKey);
                    apps.add(app);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        return apps;
    }

    /**
     * Never returns null: missing config gives an empty list. Each kept entry is copied into a new
     * object rather than returned as parsed.
     */
    public static List<RecommendAppInfo> getUninstalledRecommendApps(Context context, boolean loadUserInstalledApps) {
        List<RecommendAppInfo> notInstalledApps = new ArrayList<>();
        List<RecommendAppInfo> apps = getRecommendApps();

        if (apps != null && apps.size() > 0) {
            for (RecommendAppInfo app : apps) {
                if (TextUtils.equals(getOwnPackageName(context), app.packageName) || isAppInstalled(context, app.packageName, loadUserInstalledApps)) {
                    continue;
                }

                if (TextUtils.isEmpty(app.title) || app.title == "") {
                    continue;
                }

                RecommendAppInfo item = new RecommendAppInfo();
                item.packageName = app.packageName;
                item.uri = app.uri;
                item.title = app.title;
                item.detail = app.detail;
                item.iconUrl = app.iconUrl;
                notInstalledApps.add(item);
            }
        }

        return notInstalledApps;
    }

    /**
     * An empty package name counts as installed, so callers skip such entries. A package the
     * manager cannot find throws, and the catch reports it as not installed.
     */
    public static boolean isAppInstalled(Context context, String packagename, boolean loadUserInstalledApps) {
        boolean installed = true;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo pi = null;

        if (TextUtils.isEmpty(packagename)) {
            return installed;
        }

        try {
            pi = pm.getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (TextUtils.isEmpty(pi.packageName)) {
                installed = false;
            } else {
                // This early return skips the preference write below, so the remembered flag is
                // set only when loadUserInstalledApps is false.
                if (loadUserInstalledApps) {
                    return true;
                }

                try {
                    // The key replaces dots with underscores, e.g. "com.example.app" becomes
                    // "com_example_app"; getPushAppToRecommend builds the same key to read the
                    // flag.
                    String key = packagename.replaceAll("\\.", "_");
                    PrefUtils.put(context, key, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            installed = false;
            e.printStackTrace();
        }
        return installed;
    }

    /**
     * Parses the same way as getRecommendApps, but only package name, uri and icon_uri are read,
     * so a missing title or detail does not stop parsing.
     */
    public static List<RecommendAppInfo> getPushApps() {
        List<RecommendAppInfo> apps = null;
        JSONArray jsonArray = null;

        try {
            String json = FirebaseReporter.getInstance().getRemoteConfig().getString("json_recommend_apps_menu");
            if (TextUtils.isEmpty(json)) {
                return apps;
            }

            JSONObject jsonObject = new JSONObject(json);
            if (null == jsonObject) {
                return apps;
            }
            jsonArray = jsonObject.getJSONArray(pushAppsKey);

            if (null == jsonArray) {
                return null;
            }
            apps = new ArrayList<RecommendAppInfo>();
            // parse each app entry; parsing stops at the first malformed one
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    if (TextUtils.isEmpty(item.getString(packageNameKey)) || TextUtils.isEmpty(item.getString(uriKey))) {
                        continue;
                    }

                    RecommendAppInfo app = new RecommendAppInfo();
                    app.packageName = item.getString(packageNameKey);
                    app.uri = item.getString(uriKey);
                    app.iconUrl = item.getString(iconUriKey);
                    apps.add(app);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        return apps;
    }

    /**
     * Returns the first qualifying app in config order, or null. The stored flag persists, so an
     * app once seen installed stays excluded even after it is removed.
     */
    public static RecommendAppInfo getPushAppToRecommend(Context context, boolean loadUserInstalledApps) {
        List<RecommendAppInfo> apps = getPushApps();

        if (apps != null && apps.size() > 0) {
            for (RecommendAppInfo app : apps) {
                if (TextUtils.equals(getOwnPackageName(context), app.packageName)) {
                    continue;
                }
                String key = app.packageName.replaceAll("\\.", "_");
                if (isAppInstalled(context, app.packageName, loadUserInstalledApps) || (boolean) PrefUtils.get(context, key, false)) {
                    continue;
                }

                RecommendAppInfo item = new RecommendAppInfo();
                item.packageName = app.packageName;
                item.uri = app.uri;
                item.iconUrl = app.iconUrl;
                return item;
            }
        }

        return null;
    }
}
