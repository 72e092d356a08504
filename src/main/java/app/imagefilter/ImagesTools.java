package app.imagefilter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.log2.LogWorker;
import app.settings.AppSettings;
import cyvifen.media.MediaCheckClient;
import cyvifen.media.MediaGate;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Picture filtering helpers: which files are pictures, the upload of a picture to the server's
 * check_img and the hiding of a picture that is to be blocked.
 */
public class ImagesTools {
    private static final String[] IMAGE_SUFFIXES = {".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp", ".heic", ".heif"};
    private static String[] excludedPaths = new String[0];

    public static boolean isFeatureEnabled() {
        return "1".equals(AppSettings.currentValue(AppSettings.detectUserPhotosEnable));
    }

    /** Reads DetectUserPhotosExcludePath (';' separated path prefixes that are never checked). */
    public static void loadExcludedPaths() {
        String value = AppSettings.currentValue(AppSettings.detectUserPhotosExcludePath);
        ArrayList<String> paths = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            for (String path : value.split(";")) {
                if (!path.trim().isEmpty()) {
                    paths.add(path.trim());
                }
            }
        }
        excludedPaths = paths.toArray(new String[0]);
    }

    public static boolean isExcludedPath(String path) {
        for (String prefix : excludedPaths) {
            if (path != null && path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasKnownSuffix(File file) {
        if (file == null) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : IMAGE_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** The md5 of the path, with the path's suffix when withSuffix is set (the upload file name). */
    public static String getMd5Name(String path, boolean withSuffix) {
        String name = Utils.md5String(path == null ? "" : path);
        if (withSuffix && path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf(File.separatorChar)) {
                name += path.substring(dot);
            }
        }
        return name;
    }

    /**
     * The app a media file belongs to, from its folder: Android/data|media/<package>/, or the
     * WhatsApp and Telegram folders; else the foreground app when useForeground is set.
     */
    public static String guessPackageByPath(String path, boolean useForeground) {
        if (path != null) {
            String[] markers = {"/Android/data/", "/Android/media/"};
            for (String marker : markers) {
                int index = path.indexOf(marker);
                if (index >= 0) {
                    String rest = path.substring(index + marker.length());
                    int end = rest.indexOf('/');
                    return end > 0 ? rest.substring(0, end) : rest;
                }
            }
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.contains("/whatsapp/")) {
                return "com.whatsapp";
            }
            if (lower.contains("/telegram/")) {
                return "org.telegram.messenger";
            }
        }
        if (useForeground && AppsDetector.previousApp != null) {
            return AppsDetector.previousApp.packageName;
        }
        return null;
    }

    /** Drops pending pictures whose file is gone. */
    public static void refreshDatabase() {
        try {
            ArrayList<Long> gone = new ArrayList<>();
            for (Object value : PictureIdStore.getPictures().values()) {
                PictureIdStore.PictureEntry entry = (PictureIdStore.PictureEntry) value;
                if (entry.getPath() == null || !new File(entry.getPath()).exists()) {
                    gone.add(entry.getPictureId());
                }
            }
            for (Long id : gone) {
                PictureIdStore.removePicture(id);
            }
        } catch (Throwable e) {
            LogWorker.debug("ImagesTools", "refreshDatabase got error " + e);
        }
    }

    /** Sends the pending pictures again, off the caller's thread. */
    public static void loopUnsentPictures() {
        if (!MediaGate.getImagesEnabled()) {
            return;
        }
        new Thread(() -> {
            ArrayList<PictureIdStore.PictureEntry> entries = new ArrayList<>();
            for (Object value : PictureIdStore.getPictures().values()) {
                entries.add((PictureIdStore.PictureEntry) value);
            }
            for (PictureIdStore.PictureEntry entry : entries) {
                File file = entry.getPath() == null ? null : new File(entry.getPath());
                PictureProcessor.compressAndUpload(file, entry, String.valueOf(System.currentTimeMillis()));
            }
        }, "unsent_pictures").start();
    }

    /** Hides a picture to be blocked: its bytes move, xored, to the analysis folder and its gallery entry goes. */
    public static void onImageShouldBlocking(PictureData pictureData, String path, JSONObject details, HashMap mediaData) {
        try {
            File source = new File(path);
            File target = PictureProcessor.getPictureFile(pictureData.pictureId);
            int result = PictureProcessor.PictureEncryption.encryptFile(source, target, pictureData.pictureId, false);
            if (result > 0) {
                source.delete();
            }
            PictureIdStore.removePicture(pictureData.pictureId);
            LogWorker.logImportant("ImagesTools", "onImageShouldBlocking - " + pictureData + ", result: " + result
                    + ", details: " + details + (mediaData == null ? "" : ", media: " + mediaData));
        } catch (Throwable e) {
            LogWorker.logImportant("ImagesTools", "onImageShouldBlocking got error " + e);
        }
    }

    /** Uploads the compressed picture to check_img; true when the request was queued. */
    public static Boolean checkImage(PictureData pictureData, byte[] bytes, String path, HashMap mediaData) {
        ArrayList<Utils.KeyValue> fields = new ArrayList<>();
        fields.add(new Utils.KeyValue("image_id", String.valueOf(pictureData.pictureId)));
        fields.add(new Utils.KeyValue("package_in_front", pictureData.label == null ? "" : pictureData.label));
        return MediaCheckClient.sendImageToServer("check_img", path, fields, bytes,
                new UploadCallback(pictureData, path, mediaData), true);
    }

    /** The user asks to release a hidden picture: its thumbnail goes to release_img_ask. */
    public static void parsePluginAnswer(long pictureId) {
        try {
            Bitmap thumbnail = PictureProcessor.getThumbnail(pictureId);
            byte[] bytes = thumbnail == null ? null : PictureProcessor.compressBitmap(thumbnail);
            ArrayList<Utils.KeyValue> fields = new ArrayList<>();
            fields.add(new Utils.KeyValue("image_id", String.valueOf(pictureId)));
            File file = PictureProcessor.getPictureFile(pictureId);
            MediaCheckClient.sendImageToServer("release_img_ask", file == null ? String.valueOf(pictureId) : file.getAbsolutePath(),
                    fields, bytes, new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            LogWorker.logNormal("ImagesTools", "release_img_ask(" + pictureId + ") answered " + response.code());
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            LogWorker.logNormal("ImagesTools", "release_img_ask(" + pictureId + ") failed: " + t);
                        }
                    }, true);
        } catch (Throwable e) {
            LogWorker.logNormal("ImagesTools", "parsePluginAnswer got error " + e);
        }
    }

    public static boolean removeFile(long pictureId) {
        return PictureProcessor.removeFile(pictureId);
    }

    /** Deletes hidden pictures older than the given number of days. */
    public static void removeOldImages(double days) {
        try {
            File[] files = PictureProcessor.getPicturesDir().listFiles();
            if (files == null) {
                return;
            }
            long limit = System.currentTimeMillis() - (long) (days * 24 * 3600 * 1000);
            for (File file : files) {
                if (file.isFile() && file.lastModified() < limit) {
                    file.delete();
                }
            }
        } catch (Throwable e) {
            LogWorker.debug("ImagesTools", "removeOldImages got error " + e);
        }
    }

    /** The server's answer to a check_img upload. */
    public static class UploadCallback implements Callback<ResponseBody> {
        public long serverSendTime;
        private final PictureData pictureData;
        private final String path;
        private final HashMap mediaData;

        public UploadCallback(PictureData pictureData, String path, HashMap mediaData) {
            this.pictureData = pictureData;
            this.path = path;
            this.mediaData = mediaData;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                ResponseBody body = response.body();
                if (body == null) {
                    PictureIdStore.countTrial(pictureData.pictureId);
                    return;
                }
                JSONObject json = new JSONObject(body.string());
                if (json.getInt("status") != 1) {
                    PictureIdStore.countTrial(pictureData.pictureId);
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                if (mediaData != null) {
                    mediaData.put("time_server_send", String.valueOf(serverSendTime));
                    mediaData.put("time_server_response", String.valueOf(android.os.SystemClock.elapsedRealtime()));
                    mediaData.put("filtered_by", "server");
                }
                if (data.optBoolean("to_block", false)) {
                    onImageShouldBlocking(pictureData, path, data, mediaData);
                } else {
                    PictureIdStore.removePicture(pictureData.pictureId);
                }
            } catch (Throwable e) {
                LogWorker.debug("ImagesTools", "UploadCallback onResponse got error " + e);
                PictureIdStore.countTrial(pictureData.pictureId);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            LogWorker.debug("ImagesTools", "UploadCallback onFailure " + t);
            PictureIdStore.countTrial(pictureData.pictureId);
        }
    }
}
