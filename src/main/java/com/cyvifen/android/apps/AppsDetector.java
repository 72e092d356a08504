/*
 * Runs as a long-lived service whose worker thread polls which app is in the foreground, decides
 * whether to block it or swap in a replacement, and times app sessions for reports. onStartCommand
 * starts run(). Each cycle of run() refreshes calendar and usage state and reads the keyguard.
 * When unlocked it calls checkActiveTask, which detects the app through usage events or the top
 * process, then calls dealPackage and updateTasks; it may also check for user switching, then
 * sleeps through PollThrottle. Nearly all state is in static fields shared with ScreenReceiver and
 * the nested helpers, so initParams (run from onCreate) must fill the trackers, throttle,
 * whiteList and block decisions before any of them is used.
 */
package com.cyvifen.android.apps;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.accessibility.AppliesScreenRules;
import com.cyvifen.android.accessibility.InspectActions;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.reporting.AppsReport;
import com.cyvifen.android.apps.reporting.database.ReportingDatabase;
import com.cyvifen.android.custom_rom.manufacturers.lg.BackgroundForAdminRequest;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgBackupManager;
import com.cyvifen.android.design.FloatIcon;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.DevicePolicyHelper;
import com.cyvifen.android.netsvpn.ForegroundAppDetector;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnCenter;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.Remove;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.netsvpn.Survive;
import com.cyvifen.android.netsvpn.SwitchUserConfig;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.special_apps.whatsapp.WhatsAppHelper;
import com.cyvifen.android.utils.Utils;

import accessibility.AccessibilityApi;
import plugin.daughter.DaughterApp;
import device.ManufacturerFeaturesManager;
import flowsteps.AccessibilityAction;
import app.foreignuser.ForeignUserApps;
import app.log2.LogWorker;
import netstatus.AccessibilityStubs;
import app.aldavan.PopScreenManager;
import app.screenfilter.ScreenFilter;
import app.server.ServerApi;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import timing.TimingConfig;
import timing.TimingRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsDetector extends MyService implements Handler.Callback, Runnable {
    public static boolean useSelfList = true;
    /**
     * AppOps mode for usage-stats access as returned by checkUsageStatsPermission, or null while
     * unknown or after a failed check; 0 selects the usage-events path in checkForegroundApp.
     */
    public static Integer usageAccessMode = null;
    /**
     * Elapsed-realtime value (copied from lastRunTime) of the last time the usage access settings
     * screen was opened; requestUsageAccess uses it to space out repeated openings.
     */
    public static long lastUsageSettingsOpenTime = 0;
    public static KeyguardManager keyguardManager = null;
    /**
     * Becomes true once queryUsageEvents reads any event; used only to log a missing-events
     * condition once after ten minutes of uptime.
     */
    private static boolean receivedAnyEvent = false;
    /**
     * Lets checkActiveTask re-run dealPackage for an unchanged activity no more than once every
     * 5000 ms of lastRunTime.
     */
    public static volatile long lastActiveTaskCheck = 0;
    /**
     * 0 means the foreground app comes from usage events; any other value makes checkForegroundApp
     * read the top process instead, and -1 makes it re-evaluate the choice on each call.
     * updateUseProcessesOnly sets only 0 or 1 and persists the value under "UseProcessesOnly" when
     * it changes.
     */
    public static int useProcessesOnly = 0;
    /**
     * Starts true until updateScreenLocked reads the keyguard; wasLocked holds the value from the
     * previous run() cycle so an unlock can be seen as a transition.
     */
    public static volatile boolean screenLocked = true;
    public static volatile boolean wasLocked = false;
    private boolean explainRedirect;
    /**
     * Lets detectSwitchUserBlocks force one transparent screen on its first call in this process.
     */
    private static boolean firstStart = true;
    private static Intent usageAccessIntent = null;
    private static Boolean usageAccessResolvable = null;
    public static InterProcessSettings userClickContinueSetting = null;
    public static InterProcessSettings blockedAppSetting = null;
    /**
     * Lazily loaded from the "replacementsUserAgree" preference by getReplacementsAgreed and
     * written back in full by addReplacementAgreed.
     */
    private static Set replacementsUserAgreed = null;
    /**
     * Foreground package and class from the newest usage event; a background event resets both to
     * "", and queryUsageEvents copies them into currentApp and previousApp.
     */
    private volatile String currentPackage = "android";
    private volatile String currentClass = "";
    private UsageEvents.Event usageEvent = null;
    /**
     * Wall-clock timestamp in ms of the newest usage event read, used as the start of the next
     * event query; 0 means no event yet.
     */
    private volatile long lastEventTime = 0;
    private boolean rebootNoEvents = false;
    private boolean userSwitched = false;
    long userSwitchStart = 0;
    long lastSwitchBlockCheck = 0;
    /**
     * Counts checkForegroundApp calls while usage access is allowed, so the AppOps mode is re-read
     * only on every tenth such call.
     */
    long switchBlockCounter = 0;
    public static AppsDetector instance = null;
    /**
     * Created once in onStartCommand with this service as callback; sendToast posts to it and
     * handleMessage shows the toast.
     */
    public static volatile Handler handler = null;
    public static volatile Thread workerThread = null;
    private final String velvetActivity = "com.google.android.velvet.ui.VelvetActivity";
    private static ActivityManager activityManager = null;
    public static volatile AppRegistry selfTracker = null;
    public static volatile AppRegistry externalTracker = null;
    /**
     * Registry that usage time and block checks currently use; selectTracker picks selfTracker or
     * externalTracker.
     */
    public static volatile AppRegistry currentTracker = null;
    /**
     * Elapsed-realtime start of the time slice not yet credited; recordEvent adds now minus this
     * value to the active app and then moves it forward.
     */
    public static long lastSwitchTime = 0;
    public static boolean screenInteractive = true;
    public static boolean screenOn = true;
    public static SharedPreferences prefs = null;
    public static SharedPreferences.Editor prefsEditor = null;
    public static BlockDecision currentBlock = null;
    public static BlockDecision previousBlock = null;
    /**
     * Raw disableRecent setting, a list of ";package,class;" pairs read by isPairListed.
     */
    private static String usageStatsSetting = null;
    /**
     * -1 means not parsed yet; getBlockDelaySeconds fills it from the timeFromWebsitePaused
     * setting.
     */
    private static int blockDelaySeconds = -1;
    public static Boolean restrictedSettingCached = null;
    public static CalendarTracker calendarTracker = null;
    public static KeyguardManager keyguard = null;
    private static BroadcastReceiver screenReceiver = null;
    static ControlUsersList userSwitchTracker = null;
    public static WhiteList whiteList = null;
    /**
     * Minimum gap in ms between openings of the usage access screen: 2000 on API 23 and later,
     * 10000 before; the refresh path of requestUsageAccess lowers it to 1000.
     */
    public static int checkIntervalMs = (Build.VERSION.SDK_INT >= 23 ? 2000 : 10000);
    /**
     * Counts openings of the usage access screen; a toast goes with the opening when the count is
     * a multiple of 5 or the gap used is at least 10 s.
     */
    public static int usageAccessNotifyCount = 0;
    public static long lastScreenEventTime = SystemClock.elapsedRealtime();
    public static PollThrottle throttle = null;
    /**
     * currentApp is the newest detected activity, previousApp the activity that updateTasks
     * compares against the session, lastSeenApp the currentApp copied at the end of the last
     * updateTasks, and eventApp the app whose session time is being added up for reports.
     */
    public static volatile OnScreenActivity currentApp = new OnScreenActivity();
    public static volatile OnScreenActivity previousApp = new OnScreenActivity();
    public static volatile OnScreenActivity lastSeenApp = new OnScreenActivity();
    public static volatile OnScreenActivity eventApp = new OnScreenActivity();
    /**
     * Elapsed realtime taken at the start of the latest run() cycle; many throttles compare
     * against it instead of reading the clock again.
     */
    public static volatile long lastRunTime = 0;
    /**
     * Initialised through setSwitchUserEnabled, which returns its argument so the call can serve
     * as the field initializer.
     */
    private static boolean switchUserEnabled = setSwitchUserEnabled(SwitchUserConfig.isDetectionEnabled());
    static boolean userCountError = false;
    /**
     * Shared timestamp that limits runPeriodic to one TimingRunner check per interval.
     */
    public static long lastDetectTime = 0;
    public static int exceptionCount = 0;
    public static boolean whatsAppWarned = false;
    /**
     * With lastAttemptTime, remembers the last replacement launch so that a second attempt for the
     * same package 300 to 3000 ms later shows the explain screen instead of launching again.
     */
    public static String pendingRedirectPackage = "";
    private long lastAttemptTime = 0;
    public static volatile boolean popupSuppressed = false;

    /**
     * Sets the foregroundServiceType field inherited from MyService to 1024 on API 34 and later;
     * onStartCommand passes the same value to startForegroundIfNeeded.
     */
    public AppsDetector()
    {
        if (Build.VERSION.SDK_INT >= 34)
        {
            foregroundServiceType = 1024;
        }
    }
    /**
     * Reads whether the keyguard restricts input and stores it in screenLocked. When checkIndeed
     * is true and the state changed, the floating icon is toggled before the new value is stored.
     * Any failure leaves screenLocked unchanged.
     */
    public static void updateScreenLocked(boolean checkIndeed){
        try {
            boolean newOne = getKeyguardManager().inKeyguardRestrictedInputMode();
            if (checkIndeed && newOne !=screenLocked){
                FloatIcon.switchIconState();
            }
            screenLocked = newOne;
        } catch (Throwable t){

        }
    }

    /**
     * Fetches the keyguard system service once and caches it; this field is separate from the
     * keyguard field that BlockDecision.decide fills.
     */
    public static KeyguardManager getKeyguardManager()
    {
        if (keyguardManager == null)
        {
            keyguardManager = (KeyguardManager) CyviFenApplication.instance.getSystemService(Context.KEYGUARD_SERVICE);
        }
        return keyguardManager;
    }

    /**
     * A subprocess does not touch the set; it forwards the package to the main process through
     * InterProcessSettings.sendAppBlocked. In the main process the package is added and the whole
     * set is saved back to preferences.
     */
    public static void addReplacementAgreed(String app)
    {
        if (InterProcessSettings.isSubProcess())
        {
            InterProcessSettings.sendAppBlocked(app);
            return;
        }
        getReplacementsAgreed().add(app);
        Preferences.getInstance().putStringSet("replacementsUserAgree", replacementsUserAgreed);
    }

    /**
     * Copies the stored set into a new HashSet so later additions go to a set this class owns,
     * whatever the preference layer returns.
     */
    static Set getReplacementsAgreed()
    {
        if (replacementsUserAgreed == null)
        {
            replacementsUserAgreed = new HashSet(Preferences.getStringSet("replacementsUserAgree", new HashSet()));
        }
        return replacementsUserAgreed;
    }

    /**
     * Builds the usage access settings intent once, adding a "package:" data URI only when an
     * activity resolves for it. setFlags runs on each call, so the caller's flags replace those of
     * earlier calls on the shared cached intent.
     */
    public static Intent getUsageAccessIntent(int flags)
    {
        if (usageAccessIntent == null)
        {
            usageAccessIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS).setFlags(flags);
            if (canResolveUsageAccess()){
                usageAccessIntent.setData(Uri.parse("package:" + CyviFenApplication.getMyPackageName()));
            }
        }
        return usageAccessIntent.setFlags(flags);
    }

    /**
     * Caches whether an activity handles the usage access action with this app's package URI. An
     * exception returns false without caching, so the next call tries again.
     */
    public static boolean canResolveUsageAccess()
    {
        if (usageAccessResolvable == null)
        {
            try {
                usageAccessResolvable = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + CyviFenApplication.getMyPackageName())).resolveActivity(CyviFenApplication.instance.getPackageManager()) != null;
            } catch (Exception e)
            {
                return false;
            }
        }
        return usageAccessResolvable;
    }

    private String getUsageStatsSetting()
    {
        if (usageStatsSetting == null)
        {
            loadUsageStatsSetting();
        }
        return usageStatsSetting;
    }

    /**
     * Parses the timeFromWebsitePaused setting on first use and caches it; a parse failure throws
     * to the caller and leaves the -1 sentinel, so the next call parses again.
     */
    public static int getBlockDelaySeconds()
    {
        if (blockDelaySeconds < 0) blockDelaySeconds = Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.timeFromWebsitePaused));
        return blockDelaySeconds;
    }

    public static InterProcessSettings getUserClickContinueSetting()
    {
        if (userClickContinueSetting == null)
        {
            userClickContinueSetting = new InterProcessSettings("userClickContinue", "0");
        }
        return userClickContinueSetting;
    }

    public static InterProcessSettings getBlockedAppSetting()
    {
        if (blockedAppSetting == null)
        {
            blockedAppSetting = new InterProcessSettings("blockedApp", "");
        }
        return blockedAppSetting;
    }

    /**
     * Asks AppOpsManager for this app's usage-stats op mode. Only 0 to 3 (MODE_ALLOWED,
     * MODE_IGNORED, MODE_ERRORED, MODE_DEFAULT) are returned; any other mode, or any exception, is
     * logged and gives null.
     */
    public static Integer checkUsageStatsPermission()
    {
        try {
            int mode = ((AppOpsManager) CyviFenApplication.instance.getSystemService(Context.APP_OPS_SERVICE))
                    .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, CyviFenApplication.appUid, CyviFenApplication.getMyPackageName());
            if (mode != 0 && mode != 1 && mode != 2 && mode != 3)
            {
                throw new Exception("got strange mode for AppOpsManager.OPSTR_GET_USAGE_STATS " + mode);
            }
            return mode;
        } catch (Exception e)
        {
            LogWorker.logNormal("AppsDetector", "isIsUsageStatsPermitted " + e);
            return null;
        }
    }

    /**
     * Exact-match lookup: a pair counts only when the setting wraps it in semicolons. For package
     * com.x and class com.x.Recents the text must contain ";com.x,com.x.Recents;", so the first
     * and last entries need a leading and a trailing ';'.
     */
    private boolean isPairListed(OnScreenActivity app)
    {
        return getUsageStatsSetting().contains(";" + app.packageName + "," + app.className + ";");
    }

    /**
     * Each call adds a timestamp to the switch-block history. Re-applying the device policy and
     * updating the popup show time happen at most once per 100 ms.
     */
    private void updateSwitchBlocks()
    {
        long now = SystemClock.elapsedRealtime();
        SwitchBlocks.history.addSwitchBlock();
        if (lastSwitchBlockCheck + 100 < now)
        {
            lastSwitchBlockCheck = now;
            DevicePolicyHelper.applyPolicy();
            BlockerPopup.setLastShowTime(now);
        }
    }

    /**
     * Opens a replacement app for a blocked package, first passing through the explain screen when
     * the showExplainScreenBeforeReplaceApp flag asks for it. Exceptions are swallowed, so a
     * failed launch just leaves the user on the home screen.
     */
    private void tryOpenReplacement(final Intent intent, final String packageName)
    {
        try {
            if (SettingsUpdater.isFlagSet(AppSettings.showExplainScreenBeforeReplaceApp))
            {
                // A stored blocked-app equal to this package with a positive continue counter
                // means the user already chose to continue; both values are cleared so the next
                // block asks again.
                if (getBlockedAppSetting().getValue().equals(packageName) && Integer.parseInt(getUserClickContinueSetting().getValue()) > 0)
                {
                    explainRedirect = false;
                    getUserClickContinueSetting().setIntValue(0);
                    getBlockedAppSetting().setValue("");
                } else {
                    explainRedirect = true;
                }
                // Until the user has agreed to replace this package, either the block screen is
                // shown (when the block has an installed replacement package) or the explain
                // screen is shown over the home screen; nothing is launched.
                if (!getReplacementsAgreed().contains(packageName))
                {
                    if (!currentBlock.replacement.packageName.equals("") && Utils.isPackageInstalled(currentBlock.replacement.packageName))
                    {
                        popBlockScreen(currentBlock);
                        return;
                    }
                    CyviFenApplication.instance.launchHomeScreen();
                    showExplainScreen(intent, packageName, explainRedirect);
                    return;
                }
            }
            long now = SystemClock.elapsedRealtime();
            CyviFenApplication.instance.launchHomeScreen();
            // Example: a launch at t=10000 sets lastAttemptTime; a second request at t=10500 falls
            // inside the 300 to 3000 ms window and shows the explain screen, while one at t=13500
            // launches again.
            if (pendingRedirectPackage.equals(packageName) && now > lastAttemptTime + 300 && now <= lastAttemptTime + 3000)
            {
                showExplainScreen(intent, packageName, false);
                pendingRedirectPackage = "";
                lastAttemptTime = 0;
                return;
            }
            // Remembers this attempt so that a quick repeat for the same package is caught by the
            // window check above.
            pendingRedirectPackage = packageName;
            lastAttemptTime = now;
            Utils.startActivity(this, intent);
        } catch (Throwable throwable)
        {
        }
    }

    /**
     * With the single-page UI flag, sends the package, the intent as a URI string, the label and
     * the icon data URI to a local HTML page: "app_redirect" for a redirect and
     * "disable_open_links" otherwise, each with a matching analytics event. Without the flag it
     * starts BlockerPopup with the same data as extras.
     */
    private void showExplainScreen(final Intent intent, final String appName, boolean isRedirect)
    {
        if (SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi))
        {
            String appLabel;
            try {
                appLabel = Utils.getAppLabel(appName, Utils.ErrorFallback.EMPTY);
            } catch (Throwable e) {
                // Falls back to the package name when the label lookup throws.
                appLabel = appName;
            }
            try {
                JSONObject data = new JSONObject();
                data.put("app_name", appName)
                        .put("intent", intent.toUri(0))
                        .put("label", appLabel)
                        .put("iconLink", Utils.getAppIconDataUri(appName));
                if (isRedirect)
                {
                    InstallationFlow.sendFirebaseEvent("redirect:" + appName);
                    WebSite.WebSiteScreen.openLocalHtml("app_redirect", data);
                } else {
                    InstallationFlow.sendFirebaseEvent("disable_open_links:" + appName);
                    WebSite.WebSiteScreen.openLocalHtml("disable_open_links", data);
                }
            } catch (JSONException jsonEx) {
                LogWorker.logNormal("AppsDetector", "popExplainScreen-screen server(intent: " + Utils.intentToString(intent) + ", appName: " + appName + ") got JSONException: " + jsonEx);
            }
        } else {
            Intent popupIntent = new Intent(this, BlockerPopup.class);
            popupIntent.putExtra("IsExplainReplacement", true);
            popupIntent.putExtra("appName", appName);
            popupIntent.putExtra("appToReplace", intent);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.startActivityWithCode(this, popupIntent, -2);
        }
    }

    /**
     * BlockDecision.decide reads this flag: while it is true and no permanent block is active, a
     * decision made with reboot checks is "not blocked".
     */
    public static void setPopupSuppressed(boolean suppressed) {
        popupSuppressed = suppressed;
    }
    public static boolean isPopupSuppressed() {
        return popupSuppressed;
    }

    public static void loadUsageStatsSetting()
    {
        usageStatsSetting = SettingsUpdater.getSettings().getString(AppSettings.disableRecent);
    }

    /**
     * Returns its argument so the static field initializer can call it.
     */
    public static boolean setSwitchUserEnabled(boolean enabled)
    {
        switchUserEnabled = enabled;
        return enabled;
    }

    /**
     * Closes the current session with an insert-only report; the send result is ignored.
     */
    private static void sendReportsEvent()
    {
        reportEvent("ACTION_INSERT_NEW_EVENT_TO_REPORTS");
    }

    /**
     * Holding the class lock, credits elapsed time to eventApp and sends the report. The session
     * is reset only when the send succeeds, so unsent time stays for the next report. Returns
     * false when nothing is sent, e.g. for an empty or own package.
     */
    public static boolean insertAndSendEvent()
    {
        synchronized (AppsDetector.class)
        {
            recordEvent(eventApp);
            if (reportEvent("ACTION_INSERT_NEW_EVENT_AND_SEND")) {
                eventApp.resetSession();
                return true;
            }
        }
       return false;
    }

    /**
     * Decides whether a transparent screen may be launched. A non-forced request within 10 s of
     * the last launch is refused. While the VPN interface is in use and not taken over, only a
     * forced request with no launch in the last 10 s passes. Otherwise the request passes.
     * Example: forced at now=20000 after a launch at 15000 is refused with the VPN interface
     * active, and allowed without it.
     */
    private static boolean canPopTransparentScreen(boolean forceLaunch, long now)
    {
        // a launch issued less than 10 seconds ago is still pending
        final boolean recentlyLaunched = (TransparentScreen.firstLaunchTime + 10000 > now);
        if (!forceLaunch && recentlyLaunched)
        {
            return false;
        }
        if (NsVpnService.useInterface && !NsVpnService.vpnStolen)
        {
            return forceLaunch && !recentlyLaunched;
        }
        return true;
    }

    /**
     * Reports eventApp's session unless its package is empty or this app's own. Active time is
     * sent in whole seconds, e.g. 65432 ms becomes 65, along with the registry entry's order
     * value.
     */
    private static boolean reportEvent(String eventType)
    {
        String app = eventApp.packageName;
        AppEntry entry = AppRegistry.findEntry(app);
        if (app.length() > 0 && !app.equals(CyviFenApplication.getMyPackageName()))
        {
            long timeAt = eventApp.getSessionStart();
            int timeActive = (int) eventApp.getActiveTime() / 1000;
            return AppsReport.createAndSendIntent(eventType, app, eventApp.getTitle(), timeAt, timeActive, entry.getOrder());
        }
        return false;
    }

    /**
     * Returns true after a full sleep and false when interrupted, leaving the interrupt status
     * cleared. This is how stopWorker and the screen-on handler cut the worker's sleeps short
     * without ending the loop.
     */
    public static boolean sleepInterruptibly(long millis)
    {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e)
        {
            Thread.interrupted();
        }
        return false;
    }

    /**
     * Credits the time since lastSwitchTime to the app's registry entry and to the activity
     * itself, then moves lastSwitchTime to now and caches the class name under the package.
     * Example: lastSwitchTime 100000 and now 104500 add 4500 ms. If the package has no registry
     * entry, the exception skips the update of lastSwitchTime, so that time is counted on the next
     * call.
     */
    static void recordEvent(OnScreenActivity activity)
    {
        long now = SystemClock.elapsedRealtime();
        try {
            long timeActive = now - lastSwitchTime;
            currentTracker.entries.get(activity.packageName).addTime(timeActive);
            activity.addActiveTime(timeActive);
            lastSwitchTime = now;
            OnScreenActivity.cache.put(activity.packageName, new OnScreenActivity.CacheEntry(activity.className));
        } catch (Exception e)
        {
        } finally {
            // Purges expired cache entries when exceptionCount is a multiple of 100, including 0.
            if (exceptionCount%100==0) {
                OnScreenActivity.purgeExpired();
            }
        }
    }

    /**
     * Returns the stored restricted-setting flag when nothing is cached yet, the key exists and
     * InstallationFlow has not marked it checked. In all other cases a fresh usage-events query on
     * a new instance rewrites the preference, and the value read back from it is returned.
     */
    public static Boolean isRestrictedSettingDetected()
    {
        if (restrictedSettingCached == null && Preferences.hasKey("thereIsRestrictedSetting") && !InstallationFlow.restrictedChecked)
        {
            restrictedSettingCached = Preferences.getBoolean("thereIsRestrictedSetting", false);
            InstallationFlow.restrictedChecked = false;
            return restrictedSettingCached;
        }
        // queryUsageEvents stores true when it sees the ActionDisabledByAppOpsDialog class during
        // screen switching, and false when it runs to the end.
        new AppsDetector().queryUsageEvents();
        restrictedSettingCached = Preferences.getBoolean("thereIsRestrictedSetting", false);
        return restrictedSettingCached;
    }

    /**
     * Applies the change to both registries so that a later switch between them keeps the setting.
     */
    public static void updatePackageTrackers(String pkg, boolean enabled)
    {
        selfTracker.setPackageEnabled(pkg, enabled);
        externalTracker.setPackageEnabled(pkg, enabled);
    }

    /**
     * Splits the forceAuthorizedPackages setting on ';' and adds each piece to the exclusion set;
     * earlier entries are never removed, and an empty setting adds an empty string.
     */
    public static void loadExcludedPackages()
    {
        String pkgList = SettingsUpdater.getSettings().getString(AppSettings.forceAuthorizedPackages);
        String[] entries = pkgList.split(";");
        BlockDecision.excludedPackages.addAll(Arrays.asList(entries));
    }

    /**
     * Records one switch block and forces the permanent block once the count inside the configured
     * window goes past the limit.
     */
    private void checkSwitchBlocks()
    {
        try {
            updateSwitchBlocks();
            if (SwitchBlocks.isSwitchBlockLimitReached())
            {
                SwitchBlocks.applyForceReboot();
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Detects that the user was switched away by launching an invisible activity and watching
     * whether it gets created. Nothing happens when removal is allowed or the filter is off.
     * Example with delayUntilDetectSwitchUserMs 3000: a launch at 50000 that has not been shown by
     * 53001 marks the user as switched; a later show clears the mark.
     */
    private synchronized void detectSwitchUserBlocks()
    {
        try {
            if (CyviFenApplication.isRemovalAllowed() || !CyviFenApplication.ProtectionController.isFilterEnabled())
            {
                return;
            }
            if (firstStart)
            {
                firstStart = false;
                // The first call in the process forces a launch so the launch and show timestamps
                // have a baseline.
                popTransparentScreen(true);
                if (NsVpnClient.hasDebugValue())
                {
                    LogWorker.logNormal("AppsDetector", "first time starting app. need to pop transparent screen");
                }
            }
            // wasLocked comes from the previous run() cycle, so this fires once right after an
            // unlock; the 500 ms sleep gives the forced screen time to appear before the
            // comparison below.
            if (wasLocked && !screenLocked)
            {
                popTransparentScreen(true);
                SystemClock.sleep(500);
                if (NsVpnClient.hasDebugValue())
                {
                    LogWorker.logNormal("AppsDetector", "detected keyguard opened");
                }
            }
            // A launch that has not been shown within the delay counts as a switch; once the
            // screen is shown after its launch, the mark is cleared.
            if (!isUserSwitched() && TransparentScreen.firstLaunchTime > TransparentScreen.lastShownTime
                    && TransparentScreen.firstLaunchTime + Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.delayUntilDetectSwitchUserMs)) < SystemClock.elapsedRealtime())
            {
                setUserSwitched(true);
            } else if (TransparentScreen.firstLaunchTime < TransparentScreen.lastShownTime)
            {
                setUserSwitched(false);
            }
            if (isUserSwitched())
            {
                if (NsVpnClient.hasDebugValue())
                {
                    LogWorker.logNormal("AppsDetector", "user switch detected. too much time without creating: " + (TransparentScreen.firstLaunchTime - TransparentScreen.lastShownTime));
                }
                // While switched, each cycle counts a switch block, which may lead to a forced
                // reboot, tries a non-forced relaunch and sets the throttle to level 10 for the
                // shortest poll delay.
                checkSwitchBlocks();
                popTransparentScreen(false);
                throttle.setLevel(10);
            }
        } catch (Exception e)
        {
            LogWorker.debug("AppsDetector", "DetectSwitchUserBlocks " + e);
        }
    }

    /**
     * Result of deciding whether one package is blocked: decision, a cause string, blockType, the
     * inputs that led to them, and the replacement to open. currentBlock and previousBlock are the
     * two instances in use.
     */
    public static class BlockDecision
    {
        /**
         * Packages that decide never marks as untrusted; filled in initParams and by
         * loadExcludedPackages.
         */
        static final HashSet excludedPackages = new HashSet();
        public String packageName;
        public Boolean decision = Boolean.FALSE;
        public String cause;
        public int blockType;
        int permission;
        boolean weekLimit;
        boolean dayLimit;
        int timetable; // 1 - block all except white list, 2 - block
        boolean replacing;
        boolean notTrusted;
        com.cyvifen.android.apps.AppRegistry.ReplacementInfo replacement;
        /**
         * Calls isCustomRomDevice(true) for its side effect and returns false.
         */
        public static boolean requestRefresh()
        {
            CyviFenApplication.instance.isCustomRomDevice(true);
            return false;
        }

        /**
         * Server-side lists come first: a package on the disallowed list is refused even if it is
         * also on the allowed list. If neither list matches, or reading them throws, a built-in
         * rule applies: any package containing "settings", systemui packages, several fixed vendor
         * packages and com.sec.* packages except two. Example: "com.android.settings" passes;
         * "com.sec.android.app.sbrowser" does not.
         */
        private static boolean isAllowedBeforeInstallation(String pkg)
        {
            try {
                if (Utils.containsDelimited(AppSettings.currentValue(AppSettings.packagesDisallowedBeforeInstallation), pkg, ";"))
                {
                    return false;
                }
                if (Utils.containsDelimited(AppSettings.currentValue(AppSettings.packagesAllowedBeforeInstallation), pkg, ";"))
                {
                    return true;
                }
            } catch (Throwable t)
            {
                LogWorker.debug("AppsDetector", "isPkgAllowedBeforeInstallation (from server) got error: " + t);
            }
            return (pkg.contains("settings") ||
                    pkg.startsWith("com.android.systemui") ||
                    pkg.equals("com.samsung.android.service.peoplestripe") ||
                    pkg.equals("com.samsung.klmsagent") ||
                    pkg.equals("com.sec.spp.push") ||
                    pkg.equals("com.samsung.android.contacts") ||
                    pkg.equals("com.samsung.accessibility") ||
                    pkg.equals("com.samsung.android.honeyboard") ||
                    (pkg.startsWith("com.sec.") && !pkg.equals("com.sec.android.app.sbrowser") && !pkg.equals("com.sec.android.app.samsungapps")));
        }

        /**
         * True only while protection is on and deviceExpirationBehaviour is anything other than 1;
         * a non-numeric setting throws.
         */
        public static boolean isBlockingEnabled()
        {
            return CyviFenApplication.ProtectionController.isProtectionOn() && Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.deviceExpirationBehaviour)) != 1;
        }

        /**
         * Runs through the checks in a fixed order and keeps the first stage that sets a decision.
         * First the reboot-time checks (only when rebootChecks is true), then the list and
         * time-limit checks, then the timetable. Any Throwable is logged and leaves decision
         * false. The decision is never null when the method returns. Example: permission 2 with
         * dayTimeBlock false and weekTimeBlock true gives blockType 1, cause "week_limit".
         */
        public synchronized void decide(com.cyvifen.android.apps.AppEntry appEntry, boolean dayTimeBlock, boolean weekTimeBlock, int timetableTab, boolean rebootChecks)
        {
            try
            {
                cause = "unknown";
                // null marks "not decided yet", so each later stage can tell whether an earlier
                // one already decided.
                decision = null;
                if (appEntry != null && appEntry.packageName.equals(CyviFenApplication.getMyPackageName()))
                {
                    decision = Boolean.FALSE;
                    return;
                }
                // A package with no registry entry is treated as list type 1.
                permission = (appEntry == null ? 1 : appEntry.getListType());
                dayLimit = dayTimeBlock;
                weekLimit = weekTimeBlock;
                timetable = timetableTab;
                // Untrusted only when blocking of untrusted apps is on and the app is not a system
                // app, not notifiable, not an old install and not in the exclusion set.
                notTrusted = appEntry != null && CyviFenApplication.ProtectionController.blockUntrustedApps > 0 && !appEntry.system && !appEntry.notifiable && !appEntry.isOldInstall() && !excludedPackages.contains(appEntry.packageName);
                if (keyguard == null)   keyguard = (KeyguardManager) CyviFenApplication.instance.getSystemService(Context.KEYGUARD_SERVICE);
                // With a permanent block active, a disabled accessibility service or forced VPN
                // bypass blocks as type 2, and the cause names which of the two applies.
                if (rebootChecks && AdminActivity.PermanentBlock.isActive() && (!MyAccessibilityService.isEnabled() ||
                        NsVpnService.forceBypass))
                {
                    blockType = 2;
                    cause = ((!MyAccessibilityService.isEnabled()) ? "AccessibilityDisabled" : "always_on_vpn_active");
                    decision = Boolean.TRUE;
                }
                // With no permanent block, a suppressed popup or a locked keyguard makes the
                // decision "not blocked" before any other rule.
                if (rebootChecks && (AppsDetector.isPopupSuppressed() || keyguard.inKeyguardRestrictedInputMode()) && !AdminActivity.PermanentBlock.isActive())
                {
                    decision = Boolean.FALSE;
                }
                else if (rebootChecks && AdminActivity.PermanentBlock.isActive() && MyAccessibilityService.isEnabled() && !NsVpnService.forceBypass)
                {
                    if(InspectActions.isSuspended())
                    {
                        blockType = 6;
                        cause = ("BlockTypeAccessibilityOverload");
                    }
                    else
                    {
                        blockType = 2;
                        cause = ("BlockTypeAntiRemoval");
                    }
                    decision = Boolean.TRUE;
                }
                else if (rebootChecks && TimingRunner.active && CyviFenApplication.isDebugApp(appEntry.packageName) && CyviFenApplication.ProtectionController.isProtectionOn() && TimingRunner.ready)
                {
                    cause = ("adb");
                    blockType = 2;
                    decision = Boolean.TRUE;
                }
                else if (rebootChecks && CyviFenApplication.checkDeviceModels && NetServiceHelper.forceRebootMode && (permission != 4) && CyviFenApplication.ProtectionController.isProtectionOn())
                {
                    cause = ("force_reboot");
                    blockType = 2;
                    decision = Boolean.TRUE;
                }
                else if (rebootChecks && requestRefresh() && (permission != 4))
                {
                    boolean userSetupInstalled = Utils.isDeviceProvisioned();
                    String name = currentApp.packageName.toLowerCase();
                    if (userSetupInstalled && !isAllowedBeforeInstallation(name))
                    {
                        cause = ("NativBeforeInstallation");
                        blockType = 3;
                        decision = Boolean.TRUE;
                    }
                    else
                    {
                        decision = Boolean.FALSE;
                    }
                }
                else if (!CyviFenApplication.isBuySubsNeeded() || !isBlockingEnabled() || !CyviFenApplication.ProtectionState.isInstallationFinished())
                    {
                    // The untrusted rule covers only list types below 3 and takes precedence over
                    // the time limits.
                    if (notTrusted && permission < 3)
                    {
                        blockType = 0;
                        decision = Boolean.TRUE;
                        cause = ("untrusted");
                    }
                    else switch (permission)
                    {
                        // Types 3 and 5 are blocked only by the day or week limit.
                        case 3:
                        case 5:
                            if (dayLimit)
                            {
                                blockType = 1;
                                decision = Boolean.TRUE;
                                cause = ("day_limit");
                            }
                            else if (weekLimit)
                            {
                                blockType = 1;
                                decision = Boolean.TRUE;
                                cause = ("week_limit");
                            }
                            break;
                        // Types 1 and 2 are blocked by the day or week limit, and otherwise only
                        // on the image picker activity of the com.whatsapp package.
                        case 1:
                        case 2:
                            if (dayLimit)
                            {
                                blockType = 1;
                                decision = Boolean.TRUE;
                                cause = ("day_limit");
                            }
                            else if (weekLimit)
                            {
                                blockType = 1;
                                decision = Boolean.TRUE;
                                cause = ("week_limit");
                            }
                            else
                            {
                                if (currentApp.matches("com.whatsapp", "com.whatsapp.WebImagePicker"))
                                {
                                    cause = ("content");
                                    blockType = 0;
                                    decision = Boolean.TRUE;
                                }
                            }
                            break;
                        // Type 0 is always blocked for content.
                        case 0:
                            cause = ("content");
                            blockType = 0;
                            decision = Boolean.TRUE;
                            break;
                        default:
                            break;
                    }
                }
                // Any decision made above ends the method; the timetable is consulted only while
                // still undecided.
                if (decision != null)
                    return;
                // Timetable 2 blocks every package except list type 4, the type the whitelist
                // assigns.
                if (timetable == 2)
                {
                    if (permission != 4)
                    {
                        blockType = 1;
                        decision = Boolean.TRUE;
                        cause = ("time_table");
                    }
                }
                else if (timetable == 1)
                {
                    // Timetable 1 blocks only flagged entries; with no entry this throws, and the
                    // catch below settles on "not blocked".
                    if (appEntry.isFlagged())
                    {
                        blockType = 1;
                        decision = Boolean.TRUE;
                        cause = ("time_table_except_white");
                    }
                }
            }
            catch (Throwable t)
            {
                try {
                    Utils.logForCrash("Decide: appEntry - [" + appEntry + (appEntry == null ? ", defaultPermission - 1" : "") + "];\t" +
                            "DayTimeBlock - " + dayLimit + ", WeekTimeBlock - " + weekLimit + ", TimetableBlock - " + timetable + ", NotTrustedBlock - " + notTrusted);
                    Utils.logWithLevel("AppsDetector", "Decide - Exception: " + Log.getStackTraceString(t), 2);
                } finally {
                    // Runs even if logging fails, so an exception never leaves the decision null.
                    if (decision == null)
                    {
                        decision = Boolean.FALSE;
                    }
                }
            }
            if (decision != null)
                return;
            decision = Boolean.FALSE;
        }

        /**
         * Returns the block to its defaults for a new package: not blocked, list type 1, no
         * limits, no replacement. dealPackage calls it before filling in a replacement and calling
         * decide.
         */
        public void reset(String app)
        {
            packageName = app;
            cause = ("");
            permission = 1;
            dayLimit = false;
            weekLimit = false;
            timetable = 0;
            notTrusted = false;
            decision = Boolean.FALSE;
            replacing = false;
            replacement = null;
            blockType = 0;
        }
    }

    /**
     * Sets up shared state in three separate try blocks so a failure in one does not skip the
     * rest. The order matters: prefs before CalendarTracker, which reads them; setHomeLauncher
     * before WhiteList, which adds the home package; both registries before CalendarTracker, whose
     * constructor resets them; userSwitchTracker before selectTracker.
     */
    public static synchronized void initParams()
    {
        try {
            try {
                prefs = CyviFenApplication.instance.getSharedPreferences("AppsConstatsFile", Context.MODE_PRIVATE);
                LgBackupManager.initBackupPrefs(prefs, "AppsConstatsFile", true);
                prefsEditor = prefs.edit();
                HashSet excludedPackages = BlockDecision.excludedPackages;
                excludedPackages.add("com.Mata.YTplayer");
                excludedPackages.add("com.whatsapp");
                excludedPackages.add("org.dontalk");
                excludedPackages.add("org.dontalk.V2");
                excludedPackages.add("com.navngo.igo.javaclient");
                excludedPackages.add("com.wTAGTicket");
                excludedPackages.add("com.wWIKIforTAG");
                excludedPackages.add("com.nng.igoprimoisr.javaclient");
                excludedPackages.add("com.miplgn.main");
                loadExcludedPackages();
                setHomeLauncher();
                setMarketPackage();
            } catch (Throwable e)
            {
                LogWorker.debug("AppsDetector", "on AppsDetector InitParams got exception 111" + e);
            }
            try {
                throttle = new PollThrottle();
                lastSwitchTime = SystemClock.elapsedRealtime();
                activityManager = (ActivityManager) (CyviFenApplication.instance.getSystemService(Context.ACTIVITY_SERVICE));
                screenInteractive = ((PowerManager) (CyviFenApplication.instance.getSystemService(Context.POWER_SERVICE))).isInteractive();
                screenOn=screenInteractive;
            } catch (Throwable e)
            {
                LogWorker.debug("AppsDetector", "on AppsDetector InitParams got exception 2222" + e);
            }
            try {
                currentBlock = new BlockDecision();
                previousBlock = new BlockDecision();
                whiteList = new WhiteList();
                selfTracker = new AppRegistry(CyviFenApplication.instance, "self");
                externalTracker = new AppRegistry(CyviFenApplication.instance, "external");
                calendarTracker = new CalendarTracker();
                // The constructor already updated; clearing the timestamp makes the first run()
                // cycle take the 60-second branch again, which also refreshes the cache and the
                // user-switch list.
                calendarTracker.lastUpdate = 0;
                userSwitchTracker = new ControlUsersList();
                currentTracker = selectTracker();
                // Zeroed so the first run() cycle does both the full refresh and the usage save
                // check.
                currentTracker.lastRefreshTime = 0;
                currentTracker.lastCheckTime = 0;
                AdminActivity.PermanentBlock.loadExemptPackages();
            } catch (Throwable e)
            {
                LogWorker.debug("AppsDetector", "on AppsDetector InitParams got exception 3333" + e);
            }
        }
        catch (Throwable e)
        {
            LogWorker.debug("AppsDetector", "on AppsDetector, InitParams "+e);
        }
    }

    /**
     * Interrupts the worker thread. sleepInterruptibly catches the interrupt, so this cuts the
     * current sleep short and the loop goes on; ScreenReceiver calls it on screen-on.
     */
    public synchronized static void stopWorker()
    {
        try {
            if (workerThread != null)
            {
                workerThread.interrupt();
            }
        } catch (Throwable e)
        {
        }
    }

    public static boolean isScreenOnAndUnlocked() {
        return screenInteractive && !screenLocked;
    }

    /**
     * Shows the block UI for a decision. Whitelisted packages are refused unless the cause is adb
     * or accessibility overload on com.android.settings, or AccessibilityDisabled on an exempt
     * package. The AccessibilityDisabled and always-on-VPN causes then proceed only for exempt
     * packages. The finally block logs the attempt even after an early return.
     */
    public static void popBlockScreen(BlockDecision block)
    {
        try {
            Context context = CyviFenApplication.instance.getApplicationContext();
            if (whiteList.packages.contains(block.packageName))
            {
                boolean ignoreWhiteListCase1 = (block.cause.equals("adb") || block.cause.equals("BlockTypeAccessibilityOverload")) && block.packageName.equals("com.android.settings");
                boolean ignoreWhiteListCase2 = block.cause.equals("AccessibilityDisabled") && AdminActivity.PermanentBlock.isExempt(block.packageName);
                if (!(ignoreWhiteListCase1 || ignoreWhiteListCase2))
                {
                    String error = "PopBlockScreen is caused by " + block.packageName + ", but it is contained in a WhiteList";
                    Utils.logAndReport(new Exception(error), "AppsDetector", error, 3);
                    return;
                }
            }
            if (!AdminActivity.PermanentBlock.isExempt(block.packageName) && (block.cause.equals("AccessibilityDisabled") || block.cause.equals("always_on_vpn_active")))
            {
                String error = "PopBlockScreen is caused by " + block.packageName + ", but it is contained in a WhiteList";
                Utils.logAndReport(new Exception(error), "AppsDetector", error, 3);
                return;
            }
            // Stops the blocked app through the manufacturer manager, if one is active, before any
            // block UI appears.
            ManufacturerFeaturesManager.stopAppIfManagerActive(block.packageName);

            // The block URL carries only the cause and the package; the other parameter slots are
            // sent empty.
            final String blockUrl = ServerApi.buildServiceUrl("block_app", "block", new String[]{"uid", "", "cause", block.cause, "list", "", "level", "", "package", block.packageName, "name", "", "label", ""});
            // Three routes, each after going home: BlockerPopupService when TimingConfig is
            // enabled, the WebSite activity with the block URL under the single-page UI flag, or
            // BlockerPopup otherwise.
            if (TimingConfig.isEnabled())
            {
                CyviFenApplication.instance.launchHomeScreen();
                ServiceHelper.startService(new Intent(CyviFenApplication.instance, BlockerPopupService.class)
                            .putExtra("BlockedPackage", block.packageName)
                            .putExtra("BlockType", block.blockType)
                            .putExtra("BlockCause", block.cause)
                            .putExtra("BlockUrl", blockUrl)
                            .putExtra("loaderOnly", SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi))
                );
            }
            else
            {
                CyviFenApplication.instance.launchHomeScreen();
                if (SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi))
                {
                    try {
                        Intent intent = WebSite.createIntentWithFlags(context, Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (blockUrl.length() > 0)
                        {
                            intent.putExtra(WebSite.class + ".url", blockUrl);
                        }
                        Utils.startActivity(context, intent);
                        SettingsUpdater.startUpdateThread(false);
                    } catch (Exception e)
                    {
                    }
                } else {
                    Utils.startActivityWithCode(context, new Intent(context, BlockerPopup.class)
                            .putExtra("BlockedPackage", block.packageName)
                            .putExtra("Cause", block.cause)
                            .putExtra("Url", blockUrl)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -2);
                }
            }
            // Level 10 gives the shortest poll delay, so a reopened blocked app is caught quickly.
            throttle.setLevel(10);
        } catch (Throwable t)
        {
        } finally {
            try {
                String msg = "PopBlockScreen: AppName - " + block.packageName + ", Cause - " + block.cause + ", Type - " + block.blockType;
                Utils.logWithLevel("AppsDetector", msg, 1);
            } catch (Throwable t2)
            {
                LogWorker.debug("AppsDetector", "On 'PopBlockScreen' " + t2);
            }
        }
    }

    /**
     * When canPopTransparentScreen allows it, records the launch time before starting
     * TransparentScreen so detectSwitchUserBlocks can compare it with
     * TransparentScreen.lastShownTime. NO_HISTORY keeps the activity off the back stack. Returns
     * whether a launch was requested; exceptions give false.
     */
    public static synchronized boolean popTransparentScreen(boolean forcePop)
    {
        boolean result = false;
        try {
            long currentTime = SystemClock.elapsedRealtime();
            if (canPopTransparentScreen(forcePop, currentTime))
            {
                TransparentScreen.firstLaunchTime = currentTime;
                CyviFenApplication.instance.startActivity(new Intent(CyviFenApplication.instance, TransparentScreen.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY));
                result = true;
                if (NsVpnClient.hasDebugValue())
                {
                    LogWorker.logNormal("AppsDetector", "Poping transparent screen, lanuched=" + TransparentScreen.firstLaunchTime + ", created=" + TransparentScreen.lastShownTime);
                }
            } else {
                if (NsVpnClient.hasDebugValue())
                {
                    LogWorker.logNormal("AppsDetector", "not poping transparent screen");
                }
            }
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Sets the throttle level, then closes the report session whenever previousApp's package
     * differs from eventApp's and starts a new session from previousApp. In the same package, a
     * change of a tracked window title also closes the session, and eventApp takes previousApp's
     * title. It ends by copying currentApp into lastSeenApp, which checkActiveTask compares with
     * next cycle.
     */
    static void updateTasks(int throttleLevel)
    {
        try {
            throttle.setLevel(throttleLevel);
            if (!previousApp.isSamePackage(eventApp.packageName))
            {
                // Leaving the com.whatsapp package after a warning was shown dismisses that
                // warning's block.
                if (whatsAppWarned && !previousApp.isSamePackage("com.whatsapp" )) {
                    whatsAppWarned=false;
                    WhatsAppHelper.dismissBlock();
                }
                recordEvent(eventApp);
                sendReportsEvent();
                eventApp.copyFrom(previousApp);
            } else {
                if (AppsReport.isPackageInMap(previousApp.packageName))
                {
                    String pasttitle = previousApp.getTitle();
                    String newtitle = eventApp.getTitle();
                    if (!TextUtils.isEmpty(pasttitle) && !TextUtils.isEmpty(newtitle) && !pasttitle.equals(newtitle))
                    {
                        recordEvent(eventApp);
                        sendReportsEvent();
                        eventApp.setTitle(pasttitle);
                    }
                }
            }
            lastSeenApp.copyFrom(currentApp);
        } catch (Exception e)
        {
        }
    }

    /**
     * Resolves the default HOME activity's package; if nothing resolves, the null activity info
     * throws and the fixed launcher package is used.
     */
    static void setHomeLauncher()
    {
        try {
            AppRegistry.homePackage = Utils.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        } catch (Exception e)
        {
            AppRegistry.homePackage = "com.sec.android.app.launcher";
        }
    }

    /**
     * Resolves the default APP_MARKET activity the same way, falling back to a fixed store
     * package.
     */
    static void setMarketPackage()
    {
        try {
            AppRegistry.marketPackage = Utils.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        } catch (Exception e)
        {
            AppRegistry.marketPackage = "com.android.vending";
        }
    }

    public void setLastEventTime(long time)
    {
        // Negative times become 0, which makes the next query start from boot, limited to one hour
        // back.
        lastEventTime = (time < 0 ? 0 : time);
    }

    /**
     * Reads usage events since the last one seen and keeps the newest foreground package and
     * class. Example: 2 h after boot with lastEventTime 0, the start is boot time (now minus
     * elapsed realtime), then raised to now minus 3600000. During accessibility screen switching
     * the query starts at AccessibilityAction.startTime instead.
     */
    public synchronized void queryUsageEvents()
    {
        try {
            if (usageEvent == null)
            {
                usageEvent = new UsageEvents.Event();
            }
            UsageStatsManager usageStatsManager = (UsageStatsManager) (CyviFenApplication.instance.getSystemService(Context.USAGE_STATS_SERVICE));
            long end = System.currentTimeMillis();
            long start = 0;
            if (lastEventTime == 0 || lastEventTime > end)
            {
                start = end - SystemClock.elapsedRealtime();
            }
            else
            {
                start = lastEventTime;
            }
            // look back at most one hour
            long start2 = end - 3600000;
            if (start < start2)
                start = start2;

            UsageEvents events = usageStatsManager.queryEvents(AccessibilityAction.screenSwitching ? AccessibilityAction.startTime : start, end);
            while (events.getNextEvent(usageEvent))
            {
                receivedAnyEvent = true;
                // Advancing lastEventTime per event makes the next query resume at the newest
                // event instead of rereading the hour.
                lastEventTime = usageEvent.getTimeStamp();
                int eventType = usageEvent.getEventType();
                if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND || eventType == UsageEvents.Event.MOVE_TO_FOREGROUND)
                {
                    // During screen switching a background event is handled like a foreground one,
                    // so the package that moved still becomes current.
                    if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || AccessibilityAction.screenSwitching)
                    {
                        setUserSwitched(false);
                        currentPackage = usageEvent.getPackageName();
                        currentClass = usageEvent.getClassName();
                        if (CyviFenApplication.ProtectionState.isInstallationFinished() && CyviFenApplication.ProtectionController.isFilterEnabled()) {
                            AppliesScreenRules.applyClassRules(this, currentPackage, currentClass);
                        }
                        // Seeing this dialog class during screen switching records a restricted
                        // setting and returns at once, so currentApp keeps its old value and the
                        // false write at the end is skipped.
                        if (AccessibilityAction.screenSwitching && currentClass.contains("ActionDisabledByAppOpsDialog")){
                            Preferences dataStore = Preferences.getInstance();
                            restrictedSettingCached = Boolean.TRUE;
                            dataStore.putBoolean("thereIsRestrictedSetting", true);
                            return;
                        }
                    } else {
                        currentPackage = "";
                        currentClass = "";
                    }
                }
            }
        } catch (Throwable t)
        {
        }
        // Both snapshots get the same activity; updateTasks then compares previousApp with the
        // session in eventApp.
        currentApp.setActivity(currentPackage, currentClass, "");
        previousApp.setActivity(currentPackage, currentClass, "");
        // lastRunTime is elapsed time since boot, so this logs once when 10 minutes have passed
        // with no event.
        if (!receivedAnyEvent && !rebootNoEvents && lastRunTime > 600000)
        {
            rebootNoEvents = true;
            LogWorker.logNormal("AppsDetector", "10 minutes after reboot and app didnt get any event");
        }
        Preferences dataStore = Preferences.getInstance();
        restrictedSettingCached = Boolean.FALSE;
        dataStore.putBoolean("thereIsRestrictedSetting", false);
    }

    /**
     * When selectTracker names a different registry, flushes the old one, ignoring flush errors so
     * the switch still happens, and makes the new one current. With screenTimeGeneral above 0, any
     * non-zero usage counters are carried over, and the screen filter, if it exists, gets the new
     * apps and mode.
     */
    void updateCurrentTracker()
    {
        try {
            AppRegistry newOne = selectTracker();
            if (newOne != currentTracker) {
                try {
                    currentTracker.flush(true, "");
                } catch (Exception e)
                {

                }
                long samsungUsageSecond = 0;
                long samsungUsageFirst = 0;
                if (Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.screenTimeGeneral)) > 0)
                {
                    samsungUsageSecond = currentTracker.usage.usageSecond;
                    samsungUsageFirst = currentTracker.usage.usageFirst;
                }
                currentTracker = newOne;
                if (samsungUsageSecond > 0 || samsungUsageFirst > 0)
                {
                    currentTracker.usage.usageSecond = samsungUsageSecond;
                    currentTracker.usage.usageFirst = samsungUsageFirst;
                }
                if (ScreenFilter.getInstance(false)!=null){
                    ScreenFilter.getInstance().setAppsAndMode(currentTracker, currentTracker.filterMode);
                }
            }
        } catch (Exception e)
        {
        }
    }
    /**
     * Uses selfTracker when there is no user-switch list or its version is 0, and externalTracker
     * otherwise; any failure falls back to selfTracker. useSelfList is updated as a side effect.
     */
    static com.cyvifen.android.apps.AppRegistry selectTracker()
    {
        try {
            useSelfList = true;
            if (userSwitchTracker == null)
            {
                return selfTracker;
            }
            if (userSwitchTracker.getVersion() == 0)
            {
                useSelfList = true;
            } else {
                useSelfList = false;
            }
            return (useSelfList ? selfTracker : externalTracker);
        } catch (Throwable t)
        {
            return selfTracker;
        }
    }

    /**
     * Acts on the current foreground app. When it matches the home package and the VelvetActivity
     * class and has an entry with a priority and a passing filter, it looks up the replacement by
     * that priority and opens it. Otherwise it blocks when the activity pair is blocked and
     * previousApp shows the same package, or when a replacement is pending. It ends by starting
     * TimingConfig once protection and admin are active.
     */
    void dealPackage()
    {
        try {
            if (currentApp.packageName.length() == 0) return;
            if (currentApp.matches(AppRegistry.homePackage, velvetActivity) && currentTracker.entries.containsKey(currentApp.packageName))
            {
                try {
                    AppEntry entry = currentTracker.entries.get(currentApp.packageName);
                    if (entry != null && entry.priority != -1 && entry.passesFilter())
                    {
                        currentBlock.reset(currentApp.packageName);
                        currentBlock.replacement = currentTracker.replacementsByIndex.get(entry.priority);
                        if (currentBlock.replacement != null)
                        {
                            currentBlock.replacing = true;
                            currentBlock.decide(entry, false, false, 0, true);
                            popReplacement();
                            return;
                        }
                    }
                } catch (Exception e)
                {
                }
            } else if (currentTracker.isPairBlocked(currentApp.packageName, currentApp.className) && previousApp.packageName.equals(currentApp.packageName) || currentBlock.replacing) {
                try {
                    AppEntry entry = currentTracker.entries.get(currentApp.packageName);
                    // A class on the entry's allowed-activities list ends handling without any
                    // block.
                    if (entry != null && (currentTracker.allowedActivities.get(entry.packageName).contains(currentApp.className)))
                        return;
                } catch (Exception e)
                {
                }
                LogWorker.debug("AppsDetector", "on AppsDetector, DealPackage: on block section, rep=" + currentBlock.replacing);
                // A pending replacement that opens successfully takes the place of the block
                // screen.
                if (currentBlock.replacing && popReplacement())
                    return;
                String msg = "DealPackage: want to PopBlockScreen for package " + currentApp.packageName;
                Utils.logWithLevel("AppsDetector", msg, 1);
                popBlockScreen(currentBlock);
                return;
            }
            if (TimingConfig.isAvailable() && !TimingConfig.started && CyviFenApplication.ProtectionController.isProtectionOn()
                    && AdminActivity.AdminPolicy.isAdminActive2())
            {
                TimingConfig.start();
                LogWorker.debug("AppsDetector", "" + TimingConfig.started);
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * With useProcessesOnly set, reads the top package from the process list with no class name;
     * -1 also re-evaluates the mode. Otherwise the AppOps mode is re-read on each call while it is
     * unknown or not allowed, and on every tenth call while allowed. Allowed access uses usage
     * events; anything else reads the process list and lets updateUseProcessesOnly prompt for
     * access.
     */
    public void checkForegroundApp()
    {
        try {
                if (activityManager == null)
                {
                    activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                }
                if (useProcessesOnly != 0)
                {
                    currentApp.setActivity(CyviFenApplication.appsGroup.getTopPackage(activityManager), "", "");
                    if (useProcessesOnly == -1) {
                        updateUseProcessesOnly(null);
                    }
                    return;
                }
                if (usageAccessMode == null || usageAccessMode != 0 || switchBlockCounter++ % 10 == 0)
                {
                    usageAccessMode = checkUsageStatsPermission();
                }
                if (usageAccessMode != null && usageAccessMode == 0)
                {
                    queryUsageEvents();
                } else {
                    currentApp.setActivity(CyviFenApplication.appsGroup.getTopPackage(activityManager), "", "");
                    updateUseProcessesOnly(usageAccessMode);
                }
        } catch (Exception e) { }
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    boolean isUserSwitched()
    {
        return userSwitched;
    }

    /**
     * Listens for screen on, screen off and user present; ScreenReceiver keeps screenInteractive,
     * the session timing and the lock state in step with them.
     */
    public void registerScreenReceiver()
    {
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            screenReceiver = new ScreenReceiver();
            ContextCompat.registerReceiver(this, screenReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        } catch (Throwable e)
        {
            LogWorker.debug("AppsDetector", "on AppsDetector registerScreenReceiver got exception " + e);
        }
    }

    /**
     * Setting true stamps the time the switch was detected; setting false keeps the old stamp.
     */
    void setUserSwitched(boolean sw)
    {
        userSwitched = sw;
        if (sw){
            userSwitchStart = SystemClock.elapsedRealtime();
        }
    }

    /**
     * requestUsageAccess returning 1 keeps the usage-events path (0), 0 means the settings screen
     * could not be opened and switches to the process list (1), and -1 changes nothing. The
     * preference is written only when the value changes.
     */
    public void updateUseProcessesOnly(Integer usageMode)
    {
        int oldValue = useProcessesOnly;
        int res = requestUsageAccess(usageMode);
        if (res == 1)
        {
            useProcessesOnly = 0;
        } else if (res == 0)
            useProcessesOnly = 1;
        if (oldValue != useProcessesOnly)
        {
            Preferences.getInstance().putInt("UseProcessesOnly", useProcessesOnly);
        }
    }

    /**
     * Starts a TimetableControl thread unless the user-switch list is already loaded; run() calls
     * this on each five-minute refresh, so a new thread starts each time while it stays unloaded.
     */
    void startControlThread()
    {
        if (userSwitchTracker.isLoaded())
            return;
        TimetableControl control = new TimetableControl();
        new Thread(control, "control").start();
    }

    /**
     * The autostart string resource id as msg.what gives a toast formatted with the app name. A
     * "msg" string in the data (sent by sendToast) is shown as is. Otherwise msg.what is used as a
     * string resource id.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        try {
            if (msg.what == R.string.xiaomi_please_allow_autostart)
            {
                Toast toast = Toast.makeText(this, String.format(getResources().getString(R.string.xiaomi_please_allow_autostart), CyviFenApplication.Branding.getAppName()), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (msg.getData() != null)
                {
                    String msg2 = msg.getData().getString("msg");
                    if (msg2 != null)
                    {
                        Toast toast = Toast.makeText(this, msg2, Toast.LENGTH_SHORT);
                        toast.show();
                        return true;
                    }
                }
                Toast toast = Toast.makeText(this, msg.what, Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e)
        {
            LogWorker.debug("AppsDetector", "handleMessage got error: " + e);
        }
        return true;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * instance and the shared state are set up before the screen receiver is registered, so the
     * receiver never runs without the throttle and app snapshots.
     */
    @Override
    public void onCreate() {
        LogWorker.debug("AppsDetector", "on AppsDetector, onCreate ");
        super.onCreate();
        AppsDetector.instance = this;
        initParams();
        registerScreenReceiver();
    }

    /**
     * Unregisters the receiver, flushes the current registry, interrupts the worker and marks the
     * service as not running.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        currentTracker.flush(true, "");
        if (workerThread != null)
            workerThread.interrupt();
        LogWorker.logNormal("AppsDetector", "AppsDetector on destroy");
        setRunning(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new worker starts only when none is alive, so repeated start commands do not run two
        // loops; the handler is created once on the thread that delivers onStartCommand.
        // START_STICKY asks the system to recreate the service after it is killed.
        ServiceHelper.startForegroundIfNeeded(this, intent, 1024);
        if (workerThread == null || !workerThread.isAlive())
        {
            if (handler == null) {
                handler = new Handler(this);
            }
            if (workerThread!=null){
                workerThread.interrupt();
            }
            workerThread = new Thread(this, "AppsDetector");
            workerThread.start();
            LogWorker.logNormal("AppsDetector", "AppsDetector on start command");
        }
        return START_STICKY;
    }

    /**
     * Main loop: each cycle runs the timed maintenance, reads the keyguard, checks the foreground
     * app while unlocked, runs the periodic timing check, then sleeps as long as the throttle
     * says. Every Throwable inside a cycle is swallowed so the loop keeps going; it ends only when
     * Survive.appsDetectorEnabled is false.
     */
    @Override
    public synchronized void run() {
        try {
            LogWorker.logNormal("AppsDetector", "AppsDetector on run");
        } catch (Throwable e) {
            return;
        }
        while (true) {
            try {
                // With the screen off the thread sleeps up to 100 s; the screen-on handler
                // interrupts it through stopWorker.
                if (!screenInteractive)
                    sleepInterruptibly(100000);
                if (!Survive.appsDetectorEnabled)
                    return;
                lastRunTime = SystemClock.elapsedRealtime();
                // At most every 15 s, saves pending usage statistics.
                if (currentTracker.lastCheckTime + 15000 < lastRunTime)
                {
                    currentTracker.lastCheckTime = lastRunTime;
                    if (currentTracker.usage.hasPending())
                    {
                        currentTracker.saveUsageStats();
                    }
                }
                // At most every 60 s, updates the day and week, refreshes the cache and the
                // user-switch list, and updates entries; updateEntries is asked for a full update
                // only when the five-minute refresh below is also due.
                if (calendarTracker.lastUpdate + 60000 < lastRunTime)
                {
                    calendarTracker.update();
                    currentTracker.cache.refresh();
                    userSwitchTracker.refresh();
                    currentTracker.updateEntries(currentTracker.lastRefreshTime + 300000 < lastRunTime);
                    if (currentTracker.lastRefreshTime + 300000 < lastRunTime)
                    {
                        currentTracker.lastRefreshTime = lastRunTime;
                        currentTracker.refreshAll(false);
                        startControlThread();
                    }
                }
                updateScreenLocked(true);
                if (!screenLocked)
                {
                    checkActiveTask();
                    // A zero delay setting turns off user-switch detection entirely.
                    boolean needCheckMultiUsers = Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.delayUntilDetectSwitchUserMs)) > 0;
                    if (needCheckMultiUsers)
                    {
                        if (Utils.isDebugOverride() && !userCountError)
                        {
                            try {
                                UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
                                // On the debug override path a device with a single user skips
                                // detection, while an unknown count keeps it on; after one failure
                                // this check is skipped for the rest of the process.
                                if (userManager == null || userManager.getUserCount() > 1)
                                {
                                    needCheckMultiUsers = true;
                                } else {
                                    needCheckMultiUsers = false;
                                }
                            } catch (Throwable t)
                            {
                                LogWorker.logImportant("AppsDetector", "Error in check num users: " + t);
                                userCountError = true;
                                // if this error occurs we just leave needCheckMultiUsers unchanged
                            }
                        }
                        if (needCheckMultiUsers && switchUserEnabled && (ManufacturerFeaturesManager.multiUser.isEnabled()))
                        {
                            detectSwitchUserBlocks();
                        }
                    }
                    // The first unlocked cycle after a locked one checks for a foreign-user app.
                    if (wasLocked)
                    {
                        ForeignUserApps.checkForeignApp(true, true, AccessibilityApi.lastPackageName);
                    }
                }
                // Stored after the checks so the next cycle can see a lock-to-unlock transition.
                wasLocked = screenLocked;
                if (CyviFenApplication.ProtectionController.isProtectionOn())
                {
                    // A debug app in front gets a timing check every 250 ms instead of every 10 s.
                    if (CyviFenApplication.isDebugApp(currentApp.packageName))
                    {
                        runPeriodic(250);
                    } else {
                        runPeriodic(10000);
                    }
                }
                throttle.waitForPoll();
            }
            catch (Throwable e)
            {

            }
        }
    }
    /**
     * Turns recent activity into a poll delay: a higher level means a shorter sleep, and the level
     * drops by one after each 15 s without a new setLevel.
     */
    public static class PollThrottle
    {
        int level;
        long lastSetTime;
        private long pollDelay = 200;
        PollThrottle()
        {
            setLevel(8);
        }
        /**
         * If the blocker popup was last shown more than an hour before the previous setLevel, the
         * new level is lowered by 4, with a floor of 0. Example: setLevel(8) two hours after the
         * last popup gives 4, a 600 ms delay. Each call also restarts the 15 s decay timer.
         */
        public void setLevel(int depth)
        {
            level = depth;
            if (BlockerPopup.getLastShowTime() + 3600000 < lastSetTime)
            {
                level -= 4;
            }
            if (level < 0) level = 0;
            lastSetTime = SystemClock.elapsedRealtime();
        }
        void decrementLevel()
        {
            setLevel(level - 1);
        }

        /**
         * Delay by level: 0 gives 1000 ms, up to 2 gives 700, up to 4 gives 600, up to 6 gives
         * 500, up to 8 gives 300, up to 10 gives 150; above 10 the previous delay stays. A debug
         * app in front forces 150 ms and window tracking by the accessibility service forces 1000
         * ms. An interrupted sleep returns without decaying the level.
         */
        void waitForPoll()
        {
            if (CyviFenApplication.isDebugApp(currentApp.packageName))
            {
                pollDelay = 150;
            }
            else if (MyAccessibilityService.isTrackingWindows())
            {
                pollDelay = 1000;
            }
            else if (level == 0)
            {
                pollDelay = 1000;
            }
            else if (level <= 2)
            {
                pollDelay = 700;
            }
            else if (level <= 4)
            {
                pollDelay = 600;
            }
            else if (level <= 6)
            {
                pollDelay = 500;
            }
            else if (level <= 8)
            {
                pollDelay = 300;
            }
            else if (level <= 10)
            {
                pollDelay = 150;
            }
            if (!sleepInterruptibly(pollDelay))
            {
                return;
            }
            if ((lastSetTime + 15000) < SystemClock.elapsedRealtime())
            {
                decrementLevel();
            }
        }
    }

    /**
     * Counts detected user-switch blocks and applies the permanent block once too many fall inside
     * the configured window.
     */
    public abstract static class SwitchBlocks
    {
        static void applyForceReboot()
        {
            LogWorker.debug("AppsDetector", "ApplyForceReboot ");
            AdminActivity.PermanentBlock.setPermanentBlock(true, true, SettingsUpdater.isFlagSet(AppSettings.switchUserForceLockScreen), false,null);
        }

        /**
         * The window setting is in seconds, converted to ms as a long.
         */
        static long getSwitchWindowMs()
        {
            return Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.detectSwitchUserPeriodSecondsForCountTrials)) * 1000L;
        }

        static int getMaxSwitchBlocks()
        {
            return Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.detectSwitchUserTimesUntilForceReboot));
        }

        /**
         * Strictly greater than the limit: with a limit of 3, the fourth block inside the window
         * triggers.
         */
        public static boolean isSwitchBlockLimitReached()
        {
            return SwitchBlocks.history.countSwitchBlocksInPeriod() > SwitchBlocks.getMaxSwitchBlocks() && CyviFenApplication.ProtectionController.isFilterEnabled();
        }

        static final SwitchBlockHistory history = new SwitchBlockHistory();

        /**
         * Timestamps in elapsed-realtime ms, appended in time order; when more than maxSize are
         * held, the oldest are removed.
         */
        static class SwitchBlockHistory extends ArrayList
        {
            int maxSize = 1000;
            void addSwitchBlock()
            {
                try
                {
                    add(SystemClock.elapsedRealtime());
                    if (size() > maxSize)
                    {
                        removeRange(0, size() - maxSize);
                    }
                } catch (Throwable t)
                {
                    LogWorker.debug("AppsDetector", "On 'addSwitchBlock' " + t);
                }
            }

            /**
             * Counts entries newer than now minus the window, walking from the newest and stopping
             * at the first older one, which depends on the list being in time order. Example:
             * window 60 s, now 200000, entries 130000, 150000 and 190000 give a cutoff of 140000
             * and a count of 2.
             */
            long countSwitchBlocksInPeriod()
            {
                int result = 0;
                try {
                    long lastIncluded = SystemClock.elapsedRealtime() - SwitchBlocks.getSwitchWindowMs();
                    for (int i = size() - 1; i >= 0; --i)
                    {
                        if ((Long) get(i) > lastIncluded)
                        {
                            ++result;
                        } else {
                            break;
                        }
                    }
                } catch (Throwable t)
                {
                    LogWorker.debug("AppsDetector", "On 'getNumOfSwitchBlocksFromFirstSwitchDuringPeriod' " + t );
                }
                return result;
            }
        }
    }

    /**
     * Packages that are never blocked: decide results for them are refused in popBlockScreen,
     * apart from its listed exceptions, and their registry entries are set to state 4.
     */
    public static class WhiteList
    {
        ArrayList packages; // these packages will not be set blocking regardless of their permission

        WhiteList()
        {
            try {
                packages = new ArrayList();
                packages.add(CyviFenApplication.instance.getPackageName());
                packages.add(AppRegistry.homePackage);
                packages.add("com.android.vpndialogs");
                packages.add("com.android.packageinstaller");
                packages.add("com.android.certinstaller");
                packages.add("android");
                packages.add("system");
                packages.add("com.android.settings");
                packages.add("com.android.settingsaccessibility");
                packages.add("com.google.android.dialer");
                packages.add("com.android.phone");
                packages.add("com.android.contacts");
                packages.add("com.android.mms");
                packages.add("com.android.systemui.navigationbar");
            } catch (Throwable t)
            {
                LogWorker.debug("AppsDetector", "on WhiteList WhiteList got exception " + t);
            }
        }

        /**
         * Adds the manufacturer manager package and any daughter-app packages first, then sets
         * state 4 on each listed package found in the map from package name to AppEntry. A failing
         * entry is skipped without stopping the loop.
         */
        void applyWhiteList(HashMap state)
        {
            try {
                String managerPkg = ManufacturerFeaturesManager.getInstance().getManagerPackage();
                addIfNotContains(managerPkg);
                Collection daughters = DaughterApp.DaughterRegistry.getInstance().getPackageNames();
                addAllIfNotContains(daughters);
            } catch (Throwable t)
            {
                LogWorker.debug("AppsDetector", "On 'ApplyWhiteList' " + t );
            }
            try {
                Iterator iter = packages.iterator();
                while (iter.hasNext())
                {
                    try {
                        String pkg = (String) iter.next();
                        AppEntry appEntry = (AppEntry) state.get(pkg);
                        if (appEntry != null)
                        {
                            appEntry.setState(4, true, false);
                        }
                    } catch (Throwable t2)
                    {
                    }
                }
            } catch (Throwable t3)
            {
            }
        }

        void applyToPackage(AppEntry appEntry)
        {
            try {
                if (packages.contains(appEntry.packageName))
                {
                    appEntry.setState(4, true, false);
                }
            } catch (Throwable t)
            {
                Utils.logAndReport(t, "AppsDetector", "ApplyWhiteListForPkg(" + appEntry.packageName + ") error: " + t, 2);
            }
        }

        /**
         * Keeps the list free of duplicates; contains is a linear scan of the ArrayList.
         */
        void addIfNotContains(String packageName){
            try {
                if(!packages.contains(packageName)){
                    packages.add(packageName);
                }
            } catch (Throwable throwable){
                LogWorker.debug("AppsDetector", "On 'addIfNotContains' "+throwable);
            }
        }

        void addAllIfNotContains(Collection packageNames){
            try {
                Iterator it = packageNames.iterator();
                while (it.hasNext()){
                    String pkg = (String) it.next();
                    addIfNotContains(pkg);
                }
            } catch (Throwable throwable){
                LogWorker.debug("AppsDetector", "On 'addIfNotContains' "+throwable);
            }
        }
    }

    /**
     * Tracks day of week and week of year so the daily and weekly counters of both registries
     * reset when either changes.
     */
    public static class CalendarTracker
    {
        int today = -1;
        int thisWeek = -1;
        Calendar calendar;
        long lastUpdate = 0;
        CalendarTracker()
        {
            update();
        }

        void update()
        {
            try {
                lastUpdate = SystemClock.elapsedRealtime();
                // On the first update the last stored day and week are loaded, so a restart on the
                // same day does not reset the counters again. Example: stored Today=3
                // (Calendar.TUESDAY), restarted on a Wednesday, reads 4 and resets the daily
                // counters.
                if (calendar == null)
                {
                    today = prefs.getInt("Today", -1);
                    thisWeek = prefs.getInt("ThisWeek", -1);
                }
                calendar = ReliableTime.getCalendar();
                boolean needCommit = false;
                int newDay = calendar.get(Calendar.DAY_OF_WEEK);
                int newWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                if (today != newDay)
                {
                    selfTracker.resetDaily();
                    externalTracker.resetDaily();
                    today = newDay;
                    needCommit = true;
                }
                if (thisWeek != newWeek)
                {
                    selfTracker.resetWeekly();
                    externalTracker.resetWeekly();
                    thisWeek = newWeek;
                    needCommit = true;
                }
                // Persisted only when something changed.
                if (needCommit)
                {
                    CyviFenApplication.commitPreferences(prefsEditor.putInt("Today", today).putInt("ThisWeek", thisWeek));
                }
            } catch (Throwable t)
            {
                LogWorker.debug("AppsDetector", "on MyCalendar Update got exception " + t);
            }
        }
    }

    /**
     * Keeps detection state in step with screen power. Screen off marks the screen inactive, makes
     * the home package current, closes the open session and sets the throttle to level 0; the
     * keyguard is read again 300 ms later on a separate thread. Screen on restarts session timing,
     * sets level 8 and wakes the worker and network threads. User present records a pickup for the
     * day and hour.
     */
    public static class ScreenReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {

                lastScreenEventTime = SystemClock.elapsedRealtime();
                final String action = intent.getAction();
                if (null == action)
                {
                    return;
                }
                if ((action.equals(Intent.ACTION_SCREEN_OFF)))
                {
                    screenInteractive = false;
                    // Setting home as current closes the session before sleep exactly once: the
                    // check below when eventApp was already home, or updateTasks otherwise.
                    currentApp.setActivity(AppRegistry.homePackage, "", "");
                    previousApp.setActivity(AppRegistry.homePackage, "", "");
                    if(previousApp.isSamePackage(eventApp.packageName) )
                    {
                        recordEvent(eventApp);
                        sendReportsEvent();
                    }
                    updateTasks(0);
                    new Thread(){
                        @Override
                        public synchronized void run() {
                            try
                            {
                                FloatIcon.switchIconState();
                                SystemClock.sleep(300);
                                updateScreenLocked(false);
                            } catch (Throwable t)
                            {
                                LogWorker.debug("AppsDetector", "On 'run' onReceive ScreenReceiver action=" + action + ", " + t);
                            }
                        }
                    }.start();
                }
                else if (action.equals(Intent.ACTION_SCREEN_ON))
                {
                    // Moving lastSwitchTime to now keeps the screen-off period out of the next
                    // recorded slice.
                    lastSwitchTime = SystemClock.elapsedRealtime();
                    eventApp.resetSession();
                    screenInteractive = true;
                    throttle.setLevel(8);
                    new Thread(){
                        @Override
                        public synchronized void run() {
                            try
                            {
                                updateScreenLocked(false);
                                AppsDetector.stopWorker();
                                NsVpnCenter.interruptCenterThread();
                                NetServiceHelper.interruptNetThread();
                                FloatIcon.switchIconState();
                                ForeignUserApps.checkForeignApp(true, true, AccessibilityApi.lastPackageName);
                            } catch (Throwable t)
                            {
                                LogWorker.debug("AppsDetector", "On 'run' onReceive ScreenReceiver action=" + action + ", " + t );
                            }
                        }
                    }.start();
                }
                else if (action.equals(Intent.ACTION_USER_PRESENT))
                {
                    try {
                        // java.time is available from API 26, so older versions record no pickups.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                            String daystr = LocalDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            int hourofday = LocalDateTime.now(ZoneId.systemDefault()).getHour();
                            ReportingDatabase.recordPickup(daystr, hourofday);
                        }
                    } catch (Throwable e)
                    {
                        LogWorker.debug("AppsDetector", "On 'run' onReceive ScreenReceiver action=" + action + ", " + e );
                    }
                }
            } catch (Throwable t)
            {
            }
        }
    }
    /**
     * Opens the usage access settings screen, at a limited rate, while access is missing. Returns
     * -1 before installation is finished or within 30 s of app start, 0 when no activity handles
     * the intent, and 1 otherwise, including when throttled or when PopScreenManager refuses.
     * Example on API 23 and later: within 2 min of installation the gap is 2000 + 20000 ms, then
     * 2000 ms.
     */
    public int requestUsageAccess(Integer detectedMode){
        boolean isRefreshAction = BlockDecision.requestRefresh();
        if (!(isRefreshAction) && !(CyviFenApplication.ProtectionState.isInstallationFinished() &&
                CyviFenApplication.startTime + 30000L <= SystemClock.elapsedRealtime())) return -1;
        long recentInstallDelay = (CyviFenApplication.ProtectionState.getInstallationFinishedTime() + 120000 > SystemClock.elapsedRealtime()) ? 20000 : 0;
        long delay = 0;
        if (isRefreshAction)
        {
            if (!Utils.isDeviceProvisioned())
            {
                delay = 10000;
            } else {
                checkIntervalMs = 1000;
            }
        } else {
            delay = recentInstallDelay;
        }
        // lastRunTime is the time of the current loop cycle, so the gap is measured in cycle time.
        if (lastUsageSettingsOpenTime + checkIntervalMs + delay < lastRunTime) {
            if (!PopScreenManager.canShowScreen(PopScreenManager.ScreenId.appsDetector))
                return 1;
            lastUsageSettingsOpenTime = lastRunTime;
            try {
                try {
                    if (isRefreshAction)
                    {
                        CyviFenApplication.instance.launchHomeScreen();
                    }
                    Utils.startActivity(this, getUsageAccessIntent(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) { return 0; }

                // A toast goes with the first opening and every fifth after it, or with every
                // opening when the gap is 10 s or more; mode 3 (MODE_DEFAULT) selects text asking
                // to turn access off and on again.
                if (usageAccessNotifyCount % 5 == 0 || checkIntervalMs + delay >= 10000)
                {
                    int resourceId = R.string.enable_usage_access_for_filtration_turn_on;
                    if (detectedMode != null)
                    {
                        if (detectedMode == 3) resourceId = R.string.enable_usage_access_for_filtration_turn_off_on;
                    }
                    sendToast(String.format(getResources().getString(resourceId), CyviFenApplication.Branding.getAppName()));
                }
                ++usageAccessNotifyCount;
            } catch (Exception e)
            {
            }
        }
        return 1;
    }
    /**
     * Passes the text to the main-thread handler under "msg", which handleMessage turns into a
     * toast; before onStartCommand creates the handler, the call throws and is logged.
     */
    public static void sendToast(String msg)
    {
        try
        {
            Bundle toastBundle = new Bundle();
            toastBundle.putString("msg", msg);
            Message toastMsg = Message.obtain();
            toastMsg.setData(toastBundle);
            handler.sendMessage(toastMsg);
        } catch (Throwable t)
        {
            LogWorker.logImportant("AppsDetector", "createStringMessageAndSend: " + t);
        }
    }
    /**
     * Opens the replacement stored in currentBlock and returns true when a replacement UI was
     * handled. With a package and class it launches that component when the current registry has
     * it. If the registry lacks it, true returns only after a screen asking to install it is
     * shown; an installed market package returns false. With only an action it builds an implicit
     * intent. Otherwise, or on error, returns false.
     */
    boolean popReplacement()
    {
        try {
            String app = currentBlock.packageName;
            ManufacturerFeaturesManager.stopAppIfManagerActive(app);
            com.cyvifen.android.apps.AppRegistry.ReplacementInfo rep = currentBlock.replacement;
            Intent myIntent = new Intent();
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (rep.packageName.length() > 0 && rep.className.length() > 0)
            {
                if (currentTracker.entries.containsKey(rep.packageName))
                {
                    myIntent.setClassName(rep.packageName, rep.className);
                    if (rep.dataUri.length() > 0)
                    {
                        myIntent.setData(Uri.parse(rep.dataUri)).putExtra("data", rep.extra);
                    }
                    tryOpenReplacement(myIntent, currentBlock.packageName);
                } else {
                    try {
                        if (Utils.isPackageInstalled(AppRegistry.marketPackage))
                        {
                            return false;
                        }
                    } catch (Exception e)
                    {
                    }
                    if (SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi))
                    {
                        try {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("replacement_app", rep.packageName);
                            WebSite.WebSiteScreen.openLocalHtml("install_replacement_app", jsonObject);
                        } catch (JSONException jsonEx) {
                            LogWorker.logNormal("AppsDetector", "PopReplacement-screen server(intent: " + Utils.intentToString(myIntent) + ", replacement_app: " + rep.packageName + ") got JSONException: " + jsonEx);
                        }
                    } else {
                        Utils.startActivityWithCode(this, new Intent( this, BlockerPopup.class)
                                .putExtra("IsReplacement", true)
                                .putExtra("Pkg", rep.packageName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -2);
                    }
                }
                return true;
            }
            if (rep.action.length() > 0) {
                myIntent.setAction(rep.action);
                if (rep.category.length() > 0)
                {
                    myIntent.addCategory(rep.category);
                }
                if (rep.dataUri.length() > 0)
                {
                    myIntent.setData(Uri.parse(rep.dataUri)).putExtra("data", rep.extra);
                }
                tryOpenReplacement(myIntent, currentBlock.packageName);
                return true;
            }
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Updates currentApp unless the accessibility service tracks windows. An unchanged activity
     * re-runs dealPackage and credits time at most every 5 s. A new activity first gets the
     * protection checks, then dealPackage when the package changed or it matches the home package
     * and VelvetActivity, and finally updateTasks(8).
     */
    public void checkActiveTask()
    {
        try {
            if (!MyAccessibilityService.isTrackingWindows())
            {
                checkForegroundApp();
            }
            if (lastSeenApp.isSameActivity(currentApp))
            {
                if (lastActiveTaskCheck + 5000 < lastRunTime)
                {
                    lastActiveTaskCheck = lastRunTime;
                    dealPackage();
                    recordEvent(eventApp);
                    return;
                }
                return;
            }
            if (CyviFenApplication.ProtectionController.isProtectionOn())
            {
                // The device admin screen is guarded only when admin removal protection is on, the
                // admin is active and no background admin request is running.
                if (((SettingsUpdater.isFlagSet(AppSettings.disableOtherAdmins) || ManufacturerFeaturesManager.adminRemoval.isEnabled()) &&
                        ForegroundAppDetector.isDeviceAdminScreen(currentApp.className) &&
                        AdminActivity.AdminPolicy.isAdminActive2() &&
                        !BackgroundForAdminRequest.isRequestActive()))
                {
                    long expirationTime;
                    try {
                        expirationTime = Long.parseLong(SettingsUpdater.getSettings().getString(AppSettings.dontProtectAdminScreenUntilUnixTime));
                    } catch (NumberFormatException e)
                    {
                        expirationTime = 0;
                    }
                    // The setting is in seconds and reliable time in ms; 0 or an unparsable value
                    // means the guard applies now.
                    if (expirationTime * 1000 < ReliableTime.getReliableTime())
                    {
                        CyviFenApplication.instance.launchHomeScreen();
                        boolean recentlyConfigured = ManufacturerFeaturesManager.isRecentlyConfigured();
                        // Without removal allowed or a recent configuration, a permanent block is
                        // set; otherwise the user is sent back and, unless recently configured,
                        // the removal screen opens.
                        if (!CyviFenApplication.isRemovalAllowed() && !recentlyConfigured) {
                            SystemClock.sleep(100);
                            AdminActivity.PermanentBlock.setPermanentBlock(true, true, false, true ,null);
                        } else {
                            AccessibilityApi.repeatGlobalAction(2);
                            SystemClock.sleep(300);
                            if(!recentlyConfigured) {
                                Remove.launch(this);
                            }
                        }
                    }
                } else if (CyviFenApplication.ProtectionController.protectVerifyApps && AccessibilityStubs.isDisabled() &&
                            currentApp.matches("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity"))
                {
                    try{
                        CyviFenApplication.instance.launchHomeScreen();
                    }catch (Throwable ignored){}
                } else if ((currentApp.isSamePackage("com.sec.android.app.controlpanel") || currentApp.isSamePackage("com.sec.android.app.taskmanager")) && HiddenActivity.getActivityCount() > 0){
                    HiddenActivity.clearActivities();
                } else if (currentApp.className.equals("com.android.settings.vpn2.AppDialog")){
                    CyviFenApplication.instance.launchHomeScreen();
                    return;
                } else if (isPairListed(currentApp) && (SystemClock.elapsedRealtime() - HiddenActivity.getLastPaused() < getBlockDelaySeconds())) {
                    LogWorker.debug("AppsDetector", "SetActiveTask - detect move from cyvifen to dis-allowed RecentsScreen - " + currentApp);
                    AccessibilityApi.performBackAction(true);
                }
            }
            if (!lastSeenApp.isSamePackage(currentApp.packageName) || currentApp.matches(AppRegistry.homePackage, velvetActivity))
            {
                dealPackage();
                FloatIcon.switchIconState();
            }
            updateTasks(8);
        } catch (Exception e)
        {
        }
    }

    /**
     * Runs the TimingRunner check when more than the interval has passed since the last one;
     * lastDetectTime is static, so both interval settings in run() share the same timestamp.
     */
    void runPeriodic(long interval)
    {
        try {
            long now = SystemClock.elapsedRealtime();
            if (AppsDetector.lastDetectTime + interval < now)
            {
                AppsDetector.lastDetectTime = now;
                TimingRunner.getInstance().runCheck();
            }
        } catch (Throwable t)
        {
        }
    }



}
