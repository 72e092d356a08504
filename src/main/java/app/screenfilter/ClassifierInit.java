/*
 * Reads three settings into static fields that the classifiers read: the picture and video JSON
 * settings each supply a threshold, a model array and extra options, and the "label,level;..."
 * string becomes a label-to-level map. init() has to run before the fields and getters carry
 * settings; before that, enabled is false and the JSON holders are empty. An error inside init()
 * turns both sections off, but any field it already assigned keeps its new value.
 */
package app.screenfilter;

import android.text.TextUtils;

import app.log2.LogWorker;
import app.settings.AppSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device classifier settings for pictures and video frames, read from the settings
 * onDeviceFiltrationSettings (pictures), onDeviceVideoFiltrationSettings (video frames) and
 * onVideoFiltrationThreshold ("label,level;..." pairs). Both JSON settings have the form
 * {"enable":true,"threshold":2,"models":[...],"finalFilter":true,"blockDetails":{...},"blockingLabels":[...]},
 * "models" in the format ImageClassifier takes.
 */
public class ClassifierInit {
    /** Pictures: classifier threshold and model list. */
    public static int modelConfig;
    public static JSONArray modelOptions;
    /** Video frames: classifier threshold and model list. */
    public static int modelPath;
    public static JSONArray labelsPath;
    /** Video frame label (class index) -> frame level. */
    public static Map<Integer, Integer> classLevels = new HashMap<>();

    private static boolean enabled = false;
    private static boolean finalFilter = false;
    private static JSONObject blockDetails = new JSONObject();
    private static JSONArray blockingLabels = new JSONArray();

    public static synchronized void init() {
        boolean imagesOn = false;
        boolean videosOn = false;
        try {
            JSONObject images = parse(AppSettings.currentValue(AppSettings.onDeviceFiltrationSettings));
            // "enable" defaults to true, so a section without that key is on as long as it has
            // "models"; a missing "threshold" makes getInt throw, which ends init() through the
            // catch.
            if (images != null && images.optBoolean("enable", true) && images.has("models")) {
                modelConfig = images.getInt("threshold");
                modelOptions = images.getJSONArray("models");
                finalFilter = images.optBoolean("finalFilter", false);
                JSONObject details = images.optJSONObject("blockDetails");
                // The empty fallback keeps getBlockDetails() from ever returning null.
                blockDetails = details == null ? new JSONObject() : details;
                imagesOn = true;
            }
            JSONObject videos = parse(AppSettings.currentValue(AppSettings.onDeviceVideoFiltrationSettings));
            if (videos != null && videos.optBoolean("enable", true) && videos.has("models")) {
                modelPath = videos.getInt("threshold");
                labelsPath = videos.getJSONArray("models");
                JSONArray labels = videos.optJSONArray("blockingLabels");
                blockingLabels = labels == null ? new JSONArray() : labels;
                videosOn = true;
            }
            // The level map is rebuilt even when both sections are off; an exception earlier in
            // the try leaves the previous map in place.
            classLevels = parseLevels(AppSettings.currentValue(AppSettings.onVideoFiltrationThreshold));
        } catch (Exception e) {
            LogWorker.logImportant("ClassifierInit", "init got error: " + e);
            imagesOn = videosOn = false;
        }
        // For example, video models present but onDeviceFiltrationModelData empty gives videosOn
        // true and enabled false.
        enabled = (imagesOn || videosOn) && !TextUtils.isEmpty(AppSettings.currentValue(AppSettings.onDeviceFiltrationModelData));
        LogWorker.logNormal("ClassifierInit", "init - enabled: " + enabled + " (images: " + imagesOn + ", videos: " + videosOn + ")");
    }

    private static JSONObject parse(String value) throws Exception {
        // A null or empty setting yields null, so that section is simply off instead of failing
        // the parse.
        return TextUtils.isEmpty(value) ? null : new JSONObject(value);
    }

    private static Map<Integer, Integer> parseLevels(String value) {
        Map<Integer, Integer> levels = new HashMap<>();
        if (TextUtils.isEmpty(value)) {
            return levels;
        }
        // For example, "3,1;4,x;7" yields {3=1}: "4,x" fails parseInt and is logged, and "7" has
        // no comma and is dropped silently. A label given twice keeps its last level.
        for (String pair : value.split(";")) {
            String[] parts = pair.split(",");
            if (parts.length == 2) {
                try {
                    levels.put(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException e) {
                    LogWorker.debug("ClassifierInit", "parseLevels - skipped '" + pair + "'");
                }
            }
        }
        return levels;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Turns the on-device classifier off after a failure, until the next init(). */
    public static void disable() {
        LogWorker.logImportant("ClassifierInit", "disable called");
        enabled = false;
    }

    /** Whether the named classifier's verdict is final (blocks without asking the server). */
    public static boolean isFinalFilter(String classifierName) {
        return finalFilter;
    }

    public static JSONObject getBlockDetails() {
        return blockDetails;
    }

    public static boolean isBlockingLabel(int label) {
        for (int i = 0; i < blockingLabels.length(); i++) {
            // A non-numeric entry reads as Integer.MIN_VALUE, so it matches no ordinary label.
            if (blockingLabels.optInt(i, Integer.MIN_VALUE) == label) {
                return true;
            }
        }
        return false;
    }
}
