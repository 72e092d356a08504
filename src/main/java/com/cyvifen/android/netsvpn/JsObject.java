/*
 * Bridges page script in a WebView to the app: each method marked as a JavaScript interface can be
 * called from the page and forwards to app components for closing the page, sign-in and billing,
 * the installation flow, removal protection, permissions, and installing, uninstalling or
 * launching other apps. The hosting activity is the shared context, and many calls cast it to
 * InstallationFlow. WebView runs these methods off the UI thread, so UI work is posted with
 * runOnUiThread, and the waits sleep on the calling thread. Status queries return JSON text. One
 * download process per package is cached in installProcess for the status and stop calls.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import accessibility.AccessibilityApi;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.apps.AppsDatabase;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.installation_flow.ProcessChecker;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.interProcessCommunication.MessengerService;
import com.cyvifen.android.phone.NLServiceReceiver;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import flowsteps.DeviceOwnerStep;
import flowsteps.FlowAction;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import storage.KeyValueStore;

import cyvifen.install.AppInstallManager;
import cyvifen.media.BackgroundLocationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsObject {

    /**
     * Host activity for this bridge. It is the context for launching screens and the target of
     * runOnUiThread, and it must be an InstallationFlow for continueToAction,
     * startInstallationFlow and the in-place purchase path of goToGooglePlay.
     */
    Activity activity;

    /**
     * Download process for the package asked about last. getInstallAppStatus and stopDownloadApp
     * reuse it while the package name matches and look it up again otherwise. installApp sets it
     * to null, so the next query fetches the new process.
     */
    private AppInstallManager.DownloadProcess installProcess;

    /**
     * Static and shared by every instance. getGooglePlayProductsDetails returns its JSON text;
     * this file writes nothing into it.
     */
    public static JSONArray subscriptionDetails = new JSONArray();

    JsObject(Activity activity) {
        this.activity = activity;
    }

    /**
     * Closes the page with the exit animation.
     */
    @JavascriptInterface
    public void closeWebPage() {
        closeWebPage(true);
    }

    /**
     * Every Throwable from closing is swallowed, so a page calling this never sees a failure.
     */
    @JavascriptInterface
    public void closeWebPage(boolean applyExitAnimation) {
        try {
            WebSite.closeActivity(activity, applyExitAnimation);
        }
        catch (Throwable t) {
            // ignore
        }
    }

    @JavascriptInterface
    public String getApkName() {
        return CyviFenApplication.Branding.getAppName();
    }

    /**
     * Logs every request, even one the version check below turns down.
     */
    @JavascriptInterface
    public void upgradeApp(int wantedVersion, String apkPathServer, String apkFilenameServer) {
        LogWorker.logImportant("JsObject", "upgradeApp called - wantedVersion: " + wantedVersion + ", apkPathServer: " + apkPathServer + ", apkFilenameServer: " + apkFilenameServer);
        // The update runs when WebSite does not report an outdated version, or when wantedVersion
        // is above 4159. With an outdated version, 4160 passes and 4159 is dropped with no toast.
        if (!WebSite.isOutdatedVersion() || 4159 < wantedVersion) {
            // Stays null when apkPathServer is empty, so the command carries no parameters.
            // fileName is added only together with a non-empty path.
            HashMap<String, String> parameters = null;
            if (!TextUtils.isEmpty(apkPathServer)) {
                parameters = new HashMap<>();
                parameters.put("path", apkPathServer);
                if (!TextUtils.isEmpty(apkFilenameServer)) {
                    parameters.put("fileName", apkFilenameServer);
                }
            }
            Manager.sendCommand("update_application", parameters);
            Toast.makeText(activity, R.string.notifiy_update_version, Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public boolean checkPassword(String password) {
        // Only a result of exactly 1 counts as a match. Every other value gives false.
        return (Remove.checkPassword(password) == 1);
    }

    @JavascriptInterface
    public void uninstallMyApp(String password) {
        Remove.verifyCodeAndRemove(password);
    }

    @JavascriptInterface
    public void openSupportPage() {
        // Picks one of two support pages: "iw" is the language code Java's Locale uses for Hebrew,
        // and any other language gets the second page.
        String lang = DeviceInfo.getLanguage();
        openWebPageInBrowser(lang.equals("iw") ? "https://www.support-he.filterapp.example/" : "https://www.support-en.filterapp.example/");
    }

    @JavascriptInterface
    public void doItemFromMenu(int item_id) {
        WebSite.handleMenuAction(item_id, activity);
    }

    @JavascriptInterface
    public void cancelInAppNextPage(String pageName) { // called from JS

        // Does nothing for a null or empty name, or when no WebSite instance exists.
        if (!TextUtils.isEmpty(pageName)) {
            WebSite im = WebSite.instance;
            if (im != null)
                im.clearAutoLoginFor(pageName);
        }
    }

    @JavascriptInterface
    public void openWebPageInBrowser(String url) {
        try {
            // NEW_TASK together with CLEAR_TASK starts the browser as a fresh task, apart from
            // this activity's back stack. Any failure, such as no app to open the link, is
            // ignored.
            Intent intent = (new Intent(Intent.ACTION_VIEW))
                    .setData(Uri.parse(url))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Utils.startActivity(activity, intent);
        }
        catch (Throwable t) {
            // ignore
        }
    }

    @JavascriptInterface
    public void openAppMenu() {
        try {
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    // Taken when the Runnable is built on the calling thread. This is the
                    // activity's live Configuration object, not a copy, so run() edits it
                    // directly.
                    Configuration originalConfiguration = activity.getResources().getConfiguration();
                    @Override
                    public void run() {
                        int screenLayout = originalConfiguration.screenLayout;
                        // Masks off the screen size bits. Only the extra-large size is above
                        // SCREENLAYOUT_SIZE_LARGE, so only that case takes this branch.
                        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                        if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            // temporarily report a large screen while opening the menu
                            originalConfiguration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                            try {
                                //some screens fails to show the menu
                                activity.openOptionsMenu();
                            }
                            catch (Exception ignore) {}
                            originalConfiguration.screenLayout = screenLayout;
                        }
                        else {
                            try {
                                activity.openOptionsMenu();
                            }
                            catch (Exception ignore) {}
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            // ignore
        }
    }

    @JavascriptInterface
    public void openApp(String packageName) {
        Utils.openApp(packageName);
    }

    @JavascriptInterface
    public void startGoogleSIgnIn() {

        // Passes mode 1 to initGoogleSignIn. startGoogleSIgnUp passes 0 and googleSignOut passes 2
        // on the same call.
        InstallationFlow.initGoogleSignIn(activity, 1);
    }

    @JavascriptInterface
    public void startGoogleSIgnUp() {
        InstallationFlow.initGoogleSignIn(activity, 0);
    }

    @JavascriptInterface
    public boolean getGoogleAccountStatus() {
        return InstallationFlow.isGoogleSignedIn();
    }

    @JavascriptInterface
    public void googleSignOut() {
        InstallationFlow.initGoogleSignIn(activity, 2);
    }

    @JavascriptInterface
    public void goToGooglePlay() {
        goToGooglePlay(null, null);
    }

    /**
     * Either product id may be null; the no-argument overload passes both as null.
     */
    @JavascriptInterface
    public void goToGooglePlay(String monthlyYearlyProductId, String trialProductId) {
        try {
            // In any other host, forwards the purchase to a new InstallationFlow with action
            // POP_BUY_SUBSCRIPTION and both ids as extras, and returns without touching billing.
            if(!(activity instanceof InstallationFlow)) {
                Intent it = new Intent(CyviFenApplication.instance, InstallationFlow.class).
                        setAction("POP_BUY_SUBSCRIPTION").
                        putExtra("deviceProductId", monthlyYearlyProductId).
                        putExtra("googlePlayId", trialProductId);
                Utils.startActivity(activity, it);
                return;
            }
            // Connects billing first and shows the purchase screen only on an OK result. A failed
            // setup is only logged, so the page gets no signal.
            BillingManager.connectOrRespond(activity, new BillingManager.BillingResultCallback() {
                @Override
                public void onBillingResult(BillingResult billingResult) {
                    if (BillingManager.isResultOk(billingResult)) {
                        // popBuySubscription is UI work, so it is posted to the activity's UI
                        // thread rather than run in the billing callback.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ((InstallationFlow) activity).popBuySubscription(monthlyYearlyProductId, trialProductId);
                                }
                                catch(Throwable t) {} // ignore
                            }
                        });
                    }
                    else {
                        LogWorker.logNormal("JsObject", "goToGooglePlay - Problem setting up Billing client: " + BillingManager.describeResult(billingResult));
                    }
                }
            }, true);
        }
        catch(Throwable t) {} // ignore
    }

    @JavascriptInterface
    public String getGooglePlayProductsDetails(String productsIds) {
        try {
            // A one-element array lets the callbacks write a result the enclosing method can read.
            // An empty value means the callback has not run yet.
            final String[] products = {""};
            BillingManager.connectOrRespond(activity, new BillingManager.BillingResultCallback() {
                @Override
                public void onBillingResult(BillingResult billingResult) { // get products details
                    if (BillingManager.isResultOk(billingResult)) {
                        // Splits the ids on ";" into subscription products. For example "a;b"
                        // queries products a and b.
                        List<QueryProductDetailsParams.Product> productList = Arrays.asList(productsIds.split(";")).stream().map(s -> QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType("subs").build()).collect(Collectors.toList());
                        BillingManager.getInstance().queryProductDetails(productList, "subs", (productDetailsResult, productDetailsList) -> {
                            try {
                                if (!BillingManager.isResultOk(productDetailsResult)) {
                                    LogWorker.logNormal("JsObject", "getGooglePlayProductsDetails - cannot query google play for my owned products (" + BillingManager.describeResult(productDetailsResult) + ")");
                                }
                                // Set whether or not the query succeeded, so a failed query still
                                // ends the wait early, with the current static value.
                                products[0] = subscriptionDetails.toString();
                            }
                            catch (Throwable t) {
                                LogWorker.debug("JsObject", "onProductDetailsResponse got error: " + t);
                            }
                        });
                    }
                    else {
                        LogWorker.logNormal("JsObject", "getGooglePlayProductsDetails - problem setting up billing client: " + BillingManager.describeResult(billingResult));
                    }
                }
            }, true);
            for(int x = 0; x < 10 && products[0].isEmpty();x++) {
                SystemClock.sleep(200);
            }
            // The billing client is torn down after each call, even when the wait timed out.
            BillingManager.destroy();
            return products[0];
        }
        catch(Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public void openUninstallPage() {
        try {
            // With protection on, shows the local uninstall page on the UI thread instead of
            // removing. With protection off, Remove is launched directly.
            if (CyviFenApplication.ProtectionController.isProtectionOn()) {
                activity.runOnUiThread(() -> {
                    try {
                        WebSite.WebSiteScreen.openLocalHtml("uninstall", null);
                    }
                    catch (Throwable t) {
                        // ignore
                    }
                });
            }
            else {
                Remove.launch(activity);
            }
        }
        catch (Throwable t) {
            // ignore
        }

    }

    @JavascriptInterface
    public void userWarnedAboutRoot() {
        LogWorker.logImportant(getClass().getSimpleName(), "userWarnedAboutRoot");
        try {
            InstallationFlow.markUserWarned();
        }
        catch (Throwable t) {
            // ignore
        }
    }

    @JavascriptInterface
    public void updateSettings() {
        // Forwards to WebSite with the host activity; the result is not passed back to the page.
        WebSite.updateSettings(activity);
    }

    @JavascriptInterface
    public void openAppInfo(String packageName) {
        LogWorker.debug("JsObject", "openAppInfo called - open App info of: " + packageName);
        // Closes the page without animation before opening the other app's details screen.
        closeWebPage(false);
        Utils.openAppDetails(packageName);
    }

    @JavascriptInterface
    public void openAdminDashboard() {
        NsVpnClient.openWebsite(activity);
    }

    /**
     * Turns the permanent block off across processes and closes the page. It then asks
     * AppsDetector's handler to prompt for accessibility and opens the accessibility settings.
     * After a 500 ms sleep on the calling thread it turns the block back on.
     */
    @JavascriptInterface
    public void activeAccessibilityWhenPermanentBlock() {
        LogWorker.logNormal("JsObject", "activeAccessibilityWhenPermanentBlock called");
        InterProcessSettings.sendActivePermanentBlock(false);
        closeWebPage();
        try {
            AppsDetector.handler.sendEmptyMessage(R.string.enable_accessibility_for_filtration);
        }
        catch (Exception ignore) {}
        try {
            Utils.startActivityWithCode(CyviFenApplication.instance, AccessibilityApi.accessibilitySettingsIntent(true), R.string.pop_activity_removal_protection_type);
        }
        catch (Exception ignore) {}
        SystemClock.sleep(500L);
        InterProcessSettings.sendActivePermanentBlock(true);
    }

    @JavascriptInterface
    public void activeXiaomiPlugin() {
        LogWorker.logNormal("JsObject", "activeXiaomiPlugin called");
        try {
            // Launch code -1; a failure is ignored. The 500 ms sleep follows in every case.
            Utils.startActivityWithCode(CyviFenApplication.instance, Utils.getMiuiEnterpriseIntent(), -1);
        }
        catch (Exception ignore) {}
        SystemClock.sleep(500L);
    }

    @JavascriptInterface
    public void activateVpnWhenAlwaysOnBlock() {
        LogWorker.logNormal("JsObject", "activateVpnWhenAlwaysOnBlock called");
        closeWebPage();
        try {
            // Opens the system VPN settings. SINGLE_TOP reuses an existing top instance instead of
            // stacking a second one.
            Intent i = new Intent(Settings.ACTION_VPN_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Utils.startActivityWithCode(CyviFenApplication.instance, i, R.string.pop_activity_removal_protection_type);
        }
        catch (Exception ignore) {}
    }

    @JavascriptInterface
    public void continueToAction(String flowActionName) {
        try {
            LogWorker.debug("JsObject", "continueToAction called - action: " + flowActionName);
            // Upper-cases the name before lookup, so "device_owner" finds "DEVICE_OWNER". A host
            // that is not an InstallationFlow throws ClassCastException, which the catch below
            // reports.
            FlowAction action = ((InstallationFlow) activity).getFlowManager().getAction(flowActionName.toUpperCase());
            // An unknown name is logged and nothing runs.
            if (action == null) {
                Utils.logException(new Exception("continueToAction got invalid action: " + flowActionName), 3);
                return;
            }
            action.execute(activity, true);
        }
        catch (Exception e) {
            Utils.reportCrash(new Exception("continueToAction(" + flowActionName + ") got error: " + e));
        }
    }

    /**
     * Starts the process checker only when the single-page UI flag is set and ProcessChecker
     * allows it. It then stores the useTrial flag and screen mode, and calls finishInstallation on
     * the UI thread last.
     */
    private void startInstallationFlow(final int screenSize, final int useTrial) {
        if (SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi)) {
            // start the process checker, if supported
            if(ProcessChecker.shouldCheckProcess()) {
                ProcessChecker.startProcessChecker(((InstallationFlow) activity).getFlowManager());
            }
        }

        KeyValueStore.putIntFlag(useTrial, true);
        HaganatHasara.setScreenMode(screenSize);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((InstallationFlow) activity).finishInstallation();
                }
                catch (Throwable t) {
                    // ignore
                }
            }
        });
    }

    @JavascriptInterface
    public void onCompleteCreditCardForm2(final int screenSize, final int useTrial) {
        // Until the disclaimer is agreed, the privacy dialog is shown and the flow continues only
        // from its click listener. That listener does not check which button was pressed.
        if (!Preferences.getBoolean("userAgreeDisclaimer", false)) {
            InstallationFlow.showPrivacyDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        CyviFenApplication.instance.onMyDataValidOrRestored();
                        startInstallationFlow(screenSize, useTrial);
                    }
                    catch (Throwable t) {
                        // ignore
                    }
                }
            });
            return;
        }
        startInstallationFlow(screenSize, useTrial);
    }

    @JavascriptInterface
    public void startDeviceOwnerProcess() {
        DeviceOwnerStep.startProcess(activity, true);
    }

    @JavascriptInterface
    public String getVersion() { return "41.59"; }

    @JavascriptInterface
    public String listOfMenuItems() {
        // Never assigned, so the method returns null only when buildMenuVisibility throws.
        // Otherwise it returns JSON holding every entry added before any failure.
        String jsString = null;
        JSONObject jsObj = null;
        try {
            HashMap<?, ?> listOfItem = WebSite.buildMenuVisibility();
            jsObj = new JSONObject();
            // A null map gives "{}". Keys are turned into strings with String.valueOf, so an
            // Integer key 3 becomes "3".
            if (listOfItem != null) {
                for (Map.Entry<?, ?> entry : listOfItem.entrySet())
                    jsObj.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        catch (Exception e) { // ignore, return what was collected so far
        }
        return jsObj != null ? jsObj.toString() : jsString;
    }

    @JavascriptInterface
    public boolean installApp(String packageName, String appName, String downloadPath, boolean isOpenApp) {
        // Passes toSkipPreScreen as false.
        return installApp(packageName, appName, downloadPath, isOpenApp, false); // toSkipPreScreen = false;
    }

    @JavascriptInterface
    public boolean setAdminApp(String username, String password) {
        CyviFenApplication.ProtectionController.setAdminCredentials(username, password, true);
        CyviFenApplication.ProtectionController.setIsActiveProtection(false);
        CyviFenApplication.ProtectionState.setInstallationFinished(true, true);
        CyviFenApplication.setBuySubsNeeded(false, true);
        return true;
    }

    @JavascriptInterface
    public boolean setDeviceApp(String username, String password) {
        // Same credential store as setAdminApp but with the admin flag false. Protection,
        // installation and subscription state stay unchanged.
        CyviFenApplication.ProtectionController.setAdminCredentials(username, password, false);
        return true;
    }

    @JavascriptInterface
    public boolean removeApplicationNow() {
        try {
            // The ACTION_NO_PASSWORD_NEEDED action opens Remove without a password check. It
            // returns false only if starting the activity throws.
            Intent intent =  new Intent(CyviFenApplication.instance, Remove.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).setAction("ACTION_NO_PASSWORD_NEEDED");
            Utils.startActivity(activity, intent);
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean removeApplicationNow(String publicKey, String encryptedString) {
        try {
            // MD5 of publicKey followed by a fixed suffix. Removal starts only when the caller's
            // string equals that hash exactly, case included. A null encryptedString throws and
            // yields false.
            String compareString = Utils.md5String(publicKey + "YOUR_CLIENT_API_SALT");
            if(encryptedString.equals(compareString))
                return removeApplicationNow();
            else
                return false;
        }
        catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public void popBackgroundLocationPermission() {
        Utils.logWithLevel("JsObject", "popBackgroundLocationPermission called", 3);
        BackgroundLocationHelper.showPermissionDialog();
        closeWebPage();
    }

    @JavascriptInterface
    public void openGooglePlayMarket(String packageName) {
        try {
            Worker.upgradeFromMarket(packageName, CyviFenApplication.instance);
        }
        catch (Throwable t) {
            // ignore
        }
    }

    @JavascriptInterface
    public void sendToAdmin(int id) {
        // Both image actions log the id, act on it through ImagesTools, then close the page.
        Utils.logWithLevel("JsObject", "sendToAdmin - user click on askRelease for img " + id, 3);
        ImagesTools.parsePluginAnswer(id);
        closeWebPage();
    }

    @JavascriptInterface
    public void deleteImage(int id) {
        Utils.logWithLevel("JsObject", "deleteImage - user click on removeImg for img " + id, 3);
        ImagesTools.removeFile(id);
        closeWebPage();
    }

    @JavascriptInterface
    public void PasswordProtectionSetValue(boolean state) {
        LogWorker.debug("JsObject", "PasswordProtectionSetValue by server to '" + (state?"ON":"OFF") + "'");
        try {
            // Only the true case sets the removal protection message. A false state leaves it as
            // it was and still applies the level.
            if(state)
                WebSite.WebSiteScreen.getRemovalProtectionMessage().setBooleanValue(true);
            HaganatHasara.applyProtectionLevel(state);
            // The page stays open while installation is not finished.
            if (CyviFenApplication.ProtectionState.isInstallationFinished()) {
                closeWebPage();
            }
        }
        catch(Throwable t) {}
    }

    @JavascriptInterface
    public void openCyvifenMobileInGooglePlayMarket() {
        try {
            // Same store upgrade path as openGooglePlayMarket, with this app's own package name.
            Worker.upgradeFromMarket(CyviFenApplication.getMyPackageName(), CyviFenApplication.instance);
        }
        catch (Throwable t) {} // ignore
    }

    @JavascriptInterface
    public void popUpShareScreen(String link) {
        InstallationFlow.shareText(link);
    }

    @JavascriptInterface
    public String getTextCode() {
        return BlockerPopupService.generatePasswordCode();
    }

    @JavascriptInterface
    public int havePermission(String permitionName) {
        // Returned for any name other than notification_listener, or when the status lookup
        // throws. For example havePermission("camera") gives -2.
        int status = -2;
        try {
            if(permitionName.equals("notification_listener")) {
                status = NLServiceReceiver.getPermissionStatus();
            }
        }
        catch(Throwable t) {
            LogWorker.debug("JsObject", "havePermission(" + permitionName + ") got error: " + t);
        }
        LogWorker.debug("JsObject", "havePermission(" + permitionName + ") returned: " + status);
        return status;
    }

    @JavascriptInterface
    public void requestPermission(String permission, boolean takeByAccessibility) {
        LogWorker.debug("JsObject", "requestPermission called - permission: " + permission + ",takeByAccessibility: " + takeByAccessibility);
        // Routed through inter-process settings once the messenger service is ready, and through
        // the main-process helper before then.
        if (MessengerService.serviceReady) {
            InterProcessSettings.requestPermission(permission, takeByAccessibility);
            return;
        }
        Utils.requestPermissionMainProcess(permission, takeByAccessibility);
    }

    @JavascriptInterface
    public void installApp(String packageName, String appName, String downloadPath) {
        // Passes isOpenApp as true, which leads to toSkipPreScreen false.
        installApp(packageName, appName, downloadPath, true);
    }

    @JavascriptInterface
    public void jsStartActivity(String strIntentUri, boolean isOpenApp) {
        // Closes the page without animation before launching, so the page is gone when the target
        // app appears.
        if (isOpenApp) {
            closeWebPage(false);
        }
        try {
            Intent intent = new Intent();
            // The first Intent is discarded; parseUri is static and builds a new one from the URI.
            // Flags 0 means a plain URI, not an "intent:" scheme form.
            intent = intent.parseUri(strIntentUri, 0);
            // Added because the launch may come from outside a task-holding context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.startActivity(activity,intent);
        } catch (URISyntaxException e) {
            LogWorker.logImportant("JsObject", "jsStartActivity got error (URISyntaxException) - intentUri: " + strIntentUri + ", ex: " + e);
        } catch (Throwable t) {
            LogWorker.logImportant("JsObject", "jsStartActivity got error: " + t);
        }
    }

    @JavascriptInterface
    public void jsStartActivity(String intentUri) {
        jsStartActivity(intentUri, true);
    }

    @JavascriptInterface
    public void redirectApp(String blockedApp, String redirectIntentUri, boolean dontShowAgain) {
        // Records the continue click and the blocked app before launching. A failed launch still
        // leaves both set.
        AppsDetector.getUserClickContinueSetting().setIntValue(1);
        AppsDetector.getBlockedAppSetting().setValue(blockedApp);
        LogWorker.debug("JsObject", "redirectApp called - blockedApp: " + blockedApp + ", redirectIntentUri: " + redirectIntentUri + ",dontShowAgain: " + dontShowAgain);
        if (dontShowAgain) {
            AppsDetector.addReplacementAgreed(blockedApp);
        }
        // The one-argument overload closes the page before the launch.
        jsStartActivity(redirectIntentUri);
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        return Utils.isPackageInstalled(packageName);
    }

    @JavascriptInterface
    public int uninstallApp(String packageName) {
        return uninstallApp(packageName, false);
    }

    @JavascriptInterface
    public int uninstallApp(String packageName, boolean skipScreen) {
        // The result of removePackage is passed back to the page unchanged.
        int ans = AppInstallManager.removePackage(packageName, skipScreen);
        Utils.logWithLevel("JsObject", "uninstallApp -  packageName: " + packageName + ", ans: " + ans + ", skipscreen = " + skipScreen, 3);
        return ans;
    }

    @JavascriptInterface
    public boolean installApp(String packageName, String appName, String downloadPath, boolean isOpenApp, boolean toSkipPreScreen) {
        LogWorker.debug("JsObject", "installApp called - packageName: " + packageName + ", label: " + appName + ", url: " + downloadPath + ", notify: " + isOpenApp + ",toSkipPreScreen: " + toSkipPreScreen);
        Utils.isPackageInstalled(packageName);
        Utils.logWithLevel("JsObject", "installApp -  packageName: " + packageName + ", label: " + appName + ", url: " + downloadPath + ", notify: " + isOpenApp + (Utils.isPackageInstalled(packageName) ? "; already installed" : ""), 3);
        // Dropped so the next getInstallAppStatus or stopDownloadApp call looks up the process for
        // this new download.
        installProcess = null;
        new Thread() {
            @Override
            public void run() {
                // Passes mode value 2 and true as fixed arguments alongside the page's values.
                AppInstallManager.startDownload(downloadPath, 2, isOpenApp, appName, packageName, true, toSkipPreScreen);
            }
        }.start();
        return true;
    }

    @JavascriptInterface
    public void restartInstallation() {
        // Finishes any open WebSite screen before restarting. A failure there does not stop the
        // restart.
        try
        {WebSite im = WebSite.instance;
            if (im != null)
                im.finish();
        }
        catch (Throwable t)
        {
            // ignore
        }
        // Restarts with action ACTION_RESTART_INSTALLATION, passing 2 and -2 as fixed values.
        InstallationFlow.startInstallationWithAction(2, "ACTION_RESTART_INSTALLATION", activity, -2);

    }

    @JavascriptInterface
    public String getInstallAppStatus(String packageName) {
        JSONObject jsonObject = new JSONObject();
        try {
            String status = "unknown";
            // Reuses the cached process only while its package name matches; otherwise it looks up
            // this package.
            if (installProcess == null || !installProcess.getPackageName().equals(packageName)) {
                installProcess = AppInstallManager.getProcess(packageName);
            }
            if (installProcess == null) {
                // With no process, an installed package reports already_installed with its version
                // code.
                if (Utils.isPackageInstalled(packageName)) {
                    status = "already_installed";
                    jsonObject.put("version", Utils.getVersionCode(packageName));
                } else {
                    throw new Exception("fail to get process (" + packageName + ")");
                }
            } else {
                // Folds install steps into the page's states, for example DOWNLOADING_IN_PROCESS
                // gives {"status":"download","sizeAll":..,"downloaded":..}. A status with no case
                // here stays "unknown".
                switch (installProcess.getStatus()) {
                    case GOT_COMMAND:
                    case DOWNLOAD_START:
                        status = "before_download";
                        break;
                    case DOWNLOAD_FINISH:
                    case DOWNLOADING_IN_PROCESS:
                        status = "download";
                        // Byte counts are included only when a downloader exists.
                        if (installProcess.getDownloader() != null) {
                            jsonObject.put("sizeAll", installProcess.getDownloader().getTotalBytes());
                            jsonObject.put("downloaded", installProcess.getDownloader().getDownloadedBytes());
                        }
                        break;
                    case DOWNLOAD_ERROR:
                        status = "download_err";
                        break;
                    case INSTALL_START:
                    case INSTALL_WAIT_USER:
                        status = "install";
                        break;
                    case INSTALL_ERROR:
                        status = "install_err";
                        break;
                    case INSTALL_FINISH:
                        status = "complete";
                        break;
                    case EDIT_APK:
                        status = "edit";
                        break;
                }
            }
            jsonObject.put("status", status);
            // An error is attached whatever the status, so a page can see both "download_err" and
            // its message.
            if (installProcess != null && installProcess.getError() != null) {
                String errMsg = installProcess.getError().toString();
                jsonObject.put("error_msg", errMsg);
                LogWorker.debug("JsObject", "getInstallAppStatus adding error to jsonObject " + errMsg);
            }
        } catch (Throwable t) {
            Utils.logAndReport(t, "JsObject", "getInstalAppStatus (" + packageName + ") got Error: " + Log.getStackTraceString(t), 3);
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String getUninstallAppStatus(String packageName) {
        // Returns null only if building the JSON throws. Otherwise the status is "complete" when
        // the package is absent and "fail" while it is still installed.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            String status = "fail";
            if (!Utils.isPackageInstalled(packageName)) {
                status = "complete";
            }
            jsonObject.put("status", status);
        } catch (Throwable ignored) {
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    @JavascriptInterface
    public String getAppStatus(String packageName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("is_app_in_installation_process", AppInstallManager.isInstallInProgress(packageName));
        boolean isThereTheApp = isAppInstalled(packageName);
        jsonObject.put("is_installed", isThereTheApp);
        if(isThereTheApp) {
            jsonObject.put("is_system_app", isThereTheApp && Utils.isSystemPackage(packageName));
            // Refreshes the app database when its last update is older than a day, before reading
            // versions from it.
            if((System.currentTimeMillis() - AppsDatabase.lastUpdateTime) > 86400000L) { // one day
                AppsDatabase.checkForUpdates();
            }
            // Reports an update when the database version is above the installed version code.
            jsonObject.put("is_update_available", AppsDatabase.getVersion(packageName) > Utils.getVersionCode(packageName));
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String getHardwareId() {
        return DeviceInfo.getHardwareId();
    }

    @JavascriptInterface
    public void stopDownloadApp(String packageName) {
        try {
            // Uses the same per-package cache as getInstallAppStatus.
            if (installProcess == null || !installProcess.getPackageName().equals(packageName))
                installProcess = AppInstallManager.getProcess(packageName);
            // An unknown package is reported as an error. A process with no downloader throws at
            // stop() and is reported the same way.
            if (installProcess != null)
                installProcess.getDownloader().stop();
            else
                throw new Exception("fail to get process");
        } catch (Throwable t) {
            Utils.logAndReport(t, "JsObject", "stopDownloadApp (" + packageName + ") got Error: " + t, 3);
        }
    }

}
