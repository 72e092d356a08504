package com.cyvifen.android.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The apps of one list ("self" or "external"): one AppEntry per installed package with the rules
 * the server gave it, the counted usage time of the list, the replacements and the screen-filter
 * levels. The entries are kept in the file "apps_<listName>", one AppEntry.toString() line each.
 */
public class AppRegistry {
    private static final String TAG = "AppRegistry";

    /** The launcher package, resolved by AppsDetector.setHomeLauncher(). */
    public static String homePackage = "com.sec.android.app.launcher";
    /** The app market package, resolved by AppsDetector.setMarketPackage(). */
    public static String marketPackage = "com.android.vending";
    /** The system package installer (BackgroundForUpgradeApp waits while it is on screen). */
    public static String installerApp = "com.google.android.packageinstaller";
    /** The last "apps" payload sent to the server (AppListUpdater.buildPayload). */
    public static String packagesPayload = "";
    /** The value of the content timetable's current slot (ContentList): 0 none, 1 block all except white list, 2 block. */
    public static int mode = 0;

    public final String listName;
    private final Context context;
    /** package name -> its entry; the one map of the installed packages of this list. */
    public final HashMap<String, AppEntry> entries = new HashMap<>();
    /** package name -> screen-filter level (index into ScreenFilter's filter settings). */
    public final HashMap<String, Integer> packages = new HashMap<>();
    /** replacement index (AppEntry.priority) -> the app or intent that replaces it. */
    public final HashMap<Integer, ReplacementInfo> replacementsByIndex = new HashMap<>();
    /** package name -> activities of that package that stay allowed while it is blocked. */
    public final HashMap<String, HashSet<String>> allowedActivities = new HashMap<>();
    public final Usage usage;
    public final PackageCache cache = new PackageCache();
    public String filterMode;
    public long lastUpdateTime = 0;
    public long lastRefreshTime = 0;
    public long lastCheckTime = 0;
    boolean dayLimitReached = false;
    boolean weekLimitReached = false;

    public AppRegistry(Context context, String listName) {
        this.context = context;
        this.listName = listName;
        this.filterMode = listName;
        this.usage = new Usage(listName);
        loadFromFile();
        cache.refresh();
        updateEntries(entries.isEmpty());
        checkTimeLimits(true);
    }

    /**
     * The entry of a package in the list in use. A package not listed yet gets a new entry, so the
     * result is never null.
     */
    /** Whether the package is in the excluded list the block decision skips (setting-driven). */
    public static boolean isExcludedPackage(String packageName) {
        return AppsDetector.BlockDecision.excludedPackages.contains(packageName);
    }

    public static AppEntry findEntry(String packageName) {
        AppRegistry registry = AppsDetector.currentTracker;
        if (registry == null) {
            return AppEntry.create(packageName, false);
        }
        synchronized (registry.entries) {
            AppEntry entry = registry.entries.get(packageName);
            if (entry == null) {
                entry = AppEntry.create(packageName, false);
                if (Utils.isPackageInstalled(packageName)) {
                    registry.entries.put(packageName, entry);
                }
            }
            return entry;
        }
    }

    /**
     * Flags for listing installed packages, so that disabled packages are listed too.
     */
    public static int getQueryFlags(int flags) {
        if (Build.VERSION.SDK_INT >= 24) {
            return flags | PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;
        }
        return flags | PackageManager.GET_DISABLED_COMPONENTS;
    }

    private File getListFile() {
        return new File(CyviFenApplication.filesDirPath + "apps_" + listName);
    }

    private void loadFromFile() {
        File file = getListFile();
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            synchronized (entries) {
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    try {
                        AppEntry entry = new AppEntry(line.split(",", -1));
                        if (entry.packageName != null && !entry.packageName.isEmpty()) {
                            entries.put(entry.packageName, entry);
                        }
                    } catch (Exception e) {
                        LogWorker.debug(TAG, listName + " - bad line in list file: " + line + " " + e);
                    }
                }
            }
        } catch (Exception e) {
            LogWorker.debug(TAG, listName + " - loadFromFile got error: " + e);
        }
    }

    /**
     * Writes the list file. Without force the file is written only when the entries changed since
     * the last write.
     */
    public synchronized void saveInFile(boolean force, String reason) {
        StringBuilder text = new StringBuilder();
        synchronized (entries) {
            for (AppEntry entry : entries.values()) {
                text.append(entry).append("\n");
            }
        }
        String content = text.toString();
        if (!force && content.equals(lastSavedContent)) {
            return;
        }
        File file = getListFile();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
            lastSavedContent = content;
        } catch (Exception e) {
            LogWorker.debug(TAG, listName + " - saveInFile(" + reason + ") got error: " + e);
        }
    }

    private String lastSavedContent = null;

    /** Saves the counted usage and the list file. */
    public void flush(boolean force, String reason) {
        saveUsageStats();
        saveInFile(force, reason);
    }

    public void saveUsageStats() {
        usage.save();
    }

    public void resetDaily() {
        usage.periodTime = 0;
        usage.save();
        checkTimeLimits(true);
    }

    public void resetWeekly() {
        usage.totalTime = 0;
        synchronized (entries) {
            for (AppEntry entry : entries.values()) {
                entry.usedTime = 0;
            }
        }
        usage.save();
        checkTimeLimits(true);
    }

    /**
     * Works out whether the day (usageFirst) and week (usageSecond) limits of the counted apps are
     * used up. A limit of 0 means no limit.
     */
    public void checkTimeLimits(boolean force) {
        boolean day = usage.isCounting() && usage.usageFirst > 0 && usage.periodTime >= usage.usageFirst;
        boolean week = usage.isCounting() && usage.usageSecond > 0 && usage.totalTime >= usage.usageSecond;
        if (force || day != dayLimitReached || week != weekLimitReached) {
            LogWorker.debug(TAG, listName + " - time limits: day=" + day + ", week=" + week);
        }
        dayLimitReached = day;
        weekLimitReached = week;
        updateFilterPackages();
    }

    /**
     * Decides for the package (and activity) into AppsDetector.currentBlock and tells whether it
     * is blocked.
     */
    public boolean isPairBlocked(String packageName, String className) {
        AppsDetector.BlockDecision block = AppsDetector.currentBlock;
        if (block == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        AppEntry entry;
        synchronized (entries) {
            entry = entries.get(packageName);
        }
        boolean counted = entry != null && !entry.isEnabled();
        block.reset(packageName);
        block.decide(entry, counted && dayLimitReached, counted && weekLimitReached, mode, true);
        if (Boolean.TRUE.equals(block.decision) && entry != null) {
            HashSet<String> allowed = allowedActivities.get(packageName);
            if (allowed != null && className != null && allowed.contains(className)) {
                block.decision = Boolean.FALSE;
            }
        }
        return Boolean.TRUE.equals(block.decision);
    }

    /**
     * Tells whether the package is installed and enabled; with a class name, also whether that
     * activity exists.
     */
    public boolean isPackageAvailable(String packageName, String className) {
        if (!cache.contains(packageName)) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            if (!info.enabled) {
                return false;
            }
            if (className != null && className.length() > 0) {
                return new Intent().setClassName(packageName, className).resolveActivity(pm) != null;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Brings the entries in line with the installed packages: new packages get an entry; with
     * removeMissing, entries of packages no longer installed are dropped.
     */
    public void updateEntries(boolean removeMissing) {
        try {
            HashSet<String> installed = cache.getInstalled();
            if (installed.isEmpty()) {
                return;
            }
            boolean changed = false;
            synchronized (entries) {
                for (String pkg : installed) {
                    if (!entries.containsKey(pkg)) {
                        AppEntry entry = AppEntry.create(pkg, false);
                        if (AppsDetector.whiteList != null) {
                            AppsDetector.whiteList.applyToPackage(entry);
                        }
                        entries.put(pkg, entry);
                        changed = true;
                    }
                }
                if (removeMissing && entries.keySet().retainAll(installed)) {
                    changed = true;
                }
            }
            if (changed) {
                updateFilterPackages();
                saveInFile(false, "updateEntries");
            }
        } catch (Exception e) {
            LogWorker.debug(TAG, listName + " - updateEntries got error: " + e);
        }
    }

    /** Asks the server for this list's rules again, on a thread of its own. */
    public void refreshAll(boolean replace) {
        new Thread(new AppListUpdater(replace, this, "refreshAll"), "UpdateApps_" + listName).start();
    }

    /** Adds (enabled) or drops (not enabled) the entry of a package installed or removed. */
    public void setPackageEnabled(String packageName, boolean enabled) {
        if (!enabled) {
            removePackage(packageName);
            return;
        }
        cache.add(packageName);
        synchronized (entries) {
            if (!entries.containsKey(packageName)) {
                AppEntry entry = AppEntry.create(packageName, true);
                if (AppsDetector.whiteList != null) {
                    AppsDetector.whiteList.applyToPackage(entry);
                }
                entries.put(packageName, entry);
            }
        }
        saveInFile(false, "added " + packageName);
    }

    public void removePackage(String packageName) {
        cache.remove(packageName);
        boolean removed;
        synchronized (entries) {
            removed = entries.remove(packageName) != null;
        }
        packages.remove(packageName);
        if (removed) {
            saveInFile(false, "removed " + packageName);
        }
    }

    /** Packages whose content rule blocks them outright (list type 0). */
    public ArrayList<String> getBlockedPackages() {
        ArrayList<String> result = new ArrayList<>();
        synchronized (entries) {
            for (AppEntry entry : entries.values()) {
                if (entry.getListType() == 0 && !isWhiteListed(entry.packageName)) {
                    result.add(entry.packageName);
                }
            }
        }
        return result;
    }

    /** Packages blocked right now by a used-up time limit or by the timetable. */
    public ArrayList<String> getExtraBlockedPackages() {
        ArrayList<String> result = new ArrayList<>();
        synchronized (entries) {
            for (AppEntry entry : entries.values()) {
                if (entry.getListType() == 0 || entry.getListType() == 4 || isWhiteListed(entry.packageName)) {
                    continue;
                }
                boolean counted = !entry.isEnabled();
                if ((counted && (dayLimitReached || weekLimitReached)) || mode == 2 || (mode == 1 && entry.isFlagged())) {
                    result.add(entry.packageName);
                }
            }
        }
        return result;
    }

    private static boolean isWhiteListed(String packageName) {
        return AppsDetector.whiteList != null && AppsDetector.whiteList.packages != null
                && AppsDetector.whiteList.packages.contains(packageName);
    }

    /**
     * Packages with the screen-filter bit (8) get a filter level: the entry's uid (1 for the
     * server's content id 6, else 0).
     */
    void updateFilterPackages() {
        HashMap<String, Integer> levels = new HashMap<>();
        synchronized (entries) {
            for (AppEntry entry : entries.values()) {
                if ((entry.flags & 8) == 8) {
                    levels.put(entry.packageName, entry.uid);
                }
            }
        }
        synchronized (packages) {
            packages.clear();
            packages.putAll(levels);
        }
    }

    /**
     * The server's replacements: "index,packageName,className,dataUri,extra,action,category"
     * records separated by ";".
     */
    void setReplacements(String text) {
        HashMap<Integer, ReplacementInfo> parsed = new HashMap<>();
        for (String record : text.split(";")) {
            String[] fields = record.split(",", -1);
            if (fields.length < 2) continue;
            try {
                parsed.put(Integer.parseInt(fields[0].trim()), new ReplacementInfo(fields));
            } catch (NumberFormatException e) {
                LogWorker.debug(TAG, listName + " - bad replacement: " + record);
            }
        }
        synchronized (replacementsByIndex) {
            replacementsByIndex.clear();
            replacementsByIndex.putAll(parsed);
        }
    }

    /** The app (component) or intent (action, category) opened instead of a replaced app. */
    public static class ReplacementInfo {
        public String packageName = "";
        public String className = "";
        public String dataUri = "";
        public String extra = "";
        public String action = "";
        public String category = "";

        ReplacementInfo(String[] fields) {
            if (fields.length > 1) packageName = fields[1];
            if (fields.length > 2) className = fields[2];
            if (fields.length > 3) dataUri = fields[3];
            if (fields.length > 4) extra = fields[4];
            if (fields.length > 5) action = fields[5];
            if (fields.length > 6) category = fields[6];
        }
    }

    /**
     * Counted foreground time of the apps under a time limit: totalTime this week, periodTime
     * today (ms); usageFirst / usageSecond are the day / week limits (ms, 0 = none).
     */
    public static class Usage {
        public long totalTime;
        public long periodTime;
        public long usageFirst;
        public long usageSecond;
        private long savedTotal;
        private long savedPeriod;
        private final String key;

        Usage(String listName) {
            key = "usage_" + listName + "_";
            totalTime = savedTotal = Preferences.getLong(key + "total", 0L);
            periodTime = savedPeriod = Preferences.getLong(key + "period", 0L);
            usageFirst = Preferences.getLong(key + "dayLimit", 0L);
            usageSecond = Preferences.getLong(key + "weekLimit", 0L);
        }

        /** Time is counted while screen time is on in the settings. */
        public boolean isCounting() {
            try {
                return Integer.parseInt(app.settings.SettingsUpdater.getSettings().getString(app.settings.AppSettings.screenTimeGeneral)) > 0;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean hasPending() {
            return totalTime != savedTotal || periodTime != savedPeriod;
        }

        synchronized void save() {
            try {
                Preferences.getInstance().putLong(key + "total", totalTime).putLong(key + "period", periodTime)
                        .putLong(key + "dayLimit", usageFirst).putLong(key + "weekLimit", usageSecond);
                savedTotal = totalTime;
                savedPeriod = periodTime;
            } catch (Exception e) {
                LogWorker.debug(TAG, "saveUsage got error: " + e);
            }
        }
    }

    /** The installed package names, read again from the package manager by refresh(). */
    public static class PackageCache {
        private final HashSet<String> installed = new HashSet<>();

        public synchronized void refresh() {
            try {
                List<String> names = AppListUpdater.listInstalledPackageNames();
                installed.clear();
                installed.addAll(names);
            } catch (Exception e) {
                LogWorker.debug(TAG, "PackageCache refresh got error: " + e);
            }
        }

        synchronized boolean contains(String packageName) {
            return installed.contains(packageName) || Utils.isPackageInstalled(packageName);
        }

        synchronized HashSet<String> getInstalled() {
            return new HashSet<>(installed);
        }

        synchronized void add(String packageName) {
            installed.add(packageName);
        }

        synchronized void remove(String packageName) {
            installed.remove(packageName);
        }
    }
}
