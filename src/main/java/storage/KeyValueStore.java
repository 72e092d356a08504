package storage;

import com.cyvifen.android.netsvpn.Preferences;

/**
 * Small persistent state: the device's special mode (server setting SpecialMode; 1 is the normal
 * filtered state) and the int flag chosen in the purchase form (trial). Values are kept in memory
 * and written to Preferences on save or flush.
 */
public abstract class KeyValueStore {
    private static final String MODE_KEY = "KeyValueStore.SpecialMode";
    private static final String FLAG_KEY = "KeyValueStore.IntFlag";

    private static Integer mode;
    private static Integer intFlag;

    public static synchronized int getState() {
        if (mode == null)
            mode = Preferences.isInitialized() ? Preferences.getInt(MODE_KEY, 0) : 0;
        return mode;
    }

    public static synchronized int getIntFlag() {
        if (intFlag == null)
            intFlag = Preferences.isInitialized() ? Preferences.getInt(FLAG_KEY, 0) : 0;
        return intFlag;
    }

    public static synchronized void setMode(int newMode, boolean save) {
        mode = newMode;
        if (save)
            flush();
    }

    public static synchronized void putIntFlag(int value, boolean save) {
        intFlag = value;
        if (save)
            flush();
    }

    /**
     * Writes the values held in memory to Preferences.
     */
    public static synchronized void flush() {
        Preferences preferences = Preferences.getInstance();
        if (preferences == null)
            return;
        if (mode != null)
            preferences.putInt(MODE_KEY, mode);
        if (intFlag != null)
            preferences.putInt(FLAG_KEY, intFlag);
    }
}
