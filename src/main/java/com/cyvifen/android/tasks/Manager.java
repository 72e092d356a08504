/*
 * Keeps a static map of periodic tasks by name, refreshed from WorkerTasks before every run. Due
 * tasks are dispatched to the Worker service as intents whose action is the task name. onReceive
 * does its work on a new thread. Any action other than ACTION_CHECK_EVERY_12_HOURS runs the due
 * tasks, while that action instead prunes old filtered images and resets the LG activation
 * counter.
 */
package com.cyvifen.android.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import app.imagefilter.ImagesTools;
import app.log2.LogWorker;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.tasks.WorkerTasks.PeriodicTask;

import netstatus.AccessibilityStubs;

import java.util.HashMap;
import java.util.Set;

public class Manager extends BroadcastReceiver {
    /**
     * Inserts happen only when the name is absent, so a registered task keeps its timing state
     * across refreshes.
     */
    private final static HashMap<String, PeriodicTask> scheduledTasks = new HashMap<>();


    /**
     * Calls reset only on first registration. A task already in the map is left as it is.
     */
    private static void registerTask(PeriodicTask task) {
        try {
            if (scheduledTasks.get(task.name) == null) {
                task.reset();
                scheduledTasks.put(task.name, task);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Always targets Worker, never EasyWorker, and sends no extras when args is null.
     */
    public static void sendCommand(String command, HashMap args) {
        sendWorkerCommand(command, args, false);
    }

    public static void sendWorkerCommand(String command, HashMap arguments, boolean easyWorker) {
        try {
            ServiceHelper.startService(createWorkerIntent(command, arguments, easyWorker));
        } catch (Exception e) {
            LogWorker.debug("Manager", "sending command to execution failed " + e);
        }
    }

    /**
     * Synchronized because each broadcast starts its own thread, and overlapping runs could
     * otherwise dispatch the same due task twice. The run is skipped entirely when the app is the
     * admin app.
     */
    public static synchronized void runDueTasks() {

        if(CyviFenApplication.ProtectionController.isAdminApp())
            return;

        try {
            refreshAllTasks();
            long nowMillis = ReliableTime.getReliableTime();
            for (HashMap.Entry<String, PeriodicTask> taskEntry : scheduledTasks.entrySet()) {
                PeriodicTask task = taskEntry.getValue();
                if (task.isDue(nowMillis)) {
                    // markRun comes before dispatch, and sendCommand swallows failures, so a task
                    // whose service start fails still waits for its next due time.
                    task.markRun(nowMillis);
                    sendCommand(task.name, null);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removing a disabled task means that, once it is enabled again, registerTask adds it fresh
     * and resets it.
     */
    private static void updateTask(PeriodicTask task) {
        if (task.shouldRun()) {
            registerTask(task);
        } else {
            removeTask(task.name);
        }
    }

    private static void refreshAllTasks() {
        updateTask(WorkerTasks.popRequestTask);
        updateTask(WorkerTasks.downloadFloatingIconTask);
        updateTask(WorkerTasks.downloadWallpaperTask);
        updateTask(WorkerTasks.setWallPaperTask);
        updateTask(WorkerTasks.askUninstallTask);
        updateTask(WorkerTasks.detectCertificateRemovalTask);
    }

    private static void removeTask(String taskName) {
        try {
            scheduledTasks.remove(taskName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a task already in the map is reset. Otherwise nothing happens.
     */
    public static void resetTask(PeriodicTask task) {
        try {
            PeriodicTask current = scheduledTasks.get(task.name);
            if (current != null) {
                current.reset();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The action carries the command, and each map entry becomes a string extra. A non-String key
     * or value throws partway through, and the intent is returned with the extras added so far.
     * The method returns null only if the intent itself could not be built.
     */
    public static Intent createWorkerIntent(String command, HashMap argumentsQueue, boolean easyWorker) {
        Intent s = null;
        try {
            Class<?> c = Worker.class;
            if (easyWorker) {
                c = EasyWorker.class;
            }
            s = new Intent(CyviFenApplication.instance, c).setAction(command);

            if (argumentsQueue != null) {
                Set<HashMap.Entry<String, String>> queue = argumentsQueue.entrySet();
                for (HashMap.Entry<String, String> arguments : queue) {
                    s.putExtra(arguments.getKey(), arguments.getValue());
                }
            }
        } catch (Throwable ignored0) {
            LogWorker.error("Manager", "Error on createWorkerIntent: " + ignored0);
        }
        return s;
    }

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        new Thread() {
            public void run() {
                try {
                    // A null action also leads to runDueTasks.
                    if (action == null || !action.equals("ACTION_CHECK_EVERY_12_HOURS")) {
                        runDueTasks();
                        return;
                    }
                } catch (Throwable t) {
                    LogWorker.debug("Manager", "On 'run' onReceive Manager " + t);
                    return;
                }
                try {
                    LogWorker.info("Manager", "manager preforming action " + action);
                    // The expiry setting is parsed as days, so "7" becomes 7.0. A non-numeric
                    // value throws, and the catch skips the two steps below.
                    ImagesTools.removeOldImages(Double.parseDouble(SettingsUpdater.getSettings().getString(AppSettings.filtrationImgExpirationDays)));
                    LgFileStore.activationAttempts = 0;
                    AccessibilityStubs.log("manager");
                } catch (Throwable ignored) {
                }
            }
        }.start();
    }
}
