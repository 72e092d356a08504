/*
 * Picks the foreground package from ActivityManager's running-process list, using a per-process
 * classification (foreground, background or unknown) learned over successive calls. Names read
 * from the ScreenApps file at construction start as foreground, and saveStates writes the
 * foreground names back through Utils.writeStringToInternal each time a process is promoted.
 * getForegroundPackage reuses its last answer for 2.5 seconds unless the blocker popup was shown
 * within the last three minutes. Otherwise it picks the foreground-importance process with the
 * highest pid among those classed as foreground, and also updates cyviFenForeground.
 */
package com.cyvifen.android.apps;

import android.app.ActivityManager;
import android.os.SystemClock;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunningAppsMonitor {
    /**
     * Eagerly created single instance; its constructor loads the saved states.
     */
    private static RunningAppsMonitor instance = new RunningAppsMonitor();
    public static volatile boolean cyviFenForeground = false;

    /**
     * Saved data ends with a trailing separator; split with a positive limit keeps the resulting
     * empty last element, which is loaded as an empty name.
     */
    private final String separator = ";";
    private String lastTop = "";
    private static volatile String topPackage = "";
    private static volatile String topProcessName = "";
    /**
     * elapsedRealtime of the last full scan; it drives the 2.5-second reuse window.
     */
    private static long lastCheck = 0;
    private List<ActivityManager.RunningAppProcessInfo> processes;
    private int topPid = 0;
    private HashMap<String, ProcessState> states = new HashMap<String, ProcessState>();

    private RunningAppsMonitor() {
        loadStates();
    }

    private void loadStates() {
        try {
            states.clear();
            String data = Utils.readFileTextByPath(CyviFenApplication.filesDirPath + "ScreenApps");
            if (data.length() == 0)
                return;

            for (String state : data.split(separator, 10000))
                states.put(state, new ProcessState(ProcessState.PF_Foreground));
        } catch (Exception ex) {

        }
    }

    private void saveStates() {
        try {
            String data = "";

            Set<Map.Entry<String, ProcessState>> entries = states.entrySet();
            for (Map.Entry<String, ProcessState> entry : entries) {
                if (entry.getValue().state == ProcessState.PF_Foreground)
                    data += entry.getKey() + separator;
            }

            Utils.writeStringToInternal("ScreenApps", data);
        } catch (Exception ex) {

        }
    }

    /**
     * Starts Unknown. It is promoted to Foreground once the process shows an importance value
     * above IMPORTANCE_FOREGROUND or any change in importance. If it is still Unknown after more
     * than 30 top-package changes, it becomes Background. Background processes are skipped for as
     * long as this object lives.
     */
    class ProcessState {
        static final int PF_Background = 0;
        static final int PF_Foreground = 1;
        static final int PF_Unknown = -1;

        int state = PF_Unknown;
        int lastImportance = 0;
        int counter = 0;

        ProcessState() {
        }

        ProcessState(int initState) {
            state = initState;
        }

        /**
         * Persists at once, so every promotion rewrites the whole saved list.
         */
        void setForeground() {
            state = PF_Foreground;
            saveStates();
        }
    }

    public static RunningAppsMonitor getInstance() {
        return instance;
    }

    static void setCyviFenForeground(boolean is_cyvifen_foreground) {
        cyviFenForeground = is_cyvifen_foreground;
    }

    /**
     * Processes with a pid of 1001 or lower are ignored.
     */
    private final int systemPidLimit = 1001;
    private final int foregroundImportance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    public synchronized String getForegroundPackage(final ActivityManager am) {
        long nowTime = SystemClock.elapsedRealtime();

        // Example: with the popup last shown 60 s ago, every call rescans; with it shown an hour
        // ago, calls within 2500 ms of the last scan return the cached topPackage.
        if (BlockerPopup.getLastShowTime() + 3 * 60 * 1000 < nowTime
                && lastCheck + 2500 > nowTime)
            return topPackage;

        lastCheck = nowTime;

        processes = am.getRunningAppProcesses();

        topPackage = "";
        topPid = 0;
        cyviFenForeground = false;

        // The own-activity check can mark this app as foreground even if no process scan below
        // does.
        if (AppsDetector.isOwnActivityOnTop())
            cyviFenForeground = true;

        topProcessName = "";

        for (ActivityManager.RunningAppProcessInfo entry : processes) {

            int pid = entry.pid;
            if (pid <= systemPidLimit)
                continue;

            String processName = entry.processName;
            int importance = entry.importance;

            // A ':' suffix marks a secondary process, so com.x:remote is counted as com.x.
            int delimiter = processName.lastIndexOf(':');

            if (delimiter != -1) {
                processName = processName.substring(0, delimiter);
            }

            ProcessState processState = states.get(processName);
            if (processState == null) {
                states.put(processName, new ProcessState());
                processState = states.get(processName);
            }

            switch (processState.state) {
                case ProcessState.PF_Foreground:
                    break;
                case ProcessState.PF_Background:
                    continue;
                case ProcessState.PF_Unknown:
                    // A larger importance value than IMPORTANCE_FOREGROUND promotes at once.
                    // Otherwise a promotion needs a previously recorded non-zero importance that
                    // differs from the current one, so the first sighting of an Unknown foreground
                    // process only records its importance.
                    if (importance > foregroundImportance) {
                        processState.setForeground();
                    } else {
                        if (processState.lastImportance != 0
                                && processState.lastImportance != importance) {
                            processState.setForeground();
                        }
                    }
                    break;
            }

            processState.lastImportance = importance;

            if (processState.state != ProcessState.PF_Foreground)
                continue;

            // Among foreground-importance candidates, the one with the highest pid wins.
            if (importance == foregroundImportance && pid > topPid) {

                // This app's own process sets cyviFenForeground, but it does not replace a current
                // topPackage equal to either of the two names checked below.
                if (processName.equals(CyviFenApplication.getMyPackageName())) {
                    cyviFenForeground = true;

                    if (topPackage.equals("com.android.settings.DeviceAdminAdd")) continue;
                    if (topPackage.equals("com.android.vpndialogs")) continue;
                }

                // On devices where isSpecialDevice is set, the Play Store process does not
                // displace the home package as top.
                if (CyviFenApplication.isSpecialDevice && topProcessName.equals(AppRegistry.homePackage)
                        && processName.equals("com.android.vending")) {
                    continue;
                }

                topPackage = processName;
                topProcessName = processName;
                topPid = pid;

                // On isLgD855 a process named system clears the result, so later processes compete
                // again from pid 0.
                if (CyviFenApplication.isLgD855 && processName.equals("system")) {
                    topPackage = "";
                    topPid = 0;
                }

            }
        }

        // Processes that stay undecided across more than 30 top changes are treated as background
        if (topPackage.length() > 0
                && !lastTop.equals(topPackage)) {
            for (ProcessState value : states.values())
                if (value.state == ProcessState.PF_Unknown
                        && (++value.counter > 30))
                    value.state = ProcessState.PF_Background;
        }

        // The counters above only advance when the top package changes. An empty result is not
        // counted as a change, but it still overwrites lastTop, so the next non-empty result
        // counts as one.
        lastTop = topPackage;
        return topPackage;

    }


}
