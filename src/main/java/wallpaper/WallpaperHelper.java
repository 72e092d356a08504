package wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.design.BitmapLoader;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

/**
 * The wallpaper the account administrator uploads (downloaded by the Worker into the internal file
 * WallpaperFileName). While the setting SetOurWallPaper is on, it is applied, and applied again
 * when the user changes the wallpaper.
 */
public class WallpaperHelper {
    private static final String WALLPAPER_FILE = "WallpaperFileName";
    /** Changes reported this soon after our own apply are our own. */
    private static final long OWN_CHANGE_WINDOW_MS = 10 * 1000L;
    private static volatile long lastApplyTime = 0;

    public static long getNextWallpaperUpdateTime() {
        return Preferences.getLong("NextWallpaperUpdateTime", 0);
    }

    public static void setNextWallpaperUpdateTime(long time) {
        Preferences.getInstance().putLong("NextWallpaperUpdateTime", time);
    }

    /**
     * Stores the downloaded image; the next download is due in 14 days either way.
     */
    public static void setWallpaperFile(byte[] data) {
        if (data != null && data.length > 0)
            Utils.writeInternalFile(Context.MODE_PRIVATE, WALLPAPER_FILE, data);
        setNextWallpaperUpdateTime(ReliableTime.getReliableTime() + 14 * 24 * 3600 * 1000L);
    }

    private static byte[] readWallpaperFile() {
        try {
            return Utils.readInternalFile(WALLPAPER_FILE);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean shouldSetWallpaper() {
        try {
            if (!SettingsUpdater.isFlagSet(AppSettings.setOurWallPaper))
                return false;
            byte[] data = readWallpaperFile();
            WallpaperManager wm = WallpaperManager.getInstance(CyviFenApplication.instance);
            return data != null && data.length > 0 && wm.isWallpaperSupported() && wm.isSetWallpaperAllowed();
        } catch (Throwable t) {
            return false;
        }
    }

    public static synchronized boolean applyWallpaper() {
        if (!shouldSetWallpaper())
            return false;
        try {
            Bitmap bitmap = BitmapLoader.decodeBitmap(readWallpaperFile());
            if (bitmap == null)
                return false;
            lastApplyTime = SystemClock.elapsedRealtime();
            WallpaperManager.getInstance(CyviFenApplication.instance).setBitmap(bitmap);
            LogWorker.logNormal("WallpaperHelper", "wallpaper applied");
            return true;
        } catch (Throwable t) {
            LogWorker.logNormal("WallpaperHelper", "applyWallpaper got error: " + t);
            return false;
        }
    }

    /**
     * Called when the wallpaper changed: puts ours back unless the change was our own.
     */
    public void updateWallpaper() {
        if (SystemClock.elapsedRealtime() - lastApplyTime < OWN_CHANGE_WINDOW_MS)
            return;
        applyWallpaper();
    }
}
