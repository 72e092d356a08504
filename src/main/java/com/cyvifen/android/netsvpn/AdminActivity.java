/*
 * Manages device-admin activation and the app's block state. startAdminCascade either launches
 * this activity or, when one is already showing, asks the system for admin rights from it, and
 * onActivityResult asks again after a cancel unless the build is a development build or the admin
 * flag is set. AdminPolicy wraps DevicePolicyManager, derives removal passwords and keeps a lock
 * record that it stores in preferences and reports to a server on background threads.
 * PermanentBlock holds static block flags whose setter starts or dismisses the blocker screen.
 * SafeModeState combines a server prevention flag with the device's safe-mode feature.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppListUpdater;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import device.ManufacturerFeaturesManager;
import timetable.TimetableBase;
import protect.TimingConfig;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AdminActivity extends HiddenActivity {
    
    /**
     * Request code passed when launching the system add-admin screen; onActivityResult reacts only
     * to results carrying this value.
     */
    static int requestCode = 10;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance of this
     * activity exists; startAdminCascade uses it to pick its path.
     */
    private static Activity currentActivity;
    private static Intent adminIntent;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Built once and reused. NEW_TASK is required because it is started from the application
     * context, and CLEAR_TOP brings an existing instance forward instead of stacking another one.
     */
    public static Intent getAdminIntent() {
        if (adminIntent == null)
            adminIntent = new Intent(CyviFenApplication.instance, AdminActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return adminIntent;
    }

    /**
     * Clears the block only when it is on, so calling it with no block active does nothing; any
     * exception is swallowed.
     */
    public static void releasePermanentBlockScreen() {
        try {
            if (PermanentBlock.isActive()) {
                LogWorker.logImportant("AdminActivity", "releasing permanent block screen because was told to do so");
                PermanentBlock.setPermanentBlock(false, false, false, false, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Timetable task keyed "rl"; the no-argument constructor schedules it with time "0".
     */
    public static class ReleaseLockTask extends TimetableBase {
        ReleaseLockTask() {
            this("0");
        }
        public ReleaseLockTask(String time) {
            super(time, "rl");
        }

        @Override
        public void handleResult() {
            try {
                // Releases the block only when the request succeeded and the "rl" value is exactly
                // "1". Any exception, for example from a missing value, is swallowed and nothing
                // is released.
                if (request.success && request.getValue("rl").equals("1")) {
                    AdminActivity.releasePermanentBlockScreen();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * With no admin activity showing, it launches one from the application context, and that
     * activity's onCreate then asks. With one showing, it asks the system directly from that
     * activity. Errors are only logged at debug level.
     */
    public static void startAdminCascade() {

        try {
            Activity currentAct = getCurrentActivity();
            if(currentAct == null) { //open CyviFen then show the admin message
                LogWorker.debug("AdminActivity", "startAdminCascade - sending set admin intent");
                Utils.startActivity(CyviFenApplication.instance, getAdminIntent());
            } else {
                LogWorker.debug("AdminActivity", "startAdminCascade - sending system admin intent");
                requestAdminPermission(currentAct);
            }
        } catch (Throwable e) {
            LogWorker.debug("AdminActivity", "startAdminCascade " + e);
        }
    }

    /**
     * Uses the shared request code so the result comes back to onActivityResult and can trigger a
     * retry.
     */
    private static void requestAdminPermission(Activity currentActivity) {
        Utils.startActivityForResultSafe(currentActivity, SetAdmin.getAddAdminIntent(), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored before asking, so a startAdminCascade call made meanwhile asks from this instance
        // instead of launching another.
        currentActivity = this;

        requestAdminPermission(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a cancel it asks again unless this is a development build or the admin flag is
        // set. Any other result finishes the activity. The flag starts true, so the retry happens
        // only after refreshAdminState has found the admin inactive. Results with other request
        // codes leave the activity open.
        if (requestCode == AdminActivity.requestCode) {
            if (!CyviFenApplication.isDevelopmentBuild() && resultCode == RESULT_CANCELED && !AdminPolicy.isAdminFlagSet()) {
                requestAdminPermission(getCurrentActivity());
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        currentActivity = null;
    }

    public static abstract class AdminPolicy {
        private static DevicePolicyManager devicePolicyManager;

        /**
         * Starts true and changes only through setAdminFlag, which refreshAdminState feeds from
         * the device policy manager.
         */
        private static boolean adminEnabledFlag = true;

        public static LockData lockData = new LockData();

        /**
         * Returns false when the admin component is null, the policy manager is unavailable or the
         * lookup throws.
         */
        public static boolean isAdminActive2() {
            boolean isActive = false;

            try {
                @SuppressWarnings("unused")
                final
                ComponentName compName = SetAdmin.getAdminComponent();
                if (compName != null && getDevicePolicyManager().isAdminActive(compName))
                    isActive = true;

            } catch (Exception e) {
            }

            return isActive;
        }

        /**
         * Returns "Ns1-" followed by a four-character tail and records whether the random branch
         * was entered. If an error occurs, or if the hardware id is not 16 characters long and
         * random mode is off, the fixed default tail is kept.
         */
        private static String generatePassword(boolean randomPass) {
            String passHash = "qamo";
            boolean passwordIsRandom = false;
            try {
                if (randomPass) {
                    passwordIsRandom = true;
                    Random rand = new SecureRandom();
                    StringBuilder x = new StringBuilder();

                    // nextInt(25) + 97 gives character codes 97 to 121, that is 'a' through 'y'.
                    for (int i = 0; i < 4; i++)
                        x.append((char) (rand.nextInt(25) + 97));

                    passHash = x.toString();
                } else if (DeviceInfo.getHardwareId().length() == 16) {

                    // Hashes hardware-id characters 9 to 14 followed by characters 4 to 10 and
                    // keeps hash characters 2 to 5 as the tail.
                    passHash = Utils.md5String(DeviceInfo.getHardwareId().substring(9, 11 + 4) + DeviceInfo.getHardwareId().substring(4, 4 + 7)).substring(2, 2 + 4);
                } else {
                    LogWorker.logNormal("AdminActivity", "hardware id length is " + DeviceInfo.getHardwareId().length() + "for " + DeviceInfo.getHardwareId());
                }
            } catch (Throwable e) {
            }
            CyviFenApplication.ProtectionController.setPasswordIsRandom(passwordIsRandom);
            return "Ns1-" + passHash;
        }


        /**
         * Runs on a new thread and does nothing while the device is locked. Otherwise it sends a
         * random password to the server and falls back to the hardware-derived password unless the
         * request succeeded and its "data" field is "ok". The password that results becomes the
         * removal password.
         */
        static void notifyNewPassword() { //generate random password to server
            new Thread("notify pass") {
                public synchronized void run() {
                    try {
                        if (CyviFenApplication.ProtectionController.deviceLocked)
                            return;

                        String pass = generatePassword(true);
                        CyviFenRequests.RequestInfo newPass = new CyviFenRequests.RequestInfo("new_password", pass);
                        CyviFenRequests.send(newPass);

                        // The fallback call to generatePassword also resets the random-password
                        // flag to false.
                        if (!newPass.success) {
                            pass = generatePassword(false);
                        } else if (!newPass.responseFields.get("data").equals("ok")) {
                            pass = generatePassword(false);
                        }
                        CyviFenApplication.ProtectionController.setRemovalPasswordAndReset(pass);
                        LogWorker.logNormal("AdminActivity", "my new password was set");
                    } catch (Exception e) {
                    }
                }
            }.start();
        }

        public static boolean isComponentAdminActive(ComponentName compName) {
            try {
                return getDevicePolicyManager().isAdminActive(compName);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * All five conditions must hold: protection on, installation finished, no subscription
         * purchase needed, a non-empty removal password, and not downloaded from Play. Any
         * exception yields false.
         */
        public static boolean isEligibleForBlock() {
            boolean isEligible = false;

            try {

                if (CyviFenApplication.ProtectionController.isProtectionOn()
                        && CyviFenApplication.ProtectionState.isInstallationFinished()
                        && !CyviFenApplication.isBuySubsNeeded()
                        && CyviFenApplication.ProtectionController.getRemovalPassword().length() > 0
                        && !CyviFenApplication.downloadedFromPlay)
                    isEligible = true;

            } catch (Throwable e) {
            }

            return isEligible;
        }

        public static void removeAdmin() {

            try {
                getDevicePolicyManager().removeActiveAdmin(SetAdmin.getAdminComponent());
            } catch (Throwable e) {
                LogWorker.logImportant("AdminActivity", "RemoveActiveAdmin get error: " + e);
            }
        }


        /**
         * In-memory copy of the current lock record. It is written to the CurrentLockData
         * preference keys when stored, and load restores it from them with empty or zero defaults.
         */
        public static class LockData {
            String id = "";
            /**
             * Milliseconds from ReliableTime; while it is 0, needsReport returns false.
             */
            long time = 0;
            private String cause = "";
            private String pass = "";
            private boolean reported = false;

            synchronized void load() {
                id = Preferences.getString("CurrentLockDataId", "");
                time = Preferences.getLong("CurrentLockDataTime", 0);
                cause = Preferences.getString("CurrentLockDataCause", "");
                pass = Preferences.getString("CurrentLockDataPass", "");
                reported = Preferences.getBoolean("CurrentLockDataReported", false);
            }

            /**
             * The method's lock covers only starting the thread. That thread writes the record
             * through setLockData, storing it only when removeAds is true because it is passed as
             * the store flag. If no network is connected, it waits for one and then three more
             * seconds. It then starts the report on another thread and logs the message.
             */
            public synchronized void lockAndReport(final String c, final String p, final String logMsg, boolean removeAds) {

                new Thread() {
                    public synchronized void run() {
                        setLockData(c, p, removeAds);
                        if (!ConnectionManager.isConnectedNow()) {
                            NetworkModeServices.waitForNetworkReady();
                            SystemClock.sleep(3000);
                        }
                        reportToServer();
                        LogWorker.logImportant("AdminActivity", logMsg);
                    }
                }.start();
            }

            /**
             * A record needs reporting once it has a non-zero time and no confirmation from the
             * server yet.
             */
            boolean needsReport() {
                return !reported && time != 0;
            }

            /**
             * On a new thread, sends id, time in whole seconds, cause and password as request
             * "rdl"; for example, a time of 5500 ms is sent as "5". reported becomes true only
             * when the server returns the same non-empty id. That confirmation is kept in memory
             * only, since the stored CurrentLockDataReported value is not updated here.
             */
            void reportToServer() {

                new Thread() {
                    public synchronized void run() {
                    	try {
	                        if (reported)
	                            return;

	                        Object unusedState = CyviFenRequests.RequestInfo.sharedState;
	                        String[] values = new String[4];
	                        values[0] = id;
	                        values[1] = String.valueOf((int) (time / (long)1000));
	                        values[2] = cause;
	                        values[3] = pass;
	                        CyviFenRequests.RequestInfo DeviceLocked = new CyviFenRequests.RequestInfo("rdl", values);
	
	                        CyviFenRequests.send(DeviceLocked);
	
	                        if (DeviceLocked.success) {
	                            String resId = DeviceLocked.getValue("id");
	                            if (resId.length() != 0 && resId.equals(id))
	                                reported = true;
	                        }
                        } catch(Exception e) {
                        }
                    }
                }.start();
            }

            /**
             * A fresh UUID gives every lock its own id, so a server reply carrying an older id
             * does not mark the new record as reported. The flag is reset to false for the same
             * reason.
             */
            public synchronized void setLockData(String c, String p, boolean store) {
                try {
                    id = UUID.randomUUID() + "";
                    time = ReliableTime.getReliableTime();
                    cause = c;
                    pass = p;
                    reported = false;

                    if (store)
                        Preferences.getInstance()
                                .putString("CurrentLockDataId", id)
                                .putLong("CurrentLockDataTime", time)
                                .putString("CurrentLockDataCause", cause)
                                .putString("CurrentLockDataPass", pass)
                                .putBoolean("CurrentLockDataReported", reported);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Appends each active admin's package name followed by a comma, so the result ends with a
         * comma. It is empty when no admin is active or the lookup fails.
         */
        public static String getActiveAdminPackages() {
            StringBuilder packages = new StringBuilder();

            try {
                List<ComponentName> activeAdmins = getDevicePolicyManager().getActiveAdmins();
                if (activeAdmins != null) {
                    for (ComponentName componentName : activeAdmins) {
                        packages.append(componentName.getPackageName()).append(",");
                    }
                }
            } catch (Throwable e) {
            }

            return packages.toString();
        }

        /**
         * Fetched once from the application context and cached. If that fails it stays null and
         * null is returned, which is why callers wrap its use in try blocks.
         */
        public static DevicePolicyManager getDevicePolicyManager() {

            try {
                if (devicePolicyManager == null)
                    devicePolicyManager = (DevicePolicyManager) CyviFenApplication.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
            } catch (Exception e) {
            }

            return devicePolicyManager;
        }

        static boolean isAdminFlagSet() {
            return adminEnabledFlag;
        }

        static void setAdminFlag(boolean active) {
            adminEnabledFlag = active;
        }

        static void refreshAdminState() {
            setAdminFlag(isAdminActive2());
        }
    }


    /**
     * setPermanentBlockFull ANDs the reboot, pending and prevention flags with the new value of
     * active, so after that call none of them is true while the block is off.
     */
    public static abstract class PermanentBlock {
        private static boolean active;
        private static boolean rebootDemand;
        private static boolean therePendingBlock;

        /**
         * loadExemptPackages replaces this whole list with the fixed-size list from Arrays.asList.
         */
        public static List exemptPackages = new ArrayList();

        static void setRebootDemand(boolean rebootDemanded) {
            try {
                rebootDemand = rebootDemanded;
            } catch (Exception e) {
            }
        }

        static void setPendingBlock(boolean isThere) {
            try {
                therePendingBlock = isThere;
            } catch (Exception e) {
            }
        }

        private static boolean preventionNeeded;

        public static boolean isActive() {
            return active;
        }

        public static boolean isActiveWithReboot() {
            return active && rebootDemand;
        }

        public static boolean isActiveWithPending() {
            return active && therePendingBlock;
        }


        /**
         * A popup is needed when prevention is flagged, or when the block demands a reboot and
         * TimingConfig does not currently allow it.
         */
        static boolean shouldShowPopup() {
            return preventionNeeded || (isActiveWithReboot() && !TimingConfig.isAllowed());
        }

        public static boolean isExempt(String thePackageName) {
            if (exemptPackages.contains(thePackageName))
                return true;
            else
                return false;
        }

        /**
         * Splits the setting on ';', so "a.b;c.d" gives the entries "a.b" and "c.d".
         */
        public static void loadExemptPackages() {
            String stringWithPackages = SettingsUpdater.getSettings().getSettingValue(AppSettings.packageListToBlockWhenUserWithoutAccessibility);
            exemptPackages = Arrays.asList(stringWithPackages.split(";"));

        }

        private static void setPreventionNeeded(boolean preventionsNeeded) {
            preventionNeeded = preventionsNeeded && active;
        }

        /**
         * Short form that never suppresses the device-policy reset.
         */
        public static synchronized void setPermanentBlock(boolean permanentBlock, boolean rebootDemand, boolean preventionsNeeded, boolean isThereBlockingReason, Intent commandToProceedWhenPermitted) {
            setPermanentBlockFull(permanentBlock, rebootDemand, preventionsNeeded, false, isThereBlockingReason, commandToProceedWhenPermitted);
        }
        /**
         * Development builds never turn the block on. Turning it on may reset the device policy
         * when a popup is needed and starts the blocker service when the accessibility service is
         * inactive. Turning it off dismisses the block screen with a reason id: 2 when a blocking
         * reason was given, otherwise 9 for a reboot demand, otherwise 10, or -1 when the block
         * was already off. Exceptions are swallowed.
         */
        public static synchronized void setPermanentBlockFull(boolean permanentBlock, boolean rebootDemand, boolean preventionsNeeded,  boolean suppressDeviceOwnerPolicy, boolean isThereBlockingReason, Intent commandToProceedWhenPermitted) {
            try {
                boolean oldActive = active;

                active = !CyviFenApplication.isDevelopmentBuild() && permanentBlock;
                setRebootDemand(((active) && rebootDemand));
                setPendingBlock(active && isThereBlockingReason);
                setPreventionNeeded(preventionsNeeded);
                long activeTime = 0;

                if (active) {
                    activeTime = SystemClock.elapsedRealtime();
                }


                // Written on every call, so turning the block off overwrites the stored
                // elapsed-realtime start with 0.
                Preferences.getInstance().putLong("PermanentBlock.IsActive", activeTime);

                if (active) {
                    if (!suppressDeviceOwnerPolicy && shouldShowPopup())
                        DevicePolicyHelper.resetPolicy();

                    if (!MyAccessibilityService.active)
                        BlockerPopupService.startBlockerService(commandToProceedWhenPermitted);

                    // Reads the rebootDemand parameter, which shadows the field; it matches the
                    // field here because active is true.
                    if (rebootDemand) {
                        NsVpnCenter.interruptCenterThread();				
						CyviFenApplication.instance.launchHomeScreen();
                    }
                } else {
                    int blockRemovedBlockingReasonId = 0;
                    String userSpecificPackage = null;
                    if (oldActive) {
                        // These checks read the parameters, because the fields were just cleared
                        // when active became false.
                        if (isThereBlockingReason)
                            blockRemovedBlockingReasonId = 2;
                        else if (rebootDemand)
                            blockRemovedBlockingReasonId = 9;
                        else
                            blockRemovedBlockingReasonId = 10;
                    } else {
                        blockRemovedBlockingReasonId = -1;
                    }
                    BlockerPopupService.dismissBlockScreen(blockRemovedBlockingReasonId, userSpecificPackage);
                }

                LogWorker.logImportant("AdminActivity", "setting permanent block to " + (active ? "ON" : "OFF") + ", reboot demand - " + (PermanentBlock.rebootDemand ? "ON" : "OFF") +
                        ", intent=" + commandToProceedWhenPermitted);

            } catch (Exception e) {
            }
        }

    }

    /**
     * Static safe-mode state: the shared SafeModeActive setting, the server prevention flag and
     * the password stored while safe mode is on.
     */
    public static abstract class SafeModeState {
        public static boolean safeModeActive;
        /**
         * Boxed, so it stays null until the "smp" command's parse sets it.
         */
        public static Boolean safeModePreventionFlag;
        static String currentPassword = "";
        static AppListUpdater.ServerCommand safeModeRequest;

        /**
         * Stores the password under UserCurrentPassword every time it changes; updateSafeModeState
         * clears it when safe mode is off.
         */
        static void setCurrentPassword(String cPass) {
            try {
                currentPassword = cPass;
                Preferences.getInstance().putString("UserCurrentPassword", currentPassword);
            } catch (Exception e) {
            }
        }

        private static InterProcessSettings safeModePref;

        /**
         * Creates the inter-process setting named SafeModeActive with default false;
         * isSafeModeActive and setSafeModeActive create it on first use.
         */
        private static void initSafeModePref() {
            final String SAFE_MODE_ACTIVE_FLAG_NAME = "SafeModeActive";
            safeModePref = (new InterProcessSettings(SAFE_MODE_ACTIVE_FLAG_NAME, false));
        }

        static boolean isSafeModeActive() {
            if (safeModePref == null)
                initSafeModePref();

            return SettingsUpdater.isFlagSet(safeModePref);
        }

        /**
         * Creates the "smp" server command only once. Its parse sets the prevention flag to true
         * exactly when the response text is "1".
         */
        public static void requestSafeModePrevention(String updaterSafe) {
            if (safeModeRequest == null)
                safeModeRequest = new AppListUpdater.ServerCommand("smp") {
                    @Override
                    public void parse(CyviFenRequests.ServerResponse earlyResponse) {
                        safeModePreventionFlag = (responseText.equals("1"));
                    }
                };


        }

        /**
         * Safe mode counts as active only when prevention is needed and the manufacturer safe-mode
         * feature is on. The value is written to the shared setting and then read back to store
         * the preference and to decide whether to clear the password.
         */
        public static void updateSafeModeState() {
            setSafeModeActive(safeModeActive && ManufacturerFeaturesManager.safeMode.isOn());
            Preferences.getInstance().putBoolean("SafeModeActive", isSafeModeActive());
            if (!isSafeModeActive()) {
                setCurrentPassword("");
            }
        }

        public static void setSafeModeActive(boolean newActive) {
            if (safeModePref == null)
                initSafeModePref();

            safeModePref.setBooleanValue(newActive);
        }

        public static void updatePreventionNeeded() {
            // Prevention is needed only when maybeStartPlugin returns false and the server flag is
            // true; when the plugin call returns true, the flag is not read. The result is stored
            // and then passed on through updateSafeModeState.
            safeModeActive = !CyviFenApplication.maybeStartPlugin() && safeModePreventionFlag;
            Preferences.getInstance().putBoolean("SafeModePreventionNeeded", safeModeActive);
            updateSafeModeState();
        }
    }


}
