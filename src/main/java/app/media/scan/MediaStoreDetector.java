/*
 * Watches the external MediaStore files table and hands recently modified rows to handleFile,
 * which routes images and movies to DirectoryObserver. start creates a thread with a Looper so the
 * observer's Handler is bound to it, registers there, and asks WholeSystemScanner and
 * DirectorySearcher to arm their timers. Each change notification queues a MediaQueryTask on the
 * shared executor. The task queries rows whose date_modified is at or after lastQueryTime and
 * passes each existing file to handleFile. DirectorySearcher.checkFile uses handleFile too.
 */
package app.media.scan;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.AppExecutors;

import app.log2.LogWorker;
import app.monitor.DirectoryObserver;

import app.source.MediaSource;

import java.io.File;

import cyvifen.media.BackgroundLocationHelper;
import cyvifen.media.MediaGate;

public abstract class MediaStoreDetector {

    /**
     * Null until registerObservers runs and again after unregisterObservers, so a later
     * registration builds a new observer.
     */
    private static ContentObserver observer;

    /**
     * Path and media-type columns, read back by name in MediaQueryTask.
     */
    static String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE};

    // Seconds, as stored in the MediaStore date_modified column
    public static long lastQueryTime = 0;

    /**
     * Null until registerObservers sets it to the external files URI.
     */
    public static Uri contentUri = null;

    /**
     * Must run on a thread with a prepared Looper, because new Handler() binds to the calling
     * thread's Looper, and onChange is delivered there. An existing observer is reused, but it is
     * registered again.
     */
    static void registerObservers() {

        try {

            if(observer == null)
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {

                    String logString = !MediaGate.enabled?"":SystemClock.elapsedRealtime() + " (onChange)";

                    super.onChange(selfChange);

                    try {
                        if (!(MediaGate.getImagesEnabled() || MediaGate.getMoviesEnabled()))
                            return;

                        // The query runs on the executor, not on the Looper thread, so
                        // notifications keep being delivered while a query runs.
                        AppExecutors.getExecutor().execute(new MediaQueryTask(MediaStoreDetector.getContentUri(), logString));
                    } catch (SecurityException e) {
                        BackgroundLocationHelper.onFailure(null, true, true);
                    } catch (Throwable e) {
                        LogWorker.debug("DetectUserPhotos", "on DetectUserPhotosByMediaStore, onChange  e=" + e);
                    }
                }
            };

            setContentUri(MediaStore.Files.getContentUri("external"));

            // true also delivers changes to any URI under the files table, not only the table URI
            // itself.
            MediaStoreDetector.getResolver().registerContentObserver(getContentUri(), true, observer);

        } catch (Throwable t) {
            LogWorker.debug("DetectUserPhotos", "RegisterContentObservers - Error: " + t);
        }
    }


    public static void start() {

        new Thread() {
            @Override
            public void run() {
                try {

                    // Prepared before registerObservers so the Handler can be created; loop then
                    // blocks, keeping this thread alive to receive callbacks.
                    Looper.prepare();

                    registerObservers();

                    Looper.loop();

                } catch (Throwable t) {
                    LogWorker.debug("DetectUserPhotos", "on DetectUserPhotosByMediaStore Start: got error " + t);
                }
            }
        }.start();

        // Both timers are requested on the caller's thread, whether or not registration later
        // succeeds.
        WholeSystemScanner.scheduleScan();
        DirectorySearcher.scheduleSearch();
    }

    public static void stop() {

        unregisterObservers();
        // scheduleScan cancels the scan timer only when both media kinds are disabled; otherwise
        // the timer keeps running, and the DirectorySearcher timer is not touched.
        WholeSystemScanner.scheduleScan();
    }

    static void unregisterObservers() {

        try {
            MediaStoreDetector.getResolver().unregisterContentObserver(observer);
        } catch (Throwable t) {
        }

        observer = null;
    }

    public static class MediaQueryTask implements Runnable {

        Uri uri;
        String logString;

        MediaQueryTask(Uri uri, String logString) {
            this.uri = uri;
            this.logString = logString;
        }

        public synchronized void run() {
            try {
                // lastQueryTime is in seconds and never moves back. Example: at now = 5000 s with
                // lastQueryTime 0, it becomes 4990 and only rows modified at 4990 s or later are
                // returned.
                lastQueryTime = Math.max(System.currentTimeMillis() / 1000 - 10, lastQueryTime);

                // Rows come newest first; the threshold is bound to the ? placeholder as a string.
                Cursor cursor = MediaStoreDetector.getResolver().query(uri, projection, MediaStore.Files.FileColumns.DATE_MODIFIED + ">=?",
                        new String[]{"" + lastQueryTime}, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

                try {
                    while (cursor != null && cursor.moveToNext()) {

                        String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                        File file = new File(fullPath);
                        // Rows for deleted files or for directories are skipped.
                        if (file.exists() && !file.isDirectory()) {
                            int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                            handleFile(mediaType, file, MediaSource.fromFile(file), logString);
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even when handleFile throws.
                    if (cursor != null) cursor.close();
                }

            } catch (SecurityException e) {
                LogWorker.debug("DetectUserPhotos", "run - Error: " + e);
            } catch (Throwable e) {
                LogWorker.debug("DetectUserPhotos", "on DealMedia, run  e=" + e);
            }
        }
    }


    public static Uri getContentUri(){
        return contentUri;
    }

    public static ContentResolver getResolver(){
        return CyviFenApplication.instance.getContentResolver();
    }

    /**
     * Images go to processImage without a MediaGate check here. Videos, and any file with a
     * non-null source, go to decideMovie only while movies are enabled; a MEDIA_TYPE_NONE row with
     * a null source is ignored.
     */
    public static void handleFile(int mediaType, File file, MediaSource source, String logString) {

        if(mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE){
            DirectoryObserver.processImage(file, logString);

        } else if((mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) || (source != null)){

            if(!MediaGate.getMoviesEnabled())return;

            DirectoryObserver.decideMovie(2, file, source);

        }
    }

    public static void setContentUri(Uri uri) {
        MediaStoreDetector.contentUri = uri;
    }
}
