/*
 * Builds and persists the directory map that DirectorySearcher lists. A recursive walk of external
 * storage records each directory holding at least one recently modified media file, keyed by
 * absolute path, with the walk time in milliseconds. The static initialiser loads the map from a
 * private file and falls back to an empty map. Each scan clears it, refills it, prunes old entries
 * and saves it. scheduleScan keeps one repeating timer while images or movies are enabled and
 * cancels it when both are off.
 */
package app.media.scan;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import app.media.MediaFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import cyvifen.media.BackgroundLocationHelper;
import cyvifen.media.MediaGate;

public abstract class WholeSystemScanner {

    /**
     * Non-null exactly while a repeating scan timer exists; scheduleScan creates one only when
     * this is null.
     */
    private static Timer scanTimer;

    /**
     * Private app file holding the map in Java serialization form.
     */
    public static String dirsFileName = "FileForSavingDirsForMediaScan";

    /**
     * Raw map from a directory path String to a Long millisecond timestamp; loadDirectories
     * replaces it wholesale.
     */
    public static HashMap searchDirectories;


    /**
     * The same two kinds checkFile recognises: media files per MediaFileFilter, or a known image
     * suffix.
     */
    static boolean isMediaFile(File file){
        return MediaFileFilter.isMediaFile(file) || ImagesTools.hasKnownSuffix(file);
    }

    static {
        // Runs on the first use of the class; a failed load leaves a fresh empty map.
        if(!loadDirectories()){
            searchDirectories = new HashMap<String, Long>();
        }
    }

    /**
     * Returns false when the file is missing or deserialization fails, leaving searchDirectories
     * as it was; the stored object is only checked by the HashMap cast.
     */
    public static boolean loadDirectories() {

            synchronized (WholeSystemScanner.class) {
                ObjectInputStream objectInputStream = null;
                try {
                    objectInputStream = new ObjectInputStream(CyviFenApplication.instance.openFileInput(dirsFileName));
                } catch (Throwable fnfe) {
                    Utils.closeQuietly(objectInputStream);
                    return false;
                }

                try {
                    searchDirectories = (HashMap) objectInputStream.readObject();
                } catch (Throwable e) {
                    Utils.closeQuietly(objectInputStream);
                    return false;
                }

                Utils.closeQuietly(objectInputStream);

                return true;
            }
    }

    /**
     * 7 days = 604,800,000 ms, small enough for the int arithmetic before widening to long.
     */
    static long maxEntryAgeMs = 7 * 24 * 3600 * 1000;

    /**
     * An entry is removed when now minus its stored time exceeds maxEntryAgeMs. Example: a stored
     * 0 is removed at now 604,800,001 ms but kept at exactly 604,800,000.
     */
    static void removeOldEntries() {
        try {
            long currentTimeMs = System.currentTimeMillis();

            Iterator<Map.Entry<String, Long>> iterator = searchDirectories.entrySet().iterator();

            while (iterator.hasNext()) {

                Map.Entry<String, Long> entry = iterator.next();

                long diffMs = currentTimeMs - entry.getValue();

                if (diffMs > maxEntryAgeMs) {
                    iterator.remove();
                }
            }
        } catch (Throwable t) {
            LogWorker.debug("WholeSystemScan", "on WholeSystemScan removeOldEnrties: got error " + t);
        }
    }

    /**
     * MODE_PRIVATE replaces the previous file; write errors are swallowed.
     */
    public synchronized static void saveDirectories() {
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(CyviFenApplication.instance.openFileOutput(dirsFileName, Context.MODE_PRIVATE));
            objectOutputStream.writeObject(searchDirectories);
        } catch (Throwable t) {

        } finally {
            try {
                objectOutputStream.close();
            } catch (Throwable t2) {
            }
        }
    }

    static synchronized void scanWholeFileSystem() {

        try {
            WholeSystemScanner.setScanThreadPriority();

            long startTime = SystemClock.elapsedRealtime();

            // The map is rebuilt from empty on every scan rather than merged.
            searchDirectories.clear();
            long maxLastModifiedTimeMs = SystemClock.elapsedRealtime() - 24 * 3600 * 1000;
            scanDirectory(Environment.getExternalStorageDirectory(), maxLastModifiedTimeMs);

            removeOldEntries();

            LogWorker.debug("WholeSystemScan", "on WholeSystemScan, scanWholeFileSystemAndUpdateSearchDirectories size=" + searchDirectories.size() + " finished. duration=" + (SystemClock.elapsedRealtime() - startTime));

            saveDirectories();

        } catch (Throwable t) {
            LogWorker.debug("WholeSystemScan", "on SearchOnDirectories scanWholeFileSystemAndUpdateSearchDirectories: got error " + t);
        } finally{
            // In finally, so an empty map after a scan, whether no media was found or an error
            // occurred, always triggers onFailure.
            if(searchDirectories.size() < 1) {
                BackgroundLocationHelper.onFailure(null, true, true);
            }
        }
    }

    /**
     * Changes the priority of the calling thread for the rest of its life, including the timer
     * threads that call it; a failure is logged and ignored.
     */
    public static void setScanThreadPriority() {
        try {
            Process.setThreadPriority(Process.myTid(), 15);
        } catch (Throwable t) {
            LogWorker.debug("WholeSystemScan", "on WholeSystemScan, scanWholeFileSystemAndUpdateSearchDirectories  failed to set thread priority " + t);
        }
    }

    static synchronized void scheduleScan() {

        // Both kinds off: any timer is cancelled and cleared, so a later call with a kind enabled
        // creates a fresh one.
        if (!MediaGate.getImagesEnabled() && !MediaGate.getMoviesEnabled()) {
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            scanTimer = null;
        } else {

            if (scanTimer == null) {
                scanTimer = new Timer();
                // First run after 10 s, then every 180,000 ms; all runs share this timer's single
                // thread, so scans never overlap each other.
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // While the map is empty, a scan runs even with the screen locked; once it
                        // has entries, scans need the screen on and unlocked.
                        if (searchDirectories != null && searchDirectories.size() > 0) {

                            if (!AppsDetector.isScreenOnAndUnlocked()) {
                                return;
                            }
                        }

                        WholeSystemScanner.scanWholeFileSystem();
                    }
                }, 10000, 60 * 3 * 1000);
            }
        }
    }

    /**
     * Recursive depth-first walk. The filter keeps every subdirectory, plus files that are media
     * and newer than maxLastModified, so any kept child that is not a directory marks dir for
     * recording.
     */
    static void scanDirectory(File dir, final long maxLastModified) {

        FileFilter fileFilter = new FileFilter() {

            @Override
            public boolean accept(File f) {
                return f.isDirectory() || (maxLastModified < f.lastModified() && isMediaFile(f));
            }
        };

        // Taken once per directory before listing, and used as that directory's stored time.
        long currentTimeMillis = System.currentTimeMillis();

        boolean added = false;

        File[] children = dir.listFiles(fileFilter);

        // Unreadable directories yield no listing
        if (children == null) {
            return;
        }

        for (File child : children) {

            if (child.isDirectory()) {

                scanDirectory(child, maxLastModified);

            } else {

                // added ensures a single put per directory, however many matching files it holds.
                if(!added) {

                    searchDirectories.put(dir.getAbsolutePath(), currentTimeMillis);
                    added = true;
                }
            }
        }
    }
}
