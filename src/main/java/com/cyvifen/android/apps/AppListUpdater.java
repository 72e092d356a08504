/*
 * Builds a one-line description of each installed package, sends all of them to the server as an
 * "apps" request for one registry list, and applies the reply's named sections to that list. run()
 * throttles requests per list name, builds the payload, executes the request, checks that
 * "LastParam" arrived, then calls sendRequests() to register ServerCommand handlers in a shared
 * static map and hands the response to each handler whose filter matches the registry. Server
 * replies are paired with packages by position in packageNames, so that snapshot's order must stay
 * fixed from payload to parse. NextAskScheduler keeps a single timer that starts a periodic task
 * at a server-given time.
 */
package com.cyvifen.android.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.ServerRequests;
import com.cyvifen.android.netsvpn.ServerRequests.RequestInfo;
import com.cyvifen.android.netsvpn.ServerRequests.ServerResponse;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.netsvpn.UserNotification;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.tcp_direct.TcpDomainDecide;
import com.cyvifen.android.utils.Utils;

import certificate.CertificateUtility;
import device.ManufacturerFeaturesManager;
import app.log2.LogWorker;
import netstatus.LogBroadcaster;
import patterns.CertificatePatterns;
import scheduling.PeriodicTask;
import app.settings.SettingsUpdater;
import signing.SignatureChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

/**
 * A Runnable that performs one update of one registry list. run() locks both the instance and the
 * class, so only one update runs at a time across all instances.
 */
public class AppListUpdater implements Runnable {
    private static final String TAG = "UpdateApps";
    /**
     * Milliseconds, compared with SystemClock.elapsedRealtime() differences in run(). A second
     * request for the same list inside this window is skipped.
     */
    private static final long REQUIRE_REQUEST_DELAY = 4500L;
    /**
     * Static, so each constructor overwrites it and the most recently built updater decides
     * whether replace_index resets every priority before parsing.
     */
    public static boolean forceUpdate = true;
    /**
     * Maps a list name to the elapsedRealtime() value at which its last accepted request started.
     * It is shared by all instances and read and written only inside the class lock in run().
     */
    private static final HashMap lastRequestTimes = new HashMap();
    /**
     * Snapshot taken when the updater is constructed. Its order defines the index that the
     * packages_data and replace_index replies use to find each package.
     */
    public ArrayList<String> packageNames = listInstalledPackageNames();
    private final AppRegistry registry;
    private final String action;
    private final String param;
    private final String listName;

    /**
     * Uses "0" as the request parameter.
     */
    AppListUpdater(boolean replace, AppRegistry registry, String action) {
        this(replace, registry, "0", action);
    }

    /**
     * Reads registry.listName immediately, so the registry must be non-null when the updater is
     * constructed.
     */
    public AppListUpdater(boolean replace, AppRegistry registry, String param, String action) {
        forceUpdate = replace;
        this.registry = registry;
        listName = registry.listName;
        this.param = param;
        this.action = action;
    }

    private static int versionOf(String pkg) {
        return AppsDatabase.getVersion(pkg);
    }

    private static boolean checkSignature(PackageInfo packageInfo) {
        return SignatureChecker.isValid(packageInfo);
    }

    /**
     * Reformats only a string exactly 2016 characters long, as 7 rows of 288 characters (24 groups
     * of 12), under an hour header. Any other length is returned unchanged. Example: row i is
     * characters i*288 to (i+1)*288, so row 1 covers 288..575.
     */
    private static String formatDump(String sb) {
        if (sb.length() != 2016) {
            return sb;
        }
        StringBuilder sb1 = new StringBuilder();
        sb1.append("\n\t\t\t");
        sb1.append(hourHeader());
        sb1.append("\n");
        for (int i = 0; i < 7; i++) {
            sb1.append("\t\t\t");
            sb1.append(spaced(sb.substring(i * 288, (i + 1) * 288)));
            sb1.append("\n");
        }
        return sb1.toString();
    }

    /**
     * Names are returned in the order the package manager reports them. fetchCategories pairs
     * server ids with this order.
     */
    public static ArrayList<String> listInstalledPackageNames() {
        List<PackageInfo> installedPackages = Utils.getPackageManager().getInstalledPackages(AppRegistry.getQueryFlags(64));
        ArrayList<String> arrayList = new ArrayList<>();
        for (PackageInfo packageInfo : installedPackages) {
            arrayList.add(packageInfo.packageName);
        }
        return arrayList;
    }

    /**
     * Sends a "get_categories" request and applies ids only when the call connected and "data" is
     * "1". With a package name, only that entry in AppsDetector.currentTracker gets the first id.
     * With null, the server must return exactly one id per installed package, in the order of a
     * freshly fetched package list. Any exception, such as a non-numeric id, is logged and ends
     * the update.
     */
    public static void fetchCategories(String pkgName) {
        LogWorker.debug(TAG, "getCategoriesForApps called - pkgName: " + pkgName);
        try {
            RequestInfo request = new RequestInfo("get_categories", pkgName)
                    .withParam("0");
            ServerRequests.execute(request);
            if (request.connected) {
                String data = request.response.get("data");
                if (!data.isEmpty() && data.equals("1")) {
                    String[] categoryIds = request.response.get("categoriesIds").split(",");
                    // Fetched again here rather than taken from an instance snapshot. The server's
                    // comma-separated ids are matched to these names by position.
                    String[] appNames = listInstalledPackageNames().toArray(new String[0]);

                    if (pkgName != null) {
                        // Single app update
                        AppEntry appEntry = AppsDetector.currentTracker.entries.get(pkgName);
                        if (appEntry != null && categoryIds.length > 0) {
                            // Only the first id is used, even if the server sent several.
                            appEntry.setOrder(Integer.parseInt(categoryIds[0]));
                        } else {
                            LogWorker.debug(TAG, "getCategoriesForApps - Single app update failed, appEntry not found!");
                        }
                    } else {
                        // Multiple apps update
                        if (categoryIds.length != appNames.length) {
                            LogWorker.debug(TAG, "getCategoriesForApps - Mismatch: categoryIds(" +
                                    categoryIds.length + ") vs appNames (" + appNames.length + ")");
                            return;
                        }

                        // Reached only when the counts are equal, so i indexes both arrays. An
                        // exception on any element ends the loop through the catch below, and
                        // entries updated before it keep their new order.
                        for (int i = 0; i < categoryIds.length; i++) {
                            AppEntry appEntry = AppRegistry.findEntry(appNames[i]);
                            appEntry.setOrder(Integer.parseInt(categoryIds[i]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWorker.logException2(TAG, "getCategoriesForApps got error ", e, 0);
        }
    }

    /**
     * Each hour label is right-aligned so it ends at the sixth character of its 12-character row
     * group. Example: "%6d  " puts "0" at index 5. Every later field is 14 characters wide,
     * matching 12 characters plus two spaces in spaced(). Hour 10 therefore ends at 8 + 9*14 + 11
     * = 145 = 140 + 5.
     */
    private static String hourHeader() {
        StringBuilder sb = new StringBuilder();
        for (int h = 0; h < 24; h++) {
            sb.append(String.format(Locale.US, "%" + (h == 0 ? 6 : 12) + "d  ", h));

        }
        return sb.toString();
    }

    /**
     * Inserts two spaces after every 12th character, including after the last one when the length
     * is a multiple of 12. A 288-character row becomes 24 groups, 336 characters in total.
     */
    private static String spaced(String hourStrings) {
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < hourStrings.length(); ) {
            spaced.append(hourStrings.charAt(i));
            if (++i % 12 == 0) {
                spaced.append("  ");
            }
        }
        return spaced.toString();
    }

    /**
     * Concatenates one toLine() record per package, in packageNames order, into
     * AppRegistry.packagesPayload. Each record ends with ";", so the trailing ";" of the last
     * record is cut. Example: records "a,...;" and "b,...;" give "a,...;b,...". Returns a log text
     * with the package count and the indexes of names found by Utils.isInSemicolonList.
     */
    private String buildPayload() {
        StringBuilder payload = new StringBuilder(), specials = new StringBuilder();
        int i = 0;
        for (String pkg : packageNames) {
            if (Utils.isInSemicolonList(pkg)) {
                specials.append("package ").append(pkg).append(", index ").append(i);
            }
            payload.append(new AppPackageInfo(pkg).toLine());
            i++;
        }
        // i counts every package, including those whose record could not be loaded, because
        // toLine() still emits a ";"-terminated record for them.
        String log = "send " + i + " apps" + (specials.length() == 0 ? "" : (" (special: " + specials + ")"));
        AppRegistry.packagesPayload = payload.toString();
        if (!AppRegistry.packagesPayload.isEmpty()) {
            AppRegistry.packagesPayload = AppRegistry.packagesPayload.substring(0, AppRegistry.packagesPayload.length() - 1);
        }
        return log;
    }

    /**
     * Formatter for the sent "packages_names" field. It writes one tab-indented, numbered line per
     * ";"-separated name. An empty value writes only the header.
     */
    private static void appendNames(Map.Entry entry, StringBuilder s) {
        String namesString = (String) entry.getValue();
        String[] names = namesString.split(";");
        s.append("packages_names:\n");
        if (names.length > 0 && !TextUtils.isEmpty(names[0])) {
            for (int i = 0, namesLength = names.length; i < namesLength; ++i) {
                s.append("\t\t\t");
                s.append(i);
                s.append("\t");
                s.append(names[i]);
                s.append("\n");
            }
        }
    }

    /**
     * Formatter for the received "packages_data" field, writing each item as "index-item;". Any
     * exception falls back to appending the raw value.
     */
    private static void appendData(Map.Entry entry, StringBuilder s) {
        s.append("packages_data:");
        String str = null;
        try {
            str = (String) entry.getValue();
            String[] packages = str.split(";");
            if (packages.length > 0 && !TextUtils.isEmpty(packages[0])) {
                for (int i = 0, packagesLength = packages.length; i < packagesLength; ++i) {
                    s.append(i).append("-").append(packages[i]).append(";");
                }
            }
        } catch (Exception ignored) {
            s.append(str);
        }
    }

    /**
     * Formatter for the received "tt" field. An empty value adds just a line break. Otherwise the
     * text goes through formatDump, which lays it out as a grid only when it is 2016 characters
     * long.
     */
    private static void appendTimeTable(Map.Entry entry, StringBuilder s) {
        String tt = null;
        try {
            tt = (String) entry.getValue();
            if (TextUtils.isEmpty(tt)) {
                s.append("\n");
            } else {
                s.append("\t\t").append("tt:").append(formatDump(tt));
            }
        } catch (Exception ignored) {
            s.append(tt);
        }
    }

    /**
     * Nothing is sent here. Each ServerCommand constructor registers itself in
     * ServerCommand.commands under name + listName, replacing any earlier handler with the same
     * key. run() then walks that map and feeds the response to the matching handlers. The
     * remove_apps and NextAutoChangeTime handlers are registered only for the "self" list.
     */
    private void sendRequests() {
        final boolean isSelf = listName.equals("self");

        //get the apps permissions
        new ServerCommand("packages_data", listName) {
            private final StringBuilder log = new StringBuilder();

            @Override
            public void parse(ServerResponse response) {
                // Strips one trailing ";". With a positive limit, split keeps trailing empty
                // strings, so "12;30;" would otherwise yield 3 items instead of 2 and fail the
                // count check.
                String responseText = this.responseText;
                String content;
                if (responseText.endsWith(";")) {
                    content = responseText.substring(0, responseText.length() - 1);
                } else {
                    content = responseText;
                }
                this.responseText = content;
                // The limit keeps empty items, so an empty item still counts toward the comparison
                // with packageNames.size().
                String[] data = content.split(";", 10000);

                log.append(data.length).append(" apps");
                // Items are paired with packages by index, so the counts must be equal. On a
                // mismatch no entry changes, but the NAT and restart calls at the end still run.
                if (data.length <= 0 || data.length != packageNames.size()) {
                    log.append("-invalid data: sent-").append(packageNames.size()).append(",received-").append(data.length);
                    LogWorker.logImportant(TAG, "got non equal number on packages update permissions: " + "sent-" + packageNames.size() + "," + "received-" + data.length);
                } else {
                    int i = 0;
                    for (int dataLength = data.length; i < dataLength; ++i) {
                        String packageName = null;
                        try {
                            String item = data[i];
                            // Each item's first digit is the content id and its second digit holds
                            // two flags. Example: "31" gives content 3, isAboveTime false (odd)
                            // and blockOnSelectiveTT false (below 2). "42" gives content 4 with
                            // both flags true. A short or non-digit item throws; it is logged and
                            // the loop continues.
                            int contentId = Integer.parseInt(item.substring(0, 1)); //content filtering id
                            int flags = Integer.parseInt(item.substring(1, 2));
                            boolean isAboveTime = flags % 2 == 0;  //isAboveTime
                            boolean blockOnSelectiveTT = flags >= 2; //blockOnSelectiveTT
                            packageName = packageNames.get(i);
                            AppEntry entry = registry.entries.get(packageName);
                            if (entry == null) {
                                log.append("appEntry(").append(i).append(",").append(packageName).append(") is null;");
                            } else {
                                // Reset before the switch so that only content code 6 leaves the
                                // uid at 1.
                                entry.setUid(0);
                                // Maps server codes to local states: 5 becomes 2, 6 becomes 0 with
                                // uid 1, 0 and 1 stay as they are, and every other code shifts up
                                // by one (2 to 3, 4 to 5, 9 to 10).
                                switch (contentId) {
                                    case 5:
                                        contentId = 2;
                                        break;
                                    case 6:
                                        entry.setUid(1);
                                        contentId = 0;
                                        break;
                                    case 0:
                                    case 1:
                                        break;
                                    default:
                                        ++contentId;
                                        break;
                                }
                                entry.setState(contentId, isAboveTime, blockOnSelectiveTT);
                                if (Utils.isInSemicolonList(packageName)) {
                                    log.append(packageName).append("(").append(i).append(")-data:").append(item)
                                            .append(",content:").append(contentId).append(",isAboveTime:").append(isAboveTime)
                                            .append(",blockOnSelectiveTT:").append(blockOnSelectiveTT).append(";");
                                }
                            }
                        } catch (Exception e) {
                            log.append("(").append(i).append(",").append(packageName).append(",").append(data[i]).append(")-error: ").append(e).append(";");
                        }
                    }

                    // Runs once the counts matched, even if single items failed, and stamps
                    // lastUpdateTime in wall-clock milliseconds.
                    AppsDetector.whiteList.applyWhiteList(registry.entries);
                    UserNotification.getInstance().removeDisabledEntries(registry.entries);
                    registry.lastUpdateTime = System.currentTimeMillis();
                    log.append("-").append(registry.lastUpdateTime);
                }

                // These run on both the matched and the mismatched path, after all entries have
                // been updated.
                NsVpnService.clearNatTable();
                NsVpnService.setInterfaceReleased(true);
                NetServiceHelper.setRestartNeeded(2);
            }

            @Override
            public String successText() {
                // Replaces the default summary that handle() built with the log gathered in
                // parse(). The log is a field of this instance, and a new instance is created on
                // every sendRequests() call.
                summary = log.toString();
                return super.successText();
            }
        };

        if (isSelf) {
            // Passing true makes handle() read this section with getRaw. countApps() records the
            // number of items before the text is handed to RemovedApps.
            new ServerCommand("remove_apps", listName, true) {
                @Override
                public void parse(ServerResponse response) {
                    countApps();
                    RemovedApps.setRemovedApps(responseText, packageNames);
                }
            };
        }

        // Items have the form "position,a,b", separated by ";". Position indexes packageNames.
        // Example: "3,10,20" calls updatePriority(10, 20) on the entry for packageNames.get(3).
        // Items with fewer than three fields are skipped silently, and a bad or out-of-range
        // position is logged as an error.
        new ServerCommand("replace_index", listName) {
            private final StringBuilder log = new StringBuilder();

            @Override
            public void parse(ServerResponse response) {
                String[] data = responseText.split(";", 10000);
                // Counts every item, including the skipped ones.
                appCount = data.length;
                for (String reply : data) {
                    String[] split = reply.split(",", 10000);
                    if (split.length >= 3) {
                        int position = -1;
                        String packageName = null;
                        try {
                            position = Integer.parseInt(split[0]);
                            packageName = packageNames.get(position);
                            AppEntry entry = registry.entries.get(packageName);
                            if (entry == null) {
                                log.append("appEntry(").append(position).append(",").append(packageName).append(") is null;");
                            } else {
                                entry.updatePriority(Integer.parseInt(split[1]), Integer.parseInt(split[2]));
                                if (Utils.isInSemicolonList(packageName)) {
                                    log.append(packageName).append("(").append(position).append(")-data:").append(Arrays.toString(split)).append(";");
                                }
                            }
                        } catch (Exception e) {
                            log.append("(").append(position).append(",").append(packageName).append(",").append(reply).append(")-error: ").append(e).append(";");
                        }
                    }
                }
            }

            @Override
            public String successText() {
                summary = log.toString();
                return super.successText();
            }
            @Override
            protected void onResponse() {
                super.onResponse();
                if (forceUpdate) {
                    for (AppEntry entry : registry.entries.values()) {
                        if (entry == null) continue;
                        entry.setPriority(-1);
                    }
                }
            }
        };

        new ServerCommand("replacements", listName) {
            @Override
            public void parse(ServerResponse response) {
                // The whole section text is passed to the registry unparsed.
                registry.setReplacements(responseText);
            }
        };

        if (isSelf) {
            new ServerCommand("NextAutoChangeTime", listName) {
                @Override
                public void parse(ServerResponse response) {
                    // The text must be a whole number of seconds. A non-numeric value throws, and
                    // handle() records it as this command's error.
                    NextAskScheduler.setNextTime(responseText);
                }
            };
        }
    }

    @Override
    public synchronized void run() {
        synchronized (AppListUpdater.class) {
            StringBuilder log = new StringBuilder(TAG);
            long startTime = SystemClock.elapsedRealtime(), finishTime = 0L;
            RequestInfo request = null;
            String apiLogFileName = null;
            try {
                if (registry == null) {
                    log.append(" - AppList is null");
                } else {
                    log.append(" for '").append(listName).append("'");
                    Long lastRequestTime = (Long) lastRequestTimes.get(listName);
                    // Proceeds on the first request for a list, on a non-positive stored time, or
                    // after 4500 ms. Example: last at 10000, now 13000, gives 3000 and the request
                    // is skipped; now 14600 proceeds. The time is stored before executing, so a
                    // failed request also starts the wait.
                    if (lastRequestTime == null || lastRequestTime <= 0 || startTime - lastRequestTime >= REQUIRE_REQUEST_DELAY) {
                        lastRequestTimes.put(listName, startTime);
                        String isOkVal = "failed";
                        // Fills AppRegistry.packagesPayload before the request is created and
                        // executed.
                        String sentPackagesLog = buildPayload();
                        request = new RequestInfo("apps", listName).withParam(param);
                        // Each field name is paired with the formatter at the same array index.
                        // The sent packages_names field uses appendNames; the received
                        // packages_data and tt fields use appendData and appendTimeTable.
                        RequestInfo loggedRequest = request.setSentLogFormatters(new String[]{"packages_names"}, new RequestInfo.ResponseParser[]{
                                        (entry, s) -> appendNames(entry, s)
                                }).setReceivedLogFormatters(new String[]{"packages_data", "tt"}, new RequestInfo.ResponseParser[]{
                                        (entry, s) -> appendData(entry, s),
                                        (entry, s) -> appendTimeTable(entry, s)
                                }).
                                enableFullLog();
                        // Example: list "self" with packages gives "log_apps_self_app"; with no
                        // packages, "log_apps_self_not_app".
                        apiLogFileName = "log_apps_" + listName + "_" + (packageNames == null || packageNames.isEmpty() ? "not_" : "") + "app";
                        loggedRequest.setLogFile(apiLogFileName, null)
                                .addLog("action: " + action)
                                .addLog("listName: " + listName)
                                .addLog("activeList: " + (AppsDetector.currentTracker == null ? "null" : AppsDetector.currentTracker.listName));
                        log.append(" (cmdId").append(request.getCmdId()).append(", action: ").append(action).append(") - ").append(sentPackagesLog);
                        long sendTime = SystemClock.elapsedRealtime();
                        ServerRequests.execute(request);
                        finishTime = SystemClock.elapsedRealtime();

                        log.append(" - Connected: ").append(request.connected).append(" (").append(finishTime - sendTime).append(")");

                        // When not connected, no command is handled and execution goes straight to
                        // the block-screen check below.
                        if (!request.connected) {
                        } else {
                            // Only a non-empty "LastParam" value marks the response as complete
                            // enough to apply.
                            if (request.getParam("LastParam").length() > 0) {
                                isOkVal = "okokok";
                            }
                            if (!isOkVal.equals("okokok")) {
                                try {
                                    request.addLog("validation of last params fail (last param: " + isOkVal + ")");
                                } catch (Exception ignored) {
                                }
                                LogWorker.logImportant(TAG, "UpdateApps connected but failed to get last param data");
                                log.append(", invalid data (LastParamVal is ").append(isOkVal).append(")");
                                // Returning here skips the block-screen check. The finally block
                                // still writes the log and closes the request.
                                return;
                            } else {
                                log.append(" and got valid data (").append(request.response.summary()).append("): [");
                                String errorId = "";
                                LogBroadcaster.broadcastMessage(listName);

                                // Must run before the loop, which reads the command map that this
                                // call fills.
                                sendRequests();

                                // Iteration follows first-registration order. Commands with an
                                // empty filter match every registry, and each handle() catches its
                                // own exceptions.
                                for (ServerCommand command : ServerCommand.commands.values()) {
                                    if (!command.matches(registry)) continue;
                                    command.handle(request.response);
                                    log.append(command.describe()).append("#");
                                }
                                log.append("] ");

                                // Each step has its own try so one failure does not skip the
                                // others. Their descriptions are gathered into errorId and
                                // rethrown together below, which sends control to the outer catch
                                // and skips the block-screen check.
                                try {
                                    if (TcpDomainDecide.proxyIsEnabled()) {
                                        TcpDomainDecide.setDomainToEdit();
                                        TcpDomainDecide.updateDomainIfNeeded();
                                    }
                                } catch (Throwable t) {
                                    log.append("proxy dealing error: ").append(t);
                                    errorId += SettingsUpdater.describeException(t);
                                }

                                try {
                                    registry.checkTimeLimits(false);
                                } catch (Throwable t) {
                                    log.append("CheckTimeLimits error:").append(t).append(",");
                                    errorId += SettingsUpdater.describeException(t);
                                }

                                try {
                                    registry.saveInFile(true, "");
                                } catch (Throwable t) {
                                    log.append("SaveInFile error:").append(t).append(",");
                                    errorId += SettingsUpdater.describeException(t);
                                }

                                try {
                                    ManufacturerFeaturesManager.instance.applyAllFeatures();
                                    if (AdminActivity.SafeModeState.safeModePreventionFlag != null) {
                                        if (ManufacturerFeaturesManager.instance instanceof LgFileStore ||
                                                ManufacturerFeaturesManager.instance instanceof SamsungKnoxFeaturesManager && SamsungKnoxFeaturesManager.isElmStandardLicenceOnPlugin() ) {
                                            // The sleep happens while the class lock is held, so
                                            // other updates wait for it too.
                                            Thread.sleep(2000);
                                        }
                                        AdminActivity.SafeModeState.updatePreventionNeeded();
                                    }
                                } catch (Throwable t) {
                                    log.append("ManufacturerFeaturesManager dealing OR SafeMode error:").append(t);
                                    errorId += SettingsUpdater.describeException(t);
                                }

                                if (!errorId.isEmpty()) {
                                    throw new Exception(errorId);
                                }
                            }
                        }
                        // Reached after a successful apply or a failed connection. If the current
                        // tracker blocks the last shown app's package and class pair, or a
                        // replacement block is active, the block is refreshed. A successful
                        // popReplacement() is enough by itself; otherwise the block screen is
                        // shown again.
                        if (AppsDetector.currentTracker != null &&
                                (AppsDetector.currentTracker.isPairBlocked(AppsDetector.previousApp.packageName, AppsDetector.previousApp.className) || AppsDetector.currentBlock.replacing)) {
                            if (AppsDetector.currentBlock.replacing && AppsDetector.instance.popReplacement()) {
                                //just pop activity
                            } else {
                                AppsDetector.popBlockScreen(AppsDetector.currentBlock);
                            }
                        }
                    } else {
                        log.append(" - not passed require delay (").append(startTime - lastRequestTime).append(",").append(REQUIRE_REQUEST_DELAY).append(")");
                    }
                }
            } catch (Exception e) {
                // Also receives the combined errorId exception thrown above.
                Utils.logAndReport(e, TAG, listName + " - get error in update apps: " + e, 3);
            } finally {
                long endTime = SystemClock.elapsedRealtime();
                // finishTime is set only once the request has been executed, so the actions time
                // covers only the work after the reply.
                if (finishTime != 0) {
                    log.append(", actions time=").append(endTime - finishTime);
                }

                LogWorker.logNormal(TAG, log.toString());

                if (request != null) {
                    // Runs on every path that created a request, including the early return on
                    // missing LastParam.
                    request.close();
                }
            }
        }
    }

    // v0 = package Name
    public static class AppPackageInfo {
        /**
         * Each field feeds one comma-separated field of the record built by toLine(). Values that
         * load() cannot obtain keep their constructor defaults.
         */
        String packageName;
        int versionCode;
        boolean isSystem;
        String installer;
        boolean requestsInternet;
        String issuer;
        long apkSize;
        int targetSdk;
        boolean signatureValid;
        int version;
        int usageCount;
        long lastTime;
        boolean ownApp;
        long firstInstall;
        String signatureHash;
        private String apkPath;
        String line;

        /**
         * Booleans are left at false. These defaults are what toLine() writes for any value that
         * load() fails to read.
         */
        public AppPackageInfo(String pkg) {
            this.apkPath = null;
            this.versionCode = 0;
            this.line = "";
            this.firstInstall = 0;
            this.installer = "";
            this.issuer = "";
            this.apkSize = 0;
            this.targetSdk = 0;

            this.version = 0;
            this.usageCount = 0;
            this.lastTime = 0;
            this.signatureHash = "";
            this.packageName = pkg;
        }

        /**
         * Returns group 1 of CertificatePatterns.ISSUER_PATTERN matched against the certificate's
         * issuer name. Commas and semicolons are removed because they separate fields and records
         * in toLine(). No match or an exception gives "". The method is static synchronized, so
         * calls from all threads run one at a time.
         */
        public static synchronized String getIssuerOrganization(Signature signature) {
            try {
                String issuerName = CyviFenApplication.getIssuerName(signature, "");
                Matcher m = CertificatePatterns.ISSUER_PATTERN.matcher(issuerName);
                if (m.find()) {
                    String organization = m.group(1);
                    return organization == null ? "" : organization.replace(",", "").replace(";", "");
                }
            } catch (Exception e) {
                LogWorker.logException2(TAG, "getApkIssuerOrganizationName ", e, 0);
            }
            return "";
        }

        /**
         * Returns the signature with the longest byte encoding, keeping the first one on ties.
         * Example: lengths 300, 512, 512 give index 1. A null array gives null, and a single
         * element is returned without encoding it.
         */
        public static Signature largestSignature(Signature[] signatures) {
            if (signatures == null) {
                return null;
            } else if (signatures.length == 1) {
                return signatures[0];
            }
            int index = 0;
            int maxLength = 0;
            for (int length = signatures.length, i = 0; i < length; ++i) {
                int len = signatures[i].toByteArray().length;
                if (len > maxLength) {
                    maxLength = len;
                    index = i;
                }
            }
            return signatures[index];
        }

        void append(String v) {
            appendField(v, true);
        }

        /**
         * String concatenation writes "null" for a null value, as it does when
         * getInstallerPackageName returns null. The separator is added in finally, so every field
         * keeps its position.
         */
        void appendField(String v, boolean includeSeparator) {
            try {
                line = line + v;
            } catch (Exception ignored) {
            } finally {
                if (includeSeparator)
                    line = line + ",";
            }

        }

        /**
         * Writes 15 fields, v0 to v14, separated by commas and terminated by ";". The name is
         * written before load(), so a package that cannot be loaded still yields the record
         * "pkg,;" and keeps its index in the payload. Any throwable is swallowed, and the ";" is
         * always added.
         */
        public String toLine() {
            try {
                append(packageName);// v0 = pkg
                load();
                append(versionCode + "");// v1
                append(isSystem ? "1" : "0"); // v2
                append(requestsInternet ? "1" : "0"); // v3
                append(installer); // v4
                append(issuer); // v5
                append(apkSize + ""); // v6 (apk size in bytes)
                append(targetSdk + ""); // v7 (target Sdk Version)
                append(signatureValid ? "1" : "0"); // v8 (signature is valid)
                append(version + ""); //v9
                append(usageCount + ""); //v10
                append(lastTime + ""); // v11
                append(ownApp ? "1" : "0"); //v12
                append(firstInstall + ""); // v13
                // The last field has no trailing comma, so the record ends "...,hash;". System
                // apps keep an empty hash and end with ",;".
                appendField(signatureHash, false); // v14 (signature hash for non system apps)
            } catch (Throwable ignored) {
            } finally {
                line = line + ";";
            }
            return line;
        }

        int usageCountOf(String pack) {
            return AppsDatabase.getCount(pack);
        }

        long lastTimeOf(String pack) {
            return AppsDatabase.getTime(pack);
        }

        /**
         * A null permission array makes the loop throw, and the method returns false.
         */
        boolean hasInternetPermission(String[] perms) {
            try {
                for (String perm : perms) {
                    if (perm.equals(android.Manifest.permission.INTERNET)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {

            }
            return false;
        }

        public boolean isOwnApp() {
            return ownApp;
        }

        /**
         * Uses the installed package if there is one, otherwise the archive at apkPath, and throws
         * if neither exists or the info is null. Each later field is read in its own try, so one
         * failure leaves only that field at its default. Order matters: issuer and signatureValid
         * must be set before ownApp, and isSystem before signatureHash.
         */
        public AppPackageInfo load() throws Exception {
            PackageInfo pkgInfo;
            PackageManager packageManager = Utils.getPackageManager();
            if(Utils.isPackageInstalled(packageName)) {
                pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
            }else if (!Utils.isNullOrEmpty(apkPath)) {
                pkgInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
            }else{
                throw new Exception("try to get PackageInfo for '" + packageName + "' but it not installed and not apk file");
            }
            if (pkgInfo==null)
                throw new Exception("try to get PackageInfo for '" + packageName + "' but it null");
            try {
                versionCode = pkgInfo.versionCode;
            } catch (Exception ignored) {
            }

            Signature signature = largestSignature(pkgInfo.signatures);
            try {
                isSystem = AppEntry.isSystemApp(pkgInfo.applicationInfo.flags, false);
            } catch (Exception ignored) {
            }
            try {
                requestsInternet = hasInternetPermission(pkgInfo.requestedPermissions);
            } catch (Exception ignored) {
            }
            try {
                installer = packageManager.getInstallerPackageName(packageName);
            } catch (Exception ignored) {
            }
            try {
                issuer = getIssuerOrganization(signature);
            } catch (Exception ignored) {
            }
            try {
                apkSize = new File(pkgInfo.applicationInfo.publicSourceDir).length();
            } catch (Exception ignored) {
            }
            try {
                targetSdk = pkgInfo.applicationInfo.targetSdkVersion;
            } catch (Exception ignored) {
            }
            try {
                signatureValid = checkSignature(pkgInfo);
            } catch (Exception ignored) {
            }
            try {
                version = versionOf(packageName);
            } catch (Exception ignored) {
            }
            try {
                usageCount = usageCountOf(packageName);
            } catch (Exception ignored) {
            }
            try {
                lastTime = lastTimeOf(packageName);
            } catch (Exception ignored) {
            }
            try {
                // True only when the signature is valid, SignatureChecker has a signature for the
                // package, and the issuer organization contains the fixed text.
                ownApp = signatureValid && SignatureChecker.getSignature(packageName) != null && issuer.contains("Examplecorp");
            } catch (Throwable e) {
            }

            try {
                // Converts milliseconds to whole seconds. Example: 5500 becomes 5.
                firstInstall = pkgInfo.firstInstallTime / 1000;
            } catch (Throwable e) {
            }

            try {
                // Only non-system apps get a hash; system apps keep "".
                if (!isSystem)
                    signatureHash = CertificateUtility.getSignatureSha1(signature);
            } catch (Throwable e) {

            }
            return this;
        }
    }

    /**
     * Static scheduler that starts a periodic task once the stored NextAutoChangeTime has passed.
     * It retries every two minutes and stops when that time is 0 or after five firings without a
     * new time from setNextTime.
     */
    public abstract static class NextAskScheduler {

        /**
         * Milliseconds, loaded from Preferences on first use, then cached. It stays null until
         * getNextTime() is first called.
         */
        static Long nextTime; //Timer scheduling
        /**
         * Counts timer firings that started a periodic task. setNextTime clears it.
         */
        static int failures;
        private static Timer timer;

        /**
         * Schedules at the stored time if it is still ahead. Otherwise it schedules delay
         * milliseconds after the reliable current time. Example: with the stored time already past
         * and a delay of 120000, the task fires two minutes from now. newTimer() replaces any
         * existing timer.
         */
        static void scheduleAfter(int delay) {
            long nextTime = getNextTime();
            if (!isInFuture(nextTime)) {
                nextTime = ReliableTime.getReliableTime() + delay;
            }
            Date dt = new Date();
            dt.setTime(nextTime);
            newTimer().schedule(createTask(), dt);
        }

        private static void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * The count goes up on every firing, so without a new setNextTime the fifth one makes
         * shouldStop end scheduling.
         */
        static void onTimerFired() {
            incrementFailures();
            PeriodicTask.start(true,false,"periodic");
        }

        /**
         * With a delay of 0, a stored time that has already passed fires at once.
         */
        public static void scheduleIfNeeded() {
            if (shouldStop(getNextTime())) return;
            scheduleAfter(0);
        }

        static TimerTask createTask() {
            return new TimerTask() {
                @Override
                public synchronized void run() {
                    // Re-arms the two-minute retry first, or the stored time if it is still ahead.
                    // It fires only when that time has passed and
                    // ConnectionManager.onDisconnected() returns true.
                    long timeUntil = getNextTime();
                    if (shouldStop(timeUntil)) return;
                    scheduleAfter(2 * 60 * 1000);// retry in 2 minutes
                    if (!isInFuture(timeUntil)) if (ConnectionManager.onDisconnected()) onTimerFired();
                }
            };
        }

        static long getNextTime() {
            if (nextTime==null) {
                nextTime= Preferences.getLong("NextAutoChangeTime",0L);
            }
            return nextTime;
        }

        /**
         * Cancelling first keeps at most one Timer created through this method.
         */
        static synchronized Timer newTimer() {
            cancelTimer();
            return timer = new Timer();
        }

        static int getFailures() {
            return failures;
        }

        static void incrementFailures() {
            ++failures;
        }

        /**
         * Strictly later than the reliable current time, so a time equal to now counts as past.
         */
        static boolean isInFuture(long nextTime) {
            return nextTime > ReliableTime.getReliableTime();
        }

        static boolean shouldStop(long nextTime) {
            // Stops when the time is 0 or failures has reached 5, and cancels the timer in that
            // case.
            boolean stop = !(nextTime != 0 && getFailures() < 5);
            if (stop) cancelTimer();
            return stop;
        }

        static void setNextTime(String nextSeconds) {
            // Server seconds become milliseconds. A time not in the future becomes 0, which stops
            // scheduling; a future time gets 120000 ms added. Example: "1000" gives 1000000,
            // stored as 1120000 if it lies ahead. The result is persisted, failures are cleared,
            // and scheduling is rechecked.
            long newNextAskServerAboutAppsTime = Long.parseLong(nextSeconds)*1000;
            if(!isInFuture(newNextAskServerAboutAppsTime))
                newNextAskServerAboutAppsTime = 0;
            else
                newNextAskServerAboutAppsTime += 120000;
            nextTime=newNextAskServerAboutAppsTime;
            LogWorker.debug("ManageNextAskServerAboutApps", "setNextTimeAskServerAboutApps: " +  Utils.formatDateTime(nextTime,false));
            Preferences.getInstance().putLong("NextAutoChangeTime",newNextAskServerAboutAppsTime);
            resetFailures();
            scheduleIfNeeded();
        }

        static void resetFailures() {
            NextAskScheduler.failures = 0;
        }
    }

    /**
     * Handler for one named section of a server response. Constructing an instance registers it.
     * handle() reads the section, checks dependencies, calls onResponse(), then calls either
     * onEmpty() or parse(). describe() reports the outcome.
     */
    public abstract static class ServerCommand {
        /**
         * Keyed by name + listFilter. Putting an existing key replaces the handler but keeps its
         * original position in iteration order.
         */
        static LinkedHashMap<String, ServerCommand> commands = new LinkedHashMap<>(3);
        public final String listFilter;
        final String name;
        protected String responseText;
        protected boolean succeeded;
        protected String summary;
        /**
         * -1 means no count was taken, and successText() then leaves the count out.
         */
        protected int appCount = -1;
        protected Throwable error;
        /**
         * Chooses between s.getRaw(name) and s.get(name) in handle().
         */
        private final boolean fromMap;
        /**
         * Entries are map keys, so they must include the list-filter suffix to find a registered
         * command.
         */
        private String[] dependencies = null;

        protected ServerCommand(String name) {
            this(name, "");
        }

        protected ServerCommand(String name, String listFilter) {
            this(name, listFilter, false);
        }

        protected ServerCommand(String name, String listFilter, boolean fromMap) {
            this.name = name;
            // Starts as true and becomes false only through an exception or a failed dependency.
            this.succeeded = true;
            this.fromMap = fromMap;
            this.listFilter = listFilter;
            commands.put(name + listFilter, this);
        }

        protected final void countApps() {
            try {
                // Without a limit, split drops trailing empty items, so "a;b;" counts 2. A null
                // text throws, is ignored, and leaves the previous count.
                appCount = responseText.split(";").length;
            } catch (Exception ignored) {
            }
        }

        public abstract void parse(ServerResponse response);

        protected void onEmpty() {
        }

        public final String describe() {
            return name + ":" + (succeeded ? successText() : failText());
        }

        public final boolean matches(AppRegistry appList) {
            // An empty filter matches every registry.
            return listFilter.isEmpty() || listFilter.equals(appList.listName);
        }

        public String failText() {
            return name + " fail" + (error != null ? " (got error: " + error + ")" : "");
        }

        public String successText() {
            // Example: appCount 12 gives "(12 apps) " followed by the summary.
            return (appCount >= 0 ? "(" + appCount + " apps) " : "") + summary;
        }

        public final void handle(ServerResponse s) {
            try {
                responseText = fromMap ? s.getRaw(name) : s.get(name);
                // A null response gives "null", and text longer than 50 characters gives "response
                // length: N". Shorter text is used as it is.
                summary = (responseText == null ? "null" : (responseText.length() > 50 ? ("response length: " + responseText.length()) : responseText));
                // If any dependency recorded an error, this command is marked failed and returns
                // before onResponse() and parse(). Its responseText and summary are already set at
                // that point.
                if (dependencies != null) {
                    for (String dep : dependencies) {
                        ServerCommand command = (ServerCommand) ServerCommand.commands.get(dep);
                        if (command != null && command.error != null) {
                            succeeded = false;
                            return;
                        }
                    }
                }
                onResponse();
                // onResponse() runs even for an empty section, and parse() runs only when text is
                // present.
                if (TextUtils.isEmpty(responseText)) {
                    onEmpty();
                } else {
                    parse(s);
                }
            } catch (Exception e) {
                // Stored so that failText() can show it and commands that depend on this one can
                // see it.
                error = e;
                succeeded = false;
            }
        }

        protected void onResponse() {

        }

        public void setDependencies(String... commandNames) {
            this.dependencies = commandNames;
        }
    }
}
