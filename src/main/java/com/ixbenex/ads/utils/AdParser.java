package com.ixbenex.ads.utils;

import android.text.TextUtils;

import com.ixbenex.ads.config.ChannelAdPolicyData;
import com.ixbenex.ads.config.ChannelConfig;
import com.ixbenex.ads.config.ChannelTimeConfig;
import com.ixbenex.ads.config.NativeClickConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds config objects from JSON text. Each parser returns null for null or empty text. It logs
 * rather than throws on malformed JSON.
 */
public class AdParser {

    /**
     * Returns null unless the object has "id". entities stays null when that key is absent. A JSON
     * error partway returns the partly filled object, for example with id set and entities null.
     */
    public static ChannelAdPolicyData parseAdPolicyData(String string) {
        ChannelAdPolicyData adPolicyData = null;

        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);

                if (jsonObject.has("id")) {
                    adPolicyData = new ChannelAdPolicyData();

                    adPolicyData.id = jsonObject.getString("id");

                    if (jsonObject.has("entities")) {

                        List<ChannelConfig> entities = new ArrayList<>();

                        JSONArray jsonArray = jsonObject.getJSONArray("entities");

                        for (int i=0; i < jsonArray.length(); i ++) {

                            // A JSON object's text is never empty, so parseChannelConfig does not
                            // return null here.
                            ChannelConfig config = parseChannelConfig(jsonArray.getJSONObject(i).toString());

                            entities.add(config);
                        }
                        adPolicyData.entities = entities;
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return adPolicyData;
    }

    /**
     * Returns null when the top level lacks "entities". On a JSON error, the entries parsed so far
     * are returned.
     */
    public static List<ChannelAdPolicyData> parseAdPolicyList(String string) {

        List<ChannelAdPolicyData> adPolicyList = null;

        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);

                if (jsonObject.has("entities")) {

                    adPolicyList = new ArrayList<>();

                    JSONArray jsonArray = jsonObject.getJSONArray("entities");

                    for (int i=0; i < jsonArray.length(); i ++) {

                        // Entries without "id" come back null and are still added, so readers of
                        // this list must allow null items.
                        ChannelAdPolicyData policyData =
                                parseAdPolicyData(jsonArray.getJSONObject(i).toString());

                        adPolicyList.add(policyData);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return adPolicyList;
    }


    /**
     * The key comes from the first present of "key", "demand" or "id". Absent flags keep false. A
     * JSON error on a later field returns the object with earlier fields already set.
     */
    public static ChannelConfig parseChannelConfig(String string) {
        ChannelConfig channelConfig = null;

        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);

                channelConfig = new ChannelConfig();

                if (jsonObject.has("key")) {
                    String key = jsonObject.getString("key");
                    channelConfig.key = key;
                } else if (jsonObject.has("demand")) {
                    String demand = jsonObject.getString("demand");
                    channelConfig.key = demand;
                } else if (jsonObject.has("id")) {
                    String id = jsonObject.getString("id");
                    channelConfig.key = id;
                }

                if (jsonObject.has("gp")) {
                    boolean gp = jsonObject.getBoolean("gp");
                    channelConfig.gp = gp;
                }
                if (jsonObject.has("ad")) {
                    boolean ad = jsonObject.getBoolean("ad");
                    channelConfig.ad = ad;
                }
                if (jsonObject.has("thr")) {
                    boolean thr = jsonObject.getBoolean("thr");
                    channelConfig.thr = thr;
                }
                if (jsonObject.has("app")) {
                    boolean app = jsonObject.getBoolean("app");
                    channelConfig.app = app;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return channelConfig;
    }

    /**
     * Only "key" supplies the key here, unlike parseChannelConfig. Absent values keep 120.
     */
    public static ChannelTimeConfig parseChannelTimeConfig(String string) {
        ChannelTimeConfig channelConfig = null;

        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);

                channelConfig = new ChannelTimeConfig();

                if (jsonObject.has("key")) {
                    String key = jsonObject.getString("key");
                    channelConfig.key = key;
                }

                if (jsonObject.has("gp")) {
                    int gp = jsonObject.getInt("gp");
                    channelConfig.gp = gp;
                }
                if (jsonObject.has("ad")) {
                    int ad = jsonObject.getInt("ad");
                    channelConfig.ad = ad;
                }
                if (jsonObject.has("thr")) {
                    int thr = jsonObject.getInt("thr");
                    channelConfig.thr = thr;
                }
                if (jsonObject.has("app")) {
                    int app = jsonObject.getInt("app");
                    channelConfig.app = app;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return channelConfig;
    }

    /**
     * Switches absent from the JSON stay true. A JSON error keeps the fields read before it.
     */
    public static NativeClickConfig parseNativeClickConfig(String string) {
        NativeClickConfig clickConfig = null;

        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);

                clickConfig = new NativeClickConfig();

                if (jsonObject.has("id")) {
                    String id = jsonObject.getString("id");
                    clickConfig.id = id;
                }

                if (jsonObject.has("title_enable")) {
                    boolean title_enable = jsonObject.getBoolean("title_enable");
                    clickConfig.title_enable = title_enable;
                }
                if (jsonObject.has("description_enable")) {
                    boolean description_enable = jsonObject.getBoolean("description_enable");
                    clickConfig.description_enable = description_enable;
                }
                if (jsonObject.has("icon_image_enable")) {
                    boolean icon_image_enable = jsonObject.getBoolean("icon_image_enable");
                    clickConfig.icon_image_enable = icon_image_enable;
                }
                if (jsonObject.has("main_image_enable")) {
                    boolean main_image_enable = jsonObject.getBoolean("main_image_enable");
                    clickConfig.main_image_enable = main_image_enable;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return clickConfig;
    }

    /**
     * Null entries are skipped here, unlike parseAdPolicyList. Returns null when "entities" is
     * absent.
     */
    public static List<NativeClickConfig> parseNativeClickConfigList(String string) {

        List<NativeClickConfig> clickConfigList = null;

        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);

                if (jsonObject.has("entities")) {

                    clickConfigList = new ArrayList<>();

                    JSONArray jsonArray = jsonObject.getJSONArray("entities");

                    for (int i=0; i < jsonArray.length(); i ++) {

                        NativeClickConfig clickConfig =
                                parseNativeClickConfig(jsonArray.getJSONObject(i).toString());

                        if (clickConfig != null)  clickConfigList.add(clickConfig);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return clickConfigList;
    }
}
