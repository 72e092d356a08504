/*
 * Watches an unfinished installation flow from a background thread and, when the last recorded
 * step has run past its allowed time, closes the flow, shows the home screen and starts the
 * installation again. EventTracker keeps an in-memory list of ReturnBackEvent steps: startNewEvent
 * closes and logs the previous step and appends the next one, and the checker loop reads only the
 * last one. Each relaunch goes through returnBackWithCause. That method is limited by static
 * counters shared across the whole process: relaunches must be at least 30 seconds apart, and
 * there can be at most four. Checking stops once installation finishes or ten minutes have passed,
 * and then every recorded step is written to the log in one batch.
 */
package com.cyvifen.android.installation_flow;

import android.os.SystemClock;

import app.installation.checklist.InstallationChecklist;
import app.log2.LogWorker;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;
import flowsteps.FlowAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

abstract public class ProcessChecker {
    public static abstract class StartSource {
        static String automationSource = "automation";
        public static String serverSource = "server";
        static String manualSource = "manual";
    }

    /**
     * One tracked installation step. Its type and name come from the callback that opened it, and
     * maxDuration is its allowed lifetime in milliseconds, measured from creationTime. duration
     * stays 0 until captureDuration runs, which happens when the next step starts.
     */
    static class ReturnBackEvent {
        String type;
        String name;
        long duration = 0;
        boolean returnedBack = false;
        String returnBackCause = "";
        int maxDuration;
        long creationTime;


        ReturnBackEvent(String type, String name, int maxDuration) {
            this.type = type;
            this.name = name;
            this.maxDuration = maxDuration;
            this.creationTime = SystemClock.elapsedRealtime();
        }

        void captureDuration() {
            duration = SystemClock.elapsedRealtime() - creationTime;
        }

        /**
         * Builds one key:value, pair; an empty key yields ':value,'.
         */
        String formatField(String s, String s1) {
            return s + ":" + s1 + ",";
        }

        void markReturnedBack(String cause) {
            this.returnedBack = true;
            setReturnBackCause(cause);
        }

        /**
         * True once more than maxDuration milliseconds have passed since creation, whether or not
         * the step has ended. For example, maxDuration 5000 with creation at 10,000 ms gives true
         * from 15,001 ms.
         */
        boolean isExpired() {
            return SystemClock.elapsedRealtime() - creationTime > maxDuration;
        }

        /**
         * Produces a single comma-terminated line such as
         * ':type,ID:name,:actionName,creationTime:...'. All times are in whole seconds, and
         * creationTime is seconds since device boot, not a wall-clock time.
         */
        String toLogString(InstallationChecklist currentChecklist) {
            String result = formatField("", type);
            result += formatField("ID", name);
            result += formatField("", findMatchingName(name, currentChecklist));
            result += formatField("creationTime", formatSeconds(creationTime));
            result += formatField("Duration", formatSeconds(duration));
            result += formatField("MaxDuration", formatSeconds(maxDuration));
            result += formatField("ReturnBackApplied", "" + returnedBack);
            result += formatField("ReturnBackCause", "" + returnBackCause);

            return result;
        }

        /**
         * Treats the callback name as a screen index and returns the first action whose
         * matchesScreen accepts it. A non-numeric name, a null checklist or any other failure
         * falls through to an empty string.
         */
        String findMatchingName(String callbackName, InstallationChecklist currentChecklist) {
            try {
                int callBackIndex = Integer.parseInt(callbackName);
                if (currentChecklist.actionList != null) {
                    for (FlowAction action : currentChecklist.actionList) {
                        if (action.matchesScreen(callBackIndex)) {
                            return action.actionName;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return "";
        }

        void logEvent(InstallationChecklist currentChecklist) {
            LogWorker.logNormal(ProcessChecker.TAG, EventTracker.reportPrefix + toLogString(currentChecklist));

        }

        /**
         * Integer division truncates, so 2,999 ms prints as 2.
         */
        String formatSeconds(long duration) {
            return String.valueOf(duration / 1000);
        }

        void setReturnBackCause(String cause) {
            this.returnBackCause = cause;
        }

        boolean isReturnedBack() {
            return returnedBack;
        }


    }


    /**
     * Process-wide throttle state for relaunches, never reset in this class. A lastReturnBackTime
     * of 0 lets the first relaunch through once the device has been up for 30 seconds.
     */
    private static int returnBackTrials = 0;
    private static long lastReturnBackTime = 0;

    static boolean isReturnBackCooldownOver() {
        return SystemClock.elapsedRealtime() - getLastReturnBackTime() > 30000;
    }

    /**
     * Trials start at 0 and the check is strictly greater than 3, so four relaunches pass before
     * this blocks further ones.
     */
    static boolean isTrialLimitReached() {
        return getReturnBackTrials() > 3;
    }

    private static boolean canReturnBack() {
        return isReturnBackCooldownOver() && !isTrialLimitReached();
    }

    static void incrementTrials() {
        returnBackTrials++;
    }

    static void recordReturnBack() {
        incrementTrials();
        lastReturnBackTime = SystemClock.elapsedRealtime();
    }

    static long getLastReturnBackTime() {
        return lastReturnBackTime;
    }

    static int getReturnBackTrials() {
        return returnBackTrials;
    }

    private static long checkStartTime = Long.MAX_VALUE;

    static void resetCheckStartTime() {
        checkStartTime = Long.MAX_VALUE;
    }

    static boolean isStayingAtHomePage() {
        resetCheckStartTime();
        long durationAtHomePage = SystemClock.elapsedRealtime() - checkStartTime;
        if (durationAtHomePage > 10000) {
            return true;
        }
        return false;
    }


    /**
     * Closes the running flow first, then brings up the home screen and starts the installation
     * flow for a result. The request code is 2 when the new UI is enabled and 1 otherwise. Any
     * failure is logged and reported instead of escaping to the checker thread.
     */
    private static void returnBack() {


        try {
            Utils.logWithLevel(TAG, "ReturnBack", 0);
            InstallationFlow.finishActiveInstance();
            CyviFenApplication.instance.launchHomeScreen();
            int requestCode = InstallationFlow.newUiEnabled ? 2 : 1;
            InstallationFlow.startInstallationForResult(requestCode, CyviFenApplication.instance, -2);
        } catch (Throwable e) {
            Utils.logAndReport(e, TAG, "ReturnBack " + e, 1);
        }


    }

    /**
     * Checks the throttle before doing anything, then tags the current step with the cause. The
     * attempt is recorded before relaunching, so a relaunch that fails still counts against the
     * cooldown and the trial limit.
     */
    private static void returnBackWithCause(String cause) {

        if (!canReturnBack()) {
            return;
        }
        Utils.logWithLevel(TAG, "ReturnBackToInstallaionProcess " + cause + "(trials=" + getReturnBackTrials() + ")", 1);
        EventTracker.getInstance().markLastEventReturnedBack(cause);

        recordReturnBack();
        returnBack();

    }

    /**
     * Called once per loop pass. The expiry check runs only when the home-page check is false, so
     * at most one cause is reported per pass.
     */
    static void checkReturnBackConditions() {


        if (isStayingAtHomePage()) {
            returnBackWithCause("IsStayingAtHomePage");

        } else {


            if (EventTracker.getInstance().isLastEventExpired()) {
                returnBackWithCause("isCurrentEventExpired");

            }


        }
    }


    /**
     * Lazily created singleton holding the ordered step list; the last element is the most
     * recently started step.
     */
    public static class EventTracker {

        public static String reportPrefix = "ISR";
        List events = new ArrayList();
        private static EventTracker instance;


        private EventTracker() {

        }

        public static EventTracker getInstance() {
            if (instance == null) {
                instance = new EventTracker();
            }
            return instance;
        }

        /**
         * Logs a start line tagged with a random number so the batch can be picked out, then one
         * line per event, then an end line with how many events caused a relaunch. With 5 events
         * lastIndex is 4, so indices 0 to 4 are all logged. With no events numOfRecordsToLog
         * becomes -1 and the loop body never runs.
         */
        void reportAllEvents(InstallationChecklist currentChecklist) {

            try {

                int totalEvents = events.size();


                int i = 0;
                int lastIndex = totalEvents - 1;

                // logs at most the last 101 events
                int numOfRecordsToLog = Math.min(100, lastIndex);
                int numOfReturnBack = 0;

                String tId = reportPrefix+ "-" + new Random().nextInt(1000);

                LogWorker.logNormal(reportPrefix, tId + " start: " + totalEvents + " events");

                for (i = lastIndex - numOfRecordsToLog; i <= lastIndex; i++) {
                    ReturnBackEvent event = (ReturnBackEvent) events.get(i);
                    if (event.isReturnedBack()) {
                        numOfReturnBack++;
                    }
                    LogWorker.logNormal(reportPrefix, tId + " (" + i + ")" + event.toLogString(currentChecklist));

                }
                LogWorker.logNormal(reportPrefix, tId + " end, numOfReturnBack=" + numOfReturnBack);
            } catch (Throwable ex) {
                LogWorker.debug(reportPrefix, "Report " + ex);
            }
        }

        /**
         * Returns null for an empty list; the catch also covers the cast.
         */
        ReturnBackEvent getLastEvent() {
            try {
                int totalEvents = events.size();
                if (totalEvents > 0) {
                    return (ReturnBackEvent) events.get(totalEvents - 1);
                }
            } catch (Throwable ignored) {
            }
            return null;
        }

        boolean isLastEventExpired() {
            ReturnBackEvent lastEvent = getLastEvent();
            if (lastEvent != null) {
                return lastEvent.isExpired();
            }
            return false;
        }

        /**
         * With no events getLastEvent gives null and the resulting exception is swallowed, so the
         * cause is simply not recorded.
         */
        void markLastEventReturnedBack(String msg) {
            try {
                getLastEvent().markReturnedBack(msg);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Closes the previous step by fixing its duration and logging it, then appends the new
         * one. The order matters because after the append getLastEvent would return the new step
         * instead.
         */
        void startNewEvent(String currentCallbackType, String currentCallbackName, int maxDuration, InstallationChecklist currentChecklist) {
            try {
                Utils.logWithLevel(reportPrefix, "startNewEvent - Type - " + currentCallbackType + ", Name: " + currentCallbackName + ", maxDuration: " + maxDuration, 0);

                ReturnBackEvent lastEvent = getLastEvent();
                if (lastEvent != null) {
                    lastEvent.captureDuration();
                    lastEvent.logEvent(currentChecklist);
                }

                events.add(new ReturnBackEvent(currentCallbackType, currentCallbackName, maxDuration));

            } catch (Throwable e) {
                LogWorker.debug(reportPrefix, "startNewEvent " + e);

            }
        }


    }


    static String TAG = "ProcessChecker";


    /**
     * Keeps checking only while installation is not finished and less than 600,000 ms (ten
     * minutes) have passed since the application's recorded start time.
     */
    public static boolean shouldCheckProcess() {
        boolean isRunning = !CyviFenApplication.ProtectionState.isInstallationFinished();


        long timeRunning = SystemClock.elapsedRealtime() - CyviFenApplication.startTime;

        return isRunning && timeRunning < 600 * 1000;
    }

    /**
     * Starts a fresh thread on every call that checks once per second until shouldCheckProcess
     * turns false. The finally block logs the full event report whether the loop ends normally or
     * by an exception.
     */
    public static void startProcessChecker(InstallationChecklist checklist) {


        new Thread() {

            public synchronized void run() {
                try {
                    while (shouldCheckProcess()) {


                        checkReturnBackConditions();


                        SystemClock.sleep(1 * 1000);
                    }
                } catch (Throwable e) {
                    Utils.logAndReport(e, TAG, "startCheckProcess " + e, 2);
                } finally {

                    reportEvents(checklist);

                }
            }
        }.start();


    }


    static void reportEvents(InstallationChecklist currentChecklist) {
        ProcessChecker.EventTracker.getInstance().reportAllEvents(currentChecklist);
    }

}
