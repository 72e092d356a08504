/*
 * Manages one WhatsAppFileObserver per media folder name ("Videos", "Images", "Audio",
 * "VoiceNote"), each mapped to a settings entry that holds its path. startCleanup works on a fresh
 * thread. When the feature is enabled, it fills the folder map if empty, then starts or restarts
 * an observer for each folder whose configured path is non-empty. When disabled, it clears the
 * map, stops the observers and switches to the one-second interval. shouldClean and
 * setLastCleanTime form a throttle that observers speed up or slow down through setFastInterval
 * and setSlowInterval. All state is static and shared with the observers.
 */
package whatsapp.cleanup;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class WhatsAppCleaner {

    /**
     * Holds the observer most recently looked up by startObserver.
     */
    private static WhatsAppFileObserver observer;
    /**
     * Maps each folder name to the AppSettings.Entry that holds its relative path.
     */
    private static HashMap folderTypes = new HashMap();
    /**
     * Maps each folder name to its running observer. WhatsAppFileObserver.stopWatch removes
     * entries through removeObserver.
     */
    private static HashMap activeObservers = new HashMap();
    /**
     * Holds the time passed to setLastCleanTime, the reference point for shouldClean.
     */
    private static long lastCleanTime;
    private static long cleanIntervalMs = 5*60*1000; // every 5 minutes

    public static void startCleanup() {
        new Thread() {
            // The lock is the anonymous Thread itself, so separate startCleanup calls do not wait
            // for each other.
            public synchronized void run() {
                if (isEnabled()) {
                        if (folderTypes.isEmpty())
                            loadFolderTypes();
                        Iterator it = folderTypes.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            String key = (String) pair.getKey();
                            // A folder whose path setting is empty gets no observer.
                            if (SettingsUpdater.getSettings().getValue((AppSettings.Entry) pair.getValue()).length() > 0) {
                                startObserver(key, (AppSettings.Entry) pair.getValue());
                            }
                        }
                    }
                else {
                    folderTypes.clear();
                    resetObservers();
                    setFastInterval();
                }
            }
        }
     .start();
    }

    private static void stopAllObservers() {
        try {
            for (WhatsAppFileObserver observer : (Collection<WhatsAppFileObserver>) activeObservers.values()) {
                observer.stopWatch();
            }
            activeObservers.clear();
        } catch (Exception e) {
        }

    }

    private static void startObserver(String key, AppSettings.Entry pathKey) {
        try {
            // An existing observer is simply restarted. A new one starts watching inside its own
            // constructor.
            observer = (WhatsAppFileObserver) activeObservers.get(key);
            if (observer != null) {
                observer.startWatch();
            }
            else {
                WhatsAppFileObserver newObserver = new WhatsAppFileObserver(key, SettingsUpdater.getSettings().getValue(pathKey));
                activeObservers.put(key, newObserver);
            }
        }
        catch (Exception e) {

        }
    }

    private static void loadFolderTypes() {
        try {
            // The map is filled only while the detection flag is set, so otherwise it stays empty
            // and the loop in startCleanup does nothing.
            if (SettingsUpdater.isFlagSet(AppSettings.whatsappDetect)) {
                folderTypes.clear();
                folderTypes.put( "Videos",  AppSettings.whatsappVideosPath);
                folderTypes.put( "Images",  AppSettings.whatsappImagesPath);
                folderTypes.put( "Audio",  AppSettings.whatsappAudioPath);
                folderTypes.put( "VoiceNote",  AppSettings.whatsappVoiceNotesPath);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each call widens the interval by one second until it reaches five minutes. For example,
     * right after setFastInterval the interval goes from 1000 to 2000 ms, and the method returns
     * true if more than 2000 ms have passed since lastCleanTime. It takes 299 such calls to climb
     * back to 300000 ms.
     */
    public static boolean shouldClean(long currTime) {
        if (cleanIntervalMs < 5 * 60 * 1000) {
            cleanIntervalMs += 1000;
        }
        return currTime - lastCleanTime > cleanIntervalMs;
    }

    static boolean isEnabled() {
        // Detection must be flagged on, the WhatsApp package must not be blocked, and protection
        // must be active.
        return SettingsUpdater.isFlagSet(AppSettings.whatsappDetect) && !Utils.isAppBlocked("com.whatsapp") && CyviFenApplication.ProtectionController.isActive();
    }

    static void removeObserver(String folderType) {
        try {
            // Keyed by folder name, matching the keys used in startObserver.
            activeObservers.remove(folderType);
        }
        catch (Exception e) {

        }
    }

    static void setSlowInterval() {
        cleanIntervalMs = 5 * 60 * 1000; // Clean normally, once each 5 minutes
    }

    static void setFastInterval() {
        cleanIntervalMs = 1000; // Clean FASTER
    }

    static void resetObservers() {
        stopAllObservers();
    }

    public static void setLastCleanTime(long currTime) {
        lastCleanTime = currTime;
    }
}
