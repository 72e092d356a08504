/*
 * Packages lists of plugin commands into an explicit service intent aimed at a manufacturer plugin
 * or daughter app, and reads the results that target broadcasts back. Callers build a list with
 * addCommand, then call sendCommands, which resolves the target package, builds the intent through
 * buildCommandIntent and starts the service. buildCommandIntent registers a fresh id in the
 * process-wide IntentIdRegistry. onReceive accepts only replies carrying a registered id, and
 * routes each returned triple by action and command name into feature managers or the daughter app
 * listener. In a sub-process, sending is handed to InterProcessSettings instead.
 */
package com.cyvifen.android.custom_rom.manufacturers.samsung;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;

import app.log2.LogWorker;
import app.features.XiaomiFeaturesManager;
import device.ManufacturerFeaturesManager;
import plugin.daughter.DaughterApp;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SendCommands extends BroadcastReceiver {

    /**
     * Appends one command as its own list of arguments, so the outer list holds one list per
     * command; e.g. addCommand(list, "hasRestriction", "disallow_usbdebug") adds
     * ["hasRestriction", "disallow_usbdebug"]. When args is a null array an empty command is still
     * added. Exceptions are logged, not thrown.
     */
    public static synchronized void addCommand(ArrayList commandsList, Object... args) {
        try {

            ArrayList command = new ArrayList();
            if (args != null)
                Collections.addAll(command, args);
            commandsList.add(command);
        } catch (Exception e) {
            LogWorker.debug("SendCommands", "AddCommandToList " + e);
        }
    }
    /**
     *
     * @param targetPackage The destination package to send to, null - means the manufacturer manager package
     * @return The intent id
     */
    public static synchronized long sendCommands(ArrayList commands,String targetPackage) {
        // Within a sub-process the commands are forwarded through InterProcessSettings and -1 is
        // returned, so that caller gets no intent id.
        if (InterProcessSettings.isSubProcess()) {
            InterProcessSettings.sendCommands(commands,targetPackage);
            return -1;
        }
        String log="SendCommandsToPlugin: Commands: " + commands;
        try {
            // Resolving here must come before the install check and the intent build, which both
            // need a concrete package.
            if (targetPackage == null) {
                targetPackage = ManufacturerFeaturesManager.getInstance().getManagerPackage();
            }
            // Nothing is sent for a null or empty list or a target that isn't installed; these
            // fall through to return 0.
            if (commands != null && commands.size() > 0 && Utils.isPackageInstalled(targetPackage)) {
                Utils.logToFile("SendCommands", "sending commands to plugin or daughter app: "+targetPackage, false);
                Intent intent = buildCommandIntent(commands,targetPackage);
                ComponentName intentComponent;
                // A null result from ServiceHelper.startService is treated as the service not
                // being found. The log is extended with the component's install state and version
                // and reported as an exception, but the intent id is still returned below.
                if (ServiceHelper.startService(intent) == null) {
                    intentComponent = intent.getComponent();
                    log += "-no service named " + intentComponent + " (";
                    if (intentComponent != null){
                        String packageName=intentComponent.getPackageName();
                        final boolean isInstalled = Utils.isPackageInstalled(packageName);
                        log +="is installed? "+isInstalled;
                        if (isInstalled)
                            log +=", version: "+ Utils.getVersionCode(packageName);
                    }
                    else
                        log +="intentComponent is null";
                    log = log+ ")";
                    final Exception exception = new Exception(log);
                    Utils.logAndReport(exception, "SendCommands", exception.toString(), 3);
                } else
                    log +="sent to " + targetPackage;
                Utils.logToFile("SendCommands", log, false);
                // Returns the id that buildCommandIntent stored, or 0 if that extra was never set
                // because building failed partway.
                return intent.getLongExtra("INTENT_ID", 0);
            }

        } catch (Throwable e) {
            // Any throwable, including one from the package lookups or the service start, is
            // logged with the text gathered so far and yields 0.
            Utils.logToFile("SendCommands", log + " - got error: " + e, true);
            return 0;
        }
        return 0;
    }


    /**
     * Addresses the service <targetPackage>.api.RunApiFunction with action ACTION_RUN_API_COMMAND;
     * e.g. package "a.b" gives component "a.b.api.RunApiFunction". Errors are logged and the
     * partly filled intent is still returned, so a caller may get one with no INTENT_ID.
     */
    public  static synchronized Intent buildCommandIntent(ArrayList commands,String targetPackage) {
        Intent intent = new Intent();
        try {
            intent.setAction("ACTION_RUN_API_COMMAND");
            intent.setComponent(new ComponentName(targetPackage, targetPackage + ".api.RunApiFunction"));
            // A PendingIntent created by this application, with request code 0, an empty Intent
            // and the flags from CyviFenApplication.pendingIntentFlags, is attached under
            // RECOGNITION_PARCEL.
            PendingIntent pendingIntent =PendingIntent.getService(CyviFenApplication.instance, 0, new Intent(), CyviFenApplication.pendingIntentFlags);
            Parcel parcel = Parcel.obtain();
            pendingIntent.writeToParcel(parcel, 0);
            intent.putExtra("RECOGNITION_PARCEL", pendingIntent);
            intent.putExtra("SLEEP_TIME_BETWEEN_RUNS", 10);
            intent.putExtra("COMMANDS", commands);

            // Registering the id before sending lets onReceive accept the reply. Replies whose id
            // was never registered, or has since been pruned, are dropped.
            long newId = IntentIdRegistry.getInstance().newIntentId();
            intent.putExtra("INTENT_ID",newId);

        } catch (Throwable exception) {
            LogWorker.logNormal("SendCommands",  ""+exception);;
        }
        return intent;
    }

    /**
     * A null value marks an id that was issued but has no result yet. The registry is a lazily
     * created singleton shared by the sending and receiving code.
     */
    public static class IntentIdRegistry extends HashMap<Long,CommandResult> { //<intentid,result of plugin function>
        private static IntentIdRegistry instance;
        public static IntentIdRegistry getInstance(){
            if (instance==null){
                instance=new IntentIdRegistry();
            }
            return instance;
        }
        /**
         * Uses the elapsed-realtime millisecond clock as the id. Pruning runs only once more than
         * 100 ids are held, and then removes every entry more than 120000 ms older than the new
         * id. For example, with newId 500000 an entry at 370000 (130000 older) is removed, while
         * one at 390000 stays. The new id itself is never pruned because its age is 0.
         */
        synchronized long newIntentId(){
            long ageLimit=120000L;
            int sizeLimit=100;

            long newId = SystemClock.elapsedRealtime(); //todo: does intent have its own id thet we can use?
            put(newId,null);
            if (getInstance().size()>sizeLimit){
                //remove all the intent ids older than 2 minutes to prevent leak
                Iterator it = entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry<Long,CommandResult> pair = (Map.Entry<Long,CommandResult>)it.next();
                    if ((newId-pair.getKey())>ageLimit) {
                        it.remove();
                    }
                }

            }
            return newId;
        }
        /**
         * Stores a result only for an id already issued. Unknown or pruned ids are logged and
         * ignored, so a result never creates an entry.
         */
        public void setResult(long intentId,Object value,String message){
            if (containsKey(intentId))
                put(intentId,new CommandResult(value,message));
            else
                LogWorker.debug("SendCommands","getLastSentIntentIdsAndAddData - no such id "+intentId);
        }
    }
    /**
     * Immutable pair of a returned value and a message for one intent id.
     */
    public static class  CommandResult {
        private final Object value;
        private final String message;
        CommandResult(Object obj,String mess){
            value=obj;
            message=mess;
        }
        public String getMessage(){
            return message;
        }
        public Object getValue(){
            return value;
        }

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action =intent.getAction();
            Utils.logToFile("SendCommands","receive intent  command with action="+action, false);
            if (Utils.isNullOrEmpty(action))
                return;

            long intentId = intent.getLongExtra("INTENT_ID",0);
            if (!IntentIdRegistry.getInstance().containsKey(intentId)) {
                Utils.logToFile("SendCommands"," SendCommands onReceive intentId " + intentId + " does not exist", false);
                return;
            }
            ArrayList<ArrayList> returnValues = null ;
            // RETURN_VALUES is read as a list of lists, and each inner list as [command name,
            // return value, exception text].
            Serializable seriaziled = intent.getSerializableExtra("RETURN_VALUES");

            Utils.logWithLevel("SendCommands", "onReceive - returnValues: "+ seriaziled, 1);
            if (seriaziled != null)
                returnValues = (ArrayList<ArrayList>) seriaziled;
            if (returnValues != null) {
                for (ArrayList innerCommand : returnValues) {
                    String cmd=null;
                    Object ret = null;
                    String ex = null;
                    // Each entry has its own try. A short list, a non-String name or a failed cast
                    // inside a handler only logs that entry, and the loop goes on with the next
                    // one.
                    try {
                        cmd = (String) innerCommand.get(0);
                        ret = innerCommand.get(1);
                        ex = (String) innerCommand.get(2);
                        Utils.logToFile("SendCommands", "cmd: "+cmd+", ret: "+ret+", Ex: "+ex, false);

                        // The action selects which plugin's command names are recognised. Names
                        // not listed under that action, and actions not listed at all, are only
                        // logged.
                        switch (action) {
                            case "com.ssplgn.main.api.ACTION_FINISHED": {
                                switch (cmd) {
                                    // These cases hand the raw return value to the matching
                                    // ManufacturerFeaturesManager feature; the safe-mode case also
                                    // refreshes AdminActivity's safe-mode state.
                                    case "isUsbDebuggingEnabled": {
                                        ManufacturerFeaturesManager.adbDebugging.setPluginValue(ret);
                                        break;
                                    }
                                    case "isSafeModeAllowed": {
                                        ManufacturerFeaturesManager.safeMode.setPluginValue(ret);
                                        AdminActivity.SafeModeState.updateSafeModeState();
                                        break;
                                    }

                                    case "isDeveloperModeAllowed": {
                                        ManufacturerFeaturesManager.developerOptions.setPluginValue(ret);
                                        break;
                                    }
                                    case "isElmStandardLicenceActive": {
                                        // ret must be a Boolean here; a null or any other type
                                        // fails the cast and is caught for this entry.
                                        SamsungKnoxFeaturesManager.setElmStandardLicenceOnPlugin((Boolean) ret, true);
                                        break;
                                    }
                                    case "getAdminRemovable": {
                                        ManufacturerFeaturesManager.adminRemoval.setPluginValue(ret);
                                        break;
                                    }
                                    case "multipleUsersAllowed": {
                                        ManufacturerFeaturesManager.multiUser.setPluginValue(ret);
                                        break;
                                    }
                                    case "multipleUsersSupported": {
                                        AppsDetector.setSwitchUserEnabled((Boolean) ret);
                                        break;
                                    }
                                    case "getApplicationUninstallationEnabled": {
                                        // The return value is a package name. It is dropped from
                                        // the packages-to-unprotect set and the set is saved.
                                        String rmApk = (String) ret;
                                        ManufacturerFeaturesManager.getPackagesToUnprotect().remove(rmApk);
                                        ManufacturerFeaturesManager.savePackagesToUnprotect();
                                        break;
                                    }
                                }
                                break;
                            }
                            case "com.miplgn.main.api.ACTION_FINISHED":{
                                switch (cmd) {
                                    case "getAPIVersion": {
                                        // The API version is recorded only when the plugin
                                        // reported no exception.
                                        if (ex == null) {
                                            XiaomiFeaturesManager.setMiplgnApiVersion((String) ret);
                                        }
                                        break;
                                    }
                                    case "hasRestriction": {
                                        // A bare Boolean return carries no restriction name and is
                                        // ignored. Otherwise ret is an Object[] of {restriction
                                        // name, Boolean}, and the value passed to setAllowed is
                                        // the negation of that Boolean.
                                        if (ret instanceof Boolean)
                                            break;
                                        Object[] retVals = (Object[]) ret;
                                        String restriction = (String) retVals[0];
                                        final boolean has = !(Boolean) retVals[1];
                                        switch (restriction) {
                                            case "disallow_safe_mode":
                                                ManufacturerFeaturesManager.safeMode.setAllowed(has);
                                                AdminActivity.SafeModeState.updateSafeModeState();
                                                break;
                                            case "disallow_usbdebug":
                                                ManufacturerFeaturesManager.adbDebugging.setAllowed(has);
                                                // The usb-debug restriction drives both the adb
                                                // debugging and the developer options features. Any
                                                // other restriction name changes nothing.
                                                ManufacturerFeaturesManager.developerOptions.setAllowed(has);
                                                break;
                                        }
                                        break;
                                    }
                                    case "getApplicationSettingsList":
                                        // ret maps package names to a settings integer. Packages
                                        // whose value has bit 4 clear are removed from the
                                        // packages-to-unprotect set; e.g. 5 keeps the package and
                                        // 3 removes it. The set is saved once, after the loop.
                                        for (Map.Entry<String, Integer> restricted : ((HashMap<String, Integer>) ret).entrySet()) {
                                            boolean uninstallEnabled = (restricted.getValue() & 4) != 0;
                                            if (!uninstallEnabled) {
                                                //todo: in general when we restore to normal settings should we reset the rest app restriction (blocking it for example) if other apps also use the same settings ?
                                                ManufacturerFeaturesManager.getPackagesToUnprotect().remove(restricted.getKey());
                                            }

                                        }
                                        ManufacturerFeaturesManager.savePackagesToUnprotect();
                                        break;
                                }
                            }
                            // the daughter app results below are handled for this action as well
                            case "shop.app.api.ACTION_FINISHED":{
                                switch (cmd) {
                                    case "getPackageInstallUrlFromPlayApi":
                                    case "getPackageInstallDetailsFromPlayApi":
                                    case "installShortcut":
                                    case "checkForUpdates": {
                                        // These daughter-app results go to
                                        // DaughterApp.resultListener together with the intent id
                                        // of the reply.
                                        DaughterApp.resultListener.onResult(intentId,ret, ex);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        LogWorker.debug("SendCommands", "SendCommands got ret for func " + cmd + ": " + ret +
                                (Utils.isNullOrEmpty(ex) ? "" : ", Exception: " + ex));
                    } catch (Exception e) {
                        // Object array return values are rendered with Arrays.toString so the log
                        // shows their elements.
                        if (ret!=null && ret.getClass().isArray())
                            ret =Arrays.toString((Object[])ret);
                        LogWorker.logException2("SendCommands", "SendCommands onReceive (" + cmd + "," + ret + "," + ex + ")", e,0);
                    }
                }
            }
        } catch (Throwable e) {
            // Anything escaping the loop, such as a RETURN_VALUES that isn't a list, is logged and
            // the broadcast ends.
            LogWorker.debug("SendCommands", "On 'onReceive' " + e);
        }
    }
}
