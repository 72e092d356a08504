/*
 * Decides whether image and movie filtering are active, and starts or stops the matching
 * machinery. Each flag needs protection to be enabled and valid, plus that feature's own switch.
 * The flags are cached for one minute and refreshed lazily by the getters. init recomputes both
 * flags and sets up the classifier and detection modes. A new thread then starts or stops the
 * listener and detection, and loads or releases each feature's data. getBackgroundActivity
 * supplies an activity, starting a temporary background screen when WebSite is not resumed.
 */
package cyvifen.media;

import android.app.Activity;
import android.os.SystemClock;

import app.imagefilter.ImagesTools;
import app.imagefilter.PictureIdStore;
import app.imagefilter.PictureProcessor;
import app.log2.LogWorker;
import app.media.MediaFileFilter;
import app.monitor.DetectionManager;
import app.screenfilter.ClassifierInit;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.ModelManagement;
import com.cyvifen.android.screens.BackgroundForDialog;

import java.util.Timer;
import java.util.TimerTask;

import manager.MovieDataManager;

/**
 * Media-related configuration checks and initialization.
 */
public abstract class MediaGate {

    /**
     * Debug mode, set by init from the debug value or the images-filtration debug flag. When it is
     * true, MediaCheckClient stamps the upload send time.
     */
    public static boolean enabled = false;
    /**
     * Stays null unless init ran with debug mode on; then it holds the names of the debug event
     * fields.
     */
    public static String[] eventKeys = null;

    /**
     * Cached results of the two refresh methods. They are null until the first refresh, which the
     * getters force.
     */
    private static Boolean imagesEnabled, moviesEnabled;
    /**
     * The elapsedRealtime of the last refresh; null means the flag was never computed.
     */
    private static Long imageCheckTime, movieCheckTime;
    /**
     * Each is set to true when a feature's data is first loaded. init and restart leave them set,
     * so turning a feature off and on again in the same process does not reload its data.
     */
    private static boolean imageModelStarted, movieModelStarted;

    public static boolean isMediaEnabled() {
        return getImagesEnabled() || getMoviesEnabled();
    }

    /**
     * Refreshes when the flag was never computed or is older than 60 000 ms, so a change in state
     * can take up to a minute to show.
     */
    public static Boolean getImagesEnabled() {
        if ((imageCheckTime == null) || (SystemClock.elapsedRealtime() - imageCheckTime > 1 * 60 * 1000))
            refreshImagesEnabled();
        return imagesEnabled;
    }

    public static Boolean getMoviesEnabled() {
        if ((movieCheckTime == null) || (SystemClock.elapsedRealtime() - movieCheckTime > 1 * 60 * 1000))
            refreshMoviesEnabled();
        return moviesEnabled;
    }

    public static void init() {
        // Recomputed on every init or restart, so turning the debug flag off takes effect at the
        // next init.
        enabled = NsVpnClient.hasDebugValue() || SettingsUpdater.isFlagSet(AppSettings.isImagesFiltrationDebug);
        if (enabled)
            eventKeys = new String[]{"filtered_by", "time_onEventTime", "time_modelStart", "time_modelEnd", "time_server_send", "time_server_response", "time_start_activity",
                    "image_score", "user_thresholds", "levelConfidence", "level", "threshold", "model_data", "package_in_front", "original_image_path"};

        // Both flags are refreshed eagerly, so the calls below and the background thread see
        // current values rather than a cached one.
        refreshImagesEnabled();
        refreshMoviesEnabled();

        ClassifierInit.init();
        DetectionManager.updateModes();

        try {
            // The start/stop work runs off the calling thread. init returns before that work
            // finishes, and any error inside it is only logged.
            new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        LogWorker.logNormal("Media", "on Media, run " + " imagesEnabled=" + getImagesEnabled() + ", moviesEnabled=" + getMoviesEnabled());

                        if (isMediaEnabled()) {
                            ListenerService.doInitListener_async(null, true, true);
                            DetectionManager.getInstance().start();
                        } else
                            DetectionManager.getInstance().stop();

                        if (getImagesEnabled()) {
                            if (!imageModelStarted) {
                                imageModelStarted = true;

                                // Loaded only on the first enable in this process. A later disable
                                // releases the classifier but leaves imageModelStarted set.
                                PictureIdStore.load();
                                ImagesTools.refreshDatabase();
                            }
                        } else
                            PictureProcessor.releaseClassifier();

                        // Movie data is cleared on every run in which movies are off, not only
                        // when they switch from on to off.
                        if (getMoviesEnabled()) {
                            if (!movieModelStarted) {
                                movieModelStarted = true;

                                AppMediaDatabase.clearCaches();
                            }
                        } else
                            MovieDataManager.getInstance().clearAllMovieData();
                    } catch (Throwable e) {
                        LogWorker.logNormal("Media", "run" + " - Error: " + e);
                    }
                }
            }).start();
        } catch (Throwable e) {
            LogWorker.logNormal("Media", "on Media init: got error " + e);
        }
    }

    public static void restart() {
        // init then runs again in full, including the background thread.
        ModelManagement.deleteModelAndInstancesIfNeeded();
        init();
    }

    private static void refreshImagesEnabled() {
        // The excluded-path list is reloaded on each refresh: at most once a minute through the
        // getter, and on every init.
        ImagesTools.loadExcludedPaths();

        imageCheckTime = SystemClock.elapsedRealtime();
        imagesEnabled = CyviFenApplication.ProtectionState.isEnabled()
                && ImagesTools.isFeatureEnabled()
                && CyviFenApplication.ProtectionController.isValid();
    }

    private static void refreshMoviesEnabled() {
        movieCheckTime = SystemClock.elapsedRealtime();
        moviesEnabled = CyviFenApplication.ProtectionState.isEnabled()
                && MediaFileFilter.isEnabled()
                && CyviFenApplication.ProtectionController.isValid();
    }

    /**
     * Blocks the calling thread, polling every 500 ms for up to a minute until the background
     * screen reports it has started. A negative duration means 3000 ms, and a new Timer created on
     * each call closes the background after that delay. When WebSite is resumed, it is returned
     * directly and no close is scheduled.
     */
    static Activity getBackgroundActivity(long duration_ms) {
        try {
            if (WebSite.instance != null && WebSite.isResumedAfterPause())
                return WebSite.instance;

            long startTime = SystemClock.elapsedRealtime();

            BackgroundForDialog.start("EMPTY_BACKGROUND");

            // Wait up to a minute for the background activity to come up
            while (!BackgroundForDialog.isStarted()) {
                Thread.sleep(500);
                if (SystemClock.elapsedRealtime() - startTime > 60 * 1000) break;
            }

            if (duration_ms < 0)
                duration_ms = 3 * 1000;

            // Close the background after the given delay
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    BackgroundForDialog.finishBackground();
                }
            }, duration_ms);
        } catch (Throwable e) {
            LogWorker.logNormal("Media", "getBackgroundActivity" + " - Error: " + e);
        }

        // Returned even when the wait timed out or an error was logged above.
        return BackgroundForDialog.instance;
    }
}
