/*
 * Holds per-package state for one app: its list type, enabled and flagged marks, priority, usage
 * time, an installer-based notifiable mark, a system mark, the joined signing signatures and a bit
 * mask of flags. Entries come either from the package manager through create or from a comma-split
 * record whose field order matches toString, so those two must change together. addTime adds
 * screen-on usage both to the entry and to the current tracker's totals. isAllowed and
 * passesFilter combine the flags bits with the signature check and the screen filter state to
 * decide whether the app passes.
 */
package com.cyvifen.android.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.log2.LogWorker;
import app.screenfilter.ScreenFilter;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;
import cyvifen.install.AppInstallManager;
import signing.SignatureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppEntry {
    private int listType;
    private boolean enabled;
    private boolean flagged = false;
    public int priority = -1;
    /**
     * Filled lazily by isCyviFenSigned; null means the signature has not been checked yet.
     */
    private Boolean cyviFenSigned = null;
    /**
     * Cache for getFirstInstallTime: null until the first lookup, 0 if the package was not found.
     */
    private Long firstInstall = null;

    public String packageName;
    public int uid = 0;
    public int order;
    public long lastTime = 0;
    long usedTime;
    /**
     * Bit mask read by isAllowed, passesFilter and isRestricted: values 1 and 2 choose which apps
     * a mode lets through, 4 rejects outright in isAllowed, and 8 restricts the app while the
     * screen filter is active.
     */
    int flags = 0;
    boolean notifiable = true;
    boolean system = true;
    String signature = "";

    /**
     * Null or empty installers fail. On Nougat or later the stock package installer also fails, so
     * there only some other installer counts.
     */
    private boolean isValidInstaller(String installer) {
        try {
            if (installer == null || installer.length() <= 0) {
                return false;
            }
            if (CyviFenApplication.isNougatOrLater)
                return !installer.equals("com.google.android.packageinstaller");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads flags, installer and the joined signature list from the package manager. If the
     * package is not found, the defaults stay (flags 0, installer "-", empty signature) and an
     * entry is still built. The install is logged only for user-triggered calls with a non-empty
     * installer.
     */
    static AppEntry create(String pkg_name, boolean IsFromUser) {
        int flags = 0;
        String installer = "-";
        String signature = "";

        try {
            PackageManager pm = AppsDetector.instance.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg_name, 0);
            flags = info.flags;
            // getInstallerPackageName may give null; both the logging check below and
            // isValidInstaller handle that.
            installer = pm.getInstallerPackageName(pkg_name);

            PackageInfo packageInfo = pm.getPackageInfo(pkg_name, PackageManager.GET_SIGNATURES);
            List<String> sigList = SignatureUtils.getSignatureList(packageInfo.signatures);
            signature = SignatureUtils.joinSignatures(sigList);

        } catch (PackageManager.NameNotFoundException ex) {
        }

        if (IsFromUser && installer != null && installer.length() > 0) {
            LogWorker.logImportant("MyAppEntry", "new package " + pkg_name + " installed by installer " + installer);
        }
        return new AppEntry(pkg_name, flags, installer, signature);
    }

    public static boolean isSystemApp(int flags, boolean is_only_system_flag) {
        if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts with list type 1 unless the user-apps setting overrides it, enabled, not flagged,
     * priority -1 and uid 0. notifiable is true when the installer passes isValidInstaller, when
     * AppInstallManager reports the package, or when the package is this app itself.
     */
    AppEntry(String pkg_name, int info_flags, String installer, String _signature) {
        packageName = pkg_name;
        usedTime = 0L;
        loadListType(1);
        setEnabled(true);
        setFlagged(false);
        setPriority(-1);
        setUid(0);
        lastTime = 0;
        notifiable = isValidInstaller(installer) || AppInstallManager.isInstalledByCyvifen(pkg_name)
                || CyviFenApplication.getMyPackageName().equals(pkg_name);
        system = AppEntry.isSystemApp(info_flags, true);
        signature = _signature;
    }

    /**
     * USER_APPS is a semicolon-separated list of package names. A listed package gets list type 1
     * and any other keeps defaultListType, as does every package when the setting is empty. If
     * reading settings throws, listType keeps its previous value, which is 0 on a new object.
     */
    private void loadListType(int defaultListType) {
        try {
            String userApps = SettingsUpdater.getSettings().getString(AppSettings.USER_APPS);
            if (!TextUtils.isEmpty(userApps)) {
                List<String> userAppsList = new ArrayList<String>(
                        Arrays.asList(userApps.split(";")));
                listType = userAppsList.contains(packageName) ? 1 : defaultListType;
            } else {
                listType = defaultListType;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses a record that toString produced and that was split on commas, in this order: name,
     * usedTime, listType, enabled, priority, notifiable, system, signature, flagged, flags.
     * Shorter arrays leave the remaining fields at their defaults. A non-numeric value in a
     * numeric field throws NumberFormatException to the caller. The stored list type still passes
     * through loadListType, so the user-apps setting can override it.
     */
    AppEntry(String splittedData[]) {
        if (splittedData.length > 0)
            this.packageName = splittedData[0];
        if (splittedData.length > 1)
            this.usedTime = Long.parseLong(splittedData[1]);
        if (splittedData.length > 2)
            loadListType(Integer.parseInt(splittedData[2]));
        if (splittedData.length > 3)
            setEnabled(splittedData[3].equals("1"));
        if (splittedData.length > 4)
            setPriority(Integer.parseInt(splittedData[4]));
        if (splittedData.length > 5)
            this.notifiable = splittedData[5].equals("1");
        if (splittedData.length > 6)
            this.system = splittedData[6].equals("1");
        if (splittedData.length > 7)
            this.signature = splittedData[7];
        if (splittedData.length > 8)
            setFlagged(splittedData[8].equals("1"));
        if (splittedData.length > 9)
            this.flags = Integer.parseInt(splittedData[9]);
    }

    /**
     * Looks up the package once and caches the result; a missing package caches 0 rather than
     * retrying.
     */
    private long getFirstInstallTime() {
        if (firstInstall == null) {
            try {
                firstInstall = Utils.getPackageInfo2(packageName).firstInstallTime;
            } catch (PackageManager.NameNotFoundException ex) {
                firstInstall = 0L;
            }
        }
        return firstInstall;
    }

    private boolean isCyviFenSigned() {
        if (cyviFenSigned == null) {
            // Case-insensitive substring match on the joined signature string, computed once per
            // object.
            cyviFenSigned = signature.toLowerCase().contains("cyvifen");
        }
        return cyviFenSigned;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    void updatePriority(int p, int f) {
        setPriority(p);
        flags = f;
    }

    /**
     * Counts time only while the tracker's usage is counting, the entry is not enabled, the amount
     * is non-negative, and the screen is interactive and unlocked. The same amount then goes to
     * usedTime, totalTime and periodTime. Errors, such as a null tracker, are logged instead of
     * thrown.
     */
    void addTime(long timeValue) {
        try {
            if (!AppsDetector.currentTracker.usage.isCounting() || isEnabled() || (timeValue < 0))
                return;

            if (AppsDetector.screenInteractive && !AppsDetector.screenLocked) {
                usedTime += timeValue;
                AppsDetector.currentTracker.usage.totalTime += timeValue;
                AppsDetector.currentTracker.usage.periodTime += timeValue;
            }
        } catch (Throwable ex) {
            LogWorker.debug("MyAppEntry", "on MyAppEntry AddTime: got error " + ex);
        }
    }

    /**
     * Any entry with bit 4 set is rejected; otherwise the answer is passesFilter.
     */
    public boolean isAllowed() {
        if ((flags & 4) == 0)
            if (passesFilter())
                return true;

        return false;
    }

    /**
     * Compares against the stored FIRST_INSTALL_TIME preference; a package that is not found gives
     * 0 and so counts as old whenever that preference is positive.
     */
    boolean isOldInstall() {
        return getFirstInstallTime() < Preferences.getLong("FIRST_INSTALL_TIME", 0L);
    }

    void setState(int pListType, boolean pEnabled, boolean pFlagged) {
        loadListType(pListType);
        setEnabled(pEnabled);
        setFlagged(pFlagged);
    }

    public int getOrder() {
        return order;
    }

    public int getListType() {
        return listType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    boolean isFlagged() {
        return flagged;
    }

    /**
     * With flags 0 everything passes. Example with flags 1: an app signed with the CyviFen
     * signature fails the second test ((1 & 2) != 2) and is blocked, while any other app makes the
     * third test false and is not blocked. With flags 3, both kinds pass.
     */
    boolean passesFilter() {
        if (flags == 0)
            return true;

        boolean is_cyvifen_app = isCyviFenSigned();
        // Blocked when a mode bit is set but neither the CyviFen bit (2) nor the other-app bit (1) matches this app
        boolean blocked_in_mode = ((flags & 3) != 0)
                && (!is_cyvifen_app || (flags & 2) != 2)
                && (is_cyvifen_app || (flags & 1) != 1);

        boolean block_in_filter = isRestricted();

        return !blocked_in_mode && !block_in_filter;
    }

    /**
     * Bit 8 restricts the app only while ScreenFilter reports the filter as active.
     */
    public boolean isRestricted() {
        return ((flags & 8) == 8) && ScreenFilter.isFilterActive();
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        // Field order must match the String[] constructor; booleans are written as 1 or 0.
        return  packageName + "," +
                usedTime + "," +
                listType + "," +
                (isEnabled() ? "1" : "0") + "," +
                (priority) + "," +
                (notifiable ? "1" : "0") + "," +
                (system ? "1" : "0") + "," +
                signature + "," +
                (isFlagged() ? "1" : "0") + "," +
                flags;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
