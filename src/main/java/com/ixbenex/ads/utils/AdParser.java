/*
 * Turns JSON strings into the config objects. Every parser returns null for an empty string or
 * text that is not a JSON object, and prints and swallows a JSONException, returning whatever it
 * had built before the failure. The list parsers read the "entities" array and hand each element,
 * serialized back to a string, to the matching single-object parser. Absent keys leave the field
 * defaults of the config classes in place.
 */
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

public class AdParser {

    /**
     * Returns null unless the object has "id", even when "entities" is present; entities stays
     * null when that key is absent.
     */
    public static ChannelAdPolicyData parseAdPolicyData(String json) {
        ChannelAdPolicyData adPolicyData = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has("id")) {
                    adPolicyData = new ChannelAdPolicyData();

                    adPolicyData.id = jsonObject.getString("id");

                    // If an element of "entities" is not an object, the loop exits through the
                    // catch before entities is assigned, so the result keeps its id with entities
                    // null.
                    if (jsonObject.has("entities")) {

                        List<ChannelConfig> entities = new ArrayList<>();

                        JSONArray jsonArray = jsonObject.getJSONArray("entities");

                        for (int i=0; i < jsonArray.length(); i ++) {

                            // parseChannelConfig handles its own errors, so a bad switch such as
                            // "gp":"x" leaves a partly filled config in the list instead of
                            // stopping the loop.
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
     * Returns null without "entities". Elements lacking "id" come back as null and are added as
     * is, so the list can hold nulls; because the list exists before the loop, a failure partway
     * returns the entries parsed so far.
     */
    public static List<ChannelAdPolicyData> parseAdPolicyList(String json) {

        List<ChannelAdPolicyData> adPolicyList = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has("entities")) {

                    adPolicyList = new ArrayList<>();

                    JSONArray jsonArray = jsonObject.getJSONArray("entities");

                    for (int i=0; i < jsonArray.length(); i ++) {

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
     * The key comes from the first of "key", "demand" and "id" that is present, e.g.
     * {"demand":"a","id":"b"} gives "a". Absent switches stay false.
     */
    public static ChannelConfig parseChannelConfig(String json) {
        ChannelConfig channelConfig = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                // Created before any field is read, so a later failure returns the fields read so
                // far, in the order key, gp, ad, thr, app.
                channelConfig = new ChannelConfig();

                if (jsonObject.has("key")) {
                    channelConfig.key = jsonObject.getString("key");
                } else if (jsonObject.has("demand")) {
                    channelConfig.key = jsonObject.getString("demand");
                } else if (jsonObject.has("id")) {
                    channelConfig.key = jsonObject.getString("id");
                }

                if (jsonObject.has("gp")) {
                    channelConfig.gp = jsonObject.getBoolean("gp");
                }
                if (jsonObject.has("ad")) {
                    channelConfig.ad = jsonObject.getBoolean("ad");
                }
                if (jsonObject.has("thr")) {
                    channelConfig.thr = jsonObject.getBoolean("thr");
                }
                if (jsonObject.has("app")) {
                    channelConfig.app = jsonObject.getBoolean("app");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return channelConfig;
    }

    /**
     * Only "key" names the key here; absent channel values keep their default of 120.
     */
    public static ChannelTimeConfig parseChannelTimeConfig(String json) {
        ChannelTimeConfig timeConfig = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                timeConfig = new ChannelTimeConfig();

                if (jsonObject.has("key")) {
                    timeConfig.key = jsonObject.getString("key");
                }

                if (jsonObject.has("gp")) {
                    timeConfig.gp = jsonObject.getInt("gp");
                }
                if (jsonObject.has("ad")) {
                    timeConfig.ad = jsonObject.getInt("ad");
                }
                if (jsonObject.has("thr")) {
                    timeConfig.thr = jsonObject.getInt("thr");
                }
                if (jsonObject.has("app")) {
                    timeConfig.app = jsonObject.getInt("app");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return timeConfig;
    }

    /**
     * Absent switches keep their default of true, so a part stays clickable unless the JSON turns
     * it off.
     */
    public static NativeClickConfig parseNativeClickConfig(String json) {
        NativeClickConfig clickConfig = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                clickConfig = new NativeClickConfig();

                if (jsonObject.has("id")) {
                    clickConfig.id = jsonObject.getString("id");
                }

                if (jsonObject.has("title_enable")) {
                    clickConfig.title_enable = jsonObject.getBoolean("title_enable");
                }
                if (jsonObject.has("description_enable")) {
                    clickConfig.description_enable = jsonObject.getBoolean("description_enable");
                }
                if (jsonObject.has("icon_image_enable")) {
                    clickConfig.icon_image_enable = jsonObject.getBoolean("icon_image_enable");
                }
                if (jsonObject.has("main_image_enable")) {
                    clickConfig.main_image_enable = jsonObject.getBoolean("main_image_enable");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return clickConfig;
    }

    /**
     * Null results are skipped; as in parseAdPolicyList, a failure partway returns the configs
     * gathered so far.
     */
    public static List<NativeClickConfig> parseNativeClickConfigList(String json) {

        List<NativeClickConfig> clickConfigList = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);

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
