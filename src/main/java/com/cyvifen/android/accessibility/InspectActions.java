/*
 * Rate-limits rule actions: every dispatch that contains one of the configured codes records a
 * timestamp, and once too many fall inside a sliding time window, a block screen opens. All
 * further dispatches are refused until the block ends. The limits come from a ';'-separated
 * setting of max actions, window seconds, block seconds, cooldown seconds and a comma list of
 * counted codes. The singleton holds the settings and history, while the block and suspend
 * deadlines are static uptime values. ActivityNotifier calls isAllowed before running any actions.
 */
package com.cyvifen.android.accessibility;

import android.content.Intent;
import android.os.SystemClock;

import app.settings.AppSettings;

import app.settings.SettingsUpdater;

import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.log2.LogWorker;

import accessibility.AccessibilityApi;

import java.util.ArrayDeque;
import java.util.HashMap;

public class InspectActions {
    public static InspectActions instance;
    private static long suspendedUntil, blockedUntil;

    /**
     * Timestamps are kept newest-first, since check adds at the front and prunes from the back.
     */
    public class ActionHistory extends ArrayDeque {
        long cutoff;

        void updateCutoff() {
            cutoff = Math.max(0, SystemClock.elapsedRealtime() - InspectActions.this.getHistoryWindowMs());
        }

        void check() {
            try {
                updateCutoff();
                // remove all history older than the history window
                int size = size();
                // The loop runs at most the starting size, so peekLast never reaches an empty
                // deque, and it stops at the first entry that is still inside the window.
                for (int i = 0; i < size && (Long) peekLast() < getCutoff(); i++)
                    pollLast();
                addFirst(SystemClock.elapsedRealtime());
                // Reaching the limit triggers the block. For example, with max 5 and a 10 s
                // window, the fifth counted dispatch within 10 s does so.
                if (size() >= getMaxActions())
                    popAccessibilityBlockScreen();
            } catch (Throwable err) {
                LogWorker.debug("InspectActions", "on AccessibilityActions Check: got error " + err);
            }
        }

        long getCutoff() {
            return cutoff;
        }
    }

    private HashMap enabledCodes = new HashMap();
    private ActionHistory actionHistory = new ActionHistory();

    private int historyWindowMs;
    private int maxActions, blockDurationMs, cooldownMs;

    private InspectActions() {
        try {
            loadParams();
        } catch (Throwable err) {
            LogWorker.debug("InspectActions", "on InspectActions InspectActions: got error " + err);
        }
    }

    private int getHistoryWindowMs() {
        return historyWindowMs;
    }

    /**
     * Created lazily and without locking; ActivityNotifier calls it under its own class lock.
     */
    public static InspectActions getInstance() {
        if (instance == null)
            instance = new InspectActions();
        return instance;
    }

    private static boolean isBlocked() {
        return blockedUntil > SystemClock.elapsedRealtime();
    }

    private int getMaxActions() {
        return maxActions;
    }

    private boolean hasEnabledCode(Integer[] codes) {
        for (Integer code : codes)
            if (enabledCodes.containsKey(code))
                return true;
        return false;
    }

    private boolean hasThreshold() {
        return getMaxActions() > 0;
    }

    public static boolean isSuspended() {
        return SystemClock.elapsedRealtime() < suspendedUntil;
    }

    private void popAccessibilityBlockScreen() {
        try {
            int blockDurationMs = getBlockDurationMs();
            // With the default 40 s, dispatches are refused for 38.2 s, and suspendFor reports
            // suspended for 40.2 s.
            blockFor(blockDurationMs - 1800);
            suspendFor(blockDurationMs + 200);
            AccessibilityApi.goBackAndHome(AccessibilityApi.lastPackageName, false);
            // Opens the blocker popup as a permanent block of type 6 that names the last seen
            // package and class.
            AdminActivity.PermanentBlock.setPermanentBlock(true, false, false, false,
                    new Intent(CyviFenApplication.instance, BlockerPopupService.class)
                            .putExtra("BlockType", 6)
                            .putExtra("BlockedPackage",
                                    AccessibilityApi.lastPackageName + ":\n" + AccessibilityApi.lastClassName));
        } catch (Throwable err) {
            LogWorker.debug("InspectActions", "on InspectActions popAccessibilityBlockScreen: got error " + err);
        }
    }

    private void setBlockDurationMs(String value) {
        try {
            // Values are given in seconds and stored in milliseconds, so "40" becomes 40000. Text
            // that does not parse falls back to 40 s.
            blockDurationMs = 1000 * Integer.parseInt(value);
        } catch (Throwable err) {
            blockDurationMs = 40 * 1000;
        }
    }

    private void setCooldownMs(String value) {
        try {
            cooldownMs = 1000 * Integer.parseInt(value);
        } catch (Throwable err) {
            cooldownMs = 120 * 1000;
        }
    }

    private void setHistoryWindowMs(String value) {
        try {
            historyWindowMs = 1000 * Integer.parseInt(value);
        } catch (Throwable err) {
            historyWindowMs = 10 * 1000;
        }
    }

    public static void suspendFor(int dur) {
        // Zero clears the suspension; any other value sets it that many milliseconds from now.
        if (dur == 0) {
            InspectActions.suspendedUntil = 0;
            return;
        }
        InspectActions.suspendedUntil = SystemClock.elapsedRealtime() + dur;
    }

    public static void blockFor(int dur) {
        // A block can only be extended, never shortened, by a later call.
        long until = SystemClock.elapsedRealtime() + dur;
        if (until > InspectActions.blockedUntil)
            InspectActions.blockedUntil = until;
    }

    private void setMaxActions(String value) {
        try {
            maxActions = Integer.parseInt(value);
        } catch (Throwable err) {
            // An unreadable maximum becomes 0, which turns the limiter off.
            maxActions = 0;
        }
    }

    /**
     * It always allows when no threshold is set or an error occurs, and always refuses during a
     * block. Only lists containing a configured code are counted. The block state is checked again
     * after counting, so the dispatch that reaches the limit is itself refused.
     */
    boolean isAllowed(Integer[] actionCodes) {
        try {
            if (!hasThreshold())
                return true;
            if (isBlocked()) {
                return false;
            }
            if (hasEnabledCode(actionCodes))
                actionHistory.check();
            return !isBlocked();
        } catch (Throwable err) {
            LogWorker.debug("InspectActions", "on InspectActions Inspect: got error " + err);
        }
        return true;
    }

    public int getBlockDurationMs() {
        return blockDurationMs;
    }

    public int getCooldownMs() {
        return cooldownMs;
    }

    public void loadParams() {
        try {
            // A missing field throws at its index, and the catch keeps what was set before it. A
            // bad entry in the code list leaves only the codes parsed before it.
            String[] params = SettingsUpdater.getSettings().getValue(AppSettings.accessibilityInspectActionsParams).split(";");
            setMaxActions(params[0]);
            setHistoryWindowMs(params[1]);
            setBlockDurationMs(params[2]);
            setCooldownMs(params[3]);
            String[] codes = params[4].split(",");
            enabledCodes.clear();
            for (String code : codes)
                enabledCodes.put(Integer.parseInt(code), Boolean.TRUE);
        } catch (Throwable err) {
            LogWorker.debug("InspectActions", "on InspectActions parseParams: got error " + err);
        }
    }
}
