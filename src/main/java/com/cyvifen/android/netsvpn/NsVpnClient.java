/*
 * Routes the user when the app is launched: on every resume it waits for shared preferences to be
 * initialized, then checkAndStart either opens the disclosure screen, finishes when the app is set
 * not to run, or hands the launch intent to runApp. runApp chooses the next screen from global
 * application state: the power-off screen, the installation flow, the owner login, the website, or
 * the not-permitted screen. Unless an exception is thrown, it finishes the calling activity in
 * every branch. The class also keeps a debug level in an InterProcessSettings value that reads as
 * the default 0 until initDebugValue creates it. StartAppTask runs the application startup tasks
 * off the main thread, then calls runApp with the intent given to execute.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import app.log2.LogWorker;
import certificate.CertificateUtility;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.UserNotPermitted;
import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.custom_rom.activate_owner.OwnerLoginScreen;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.screens.DisclosureActivity;
import com.cyvifen.android.utils.Utils;

import java.lang.ref.WeakReference;

public class NsVpnClient extends HiddenActivity {
	/**
	 * Set in onCreate and used by finishInstance and StartAppTask to reach the current activity;
	 * onDestroy does not clear it.
	 */
	public static NsVpnClient instance;
    public static boolean started;
    /**
     * Null until initDebugValue runs; while it is null, getDebugValue returns the default.
     */
    private static InterProcessSettings debugConfig;
    /**
     * onActivityResult only acts on results that come back with this request code.
     */
    final int requestCode = 2;
    /**
     * True between onResume and onPause; StartAppTask sets the main layout only while this is
     * true.
     */
    static boolean resumed = true;

    /**
     * The app counts as stopped only when the disclosure feature is enabled and the user has not
     * accepted it; with the feature disabled this is always false.
     */
    public static boolean isAppStopped() {
        if (!DisclosureManager.enabled) {
            return false;
        }
        return !DisclosureManager.isDisclosureAccepted();
    }

    /**
     * Called from the initSharedPreferences callback in onResume. While the disclosure is pending,
     * this activity stays open behind DisclosureActivity, unless the app is set not to run, in
     * which case it only finishes.
     */
    private void checkAndStart() {
        if (isAppStopped()) {
            if (!CyviFenApplication.isSetToDontRun()) {
                this.showDisclaimers();
            } else {
                LogWorker.logNormal("NsVpnClient", "set to DontRun");
                this.finish();
            }
            return;
        }
        runApp(this, this.getIntent());
    }

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Checks run in a fixed order. The re-run action must come first: it removes StopAppBySelf
     * before that key is read below, so a restarted app continues into normal routing instead of
     * returning to the power-off screen.
     */
    public static void runApp(Activity activity, Intent intent) {
        try {
            String string = intent.getAction();
            if (string != null) {
                if (string.equals("re-runAppBySelf")) {
                    LogWorker.logImportant("NsVpnClient", "start after stopAppBySelf");
                    Preferences.removeKeys(new String[]{"StopAppBySelf", "UNINSTALLATION_ACTIVATED_KEY", "GET_ALL_ACTIVITIES", "GET_ALL_RECEIVERS", "GET_ALL_SERVICES"});
                    try {
                        // Failures while re-running application setup are ignored, so routing
                        // still continues.
                        CyviFenApplication.instance.onCreate();
                    }
                    catch (Throwable throwable) {
                        // empty catch block
                    }
                }
            }
            // storeReferrer ignores null, so an intent without this extra leaves the saved
            // referrer unchanged.
            ReferrerCatcher.storeReferrer(intent.getStringExtra("REFERRER_FROM_PLUGIN"));
            if (CyviFenApplication.otherCyvifenAppFound) {
                LogWorker.logNormal("NsVpnClient", "set to DontRun");
                activity.finish();
                return;
            }
            // An app that stopped itself is sent to the power-off screen and skips all other
            // routing.
            if (Preferences.getBoolean("StopAppBySelf", false)) {
                Intent intent2 = new Intent(CyviFenApplication.instance, ApplicationPowerOff.class);
                intent2.addFlags(268468224);
                Utils.startActivity(activity, intent2);
                activity.finish();
                return;
            }
            if (CyviFenApplication.mainLoopActive) {
                // Installation restarts while it is unfinished or a subscription purchase is
                // needed; force_installation defaults to 0 when the extra is absent.
                if (!CyviFenApplication.ProtectionState.isInstallationFinished() || CyviFenApplication.isBuySubsNeeded()) {
                    LogWorker.logNormal("NsVpnClient", "runApp - call to StartInstallation");
                    InstallationFlow.startInstallationForResult(intent.getIntExtra("force_installation", 0), activity, -2);
                } else if (OwnerJs.isOnActivateOwnerProcess(false)) {
                    OwnerLoginScreen.startLoginScreen(activity);
                } else {
                    NsVpnClient.openWebsite(activity);
                }
                // The keyguard check runs after whichever screen was started, and only while the
                // device is locked.
                if (CyviFenApplication.ProtectionController.deviceLocked) {
                    CyviFenApplication.ProtectionController.onKeyguardCheck();
                }
            } else {
                Utils.startActivity(activity, new Intent(activity, UserNotPermitted.class));
            }
            activity.finish();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Stores the instance and syncs the ac_c extra: a non-empty value is saved, an empty or null
     * value removes the saved key, and no extra leaves it untouched. Routing waits for onResume.
     */
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            NsVpnClient.instance = this;
            Intent intent = this.getIntent();
            try {
                if (intent.hasExtra("ac_c")) {
                    String string = intent.getStringExtra("ac_c");
                    if (TextUtils.isEmpty(string)) {
                        Preferences.getInstance().removeKey("ac_c");
                    } else {
                        Preferences.getInstance().putString("ac_c", string);
                    }
                }
            }
            catch (Exception exception) {
                LogWorker.debug("NsVpnClient", "onCreate acc got error: " + exception);
            }
        }
        catch (Exception exception) {
            LogWorker.debug("NsVpnClient", "Error in dialog: " + exception);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When another app of this kind was found, the whole process is killed as this activity
        // goes away.
        if (CyviFenApplication.otherCyvifenAppFound) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * The launch intent travels as orig_intent with userAgree false, so the disclosure screen
     * receives the intent this activity was started with. Errors are ignored.
     */
    private void showDisclaimers() {
        try {
            LogWorker.debug("NsVpnClient", "showAndGetDataDisclaimers - start DisclosureActivity");
            Intent intent = new Intent(this, DisclosureActivity.class);
            intent.putExtra("userAgree", false);
            intent.putExtra("orig_intent", this.getIntent());
            this.startActivity(intent);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        super.onActivityResult(n, n2, intent);
        if (n == requestCode) {
            if (n2 == -1) {
                CertificateUtility.setCertificateInstalled(true, true);
            }
            NsVpnClient.openWebsite(this);
        }
        this.finish();
    }

    /**
     * The intent is built from the application context. Errors are swallowed so callers still go
     * on to finish.
     */
    public static void openWebsite(Context context) {
        try {
            Utils.startActivity(context, WebSite.createIntentWithFlags(CyviFenApplication.instance, 872448000));
        }
        catch (Throwable throwable) {
            // empty catch block
        }
    }

    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    protected void onResume() {
        resumed = true;
        super.onResume();
        // The check is deferred into the preferences callback and repeats on every resume, not
        // only the first.
        CyviFenApplication.instance.initSharedPreferences("NsVpnClient", () -> NsVpnClient.this.checkAndStart());
    }

    /**
     * Crash reporting is on by default except in development builds (setting crashlyticsEnabled).
     */
    public static boolean isCrashlyticsEnabledByDefault() {
        return !CyviFenApplication.isDevelopmentBuild();
    }

    /**
     * The default 0 makes hasDebugValue false and isDebugValueTwo false.
     */
    public static int getDefaultDebugValue() {
        return 0;
    }

    /**
     * Parses the stored string. For example, "2" gives 2, so isDebugValueTwo is true, while a null
     * or non-numeric value such as "abc" falls back to 0.
     */
    public static int getDebugValue() {
        try {
            if (debugConfig == null) {
                return NsVpnClient.getDefaultDebugValue();
            }
            String string = debugConfig.getValue();
            if (string != null) {
                return Integer.parseInt(string);
            }
        }
        catch (NumberFormatException numberFormatException) {
            // empty catch block
        }
        return NsVpnClient.getDefaultDebugValue();
    }

    /**
     * Creates the setting if needed, then keeps the stored value, the log level and the
     * crash-report key in step.
     */
    public static void setDebugValue(int n) {
        if (debugConfig == null) {
            NsVpnClient.initDebugValue();
        }
        debugConfig.setIntValue(n);
        LogWorker.getInstance().setLogLevel(n);
        Utils.CrashlyticsHelper.setKeyInt("debugValue", n);
    }

    /**
     * Creates the DEBUG setting with the default "0" as its initial value and reports that default
     * to crash reporting.
     */
    static void initDebugValue() {
        String string = String.valueOf(NsVpnClient.getDefaultDebugValue());
        Utils.CrashlyticsHelper.setKey("debugValue", string);
        debugConfig = new InterProcessSettings("DEBUG", string);
    }

    public static boolean hasDebugValue() {
        return NsVpnClient.getDebugValue() > 0;
    }

    public static boolean isDebugValueTwo() {
        return NsVpnClient.getDebugValue() == 2;
    }

    /**
     * Declared as a raw AsyncTask: doInBackground and onPostExecute cast their arguments to Intent
     * and delegate to runInBackground and handleResult. The first intent passed to execute is the
     * one routed.
     */
    public static class StartAppTask
    extends AsyncTask
    {
        /**
         * A weak reference lets a finished activity be collected while the task runs, so get() can
         * return null by the time handleResult runs.
         */
        WeakReference<Activity> activityRef;

        /**
         * Runs on the main thread before the background work. The layout is applied to the static
         * instance only while it is resumed, and errors are ignored.
         */
        protected void onPreExecute() {
            try {
                if (NsVpnClient.resumed) {
                    NsVpnClient.instance.setContentView(R.layout.main_screen);
                }
            }
            catch (Throwable throwable) {
                // empty catch block
            }
            super.onPreExecute();
        }

        /**
         * Errors from startup tasks are logged, not rethrown. The first intent comes back
         * unchanged, so execute needs at least one Intent.
         */
        protected Intent runInBackground(Intent ... intentArray) {
            try {
                CyviFenApplication.instance.runStartupTasks();
            }
            catch (Exception exception) {
                LogWorker.debug("NsVpnClient", "MyAsyncTask - doInBackground got error: " + exception);
            }
            return intentArray[0];
        }

        protected void handleResult(Intent intent) {
            NsVpnClient.runApp((Activity) this.activityRef.get(), intent);
            super.onPostExecute(intent);
        }

        public StartAppTask(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        protected Object doInBackground(Object[] objectArray) {
            return this.runInBackground((Intent[])objectArray);
        }

        protected void onPostExecute(Object object) {
            this.handleResult((Intent)object);
        }
    }
}
