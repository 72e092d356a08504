/*
 * Sends command lists to a manufacturer plugin service and receives its broadcasts. addCommand and
 * addSpecialCommand encode each call as a JSON string of numbered parameters. buildCommandIntent
 * wraps the list with the target component, a PendingIntent from this app and a random id kept in
 * intentIds, and sendCommandsToPackage starts the service. onReceive answers the plugin's
 * DISALLOW_NETWORK and CHECK_STATE requests. For ACTION_FINISHED, it accepts only results whose id
 * is among the last ten sent, then parses each function's return value and updates feature, backup
 * and restore state.
 */
package com.cyvifen.android.custom_rom.manufacturers.lg;

import certificate.CertificateUtility;
import device.ManufacturerFeaturesManager;
import app.log2.LogWorker;
import json.adapter.JsonCodec;
import types.TypeReference;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;

import com.lge.mdm.config.LGMDMApplicationState;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.utils.Utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LgCommands extends BroadcastReceiver {

    /**
     * Holds at most 10 Long ids, oldest first; buildCommandIntent adds to it and onReceive looks
     * up replies in it.
     */
    public static ArrayList intentIds = new ArrayList();

    /**
     * A null package makes buildCommandIntent use the manager package.
     */
    public static synchronized void sendCommands(ArrayList commands) {
        sendCommandsToPackage(commands, null);
    }

    /**
     * Any failure while building or starting the service is swallowed, so the caller gets no sign
     * that nothing was sent.
     */
    public static synchronized void sendCommandsToPackage(ArrayList commands, String packageName) {
        try {
            LogWorker.logNormal("commands", "sending commands to plugin");
            Intent intent = buildCommandIntent(CyviFenApplication.instance, commands, packageName);
            ServiceHelper.startService(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Parameters become FUNCTION_PARAM_0, FUNCTION_PARAM_1 and so on, in order; the 11th and later
     * are dropped with a log. For example, addCommand(list, "CHECK_STATE_ANSWER") adds
     * {"FUNCTION_PARAM_0":"CHECK_STATE_ANSWER"}. On a JSON error nothing is added.
     */
    public static void addCommand(ArrayList commands, Object... params) {
        JSONObject returnedObj = null;
        try {
            returnedObj = new JSONObject();
            int counter = 0;
            if (params != null) {
                for (Object param : params) {
                    if (counter == 10) {
                        LogWorker.logNormal("commands", "commands too much params(10)");
                        break;
                    }
                    returnedObj.put("FUNCTION_PARAM_" + counter, param);
                    counter++;
                }

            }
            commands.add(returnedObj.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Adds a FUNCTION_SPECIAL_PARAM descriptor with the given _TYPE name and location 1. Location
     * 1 matches the parameter index that JsonCodec serializes to JSON text before it is stored;
     * the other parameters go in as they are.
     */
    public static void addSpecialCommand(ArrayList commands, String name, Object... params) {
        JSONObject returnedObj = null;
        try {
            returnedObj = new JSONObject();
            returnedObj.put("FUNCTION_SPECIAL_PARAM",
                    new JSONObject().put("_TYPE", name).put("FUNCTION_PARAM_LOCATION", 1));

            int counter = 0;
            if (params != null) {
                for (Object param : params) {
                    if (counter == 10) {
                        LogWorker.logNormal("commands", "too much params(10)");
                        break;
                    }
                    if(counter == 1) {                                                              //2nd parameter is the special object itself, serialize it to JSON
                        param = new JsonCodec().toJson(param);
                    }
                    returnedObj.put("FUNCTION_PARAM_" + counter, param);
                    counter++;
                }

            }
            commands.add(returnedObj.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Returns the intent even if a step throws, so it may be only partly filled; the catch only
     * logs.
     */
    public static Intent buildCommandIntent(Context context, ArrayList commands, String pkg) {
        Intent intent = new Intent();
        try {
            intent.setAction("ACTION_RUN_API_COMMAND");
            if (pkg == null) {
                pkg = ManufacturerFeaturesManager.getInstance().getManagerPackage();
            }
            // The target class is the package name followed by ".api.RunApiFunction".
            intent.setComponent(new ComponentName(pkg, pkg + ".api.RunApiFunction"));
            // An empty service PendingIntent, with request code 0, is sent as RECOGNITION_PARCEL;
            // a PendingIntent carries its creator's package to the receiver.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(),
                    CyviFenApplication.pendingIntentFlags);
            Parcel recognition = Parcel.obtain();
            pendingIntent.writeToParcel(recognition, 0);
            intent.putExtra("RECOGNITION_PARCEL", pendingIntent);
            intent.putExtra("SLEEP_TIME_BETWEEN_RUNS", 10);
            intent.putExtra("COMMANDS", commands);
            // keep only the ids of the last 10 sent intents, so replies can be matched
            long intentId = new SecureRandom().nextLong();
            intentIds.add(intentId);
            // For example, adding the 11th id removes the first one, which leaves the ten most
            // recent.
            if (intentIds.size() > 10) {
                intentIds.remove(0);
            }
            intent.putExtra("INTENT_ID", intentId);
        } catch (Throwable e) {
            LogWorker.logNormal("commands", "commands " + e);
        }
        return intent;
    }

    /**
     * Waits up to 500 × 20 ms = 10 s for the VPN service to report that the tunnel may be skipped,
     * and only then sends OK to the plugin. If that never happens, no reply is sent.
     */
    private static void handleDisallowNetwork() {

        boolean tunnelOff = false;
        for (int i = 0; i < 500; i++) {
            if (NsVpnService.shouldSkipTunnel()) {
                tunnelOff = true;
                break;
            }
            SystemClock.sleep(20);
        }

        if (tunnelOff) {
            LogWorker.debug("commands", "plugin DISALLOW_NETWORK,send OK");
            LgFileStore.sendOkToPlugin(true);
        } else {
            LogWorker.debug("commands", "plugin DISALLOW_NETWORK,vpn until power off");
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String action = intent.getAction();
        Utils.logWithLevel("commands", "receive lg command intent - Action: " + action, 3);
        ArrayList returnValues;
        JSONObject retObject;
        String returnFunctionName;
        String strValue;

        if (action != null && action.length() != 0) {
            switch (action) {
                case "DISALLOW_NETWORK":
                    LogWorker.debug("commands", "plugin send DISALLOW_NETWORK");
                    // Runs on a separate thread, so the up-to-10-second wait does not block
                    // onReceive.
                    new Thread(() -> handleDisallowNetwork()).start();
                    break;

                case "CHECK_STATE":

                    // The answer is sent only while the tunnel is skipped; otherwise the request
                    // gets no reply.
                    if (NsVpnService.shouldSkipTunnel()) {
                        LogWorker.debug("commands", "sending CHECK_STATE_ANSWER");
                        ArrayList commands = new ArrayList();
                        LgCommands.addCommand(commands, "CHECK_STATE_ANSWER");
                        LgCommands.sendCommands(commands);
                    }

                    break;

                case "com.cyvifen.lgeplugin.api.REDIRECTED_RESULT_INTENT":
                    Intent i = (Intent) intent.getParcelableExtra("ORIGINAL_LGE_SYSTEM_API_INTENT");
                    LogWorker.logNormal("commands", "commands : got redirected intent from plugin : " + i.getAction());
                    break;

                case "com.cyvifen.lgeplugin.api.ACTION_FINISHED":

                    // Replies whose id is not among the last ten sent are logged and ignored.
                    long intentId = intent.getLongExtra("INTENT_ID", 0);
                    if (!intentIds.contains(intentId)) {
                        LogWorker.logNormal("commands", "commands on action 'com.cyvifen.lgeplugin.api.ACTION_FINISHED'" +
                                ", intentId " + intentId + " does not exist");
                        break;
                    }
                    returnValues = intent.getStringArrayListExtra("RETURN_VALUES");

                    Utils.logWithLevel("commands", "onReceive - returnValues: " + returnValues, 1);

                    // While permission polling is on, a result list that updateRuntimePermissions
                    // accepts ends the polling, grants all permissions and skips the per-function
                    // handling below.
                    if ((LgFileStore.pollingActive) && (LgFileStore.updateRuntimePermissions(returnValues))) {
                        LgFileStore.pollingActive = false;
                        LgFileStore.grantAllRuntimePermissions();
                        return;
                    }
                    // Each entry is a JSON object with FUNCTION_NAME, FUNCTION_RET and
                    // FUNCTION_EXCEPTION; a bad entry is logged and the rest are still processed.
                    for (String result : (ArrayList<String>) returnValues) {
                        try {
                            retObject = new JSONObject(result);
                            returnFunctionName = retObject.getString("FUNCTION_NAME");
                            strValue = retObject.getString("FUNCTION_RET");

                            // A certificate check starts when the plugin reports a certificate
                            // install before installation is finished.
                            if (returnFunctionName.equals("InstallNsCertificate") &&
                                    !CyviFenApplication.ProtectionState.isInstallationFinished()) {
                                CertificateUtility.startCertificateCheck();
                            }

                            // A return value containing "{" is decoded as a list; any other value
                            // is parsed as a single JSON value.
                            if (strValue.contains("{")) {

                                StringBuilder sb = new StringBuilder();

                                if (returnFunctionName.equals("getApplicationState")) {

                                    TypeReference<List<LGMDMApplicationState>> type =
                                            new TypeReference<List<LGMDMApplicationState>>() {
                                            };

                                    List<LGMDMApplicationState> list =
                                            (List<LGMDMApplicationState>) new JsonCodec().fromJson(strValue, type.getType());

                                    for (LGMDMApplicationState item : list) {
                                        sb.append("pn: ").append(item.getPackageName()).append(", ");
                                        sb.append("ai: ").append(item.getAllowInstallation()).append(", ");
                                        sb.append("au: ").append(item.getAllowUninstallation()).append(", ");
                                        sb.append("en: ").append(item.getEnable()).append("\n");

                                        // Packages that report uninstallation allowed (value 1)
                                        // are removed from the unprotect list, and the list is
                                        // then saved.
                                        if(item.getAllowUninstallation() == 1) {
                                            ManufacturerFeaturesManager.getPackagesToUnprotect().remove(item.getPackageName());
                                        }
                                    }

                                    ManufacturerFeaturesManager.savePackagesToUnprotect();

                                } else {
                                    final TypeReference<ArrayList<String>> type = new TypeReference<ArrayList<String>>() { };
                                    ArrayList<String> arr = (ArrayList) new JsonCodec().fromJson(strValue, type.getType());
                                    for (String item : arr) {
                                        // The items are joined with ",," only for the log text.
                                        sb.append(item).append(",,");
                                    }
                                }
                                strValue = sb.toString();

                            } else {
                                Object returnObject = null;
                                try {
                                    // A parse failure leaves returnObject null, and the update
                                    // calls below receive that null.
                                    returnObject = new JsonCodec().fromJsonClass(strValue, Object.class);
                                } catch (Throwable ignored) { }

                                switch (returnFunctionName) {

                                    case "getAllowMultiUser":
                                        ManufacturerFeaturesManager.multiUser.update(returnObject);
                                        break;

                                    case "getAllowDeveloperMode":
                                        ManufacturerFeaturesManager.developerOptions.update(returnObject);
                                        break;

                                    case "getAllowUSBDebugging":
                                        ManufacturerFeaturesManager.adbDebugging.update(returnObject);
                                        break;

                                    case "getAllowSafeMode":
                                        ManufacturerFeaturesManager.safeMode.update(returnObject);
                                        AdminActivity.SafeModeState.updateSafeModeState();
                                        break;

                                    case "RemoveBackup":
                                        // The raw strValue is parsed, not returnObject; any text
                                        // other than "true", ignoring case, gives false.
                                        LgBackupManager.backupSuppressed = Boolean.parseBoolean(strValue);
                                        break;

                                    case "SaveMyFiles":
                                        // The last backup time is committed only when the stored
                                        // getBackupPrefs value is greater than
                                        // getLastSuccessBackup().
                                        if(LgBackupManager.getBackupPrefs > LgBackupManager.getLastSuccessBackup()) {
                                            LgBackupManager.commitLastBackupTime();
                                        }
                                        break;

                                    case "GiveMeBackups":

                                        // The reply time is recorded before parsing, so
                                        // DataRestorer sees it even when no backups come back.
                                        DataRestorer.intentReceivedTime = SystemClock.elapsedRealtime();

                                        final TypeReference<ArrayList<String>> type = new TypeReference<ArrayList<String>>() { };
                                        ArrayList<String> arr = (ArrayList) new JsonCodec().fromJson(strValue, type.getType());
                                        // A missing or empty list, or a null or empty first entry,
                                        // sets restoreResult to 1 instead of starting a restore.
                                        if (arr == null || arr.isEmpty() || arr.get(0) == null || arr.get(0).isEmpty()) {
                                            DataRestorer.restoreResult = 1;
                                        } else {
                                            DataRestorer.startRestore(arr);
                                        }

                                }

                                // Used only for the debug log below; a null parse result becomes
                                // "null".
                                strValue = returnObject + "";
                            }

                            // getString throws when FUNCTION_EXCEPTION is missing, so such a reply
                            // is logged as an exception after its handling above has already run.
                            String functionException = retObject.getString("FUNCTION_EXCEPTION");
                            if (NsVpnClient.hasDebugValue()) {
                                LogWorker.logNormal("commands", "commands got ret for func " + returnFunctionName + ": " +
                                        strValue + (functionException.isEmpty() ? "" : (", Exception: " + functionException)));
                            }
                        } catch (Exception e) {
                            LogWorker.logException("commands", "LgCommands onReceive ", e, 0);
                        }
                    }
                    break;
            }
        }
    }
}
