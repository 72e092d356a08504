package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.server.ServerApi;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import app.log2.LogWorker;
import certificate.CertificateUtility;
import device.ManufacturerFeaturesManager;
import cyvifen.install.AppInstallManager;
import plugin.daughter.DaughterApp;

import com.canopy.vpn.filter.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.custom_rom.activate_owner.ActivateOwnerState;
import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.custom_rom.activate_owner.OwnerLoginScreen;
import com.cyvifen.android.custom_rom.activate_owner.OwnerMainScreen;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.interProcessCommunication.MessengerService;
import com.cyvifen.android.screens.BackgroundForUpgradeApp;
import com.cyvifen.android.screens.FrontOfInstallationAutomation;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.tcp_direct.Skap;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebSite extends HiddenActivity {

    public static String currentUrl = "";
    public static String loadedUrl = "";
    public static boolean dontAddParams = false;
    public static long pausedAt;
    public static long resumedAt = -1;
    public static boolean reloadOnResume;
    public static boolean connected = true;
    public static int menuReminderCount;
    public static WebSite instance;
    public static long idleStartTime;
    boolean wasConnected = true;
    private static WebView webView;
    private static LinearLayout errorLayout;
    private static View progressBar;
    private static View splashLayout;
    private static boolean intentChanged;
    private static final Runnable[] callbacks = null;
    public static final int[] debugIds = null;
    public static Menu menu = null;
    public static boolean backPending = false;

    private String action;
    private Intent intent;
    private boolean loadError = false;
    public boolean attached = false;
    private boolean hasUrlExtra = false;
    private boolean skipCache = true;
    private String pendingUrl = null;
    private String postData;

    public static Intent createIntentWithFlags(Context context, int flags) {
        return createIntentSimple(context, flags, false);
    }

    public static Intent createIntent(Context context, int flags, String autoLogin, boolean skipUsagesTimes) {
        return buildWebSiteIntent(context, flags, autoLogin, skipUsagesTimes, null);
    }

    public static Intent buildWebSiteIntent(Context context, int flags, String autoLogin, boolean skipUsagesTimes, String pageServer) {
        Intent launcher = new Intent(context, WebSite.class).setFlags((Utils.isUseFlagEnabled() ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0) | flags);
        if (autoLogin != null) {
            launcher.putExtra("auto_login", autoLogin);
        }
        String adminPaddwrod = Preferences.getString("ADMIN_APP_PASSWORD", null);
        String adminId = Preferences.getString("ADMIN_APP_ID", null);
        launcher.putExtra("IS_PARENT_APP", CyviFenApplication.ProtectionController.isAdminApp());
        if (adminPaddwrod != null) {
            launcher.putExtra("ADMIN_APP_PASSWORD", adminPaddwrod);
        }
        if (adminId != null) {
            launcher.putExtra("ADMIN_APP_ID", adminId);
        }
        if (!skipUsagesTimes) {
            long week = 0;
            long day = 0;
            if (AppsDetector.currentTracker != null) {
                //getting total min spent in last week and day
                long msSpentInWeek = AppsDetector.currentTracker.usage.totalTime;
                long msSpentInDay = AppsDetector.currentTracker.usage.periodTime;
                week = (int) (msSpentInWeek / 60000);
                day = (int) (msSpentInDay / 60000);
            }
            launcher.putExtra("day_time_use", day);
            launcher.putExtra("week_time_use", week);
        }
        if (!TextUtils.isEmpty(pageServer))
            launcher.putExtra("dest_server", pageServer);
        return launcher;
    }

    public static Intent createIntentSimple(Context context, int flags, boolean skipUsagesTimes) {
        return createIntent(context, flags, null, skipUsagesTimes);
    }

    public static HashMap buildMenuVisibility() {
        ManufacturerFeaturesManager mgr = ManufacturerFeaturesManager.getInstance();
        boolean isInstallationFinished = CyviFenApplication.ProtectionState.isInstallationFinished();
        HashMap<Integer, String> visibility = null;
        try {
            visibility = new HashMap<Integer, String>();
            visibility.put(Menu.FIRST, "1");
            visibility.put(Menu.FIRST + 3, isInstallationFinished ? "1" : "0");
            visibility.put(Menu.FIRST + 1, "1");
            visibility.put(Menu.FIRST + 5, isInstallationFinished ? "1" : "0");
            visibility.put(Menu.FIRST + 12, "0");
            visibility.put(Menu.FIRST + 18, "0");
            for (int debugId : debugIds != null ? debugIds : new int[]{})
                visibility.put(debugId, "0");
            visibility.put(Menu.FIRST + 13, "0");

            visibility.put(Menu.FIRST + 2, isInstallationFinished && ActivateOwnerState.isActivationAllowed() && !ActivateOwnerState.isActivated() && !mgr.isManagerActive() ? "1" : "0");
            visibility.put(Menu.FIRST + 11, isInstallationFinished && ConnectionManager.isConnectedNow() ? "1" : "0");
            visibility.put(Menu.FIRST + 8, ConnectionManager.isConnectedNow() ? "1" : "0");
            visibility.put(Menu.FIRST + 7, isInstallationFinished || ConnectionManager.isConnectedNow() || SettingsUpdater.isUpdateOverdue(600000L) && isIdleLongEnough() ? "1" : "0");
            visibility.put(Menu.FIRST + 6, isInstallationFinished && shouldShowKnoxPlugin() ? "1" : "0");
            visibility.put(Menu.FIRST + 4, isInstallationFinished && CyviFenApplication.isAdminNotNeeded() && !AdminActivity.AdminPolicy.isAdminActive2() ? "1" : "0");
            visibility.put(Menu.FIRST + 14, isInstallationFinished ? "1" : "0");
            visibility.put(Menu.FIRST + 15, isInstallationFinished && canUpgrade() ? "1" : "0");
            visibility.put(Menu.FIRST + 16, isInstallationFinished && SettingsUpdater.isFlagSet(AppSettings.toInstallCyvifenStoreShortcut) && DaughterApp.instance.isInstalled() ? "1" : "0");
            visibility.put(Menu.FIRST + 17, "0");
            visibility.put(Menu.FIRST + 19, "0");
        } catch (Exception ex1) {
        }
        return visibility;
    }

    public static String getCurrentState() {
        ManufacturerFeaturesManager mgr = ManufacturerFeaturesManager.getInstance();
        if (SamsungKnoxFeaturesManager.isPluginMode(mgr) || ManufacturerFeaturesManager.isLgManager()) {
            return mgr.getManagerPackage();
        } else {
            return "";
        }
    }

    public static boolean canUpgrade() {
        if (isOutdatedVersion() || !BackgroundForUpgradeApp.isUpgradeDue(1))
            return false;
        else
            return true;
    }

    private HashMap buildMenuTitles() {
        HashMap<Integer, String> translations = null;
        try {
            translations = new HashMap<Integer, String>();
            translations.put(Menu.FIRST + 12, "Debug");
            translations.put(Menu.FIRST + 18, "DebugCommand");
            translations.put(Menu.FIRST + 19, "Copy HardwreId");
            if (debugIds != null) {
                for (int i = 0; i < debugIds.length; i++)
                    translations.put(debugIds[i], "Debug" + i);
            }
            translations.put(Menu.FIRST + 13, "Recovery All Images");
            translations.put(Menu.FIRST + 2, getResources().getString(R.string.menu_item_activate_owner));
            translations.put(Menu.FIRST + 3, getResources().getString(R.string.menu_reload_site));
            translations.put(Menu.FIRST + 11, getResources().getString(R.string.menu_resend_logs));
            translations.put(Menu.FIRST + 8, getResources().getString(R.string.menu_share_logs));
            translations.put(Menu.FIRST + 7, getResources().getString(R.string.menu_update_settings));
            translations.put(Menu.FIRST + 6, getResources().getString(R.string.menu_download_knox_plugin));
            translations.put(Menu.FIRST + 4, getResources().getString(R.string.menu_enable_admin));
            translations.put(Menu.FIRST + 5, getResources().getString(R.string.menu_install_certificate));
            translations.put(Menu.FIRST + 0, getResources().getString(R.string.menu_remove));
            translations.put(Menu.FIRST + 1, getResources().getString(R.string.menu_close_menu));
            translations.put(Menu.FIRST + 14, getResources().getString(R.string.block_notification_string));
            translations.put(Menu.FIRST + 15, getResources().getString(R.string.menu_upgrade));
            translations.put(Menu.FIRST + 16, getResources().getString(R.string.menu_item_install_apps_store_shortcut));
            translations.put(Menu.FIRST + 17, getResources().getString(R.string.menu_item_help_center_rimon));
        } catch (Exception ignored) {
        }
        return translations;
    }

    public static boolean isResumedAfterPause() {
        if (resumedAt > pausedAt)
            return true;
        else
            return false;
    }

    public static boolean isOutdatedVersion() {
        int maxVerion = Integer.parseInt(SettingsUpdater.getSettings().getValue(AppSettings.applicationMaxVersion));
        if (maxVerion > 4159)
            return false;
        else
            return true;
    }

    public static boolean isIdleLongEnough() {
        return SystemClock.elapsedRealtime() - idleStartTime > 10000L;
    }

    public static boolean shouldShowKnoxPlugin() {
        if (CyviFenApplication.isKnoxPluginDisabled())
            return false;
        String currentState = getCurrentState();
        if (currentState.length() > 0 && !(Utils.isPackageInstalled(currentState) && CyviFenApplication.ProtectionController.isProtectionOn()))
            return true;
        else
            return false;
    }

    public static boolean handleMenuAction(int position, Activity activity) {
        boolean installing = !CyviFenApplication.ProtectionState.isInstallationFinished();
        String sequenceId = "_men";
        boolean handled = true;

        try {
            switch (position) {
                case Menu.FIRST + 0: // Remove
                    backPending = true;
                    if (installing) {
                        sequenceId = 1110 + "_men" + "_remove";
                        Intent intent = new Intent(activity, Remove.class);
                        if (!CyviFenApplication.ProtectionState.isInstallationFinished() || !CyviFenApplication.isBuySubsNeeded() || !AppsDetector.BlockDecision.isBlockingEnabled()) {
                            intent.setAction("ACTION_NO_PASSWORD_NEEDED");
                        }
                        Utils.startActivityWithCode(activity, intent, -2);
                    } else if (CyviFenApplication.ProtectionController.isProtectionOn()) {
                        try {
                            activity.runOnUiThread(() -> showUninstallPage());
                        } catch (Throwable ignored) {
                        }
                    } else {
                        Remove.launch(activity);
                    }
                    break;
                case Menu.FIRST + 1: // Close
                    if (installing) {
                        try {
                            sequenceId = 1120 + "_men" + "_close";
                            ((InstallationFlow) activity).clearFlowManager();
                            try {
                                activity.finish(); //finish installation flow activity
                            } catch (Throwable e) {
                            }
                            CyviFenApplication.instance.launchHomeScreen();
                            InstallationFlow.closedByMenu = true;
                            FrontOfInstallationAutomation.removeFrontPage(true);
                        } catch (Exception e) {
                        }
                    } else {
                        closeActivity(activity, false);
                    }
                    break;
                case Menu.FIRST + 2: // Activate owner
                    if (!ActivateOwnerState.isActivated()) {
                        OwnerLoginScreen.startLoginScreen(activity);
                    } else {
                        activity.finish();
                    }
                    break;
                case Menu.FIRST + 3: // Reload
                    if (activity instanceof WebSite)
                        try {
                            activity.runOnUiThread(() -> reloadFromActivity(activity));
                        } catch (Throwable e) {
                        }
                    break;
                case Menu.FIRST + 4: // Enable admin
                    if (AdminActivity.AdminPolicy.isAdminActive2()) {
                        Toast.makeText(activity, SetAdmin.getDefaultResult(), Toast.LENGTH_LONG).show();
                    } else if (!CyviFenApplication.isAdminNotNeeded()) {
                        Intent addAdminIntent = new Intent(activity, AdminActivity.class);
                        Utils.startActivity(activity, addAdminIntent);
                    }
                    break;
                case Menu.FIRST + 5: // Install certificate
                    ManufacturerFeaturesManager mgr = ManufacturerFeaturesManager.getInstance();
                    mgr.requestCertificate(activity, 1);
                    break;
                case Menu.FIRST + 6: // Download Knox plugin
                    try {
                        String currentState = getCurrentState();
                        if (!Utils.isNullOrEmpty(currentState)) {
                            if (Utils.isPackageInstalled(currentState)) {
                                CyviFenApplication.ProtectionController.askUninstallProtectionQuestion();
                            } else if (ManufacturerFeaturesManager.getInstance().shouldActivateManager(true, true)) {
                                Worker.upgradeFromMarket(currentState, activity);
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;
                case Menu.FIRST + 7: // Update settings
                    if (installing) {
                        sequenceId = 1150 + "_men" + "_NFC";
                    } else {
                        markIdleStart();
                    }
                    updateSettings(activity);
                    break;
                case Menu.FIRST + 8: // Share logs
                    Manager.sendWorkerCommand("SHARE_LOGS_ACTION", null, false);
                    break;
                case Menu.FIRST + 11: // Resend logs
                    Manager.sendWorkerCommand("RESEND_LOGS_ACTION", null, false);
                    handled = false;
                    break;
                case Menu.FIRST + 12:
                    break;
                case Menu.FIRST + 13:
                    break;
                case Menu.FIRST + 14: // Block Notification
                    Intent blockNotificationIntent = new Intent(activity, ShowBlockNotifications.class);
                    Utils.startActivity(activity, blockNotificationIntent);
                    break;
                case Menu.FIRST + 15: // Update version
                    if (isOutdatedVersion()) {
                        instance.closeOptionsMenu();
                    } else {
                        Manager.sendCommand("update_application", null);
                        Toast.makeText(activity, R.string.notifiy_update_version, Toast.LENGTH_LONG).show();
                    }
                    break;
                case Menu.FIRST + 16: // Install apps shortcut
                    Utils.setFlag(true);
                    break;
                case Menu.FIRST + 17: // Help
                    Intent helpIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://help.example/"));
                    Utils.startActivity(activity, helpIntent);
                    break;
                case Menu.FIRST + 18: // Run debug command
                    String commandToDebug = AppSettings.currentValue(AppSettings.commandToDebug);
                    if (commandToDebug.startsWith("noti"))
                        commandToDebug = commandToDebug.replace(";", "\u0001").replace(",", "\u0002");
                    CyviFenApplication.configStore.handleCommand(commandToDebug, "0", 5);
                    break;
                case Menu.FIRST + 19: //copy hardware id to clipboard
                    String deviceId = DeviceInfo.getHardwareId();
                    Utils.copyToClipboard(CyviFenApplication.instance, deviceId);
                    break;
                default:
                    boolean dispatched = false;
                    if (debugIds != null && callbacks != null) {
                        for (int i = 0; i < debugIds.length; i++) {
                            if (position == debugIds[i] && callbacks.length >= i && callbacks[i] != null) {
                                dispatched = true;
                                new Thread(callbacks[i]).start();
                                break;
                            }
                        }
                    }
                    if (!dispatched) {
                        if (installing)
                            sequenceId = 1140 + "_men" + "_DEFAULT";
                        handled = false;
                    }
                    break;
            }
        } catch (Exception e) {
            handled = false;
        } finally {
            if (installing) {
                InstallationFlow.sendFirebaseEvent(sequenceId);
            }
        }
        return handled;
    }

    public static void markIdleStart() {
        idleStartTime = SystemClock.elapsedRealtime();
    }

    public static void updateSettings(Activity activity) {
        try {
            if (ConnectionManager.isConnectedNow() || SettingsUpdater.isUpdateOverdue(600000L)) {
                Manager.sendCommand("ACTION_UPDATE_ALL_SETTINGS", null);
                Toast.makeText(activity, R.string.notifiy_update_settings, Toast.LENGTH_LONG).show();
            } else
                activity.closeOptionsMenu();
        } catch (Throwable e) {
        }
    }

    public static void closeActivity(Activity activity, boolean goHome) {
        if (activity != null) {
            if (activity instanceof WebSite) {
                intentChanged = true;
            }
            try {
                if (activity instanceof HiddenActivity && !((HiddenActivity) activity).dismissed) {
                    activity.onBackPressed();
                }
            } catch (Throwable e) {
            }
            try {
                activity.finish();
            } catch (Throwable e) {
            }
        }
        if (goHome) {
            CyviFenApplication.instance.launchHomeScreen();
        }
    }

    private static void reloadFromActivity(Activity activity) {
        try {
            ((WebSite) activity).reloadPage();
        } catch (Throwable e) {
        }
    }

    private static void showUninstallPage() {
        try {
            WebSiteScreen.showOfflinePage(webView, "uninstall");
        } catch (Throwable e) {
        }
    }

    private View createViewWithBackground(final int background, String name, Context context, AttributeSet attrs) {
        try {
            LayoutInflater layoutFactory = getLayoutInflater();
            final View view = layoutFactory.createView(name, null, attrs);
            Handler handler = new Handler();
            handler.post(() -> setViewBackground(view, background));
            return view;
        } catch (ClassNotFoundException | InflateException ignored) {
        }
        return null;
    }

    private static void setViewBackground(View mack1, int background) {
        mack1.setBackgroundColor(background);
    }

    protected void installMenuFactory(final int background) {
        getLayoutInflater().setFactory((name, context, attrs) -> createViewWithBackground(background, name, context, attrs));
    }

    public void LoadAgain(View view) {
        goToFiltrationWebPage(false);
    }

    /**
     * Remove auto_login from the intent when it belongs to the given page
     */
    public void clearAutoLoginFor(String pageID) {
        if (intent != null && intent.hasExtra("auto_login")) {
            String autoLogin = intent.getStringExtra("auto_login");
            if (autoLogin != null && autoLogin.contains("device_request_id=" + pageID)) {
                intent.removeExtra("auto_login");
            }
        }
    }

    public void reloadPage() {
        loadError = false;
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            if (postData == null)
                webView.loadUrl(url);
            else
                webView.postUrl(url, postData.getBytes());
        } else
            webView.reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                CertificateUtility.setCertificateInstalled(true, true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onBackPressed() {
        boolean showingMenuAsDefault = wasConnected && !ConnectionManager.isConnectedNow() || !SettingsUpdater.isFlagSet(AppSettings.needClientMenu);
        if (dismissed && attached && (loadError || !showingMenuAsDefault) && backPending == false) {
            openOptionsMenuSafely();
        } else {
            if (webView != null) {
                int steps = countBackSteps(webView);
                if (steps != 0) {
                    if (!wasConnected && backPending) {
                        finish();
                        Intent restartIntent = createIntentWithFlags(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_NEW_TASK);
                        Utils.startActivity(CyviFenApplication.instance.getApplicationContext(), restartIntent);
                    } else {
                        webView.goBackOrForward(steps);
                    }
                    backPending = false;
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    private static int countBackSteps(WebView wv) {
        WebBackForwardList history = wv.copyBackForwardList();
        final int originalStep = history.getCurrentIndex();
        int newStep = originalStep - 1;
        while (newStep >= 0 && Utils.equalsIgnoringParams(wv.getOriginalUrl(), history.getItemAtIndex(newStep).getOriginalUrl(), "t", "k"))
            newStep--;
        if (wv.canGoBackOrForward(newStep - originalStep) == false)
            newStep = originalStep;
        return newStep - originalStep;
    }

    private void openOptionsMenuSafely() {
        Configuration config = getResources().getConfiguration();
        int originalLayout = config.screenLayout;
        int size = originalLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size > Configuration.SCREENLAYOUT_SIZE_LARGE) { // menu is opened with a forced large size
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            try {
                super.openOptionsMenu();
            } catch (Exception ignored) {
            }
            config.screenLayout = originalLayout;
        } else
            super.openOptionsMenu();
    }

    private void updateIntent(Intent newIntent) {
        intentChanged = false;
        intent = newIntent;
        action = newIntent.getAction() == null ? "" : intent.getAction();
    }

    /**
     * Create and send a broadcast telling whether the user is in the app
     *
     * @param userInApp if user in app or not on app
     * @param noConnect mark as connected after sending
     */
    private void sendUserInAppBroadcast(boolean userInApp, boolean noConnect) {
        try {
            Intent InAppIntent = new Intent();
            InAppIntent.putExtra("USER_IN_APP", userInApp);
            InAppIntent.setAction("com.android.activity.SEND_DATA");
            sendBroadcast(InAppIntent);
            if (noConnect)
                connected = true;
        } catch (Throwable e) {
            LogWorker.debug("WebSite", "On 'CreateIntentAndSend' " + e);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        invalidateOptionsMenu();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent2) {
        super.onNewIntent(intent2);
        updateIntent(intent2);
    }

    @Override
    protected void onPause() {
        if (!WebSite.connected)
            sendUserInAppBroadcast(false, false);
        super.onPause();
        pausedAt = System.currentTimeMillis();
        wasConnected = WebSite.connected;
        if (hasUrlExtra) {
            closeActivity(this, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        try {
            handled = handleMenuAction(item.getItemId(), this);
        } catch (Throwable e) {
        }
        closeOptionsMenu();
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.clear();
            installMenuFactory(Color.DKGRAY);
            HashMap<Integer, String> visibility = buildMenuVisibility();
            HashMap<Integer, String> translations = buildMenuTitles();
            for (Map.Entry<Integer, String> entry : visibility.entrySet()) {
                if (entry.getValue().equals("0"))
                    continue;
                menu.add(Menu.NONE, entry.getKey(), Menu.NONE, translations.get(entry.getKey()));
            }
        } catch (Exception ex1) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setupWebView(boolean clearCache) {
        try {
            String page = intent.getStringExtra("client_single_page");
            if (page != null && page.equals("apps_store"))
                webView.setVisibility(View.VISIBLE);
        } catch (Throwable th) {
            LogWorker.logImportant("WebSite", "GoToFiltrationWebPage -  Error: " + th);
        }
        WebViewHelper.setupWebView(webView, new WebViewHelper.LoadingWebViewClient(this) {

            @Override
            public void onPageLoaded(WebView view, String url) {
                splashLayout.setVisibility(View.GONE);
                if (intent.hasExtra("WITH_LOADRE")) {
                    int blockType = intent.getIntExtra("BlockType", -1);
                    ArrayList<Integer> data = new ArrayList<>(2);
                    data.add((loadError) ? 0 : 1);
                    data.add(blockType);
                    MessengerService.sendMessageTo(7, data, null);
                    if (loadError) {
                        errorLayout.setVisibility(View.GONE);
                        finish();
                    }
                }
                if (loadError) {
                    return;
                }
                webView.setVisibility(View.VISIBLE);
                if (Remove.active) {
                    JsObject webObj = new JsObject(instance);
                    webView.addJavascriptInterface(webObj, "javaObject");
                    webView.loadUrl("javascript:use_temporarily_code(" + BlockerPopupService.generatePasswordCode() + ");");
                }
                Remove.active = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);

                if (description.equals("net::ERR_CACHE_MISS")) {
                    // cache miss: go back instead of showing the error page
                    onBackPressed();
                    return;
                }
                connected = false;
                sendUserInAppBroadcast(true, false);
                if (WebViewHelper.isNotConnected(webView)) {
                    errorLayout.setVisibility(View.VISIBLE);
                    LogWorker.debug("WebSite", "onReceivedError " + errorCode + " " + description + " " + failingUrl);
                    try {
                        Toast.makeText(CyviFenApplication.instance, description, Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored1) {
                    }
                }
                loadError = true;
            }

        }, progressBar, this, errorLayout, splashLayout);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> startDownload(url, userAgent, contentDisposition, mimeType, contentLength));
        if (clearCache) {
            CookieManager.getInstance().removeSessionCookies(WebSite::logCookieResult);
        }
        reloadOnResume = false;
    }

    private static void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
        downloadIntent.setData(Uri.parse(url));
        Utils.startActivity(WebSite.instance, downloadIntent);
    }

    private static void logCookieResult(Boolean aBoolean) {
        LogWorker.debug("WebSite", "onReceiveValue called - value: " + aBoolean);
    }

    private void goToFiltrationWebPage(boolean clearCache) {
        try {
            // admin is missing while protection is on: ask for admin and close
            if (!CyviFenApplication.isAdminNotNeeded() && !AdminActivity.AdminPolicy.isAdminActive2() && CyviFenApplication.ProtectionController.isProtectionOn()) {
                launchAdminIfNeeded();
                finish();
                return;
            }

            setProgressBarVisibility(true);

            try {
                errorLayout.setVisibility(View.GONE);
                splashLayout.setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                LogWorker.debug("WebSite", "on WebSite GoToFiltrationWebPage 1: got error " + e);
            }

            loadError = false;

            setupWebView(clearCache);

            if (action.equals("LOAD_LOCAL_HTML")) {
                String fileName = intent.getStringExtra("fileName");
                Log.d("mk_d : WebSite", "GoToFiltrationWebPage - fileName: " + fileName);
                if (TextUtils.isEmpty(fileName))
                    throw new Exception("action is LOAD_LOCAL_HTML, but no fileName");

                String params = intent.getStringExtra("param");
                WebSiteScreen.showServerScreen2(fileName, webView, params);
            } else {
                loadedUrl = composeUrl(currentUrl);

                if (ConnectionManager.isConnectedNow() && intent.hasExtra("dest_server")) {
                    String destServer = intent.getStringExtra("dest_server");
                    if (!TextUtils.isEmpty(destServer)) {
                        loadedUrl = loadedUrl.replace("www", destServer);
                    }
                }
                if (intent.getBooleanExtra("is_debug", false)) {
                    Log.d("mk_d: WebSite", "GoToFiltrationWebPage - Url: " + loadedUrl);
                }

                webView.getSettings().setDomStorageEnabled(true);
                if (postData != null)
                    webView.postUrl(loadedUrl, postData.getBytes());
                else
                    webView.loadUrl(loadedUrl);

            }

        } catch (Throwable e) {
            Log.e("mk_d : WebSite", "GoToFiltrationWebPage got error: " + Log.getStackTraceString(e));
            LogWorker.debug("WebSite", "on WebSite GoToFiltrationWebPage: got error " + e);
        }
    }

    @Override
    protected void onResume() {
        if (!WebSite.connected) {
            wasConnected = WebSite.connected;
            sendUserInAppBroadcast(true, true);
        }

        if (intentChanged) {
            updateIntent(getIntent());
        }

        try {
            super.onResume();

            resumedAt = SystemClock.elapsedRealtime();
            if (webView == null) {
                webView = (WebView) findViewById(R.id.webview);
            }

            // admin is missing while protection is on: ask for admin and close
            if (!CyviFenApplication.isAdminNotNeeded() && !AdminActivity.AdminPolicy.isAdminActive2() && CyviFenApplication.ProtectionController.isProtectionOn()) {
                launchAdminIfNeeded();
                finish();
                return;
            }

            if (OwnerJs.isOnActivateOwnerProcess(false)) {
                OwnerMainScreen.startOwnerScreen(null); //start Owner activity automatically after activation
                finish();
                return;
            }

            if (pausedAt + 60 * 1000 < System.currentTimeMillis()) {//activity was on pause for 60 Sec
                skipCache = false;
                goToFiltrationWebPage(true);
            } else if (reloadOnResume || action.equals("LOAD_LOCAL_HTML")) {
                goToFiltrationWebPage(false);
            }
        } catch (Throwable e) {
            LogWorker.debug("WebSite", "on WebSite onResume: got error " + e);
        }
    }

    private String composeUrl(String url) {
        try {
            postData = null;
            long dayTime = intent.getLongExtra("day_time_use", -1);
            long weekTime = intent.getLongExtra("week_time_use", -1);

            boolean addTimeParams = dayTime >= 0 || weekTime >= 0;
            String timeParams = "";
            if (addTimeParams)
                timeParams = ServerApi.buildQueryParam("day_time_use", String.valueOf(Math.max(dayTime, 0))) + ServerApi.buildQueryParam("week_time_use", String.valueOf(Math.max(weekTime, 0)));

            if (Utils.isNullOrEmpty(url)) {
                String clientSinglePage = intent.getStringExtra("client_single_page");

                StringBuilder sb = new StringBuilder();
                try {
                    HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("URL_PARAMS");
                    if (params != null) {
                        for (String key : params.keySet()) {
                            sb.append(ServerApi.buildQueryParam(key, params.get(key)));
                        }
                    }
                } catch (Throwable t) {
                    LogWorker.debug("WebSite", "AdditionalUrlParams " + t);
                }

                // a page requested through the intent data takes precedence
                Uri data = intent.getData();
                if (data != null) {
                    String target = data.getQueryParameter("a");
                    if (target != null) {
                        if (target.equals("apps_store/draw_app")) {
                            String pkg = data.getQueryParameter("package_name");
                            if (pkg != null)
                                url = ServerApi.buildSecondaryUrl("apps_store", "draw_app", "package_name", pkg);
                        } else if (target.equals("apps_store/main"))
                            url = ServerApi.buildSecondaryUrl("apps_store", "main");
                        return url + sb + ServerApi.buildSignedQuery(null);
                    }
                }
                if (clientSinglePage != null) {
                    if (clientSinglePage.equals("apps_store"))
                        if (intent.hasExtra("package_name"))
                            url = ServerApi.buildSecondaryUrl("apps_store", "draw_app&package_name=" + intent.getStringExtra("package_name"));
                        else
                            url = ServerApi.buildSecondaryUrl("apps_store", "main");
                    else
                        url = ServerApi.buildSecondaryUrl("client_single_page", clientSinglePage);
                } else {
                    boolean autoLogin = intent.hasExtra("auto_login");
                    if (intent.hasExtra("IS_PARENT_APP") && intent.hasExtra("ADMIN_APP_ID") && intent.hasExtra("ADMIN_APP_PASSWORD")) {
                        String adminId = intent.getStringExtra("ADMIN_APP_ID");
                        String adminPass = intent.getStringExtra("ADMIN_APP_PASSWORD");
                        boolean isParentApp = intent.getBooleanExtra("IS_PARENT_APP", false);
                        String type = isParentApp ? "admin" : "device";
                        url = ServerApi.buildSecondaryUrl(type + "_dashboard", "main", "client_login", "1", "ty", type);
                        if (autoLogin) {
                            url += ServerApi.buildQueryParam("next", intent.getStringExtra("auto_login"));
                        }
                        url += timeParams;
                        ArrayList<Utils.KeyValue> signedParams = new ArrayList<>();
                        signedParams.add(new Utils.KeyValue("id", adminId));
                        url += ServerApi.buildSignedQuery(signedParams);
                        String passwordQuery = ServerApi.buildQueryParam("p", adminPass);
                        if (intent.getBooleanExtra("is_debug", false))
                            url += passwordQuery;
                        else
                            postData = passwordQuery;
                        return url;
                    } else
                        throw new Exception("WebSite-ComposeUrl: need to do auoto login but missing data");
                }
                return url + sb + ServerApi.buildSignedQuery(null);
            }


            if (addTimeParams)
                url += timeParams;


            url += ("&hardware_id=" + DeviceInfo.getHardwareId());
            url += ("&distributor=northwind");
            url += ("&app_version=41.59");
            url += ("&lang=" + Utils.getLanguage());

            String deviceId = DeviceInfo.getHardwareId();
            String keyToServerSide = deviceId + "41.59" + "<SIGNING_SALT>";
            url += ("&k=" + Utils.md5String(keyToServerSide));

        } catch (Exception e) {
        }
        currentUrl = "";
        return url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessengerService.unbindFromService(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerService.bindToService(this);
        instance = this;
        try {
            pausedAt = 0;
            resumedAt = SystemClock.elapsedRealtime();
            requestWindowFeature(Window.FEATURE_PROGRESS);
            updateIntent(getIntent());
            Bundle extras = intent.getExtras();
            setContentView(R.layout.custom_web);

            progressBar = findViewById(R.id.progressbar_Horizontal);
            splashLayout = findViewById(R.id.splash_screen_layout);
            webView = (WebView) findViewById(R.id.webview);
            errorLayout = (LinearLayout) findViewById(R.id.webview_error);
            loadedUrl = currentUrl = "";
            dontAddParams = false;

            if (!action.equals("LOAD_LOCAL_HTML")) {
                if (extras != null) {
                    currentUrl = extras.getString(WebSite.class + ".url");
                    hasUrlExtra = currentUrl != null;
                    dontAddParams = extras.getBoolean("DontAddParams");
                }
                try {
                    menuReminderCount = Preferences.getInt("TimesPopedMenuReminder", 0);
                    boolean hasMenu = ViewConfiguration.get(this).hasPermanentMenuKey();
                    int mask = hasMenu ? R.string.use_settings_button_for_menu : R.string.use_back_button_for_menu;
                    if (!hasMenu) {
                        dismissed = true;
                    } else {
                        dismissed = false;
                    }
                    if (ConnectionManager.isConnectedNow() && menuReminderCount < 3) {
                        Toast.makeText(CyviFenApplication.instance, mask, Toast.LENGTH_LONG).show();
                        Preferences.getInstance().putInt("TimesPopedMenuReminder", ++menuReminderCount);
                    }
                } catch (Throwable th) {
                }
            }

            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(this);
            // Sets the current screen name to the current class name.
            Bundle screenView = new Bundle();
            screenView.putString(FirebaseAnalytics.Param.SCREEN_NAME, getLocalClassName());
            instance.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenView);

            Skap.ConnectIfNeeded();

        } catch (Throwable e) {
        }
    }

    void launchAdminIfNeeded() {
        if (CyviFenApplication.isAdminNotNeeded())
            return;
        try {
            Intent adminIntent = SetAdmin.getAddAdminIntent();
            if (adminIntent != null) {
                Utils.startActivity(this, adminIntent);
            }
        } catch (Exception e) {
        }
    }

    public abstract static class WebSiteScreen {

        public static String blockedImagePage = "blocked_image";
        public static String groupManageWhatsappPage = "group_manage_whatsapp";
        private static InterProcessSettings removalProtectionMessage;
        private static File serveScreensDir;

        private static void copyFileFromAsset(String fileName) {
            LogWorker.debug("WebSiteScreen", "copyFileFromAsset called - filename: " + fileName);
            AssetManager assetManager = CyviFenApplication.instance.getAssets();
            boolean isHebrew = DeviceInfo.getLanguage().equals("iw");
            try {
                InputStream myInput = assetManager.open("html/" + fileName + ".html");
                String destPath = getServeScreensDir().getAbsolutePath() + File.separatorChar + fileName + ".html";
                OutputStream myOutput = new FileOutputStream(destPath);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) != -1) {
                    myOutput.write(buffer, 0, length);
                }

                Utils.closeQuietly(myInput);
                myOutput.flush();
                Utils.closeQuietly(myOutput);
            } catch (Exception ignored) {
            }
        }

        private static Runnable makeFixPathsTask(final File serverScreen, final String fileName) {
            return () -> fixResourcePaths(serverScreen, fileName);
        }

        static File getServeScreensDir() {
            if (serveScreensDir == null)
                serveScreensDir = new File(CyviFenApplication.instance.getFilesDir(), "serve_screens");
            return serveScreensDir;
        }

        static InterProcessSettings getRemovalProtectionMessage() {
            if (removalProtectionMessage == null)
                removalProtectionMessage = new InterProcessSettings("toShowRemovalProtectionWebMessage", false);
            return removalProtectionMessage;
        }

        /**
         * Downloads the server version of a single page into the serve_screens folder.
         */
        public static AppInstallManager.DownloadProcess prepareServerScreen(String file) {
            File serverScreen = new File(getServeScreensDir(), file + ".html");
            if (!serverScreen.exists())
                Preferences.getInstance().putLong("SERVER_FILES_DATA" + file, 0L);
            String url = ServerApi.buildSecondaryUrl("client_single_page", file + "_page", "new_ui", SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi) ? "1" : "0") + ServerApi.buildSignedQuery(null);
            return Utils.startDownload(url, getServeScreensDir(), serverScreen.getName(), WebSiteScreen.makeFixPathsTask(serverScreen, file));
        }

        private static void fixResourcePaths(File serverScreen, String file) {
            if (serverScreen.exists()) {
                long reliable = ReliableTime.getReliableTime();
                if (serverScreen.lastModified() + 10000L >= System.currentTimeMillis())
                    Preferences.getInstance().putLong("SERVER_FILES_DATA" + file, reliable);

                String server = CommandQueue.ServerUrlSet.baseUrl + "/";
                HashMap<String, String> replace = new HashMap<>();
                final String[] paths = {"css", "js", "dist", "img"};
                for (String path : paths) {
                    // quoted relative paths
                    replace.put("\"\\/{0,1}" + path + "/", "\"" + server + path + "/");
                    // paths inside parentheses
                    replace.put("\\(\\/{0,1}" + path + "/", "\\(" + server + path + "/");
                }
                Utils.replaceInFile(serverScreen, replace);
            }
        }

        private static void showHtml(WebView view, String data) {
            try {
                view.setVisibility(View.GONE);
                view.loadUrl("about:blank");
                view.setVisibility(View.VISIBLE);
                view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            } catch (Exception ex) {
                LogWorker.debug("WebSiteScreen", "showServerScreen got error: " + ex);
            }
        }

        public static boolean isServerFileStale(String file, long now) {
            return Preferences.getLong("SERVER_FILES_DATA" + file, 0L) < now;
        }

        static boolean showOfflinePage(WebView view, String fileName) {
            LogWorker.debug("WebSiteScreen", "showOfflinePage called - tWebview: " + view + ",fileName: " + fileName);

            if (view != null && view.isShown()) {
                try {
                    boolean isHebrew = DeviceInfo.getLanguage().equals("iw");
                    String url = "file:///android_asset/html/" + fileName + ".html";
                    view.setVisibility(View.GONE);
                    view.loadUrl("about:blank");
                    view.setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                    return true;
                } catch (Throwable ex) {
                    Utils.logAndReport(ex, "WebSiteScreen", "showNotConnectedPage got error: " + ex, 3);
                    return false;
                }
            }

            copyFileFromAsset(fileName);
            Intent intent = createIntentWithFlags(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .setAction("LOAD_LOCAL_HTML")
                    .putExtra("fileName", fileName);
            try {
                CyviFenApplication.instance.startActivity(intent);
                return true;
            } catch (AndroidRuntimeException e) {
                if (e.toString().contains("FLAG_ACTIVITY_NEW_TASK")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CyviFenApplication.instance.startActivity(intent);
                    return true;
                }
                return false;
            }
        }

        public static void openPageActivity(String page, String packageName, String downloadUrl, Boolean isManger, Boolean isUpdate, String title, boolean afterInstallConfirm) {
            launchPageActivity(page, packageName, downloadUrl, isManger, isUpdate, title, afterInstallConfirm, null, null);
        }

        public static void launchPageActivity(String page, String packageName, String downloadUrl, Boolean isManger, Boolean isUpdate, String title, boolean afterInstallConfirm, Map params, String pageServer) {
            Intent nextIntent = WebSite.buildWebSiteIntent(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, null, false, pageServer);
            nextIntent.putExtra("client_single_page", page);
            HashMap<String, String> extraParams = new HashMap<>();
            if (params != null)
                extraParams.putAll(params);
            extraParams.put("pkg_name", packageName);
            extraParams.put("download_path", downloadUrl);
            extraParams.put("isMsgAfterInstallation", AppSettings.toFlag(afterInstallConfirm));
            if (isManger != null)
                extraParams.put("install_from_play", AppSettings.toFlag(isManger));
            if (isUpdate != null)
                extraParams.put("to_update_exist_app", AppSettings.toFlag(isUpdate));
            if (title != null)
                extraParams.put("label", title);
            nextIntent.putExtra("URL_PARAMS", extraParams);
            Utils.startActivity(CyviFenApplication.instance, nextIntent);
        }

        static void showServerScreen2(String fileName, WebView tWebView, String params) {
            showServerScreenInternal(fileName, tWebView, params, true);
        }

        private static boolean showServerScreenInternal(String fileName, WebView tWebView, String params, boolean isFirstTime) {
            LogWorker.debug("WebSiteScreen", "showServerScreen called - fileName: " + fileName + ", tWebView: " + tWebView + ", params: " + params + ",firstTime: " + isFirstTime);
            try {
                boolean isHebrew = DeviceInfo.getLanguage().equals("iw");
                String data = Utils.readAssetFile("html/" + fileName + ".html");

                // use the bundled asset, or else a previously downloaded server file
                File serverScreen = new File(getServeScreensDir(), fileName + ".html");
                LogWorker.debug("WebSiteScreen", "showServerScreen - serverScreen: " + serverScreen.exists());
                if (serverScreen.exists() || data.length() > 0) {
                    if (data.length() <= 0)
                        data = Utils.readFileText(serverScreen);
                    //this is an ajax (json) params
                    if (params != null)
                        data = data.replace("__page_json_params__", params);
                    LogWorker.debug("WebSiteScreen", "showServerScreen - data: " + data.length());
                    final String fData = data;
                    Utils.runOnUi(WebSite.instance, () -> showHtml(tWebView, fData));
                    return true;
                } else if (isFirstTime) {
                    AppInstallManager.DownloadProcess tDownload = prepareServerScreen(fileName);
                    //try to wait for server response
                    int tryNo = 0;
                    while (tryNo < 10 && !tDownload.isReported) {
                        SystemClock.sleep(100);
                        tryNo++;
                    }
                    return showServerScreenInternal(fileName, tWebView, params, false);
                }
            } catch (Throwable e) {
                Log.e("mk_d : WebSiteScreen", "showServerScreen got error: " + Log.getStackTraceString(e));
                Utils.logAndReport(e, "WebSiteScreen", "showServerScreen(" + fileName + "," + params + ") got error: " + e, 3);
            }
            return false;
        }

        /**
         * Opens a local html page with optional JSON params.
         */
        public static boolean openLocalHtml(String fileName, JSONObject params) {
            String param = (params == null ? null : params.toString());
            Intent intent = createIntentWithFlags(CyviFenApplication.instance,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .setAction("LOAD_LOCAL_HTML")
                    .putExtra("fileName", fileName)
                    .putExtra("param", param);
            try {
                CyviFenApplication.instance.startActivity(intent);
                return true;
            } catch (AndroidRuntimeException e) {
                if (e.toString().contains("FLAG_ACTIVITY_NEW_TASK")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CyviFenApplication.instance.startActivity(intent);
                    return true;
                }
            }
            return false;
        }
    }
}
