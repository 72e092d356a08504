package app.monitor;

import android.os.Environment;

import java.io.File;

import app.imagefilter.ImagesTools;
import app.imagefilter.PictureIdStore;
import app.imagefilter.PictureProcessor;
import app.log2.LogWorker;
import app.movie.Movie;
import app.source.MediaSource;
import cyvifen.media.MediaGate;

/**
 * Hands newly seen media files to the picture filter or the video filter.
 */
public class DirectoryObserver {

    /** A new or changed picture: remembered under its path's hash and checked off the caller's thread. */
    public static void processImage(File file, String logString) {
        try {
            if (!MediaGate.getImagesEnabled() || file == null || isRoot(file.getAbsolutePath())
                    || ImagesTools.isExcludedPath(file.getAbsolutePath())) {
                return;
            }
            final long pictureId = file.getAbsolutePath().hashCode();
            final PictureIdStore.PictureEntry entry = new PictureIdStore.PictureEntry(pictureId, file.getAbsolutePath(), file.getName());
            if (PictureIdStore.addPicture(pictureId, entry)) {
                new Thread(() -> PictureProcessor.compressAndUpload(file, entry, logString), "process_image").start();
            }
        } catch (Throwable e) {
            LogWorker.debug("DirectoryObserver", "processImage got error " + e);
        }
    }

    /**
     * A new or changed movie file; fileEvent is the FileObserver event (MODIFY 2, MOVED_TO 128).
     * A movie already decided only gets its verdict applied; otherwise it is analysed once enough
     * of it is written.
     */
    public static void decideMovie(int fileEvent, File file, MediaSource source) {
        try {
            if (!MediaGate.getMoviesEnabled() || file == null || isRoot(file.getAbsolutePath())) {
                return;
            }
            Movie movie = Movie.findExistingMovie(file, fileEvent);
            if (movie == null) {
                movie = new Movie(file, source, fileEvent);
            }
            final Movie target = movie;
            if (target.wasTouchedRecently()) {
                return;
            }
            target.markTouched();
            if (target.isDecided()) {
                target.updateState(true);
                return;
            }
            FileObserverRegistry.getInstance().watch(file);
            new Thread(() -> {
                target.waitForHashIfNeeded();
                target.waitForEnoughDataForExtraction();
            }, "decide_movie").start();
        } catch (Throwable e) {
            LogWorker.debug("DirectoryObserver", "decideMovie got error " + e);
        }
    }

    /** True for the storage root itself and for the app's own analysis folder, whose files are never checked. */
    public static boolean isRoot(String path) {
        if (path == null) {
            return true;
        }
        try {
            if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                return true;
            }
            File analysisDir = PictureProcessor.getAnalysisDir();
            return analysisDir != null && path.startsWith(analysisDir.getAbsolutePath());
        } catch (Throwable e) {
            return false;
        }
    }
}
