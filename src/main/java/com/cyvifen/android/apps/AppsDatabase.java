/*
 * Keeps one process-wide map from app name to a small record of version, update time and counters,
 * loaded from a serialized file in app-private storage. getInstance loads the map on first use and
 * starts with an empty one when the file is missing or unreadable. The static getters and
 * updateEntry all go through getInstance. checkForUpdates asks the plugin for a name-to-version
 * map and stores each pair, setting lastUpdateTime only when the request and the whole loop finish
 * without throwing. Lookups do not return null, because get returns a shared placeholder for
 * unknown names.
 */
package com.cyvifen.android.apps;

import plugin.daughter.DaughterApp;
import plugin.daughter.PlayDaughterApp;
import app.log2.LogWorker;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AppsDatabase extends HashMap <String, AppsDatabase.Entry> implements Serializable
{
    /**
     * Counters default to zero and extra to null; name is fixed when the entry is built.
     */
    static class Entry implements Serializable{
        private long lastUpdate = 0; //time of last update
        private int version = 0;
        private long timestamp = 0;
        private int count = 0;
        private String extra = null;
        public final String name;
        private Entry(String key) {
            name = key;
        }
    }

    public static long lastUpdateTime = 0;
    /**
     * Returned by get for names not in the map, so getCount, getTime and getVersion give 0 for
     * unknown apps. updateEntry swaps it for a new Entry, so its fields stay zero.
     */
    private final static Entry EMPTY_ENTRY = new Entry(null);
    /**
     * Runs during class initialization while the field is still null, so the file is read as soon
     * as the class loads.
     */
    private static AppsDatabase instance = getInstance();
    private AppsDatabase() {}

    public static void checkForUpdates()
    {
        try{
            PlayDaughterApp daughterApp = DaughterApp.instance;
            // The cast to Map is checked here, but the value types are not. A non-Integer value
            // fails when it is unboxed in updateEntry, and the catch below handles it.
            Map<String, Integer> res = (Map<String, Integer>)daughterApp.request(5000, daughterApp.requestUpdateCheck(), null);
            if(res == null)
                throw new Exception("get null from apk plugin");

            for(Map.Entry<String, Integer> entry : res.entrySet())
                updateEntry(entry.getKey(), entry.getValue());
        }
        catch(Throwable t){
            // Entries already stored before a failure stay in the map, and lastUpdateTime keeps
            // its old value.
            LogWorker.logImportant("AppsDatabase","checkForUpdates get error: " + t);
            return;
        }

        lastUpdateTime = System.currentTimeMillis();
    }

    private static Entry getEntry(String appName)
    {
        return getInstance().get(appName);
    }

    public static AppsDatabase getInstance()
    {
        if (instance == null){
            try {
                instance = readDatabase();
            }
            catch (FileNotFoundException ignored) {
                instance = new AppsDatabase();
            }catch (IOException | ClassNotFoundException e){
                LogWorker.logException2("AppsDatabase", "failed to read apps database", e, 0);
                instance = new AppsDatabase();
            }  
        }
        
        return instance;
    }

    static int getCount(String appName)
    {
        return getEntry(appName).count;
    }

    static long getTime(String appName)
    {
        return getEntry(appName).timestamp;
    }

    public static int getVersion(String appName)
    {
        return getEntry(appName).version;
    }

    private static synchronized AppsDatabase readDatabase() throws IOException, ClassNotFoundException {
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(CyviFenApplication.instance.getApplicationContext().getFileStreamPath("apps_database.jmp")));
        AppsDatabase res = (AppsDatabase) input.readObject();
        Utils.closeQuietly(input);
        return res;
    }

    private static void putEntry(String key, Entry entry)
    {
        getInstance().put(key, entry);
    }

    private static void updateEntry(String appName, int version)
    {
        Entry entry = getEntry(appName);
        // An existing entry keeps its count and timestamp; only lastUpdate and version are
        // overwritten.
        if (entry == EMPTY_ENTRY || entry == null)
            entry = new Entry(appName);
        entry.lastUpdate = System.currentTimeMillis();
        entry.version = version;
        putEntry(appName, entry);
    }

    @Override
    public Entry get(Object key) {
        Entry entry = super.get(key);
        return entry != null ? entry : EMPTY_ENTRY;
    }
}
