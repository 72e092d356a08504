/*
 * Re-lists the directories recorded in WholeSystemScanner.searchDirectories, keeps files changed
 * since the previous pass whose media kind is enabled, and routes each one through checkFile to
 * MediaStoreDetector.handleFile. startSearch runs a pass only while the screen is on and unlocked.
 * It then starts a thread that, after 10 s, drains the paths queued in SingleFileMap, and in every
 * case it re-arms itself through scheduleSearch. The searchScheduled flag makes scheduleSearch
 * return early while a timer is pending. The timer clears the flag before calling startSearch,
 * which sets it again by scheduling the next run.
 */
package app.media.scan;

import android.os.SystemClock;
import android.provider.MediaStore;

import com.cyvifen.android.apps.AppsDetector;

import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import app.media.MediaFileFilter;
import app.monitor.DirectoryObserver;

import app.source.MediaSource;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import cyvifen.media.MediaGate;

public abstract class DirectorySearcher {

    /**
     * Set when scheduleSearch arms a timer and cleared when that timer fires; while it is true,
     * further scheduleSearch calls add no timer.
     */
    public static boolean searchScheduled = false;

    /**
     * Counts every entry the listFiles filter is asked about during a pass, directories and
     * rejected files included; it is reset to 0 at the start of searchAll and only logged.
     */
    public static int filesCounter = 0;

    /**
     * Starts 30 s in the past, so the first pass accepts files modified in the 30 s before the
     * class was loaded.
     */
    static long lastSearchTime = System.currentTimeMillis() - 30000;

    /**
     * In milliseconds; scheduleSearch fires one second early, e.g. 30000 - 1000 = 29000 ms.
     */
    static int searchPeriod = 30000;

    public synchronized static void searchAll(){

        try{

            WholeSystemScanner.setScanThreadPriority();

            long durationMs;
            // Wall-clock time is taken before listing because it is compared with
            // File.lastModified; storing the start time rather than the end time lets a file
            // changed during this pass be seen again next pass.
            long thisSearchTime = System.currentTimeMillis();
            long startTime = SystemClock.elapsedRealtime();

            File directory;

            setFilesCounter(0);

            // Keys are directory paths; the Long values are WholeSystemScanner timestamps and are
            // not read here.
            for(Map.Entry<String, Long> tmpDir:(Set<Map.Entry<String, Long>>) WholeSystemScanner.searchDirectories.entrySet()){

                directory = new File(tmpDir.getKey());

                // Directories that vanished since the last whole-system scan are skipped.
                if (!directory.exists() || !directory.isDirectory()) {
                    continue;
                }

                try {

                    // Empty unless MediaGate.enabled, so timing text is only built when it is
                    // needed.
                    String logString = !MediaGate.enabled?"":SystemClock.elapsedRealtime() + " (Search)";

                    // The filter does both the modification test and the media-kind test; an
                    // unreadable directory gives a null listing, which throws in the loop and is
                    // caught below, so only that directory is skipped.
                    File files[] = directory.listFiles(DirectorySearcher::isFileModified);

                    for (File file : files) {

                        checkFile(file, logString);
                    }

                } catch (Throwable t) {
                    LogWorker.debug("SearchOnDirectories", "on SearchOnDirectories Search: got error " + t);
                }
            }

            // Reached even when single directories failed, since their errors are caught inside
            // the loop.
            setLastSearchTime(thisSearchTime);

            durationMs = SystemClock.elapsedRealtime() - startTime;
            LogWorker.debug("SearchOnDirectories", "on SearchOnDirectories, Search "
                    + " filesAndDirsCounter=" + getFilesCounter() + ", durationMs=" + durationMs);

        } catch (Throwable t) {
            LogWorker.debug("SearchOnDirectories", "on SearchOnDirectories Search: got error " + t);
        }
    }

    /**
     * Classifies the file and passes it to handleFile: video wins over image when both tests
     * match. A file of neither kind still goes on if MediaSource.fromFile yields a source, and
     * paths DirectoryObserver treats as roots are ignored.
     */
    public static void checkFile(File file, String logString){

        try {

            if (DirectoryObserver.isRoot(file.getAbsolutePath())) {
                return;
            }

            int mediaType = MediaFileFilter.isMediaFile(file) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO :
                    ImagesTools.hasKnownSuffix(file) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE :
                            MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

            MediaSource source = MediaSource.fromFile(file);

            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE && source == null) {
                return;
            }

            LogWorker.debug("SearchOnDirectories", "on SearchOnDirectories, fileWasModified  " + file.getAbsolutePath());

            MediaStoreDetector.handleFile(mediaType, file, source, logString);

        } catch (Throwable t) {
            LogWorker.debug("SearchOnDirectories", "on SearchOnDirectories fileWasModified: got error " + t);
        }
    }

    /**
     * Process-wide set of absolute paths, stored as keys with a dummy 0 value; add ignores
     * duplicates, and checkSingleFiles drains it.
     */
    public static class SingleFileMap extends HashMap {

        private static SingleFileMap instance;

        public static SingleFileMap getInstance(){

            if(instance == null){
                instance = new SingleFileMap();
            }

            return instance;
        }

        public void add(File file) {
            if (containsKey(file.getAbsolutePath())) {
                return;
            }

            put(file.getAbsolutePath(), 0l);
        }

        void checkSingleFiles() {

            // The map is snapshotted and then cleared, so paths added while the check runs stay
            // queued for the next drain.
            HashMap copy = (HashMap) clone();

            this.clear();

            Iterator i_item = copy.entrySet().iterator();

            String logString = "";
            if(MediaGate.enabled){
                logString = SystemClock.elapsedRealtime() + " (checkSingleFiles)";
            }

            while (i_item.hasNext()) {

                File file = new File(((Map.Entry<String, String>) i_item.next()).getKey());

                // Paths whose files were deleted after being queued are dropped without a check.
                if (file.exists()) {
                    checkFile(file, logString);
                }
            }
        }
    }

    public static int getFilesCounter() {
        return filesCounter;
    }

    public static long getLastSearchTime() {
        return lastSearchTime;
    }

    public static int getSearchPeriod() {
        return searchPeriod;
    }

    /**
     * A return for a locked screen still passes through finally, so the periodic chain keeps going
     * while nothing is searched.
     */
    public static synchronized void startSearch() {

        try {

            if (!AppsDetector.isScreenOnAndUnlocked()) {
                return;
            }

            DirectorySearcher.searchAll();

            // The single-file check runs on its own thread after a 10 s pause, so startSearch
            // returns without waiting for it.
            new Thread() {

                @Override
                public synchronized void run() {

                    SystemClock.sleep(10000);

                    DirectorySearcher.SingleFileMap.getInstance().checkSingleFiles();
                }
            }.start();
        } catch (Throwable t){
            LogWorker.debug("SearchOnDirectories", "on SearchOnDirectories go: got error " + t);
        } finally {
            DirectorySearcher.scheduleSearch();
        }
    }

    public static void setSearchScheduled(boolean searchScheduled) {
        DirectorySearcher.searchScheduled = searchScheduled;
    }

    public static void incrementCounter(){
        filesCounter++;
    }

    public static void setFilesCounter(int filesCounter) {
        DirectorySearcher.filesCounter = filesCounter;
    }

    public static void setLastSearchTime(long lastSearchTime) {
        DirectorySearcher.lastSearchTime = lastSearchTime;
    }

    public static boolean isSearchScheduled() {
        return searchScheduled;
    }

    /**
     * Example: with lastSearchTime 1000, a file whose lastModified is 1000 is rejected and one at
     * 1001 is accepted if its kind is enabled. The counter is bumped for every entry, whatever the
     * result.
     */
    public static boolean isFileModified(File file){
        incrementCounter();

        // Since && binds tighter than ||, this reads (movies on and (media file or source path))
        // or (images on and known image suffix).
        return !file.isDirectory() && !(DirectorySearcher.getLastSearchTime() >= file.lastModified())
                && (MediaGate.getMoviesEnabled()
                && (MediaFileFilter.isMediaFile(file)
                || MediaSource.isSourcePath(file.getAbsolutePath()))
                || (MediaGate.getImagesEnabled()
                && ImagesTools.hasKnownSuffix(file)));
    }

    public static void scheduleSearch() {

        try {
            if (DirectorySearcher.isSearchScheduled()) {
                return;
            }

            // Each arming uses a new one-shot Timer.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    // The flag is cleared first; when both media kinds are off, the method returns
                    // without startSearch, and the chain stops until scheduleSearch is called
                    // again.
                    setSearchScheduled(false);
                    if(!(MediaGate.getImagesEnabled() || MediaGate.getMoviesEnabled())){
                        return;
                    }

                    startSearch();
                }
            }, DirectorySearcher.getSearchPeriod() - 1000);

            DirectorySearcher.setSearchScheduled(true);
        } catch (Throwable t){
            LogWorker.debug("SearchOnDirectories", "on SearchOnDirectories searchPeriodically: got error " + t);
        }
    }
}
