package com.cyvifen.android.installation_flow;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.screens.BackgroundForAutoInstallation;
import com.cyvifen.android.screens.FrontOfInstallationAutomation;
import com.cyvifen.android.utils.Utils;

import accessibility.AccessibilityApi;

import app.installation.checklist.InstallationChecklist;
import app.log2.LogWorker;

import flowsteps.FinishStep;
import flowsteps.FlowAction;
import flowsteps.ScreenStep;

import screenaction.ScreenAction;
import screenaction.ScreenDetection;

import java.lang.ref.WeakReference;

public class InstallationAutomator {
    /**
     * Stages run in this order, and names absent from manualActions are skipped.
     */
    private static final String[] permissionStages = new String[] {"OVERLAY", "ADMIN", "STORAGE_MANAGER", "APPS_USAGE", "VPN"};
    private static volatile InstallationAutomator instance;
    WeakReference backgroundActivity;
    private InstallationFlow installationFlow;
    private final InstallationChecklist stateManager;
    /**
     * Set to false once a full run finishes, so automate() and a queued thread do nothing on later
     * calls.
     */
    public static boolean automationEnabled = true;
    public static boolean automationRunning = false;

    private InstallationAutomator(InstallationChecklist session) {
        stateManager = session;
        if (session != null)
            installationFlow = session.getInstallationFlow();
    }

    /**
     * Returns true when the stage evaluates as done within the action's delay, or when every
     * chained screen reports clicked. It returns false on timeout or on any exception, and always
     * clears automationRunning.
     */
    private boolean performAction(boolean start, ScreenStep stage, int counter) {
        ScreenAction firstAction;
        try {
            automationRunning = true;
            long startTime = SystemClock.elapsedRealtime();
            // On the first attempt (start true) an existing background screen is reused. A retry
            // forces a cleanup with the global action first.
            prepareEnvironment(!start, !start);
            updateProgress(counter);
            firstAction = stage.screenActions[0];

            if (firstAction.isEnabled()) {
                boolean multiple = stage.screenActions.length > 1;
                ScreenDetection.startScreens(multiple, false, true, stage.screenActions);
            }

            goToScreenWithAutomation(stage, firstAction.getActionDelayMs());
            do {
                // The action's delay is used both as the navigation timeout and as the overall
                // limit for this loop.
                if (SystemClock.elapsedRealtime() - startTime >= firstAction.getActionDelayMs()) {
                    LogWorker.debug("AutomateInstallationFlo", "action " + firstAction.getName() + " failed after " + (SystemClock.elapsedRealtime() - startTime) + " mseconds");
                    return false;
                }
                // Polls every 200 ms.
                SystemClock.sleep(200);
                if (stage.evaluate(false, false)) {
                    LogWorker.debug("AutomateInstallationFlo", "action " + firstAction.getName() + " succeeded after " + (SystemClock.elapsedRealtime() - startTime) + " mseconds");
                    return true;
                }
            } while (!isComplete(firstAction));
            LogWorker.debug("AutomateInstallationFlo", "action " + firstAction.getName() + " clicked after " + (SystemClock.elapsedRealtime() - startTime) + " mseconds");

        } catch (Exception e) {
            LogWorker.debug("AutomateInstallationFlo", "AutomateStage " + e);
            return false;
        } finally {
            automationRunning = false;
        }
        return true;
    }

    /**
     * When clean is false, the environment is reused if the background screen appears within 300
     * ms. Otherwise everything is torn down, the background screen is relaunched, and it gets up
     * to 2 s to show.
     */
    private boolean prepareEnvironment(boolean clean, boolean changeSetting) {
        if (!clean) {
            if (waitForBackground(300))
                return true;
        }
        cleanUp(changeSetting);
        popBackgroundScreen();
        return waitForBackground(2000);
    }

    private void finishAndReturnToInstallation() {
        try {
            Utils.logWithLevel("AutomateInstallationFlo", "FinishAndReturnToInstallation - CurrentAction: " + stateManager.currentAction.actionName, 0);
            InstallationFlow.automationStartTime = 0;
            cleanUp(false);
            FrontOfInstallationAutomation.removeFrontPage(true);
            // The installation flow is used as the context when present, and the application
            // otherwise.
            InstallationFlow.startInstallationForResult(0, installationFlow != null ? installationFlow : CyviFenApplication.instance, -2);

            // The current step is restarted on the UI thread unless the checklist has already
            // reached its finish step.
            if (!(stateManager.currentAction instanceof FinishStep)) {
                if (installationFlow != null) {
                    Utils.runOnUi(installationFlow, () -> {
                        try {
                            SystemClock.sleep(100);
                            stateManager.currentAction.start();
                        } catch (Throwable e) {
                            Utils.logAndReport(e,"AutomateInstallationFlo", "FinishAndReturnToInstallation - in runOnUiThread: " + e, 0);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            Utils.logAndReport(e, "AutomateInstallationFlo", "FinishAndReturnToInstallation " + e, 2);
        } finally {
            // Runs again in finally so the front overlay is gone even if a step above throws.
            FrontOfInstallationAutomation.removeFrontPage(true);
        }
    }

    private void finishBackgroundActivity() {
        try {
            if (backgroundActivity != null && backgroundActivity.get() != null)
                ((Activity) backgroundActivity.get()).finish();
        } catch (Exception e) {
            Utils.logAndReport(e, "AutomateInstallationFlo", "PrepareEnvironment finishing BackgroundForAutoInstallation " + e, 1);
        }
    }

    private void finishInstallationFlow() {
        try {
            Utils.logWithLevel("AutomateInstallationFlo", "removeInstallationFlow", 0);
            if (installationFlow != null)
                installationFlow.finish();
        } catch (Throwable t) {
            Utils.logAndReport(t, "AutomateInstallationFlo", "PrepareEnvironment finishing installation flow: " + t, 1);
        }
    }

    /**
     * Every failure is swallowed so teardown never aborts the caller.
     */
    private void cleanUp(boolean autoPerms) {
        try {
            if (autoPerms)
                AccessibilityApi.performGlobalAction(5);
            finishBackgroundActivity();
            finishInstallationFlow();
            Utils.clearAppTasks();
        } catch (Throwable t) { }
    }

    private void popBackgroundScreen() {
        try {
            InstallationFlow ctx = stateManager.getInstallationFlow();
            Intent intent = new Intent(ctx, BackgroundForAutoInstallation.class);
            // NEW_TASK together with CLEAR_TASK starts the background screen as the only activity
            // in a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Utils.startActivity(ctx, intent);
        } catch (Throwable t) {
            Utils.logAndReport(t, "AutomateInstallationFlo", "exception in start 'PopBackgroundScreen' activity: " + t, 3);
        }
    }

    /**
     * Succeeds once accessibility reports the background activity as the last seen class. Polls
     * every 100 ms, and any exception, for example a null class name, counts as failure.
     */
    private boolean waitForBackground(int timeoutInMsec) {
        try {
            long start = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - start < timeoutInMsec) {
                String className = AccessibilityApi.lastClassName;
                if (className.equals(BackgroundForAutoInstallation.class.getName())) 
                    return true;

                SystemClock.sleep(100);
            }
        } catch (Throwable e) {
        }
        return false;
    }

    private void startAutomation() {
        try {
            Utils.logWithLevel("AutomateInstallationFlo", "StartAutomation", 0);
            InstallationFlow.automationStartTime = SystemClock.elapsedRealtime();
            long automationStartTime = InstallationFlow.automationStartTime;
            ScreenStep stage = null;
            int counter = 0;
            for (String stageName : permissionStages) {
                stage = stateManager.manualActions.get(stageName);
                if (stage == null)
                    continue;
                // Stops starting new stages once 30 s have passed since the run began. A stage
                // already in progress is not cut short.
                if (SystemClock.elapsedRealtime() - automationStartTime > 30000)
                    return;
                boolean allowed = true;
                for (ScreenAction action : stage.screenActions) {
                    // The whole stage is skipped if any of its actions is null or not permitted.
                    if (action == null || !ScreenAction.isScreenPermitted(action)) {
                        allowed = false;
                        break;
                    }
                }
                if (!allowed)
                    continue;
                if (stage.evaluate(false, false))
                    continue;

                try {
                    // Clears the earlier sent-log marker for this stage so the new result can be
                    // reported again.
                    InstallationChecklist.getSentLogs().remove(stage.actionName);
                } catch (Throwable t) {
                }

                counter++;
                // Each stage gets at most two attempts, and the second one runs from a forced
                // clean environment.
                boolean success = performAction(true, stage,  counter);
                if (!success)
                    success = performAction(false, stage, counter);

                stage.markChecked(false, false);
                stage.reportResult(false, false, success);
            }
        } catch (Throwable e) {
            Utils.logAndReport(e, "AutomateInstallationFlo", "StartAutomation: " + e, 1);
        }
    }

    private void updateProgress(int counter) {
        try {
            if (!FrontOfInstallationAutomation.isOnScreen2()) {
                FlowAction action = InstallationFlow.currentScreen;
                FrontOfInstallationAutomation.activateFrontPage(0.85f);
            }

            String text = "";
            // A negative counter sends empty text, which checkBackgroundReady uses to blank the
            // progress line.
            if (counter >= 0)
                text =  stateManager.getInstallationFlow().getString(R.string.auto_installation_processing) + " " + counter;

            FrontOfInstallationAutomation.sendPageText(text);
        } catch (Throwable t) {
        }
    }

    public static InstallationAutomator getInstance(InstallationChecklist session) {
        if (instance == null)
            synchronized (InstallationAutomator.class) {
                if (instance == null)
                    instance = new InstallationAutomator(session);
            }
        return instance;
    }

    /**
     * True only when every screen in the chain starting at firstScreen has been clicked. A null
     * start counts as complete.
     */
    private boolean isComplete(ScreenAction firstScreen) {
        try {
            ScreenAction current = firstScreen;

            while (current != null) {
                if (!current.clicked)
                    return false;
                current = current.getNextScreen();
            }
            return true;
        } catch(Throwable t){
            return false;
        }
    }

    private boolean checkBackgroundReady() {
        boolean ready = prepareEnvironment(true, false);
        updateProgress(-1);
        return ready;
    }

    /**
     * Returns true as soon as the worker thread starts, not when automation succeeds. It returns
     * false when there is nothing to automate or automation is disabled.
     */
    public boolean automate() {
        try {
            if (stateManager.manualActions.size() <= 0 || isAutomationComplete() || !automationEnabled) {
                LogWorker.debug("AutomateInstallationFlo", "no stages to automate");
                return false;
            }
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // Holding the flow lock keeps the run exclusive with other holders of the
                        // lock. automationEnabled is checked again here because it may have
                        // changed while waiting for the lock.
                        synchronized (InstallationFlow.lock) {
                            if (!automationEnabled)
                                return;
                            if (checkBackgroundReady()) {
                                startAutomation();
                                automationEnabled = false;
                                finishAndReturnToInstallation();
                            } else {
                                finishAndReturnToInstallation();
                            }
                        }
                    } catch (Throwable e1) {
                        LogWorker.debug("AutomateInstallationFlo", "automate run " + e1);
                    }
                }
            };
            thread.start();
        } catch(Throwable t){
            LogWorker.debug("AutomateInstallationFlo", "Automate " + t);
        }
        return true;
    }

    public void goToScreenWithAutomation(ScreenStep stage, int delay) {
        try {
            String screenName = stage.actionName;
            // The tracked event gets 2 s beyond the action delay.
            ProcessChecker.EventTracker.getInstance().startNewEvent(ProcessChecker.EventType.AUTOMATION, screenName, delay + 2000, stateManager);
            Utils.logWithLevel("install", "GoToScreenWithAutomation " + screenName, 1);

            installationFlow.hideKeyboard();
            stage.execute((Activity)backgroundActivity.get());
            installationFlow.setAnalyticsScreen(screenName, "Auto");
        } catch (Throwable t) {
            Utils.logAndReport(t, "install", "GoToScreenWithAutomation: " + t, 3);
        }
    }

    public boolean isAutomationComplete() {
        try {
            for (ScreenStep stage : stateManager.manualActions.values())
                if (!stage.evaluate(true, false))
                    return false;
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Held weakly so the automator does not keep a finished activity alive.
     */
    public void setBackgroundActivity(Activity backgroundActivity) {
        this.backgroundActivity = new WeakReference(backgroundActivity);
    }
}
