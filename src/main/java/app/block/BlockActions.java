package app.block;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import accessibility.AccessibilityApi;
import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import app.movie.Movie;

/**
 * Block screens for movies: type 7 (the movie is being checked, wait) and type 8 (the movie is
 * blocked) shown by BlockerPopupService over the app that holds the movie.
 */
public class BlockActions {

    /**
     * Shows the block screen of the given type for the movie's file. goHome also leaves the app
     * (back and home); fileDeleted tells the screen the blocked file is already gone.
     */
    public static void request(int blockType, Movie movie, boolean goHome, boolean fileDeleted) {
        try {
            String path = movie.getAbsolutePath();
            String pkg = ImagesTools.guessPackageByPath(path, true);
            Intent intent = new Intent(CyviFenApplication.instance, BlockerPopupService.class)
                    .putExtra("BlockType", blockType)
                    .putExtra("BlockedPackage", pkg)
                    .putExtra("ExtraBlockedPath", path)
                    .putExtra("ExtraFileDeleted", fileDeleted);
            movie.incrementBlockCount();
            ServiceHelper.startService(intent);
            if (goHome) {
                AccessibilityApi.goBackAndHome(null, false);
            }
            LogWorker.debug("BlockActions", "request(" + blockType + ", goHome: " + goHome + ", deleted: " + fileDeleted + ")" + movie.describe());
        } catch (Throwable e) {
            LogWorker.debug("BlockActions", "request got error " + e);
        }
    }

    /**
     * Lets go of the app that holds a blocked movie: its background processes are ended, so it
     * drops its open handle on the file.
     */
    public static void releasePackage(String packageName) {
        if (packageName == null || packageName.equals(CyviFenApplication.instance.getPackageName())) {
            return;
        }
        try {
            ActivityManager am = (ActivityManager) CyviFenApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(packageName);
            LogWorker.debug("BlockActions", "releasePackage(" + packageName + ")");
        } catch (Throwable e) {
            LogWorker.debug("BlockActions", "releasePackage got error " + e);
        }
    }
}
