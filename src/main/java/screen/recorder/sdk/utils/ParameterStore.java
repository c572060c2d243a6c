/*
 * Turns the five ParameterSettingValues fields into one JSON string in a private preferences file,
 * and reads them back. getInstance is the entry point that does the one-time load into the shared
 * settings object. Code that reads settings before the first getInstance call sees the built-in
 * defaults, unless something else has set them.
 */
package screen.recorder.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps ParameterSettingValues as JSON in shared preferences under a key. The first getInstance loads the values saved
 * under "paramter" into the shared ParameterSettingValues, so they survive restarts.
 */
public class ParameterStore {
    private static final String PREFS = "sdk_parameter_settings";
    private static ParameterStore instance;

    /**
     * The load runs only when the store is first created. Later calls, even with another context,
     * return the same store without reloading.
     */
    public static synchronized ParameterStore getInstance(Context context) {
        if (instance == null) {
            instance = new ParameterStore();
            instance.load(context, ParameterSettingValues.getInstance(), "paramter");
        }
        return instance;
    }

    public void save(Context context, ParameterSettingValues values, String key) {
        JSONObject json = new JSONObject();
        try {
            json.put("captureRatio", values.getCaptureRatio());
            json.put("outputRatio", values.getOutputRatio());
            json.put("bitrate", values.getBitrate());
            json.put("blurBackground", values.isBlurBackground());
            json.put("encoderSupport", values.isEncoderSupport());
        } catch (JSONException e) {
            // JSONObject.put throws only for a non-finite double, such as a NaN bitrate. In that
            // case nothing is written and any earlier save stays as it was.
            return;
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a load straight after a save sees the new string.
        prefs(context).edit().putString(key, json.toString()).apply();
    }

    /** Fills values from what was saved under key; returns false (values untouched) when nothing was. */
    public boolean load(Context context, ParameterSettingValues values, String key) {
        String saved = prefs(context).getString(key, null);
        if (saved == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // Fields are set one at a time. If a later key is missing or has the wrong type, the
            // earlier fields are already overwritten even though the method returns false.
            values.setCaptureRatio(json.getInt("captureRatio"));
            values.setOutputRatio(json.getInt("outputRatio"));
            values.setBitrate(json.getDouble("bitrate"));
            values.setBlurBackground(json.getBoolean("blurBackground"));
            values.setEncoderSupport(json.getBoolean("encoderSupport"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context opens the same file whichever context the caller
        // passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
