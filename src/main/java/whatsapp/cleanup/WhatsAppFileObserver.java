/*
 * Watches one WhatsApp media directory under external storage and deletes entries that appear in
 * it. The constructor resolves the path, sweeps the existing entries through deleteWithChildren,
 * and starts watching. Any failure there is logged, and the observer is stopped. onEvent ignores
 * delete, close, access and modify events. If the watched directory itself is removed or moved, it
 * recreates the directory and stops. Any other event deletes the named entry, unless that entry
 * was skipped earlier or is a video shorter than the configured minimum. It can also send WhatsApp
 * back to the home screen first. stopWatch deregisters the observer from WhatsAppCleaner and sets
 * its interval.
 */
package whatsapp.cleanup;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;

import accessibility.AccessibilityApi;
import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class WhatsAppFileObserver extends FileObserver {
    String path;
    /**
     * Holds names that were kept because they were too short. They are never reconsidered while
     * this observer lives.
     */
    private final Set skipped;
    File directory;
    String folderName;
    /**
     * The field is static, so each constructor overwrites it, and all instances log under the tag
     * of the one built last.
     */
    public static String logTag = "WhatsAppObserver";

    @Override
    public void onEvent(int event, String path) {
        try {
            // This is read on every event. A non-numeric setting throws NumberFormatException,
            // which the outer catch logs, so that event is not handled.
            int detectionDelaySeconds = Integer.parseInt(SettingsUpdater.getSettings().getValue(AppSettings.whatsappVideosMinDurationToBlock));
            // Masking with 0xFFF removes high flag bits such as the is-directory bit. For example,
            // creating a subfolder reports CREATE plus that bit, and the mask reduces it to plain
            // CREATE so the cases match.
            switch (event & 0xFFF) {
                case FileObserver.DELETE:
                case FileObserver.CLOSE_NOWRITE:
                case FileObserver.CLOSE_WRITE:
                case FileObserver.ACCESS:
                case FileObserver.MODIFY:
                    // ignore these events
                    return;
                case FileObserver.DELETE_SELF:
                case FileObserver.MOVE_SELF:
                    // the watched directory itself is gone: recreate it and stop this observer
                    directory.mkdirs();
                    stopWatch();
                    break;
                default: {
                    // Null names, already skipped names and the "Sent" and "Private" subfolders
                    // are left alone.
                    if (path != null && !skipped.contains(path) && !path.equals("Sent") && !path.equals("Private")) {
                        boolean killForVideos = this.folderName.equals("Videos") && SettingsUpdater.isFlagSet(AppSettings.whatsappVideosKillApp);
                        boolean killForImages = this.folderName.equals("Images") && SettingsUpdater.isFlagSet(AppSettings.whatsappImagesKillApp);
                        boolean needToCheckDuration = true;
                        // The directory type comes from the resolved path text, not from
                        // folderName. A path containing "Video" counts as a video directory.
                        boolean isVideoDir = directory.getPath().contains("Video");
                        boolean isImageDir = directory.getPath().contains("Images");
                        long durationSec = 0;
                        // Duration is measured only in video directories, and only when the
                        // minimum is positive. If the file is already gone, nothing happens.
                        if (isVideoDir && detectionDelaySeconds > 0) {
                            File file = new File(directory , path);
                            if (!file.exists()) return;
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                            mediaMetadataRetriever.setDataSource(String.valueOf(Uri.parse(file.getPath())));
                            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // Whole seconds, truncated: 45500 ms gives 45, and with a minimum of
                            // 45 the check 45 > 45 fails, so the file is skipped. A missing
                            // duration makes parseLong throw, which the outer catch logs.
                            durationSec = Long.parseLong(duration) / 1000;
                            LogWorker.debug("WhatsAppObserver", "onEvent - duration of movie: " + durationSec);
                            needToCheckDuration = false;
                            mediaMetadataRetriever.release();
                        }

                        // needToCheckDuration stays true unless a duration was measured. So
                        // outside video directories, or with a minimum of zero or less, every
                        // entry is deleted.
                        if ((needToCheckDuration || durationSec > detectionDelaySeconds)) {
                            if ((killForVideos && isVideoDir || killForImages && isImageDir)) {
                                // The kill flag for videos applies only in a video directory, and
                                // the one for images only in an image directory.
                                AccessibilityApi.goBackAndHome("com.whatsapp", true);
                            }
                            LogWorker.debug(logTag, "whatsapp " + this.folderName + " deleting file " + path);
                            deleteWithChildren(new File(directory, path));
                        } else
                            skipped.add(path);
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            LogWorker.logException2(logTag, "WhatsAppObserver " + this.folderName + " onEvent " , e, 0);
        }
    }

    WhatsAppFileObserver(String folderName, String path ) {
        // FileObserver needs the path at construction, so resolvePath runs here and again below.
        super(resolvePath(path));
        skipped = new HashSet();
        try {
            this.path = resolvePath(path);
            directory = new File(this.path);
            this.folderName = folderName;
            logTag = WhatsAppFileObserver.class.getSimpleName() + " " + this.folderName;
            // An empty path means resolvePath failed. The throw below sends control to the catch,
            // which logs and stops this observer.
            if (this.path.length() > 0 && directory.exists() && directory.isDirectory()) {
                 scanExisting();
                 startWatch();
            }
            else {
                throw new Exception("no file to watch on WhatsAppObserver ");
            }
        } catch (Exception e) {
            LogWorker.logException2(logTag, "WhatsAppObserver constructor " + this.folderName, e, 0);
             stopWatch();
        }
    }

    // deletes the file only when it was modified within the last 5 minutes relative to currTime
    private synchronized void deleteIfRecent(File file, long currTime) {
        try {
            // Deletes when currTime minus lastModified is at most 300000 ms. deleteWithChildren
            // passes SystemClock.elapsedRealtime() as currTime.
            if (file.exists() && currTime - file.lastModified() <= 5 * 60 * 1000) {
                file.delete();
            }
        }
        catch (Exception e) {
        }
    }

    public static String resolvePath(String path) {

        try {
            // The setting is appended to the storage root as text, so it must begin with a
            // separator. For example, "/WhatsApp/Media/WhatsApp Video" becomes a path under the
            // storage root. getCanonicalPath resolves ".." and links.
            return new File(Environment.getExternalStorageDirectory() + path).getCanonicalPath();
        } catch (IOException e) {
            // An empty string signals failure, and the constructor checks for it.
            return "";
        }
    }

    // deletes the direct children of a directory, then the entry itself
    private synchronized void deleteWithChildren(File fileOrDirectory) {
        try {
            long now = SystemClock.elapsedRealtime();
            // Only direct children are visited. A subdirectory that still holds entries cannot be
            // removed by File.delete.
            if (fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                if (children != null) {
                    for (String child : children) {
                        deleteIfRecent(new File(fileOrDirectory, child), now);
                    }
                }
            }
            deleteIfRecent(fileOrDirectory, now);
        }
        catch (Exception e) {

        }
    }

    private void scanExisting() {
        try {
            // If list() returns null, the resulting NullPointerException is caught, and nothing is
            // swept.
            for (String child : directory.list()) {
                File f = new File(directory, child);
                deleteWithChildren(f);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Start watching for changes
     */
    public synchronized void startWatch() throws Exception {
        LogWorker.debug(logTag, this.folderName + " starting observer on " + path);
        // Watching starts only if the directory exists. Otherwise the exception reaches the
        // caller, which in WhatsAppCleaner.startObserver swallows it.
        if (!directory.exists())
            throw new Exception ("cannot start watching because dir " + path + " not exist");

        startWatching();
    }

    public synchronized void stopWatch() {
        try {
            stopWatching();
            // Removes the map entry keyed by this observer's folder name, so a later startCleanup
            // builds a new observer.
            WhatsAppCleaner.removeObserver(this.folderName);
            LogWorker.debug(logTag, "WhatsAppObserver stopped " + this.folderName);
            final WhatsAppFileObserver observer = WhatsAppFileObserver.this;
            new Thread() {
                public void run() {
                    try {
                        // finalize runs on a separate thread. Any Throwable it raises is rethrown
                        // unchecked through sneakyThrow and ends only that thread.
                        observer.finalize();
                    } catch (Throwable throwable) {
                        throw sneakyThrow(throwable);
                    }
                }
            }.start();
            // While the feature is still enabled, the throttle switches to one second, so
            // shouldClean soon returns true again. Otherwise it goes back to five minutes.
            if (WhatsAppCleaner.isEnabled())  // Clean FASTER
                WhatsAppCleaner.setFastInterval();
            else
                WhatsAppCleaner.setSlowInterval();
        }
        catch (Exception e) { }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (T) throwable;
    }
}
