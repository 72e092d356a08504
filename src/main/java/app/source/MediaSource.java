package app.source;

import android.os.SystemClock;

import java.io.File;
import java.util.Locale;

import app.movie.Movie;

/**
 * Where a movie file comes from when it is still being written by the app that streams it
 * (Telegram keeps a partly downloaded movie as "<name>.temp" until it is complete).
 */
public abstract class MediaSource {
    private static final String TEMP_SUFFIX = ".temp";
    protected final File file;
    protected Movie movie;

    protected MediaSource(File file) {
        this.file = file;
    }

    /** A StreamSource for a streamed movie file (or its temp file), else null. */
    public static MediaSource fromFile(File file) {
        if (file == null || !isSourcePath(file.getAbsolutePath())) {
            return null;
        }
        String path = file.getAbsolutePath();
        File finalFile = path.endsWith(TEMP_SUFFIX) ? new File(path.substring(0, path.length() - TEMP_SUFFIX.length())) : file;
        return new StreamSource(finalFile);
    }

    public static boolean isSourcePath(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.contains("/telegram/") && (lower.endsWith(TEMP_SUFFIX) || lower.contains("/telegram video/"));
    }

    public void attach(Movie movie) {
        this.movie = movie;
    }

    public Movie getMovie() {
        return movie;
    }

    public File getFile() {
        return file;
    }

    public static class StreamSource extends MediaSource {
        private final File tempFile;

        StreamSource(File file) {
            super(file);
            this.tempFile = new File(file.getAbsolutePath() + TEMP_SUFFIX);
        }

        public File getTempFile() {
            return tempFile;
        }

        /** Bytes available so far: the temp file while it is written, else the complete file; null when neither exists. */
        public Long getLength() {
            if (tempFile.exists()) {
                return tempFile.length();
            }
            if (file.exists()) {
                return file.length();
            }
            return null;
        }

        /** Polls every 200 ms until minBytes are available or maxWaitMs passed; true when enough data is there. */
        public boolean waitForData(int maxWaitMs, long minBytes) {
            long start = SystemClock.elapsedRealtime();
            while (true) {
                Long length = getLength();
                if (length != null && length >= minBytes) {
                    return true;
                }
                if (SystemClock.elapsedRealtime() - start >= maxWaitMs) {
                    return false;
                }
                SystemClock.sleep(200L);
            }
        }
    }
}
