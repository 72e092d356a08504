package app.media;

import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

import app.log2.LogWorker;
import app.settings.AppSettings;

/**
 * Which files are movies for the video filter, and the movie filter's settings
 * (DetectUserMoviesEnable, DetectUserMoviesParams "minSeconds,maxAgeSeconds").
 */
public class MediaFileFilter {
    private static final String[] VIDEO_SUFFIXES = {".mp4", ".3gp", ".3gpp", ".mkv", ".webm", ".mov", ".avi", ".m4v", ".ts", ".mpg", ".mpeg", ".wmv", ".flv"};

    public static boolean isEnabled() {
        return "1".equals(AppSettings.currentValue(AppSettings.detectUserMoviesEnable));
    }

    public static boolean isMediaFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : VIDEO_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static class Limits {
        private static Limits instance;
        public long minSeconds = 5;
        public long maxAgeSeconds = 60;

        private Limits() {
            String params = AppSettings.currentValue(AppSettings.detectUserMoviesParams);
            if (!TextUtils.isEmpty(params)) {
                String[] parts = params.split(",");
                try {
                    if (parts.length > 0) {
                        minSeconds = Long.parseLong(parts[0].trim());
                    }
                    if (parts.length > 1) {
                        maxAgeSeconds = Long.parseLong(parts[1].trim());
                    }
                } catch (NumberFormatException e) {
                    LogWorker.debug("MediaFileFilter", "bad DetectUserMoviesParams '" + params + "'");
                }
            }
        }

        public static synchronized Limits getInstance() {
            if (instance == null) {
                instance = new Limits();
            }
            return instance;
        }
    }
}
