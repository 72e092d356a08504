package com.cyvifen.android.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.cyvifen.android.accessibility.FlexibleDetection.DetectorAction;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.special_apps.whatsapp.AccessibilityFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import accessibility.AccessibilityApi;
import accessibility.StateListener;
import app.log2.LogWorker;
import whatsapp.cleanup.WhatsAppCleaner;

/**
 * The app's accessibility service. It tracks the foreground window for AppsDetector and the
 * WhatsApp features, applies the screen rules to the screen text, and performs the global actions
 * (back, home, ...) that the rules and the block features ask for.
 */
public class MyAccessibilityService extends AccessibilityService {

    private static final String TAG = "MyAccessibilityService";

    /**
     * Set from the DisableUserWithoutAccessibility setting: while true, turning the service off puts
     * the device in the permanent block (see updateAdminState).
     */
    public static boolean active;

    /**
     * The interactive windows on screen, refreshed on every window change. A new list is assigned
     * each time, so readers on other threads iterate a stable copy.
     */
    public static volatile List<AccessibilityWindowInfo> windows = Collections.emptyList();

    private static volatile boolean interrupted;
    private static Boolean lastState;
    private static boolean blockedWithoutAccessibility;
    private static Handler actionHandler;

    /** Whether a window class is an activity of its package; filled as classes are seen. */
    private final HashMap<String, Boolean> activityClasses = new HashMap<>();

    /**
     * True while the service is connected. Rules, features and the app watcher only count on
     * accessibility actions when this holds.
     */
    public static boolean isEnabled() {
        return AccessibilityApi.service != null;
    }

    /**
     * True after the system interrupted the service's feedback, until the next event arrives.
     */
    public static boolean isInterrupted() {
        return interrupted;
    }

    /**
     * True while the service reports window changes, so AppsDetector takes the foreground app from
     * it instead of polling usage events.
     */
    public static boolean isTrackingWindows() {
        return isEnabled() && !interrupted;
    }

    /**
     * Posts the global action to the service's main-thread handler, so the actions a rule sends
     * run in the order they were asked for. Returns false when the service is not connected.
     */
    public static boolean performActionWithMessage(int action, boolean byUser, int ruleId) {
        Handler handler = actionHandler;
        if (AccessibilityApi.service == null || handler == null) {
            return false;
        }
        Message msg = Message.obtain(handler, action, byUser ? 1 : 0, ruleId);
        return handler.sendMessage(msg);
    }

    private static boolean handleActionMessage(Message msg) {
        MyAccessibilityService service = AccessibilityApi.service;
        if (service == null) {
            return true;
        }
        try {
            boolean done = service.performGlobalAction(msg.what);
            LogWorker.debug(TAG, "performGlobalAction " + msg.what + " (byUser: " + (msg.arg1 == 1) + ", rule: " + msg.arg2 + "): " + done);
        } catch (Throwable e) {
            LogWorker.debug(TAG, "performGlobalAction " + msg.what + " got error: " + e);
        }
        return true;
    }

    /**
     * Applies the event types and flags the service works with: every event type, view ids, the
     * views not important for accessibility and the interactive windows. With force the info is
     * set even when the service already has these values.
     */
    public static void configureServiceInfo(boolean force) {
        MyAccessibilityService service = AccessibilityApi.service;
        if (service == null) {
            return;
        }
        try {
            AccessibilityServiceInfo info = service.getServiceInfo();
            if (info == null) {
                info = new AccessibilityServiceInfo();
            }
            int eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            int flags = info.flags | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                    | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                    | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            if (!force && info.eventTypes == eventTypes && info.flags == flags) {
                return;
            }
            info.eventTypes = eventTypes;
            info.flags = flags;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.notificationTimeout = 100;
            service.setServiceInfo(info);
        } catch (Throwable e) {
            LogWorker.debug(TAG, "configureServiceInfo got error: " + e);
        }
    }

    /**
     * Tells the StateListeners when the service state changed since the last check (or always,
     * with force), and updates the permanent block that depends on it.
     */
    public static synchronized void checkState(boolean force) {
        boolean enabled = isEnabled();
        if (!force && lastState != null && lastState == enabled) {
            return;
        }
        lastState = enabled;
        LogWorker.debug(TAG, "checkState - enabled: " + enabled);
        updateAdminState();
        try {
            StateListener.dispatchState(enabled);
        } catch (Throwable e) {
            LogWorker.debug(TAG, "checkState - dispatchState got error: " + e);
        }
    }

    /**
     * With the DisableUserWithoutAccessibility policy on (active), a finished installation and the
     * filter on, a disabled service sets the permanent block, which blocks the listed packages
     * until the service is back. Only a block set here is released here.
     */
    public static synchronized void updateAdminState() {
        try {
            boolean block = active && !isEnabled()
                    && CyviFenApplication.ProtectionState.isInstallationFinished()
                    && CyviFenApplication.ProtectionController.isFilterEnabled();
            if (block && !AdminActivity.PermanentBlock.isActive()) {
                blockedWithoutAccessibility = true;
                AdminActivity.PermanentBlock.setPermanentBlock(true, false, false, false, null);
            } else if (!block && blockedWithoutAccessibility) {
                blockedWithoutAccessibility = false;
                if (AdminActivity.PermanentBlock.isActive()) {
                    AdminActivity.PermanentBlock.setPermanentBlock(false, false, false, false, null);
                }
            }
        } catch (Throwable e) {
            LogWorker.debug(TAG, "updateAdminState got error: " + e);
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        interrupted = false;
        actionHandler = new Handler(Looper.getMainLooper(), MyAccessibilityService::handleActionMessage);
        AccessibilityApi.service = this;
        AccessibilityApi.filtering = true;
        configureServiceInfo(true);
        try {
            AppliesScreenRules.loadStrings();
            if (FlexibleDetection.elementMaps == null) {
                FlexibleDetection.loadScreenElements();
            }
            // the features register their StateListener when the dispatcher is created
            AccessibilityFeature.getInstance();
        } catch (Throwable e) {
            LogWorker.debug(TAG, "onServiceConnected got error: " + e);
        }
        LogWorker.logImportant(TAG, "accessibility service connected");
        checkState(false);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        interrupted = false;
        AccessibilityApi.service = this;
        int type = event.getEventType();
        String pack = event.getPackageName() == null ? "" : event.getPackageName().toString();
        String className = event.getClassName() == null ? "" : event.getClassName().toString();

        if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED || type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            updateWindows();
        }

        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && !pack.isEmpty() && !className.isEmpty()
                && !className.startsWith("android.inputmethodservice")) {
            onWindowStateChanged(event, pack, className);
        }

        try {
            AccessibilityFeature.getInstance().onAccessibilityEvent(event);
        } catch (Throwable e) {
            LogWorker.debug(TAG, "features onAccessibilityEvent got error: " + e);
        }

        if ((type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                && !pack.isEmpty()) {
            applyTextRules(event, pack, type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ? className : AccessibilityApi.lastClassName);
        }
    }

    private void updateWindows() {
        try {
            List<AccessibilityWindowInfo> current = getWindows();
            windows = current == null ? Collections.<AccessibilityWindowInfo>emptyList() : new ArrayList<>(current);
        } catch (Throwable e) {
            windows = Collections.emptyList();
        }
    }

    /**
     * A new window on top: remembers it, tells the window listeners (AppsDetector.previousApp,
     * where the features listen), sets the foreground app when the window is an activity, and
     * applies the class rules to it.
     */
    private void onWindowStateChanged(AccessibilityEvent event, String pack, String className) {
        AccessibilityApi.lastPackageName = pack;
        AccessibilityApi.lastClassName = className;
        try {
            AppsDetector.previousApp.setActivity(pack, className, "");
            if (isActivity(pack, className)) {
                AppsDetector.currentApp.setActivity(pack, className, eventText(event));
            }
        } catch (Throwable e) {
            LogWorker.debug(TAG, "onWindowStateChanged got error: " + e);
        }
        try {
            if (isFilterActive()) {
                AppliesScreenRules.applyClassRules(this, pack, className);
            }
        } catch (Throwable e) {
            LogWorker.debug(TAG, "applyClassRules got error: " + e);
        }
        try {
            long now = System.currentTimeMillis();
            if (WhatsAppCleaner.shouldClean(now)) {
                WhatsAppCleaner.setLastCleanTime(now);
                WhatsAppCleaner.startCleanup();
            }
        } catch (Throwable e) {
            LogWorker.debug(TAG, "WhatsAppCleaner got error: " + e);
        }
    }

    private boolean isActivity(String pack, String className) {
        Boolean known = activityClasses.get(pack + "/" + className);
        if (known != null) {
            return known;
        }
        boolean activity;
        try {
            getPackageManager().getActivityInfo(new ComponentName(pack, className), 0);
            activity = true;
        } catch (PackageManager.NameNotFoundException e) {
            // framework widgets and dialogs are no activities; a class of a package this app
            // cannot see is taken as one
            activity = !className.startsWith("android.");
        } catch (Throwable e) {
            activity = false;
        }
        activityClasses.put(pack + "/" + className, activity);
        return activity;
    }

    private static boolean isFilterActive() {
        boolean filter = CyviFenApplication.ProtectionState.isInstallationFinished()
                && CyviFenApplication.ProtectionController.isFilterEnabled();
        AccessibilityApi.filtering = filter;
        return filter;
    }

    /**
     * The text rules: the event's own text is the title, the screen texts are collected only when a
     * rule needs them (first the active window, then every window with the descriptions too).
     */
    private void applyTextRules(AccessibilityEvent event, String pack, String className) {
        try {
            if (!isFilterActive()) {
                return;
            }
            final String title = eventText(event);
            final String[] cache = new String[2];
            AppliesScreenRules.TextSupplier firstText = () -> {
                if (cache[0] == null) {
                    StringBuilder sb = new StringBuilder();
                    collectText(getRootInActiveWindow(), sb, false, 0);
                    cache[0] = sb.toString();
                }
                return cache[0];
            };
            AppliesScreenRules.TextSupplier allText = () -> {
                if (cache[1] == null) {
                    StringBuilder sb = new StringBuilder();
                    for (AccessibilityWindowInfo window : windows) {
                        try {
                            collectText(window.getRoot(), sb, true, 0);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (sb.length() == 0) {
                        collectText(getRootInActiveWindow(), sb, true, 0);
                    }
                    cache[1] = sb.toString();
                }
                return cache[1];
            };
            AppliesScreenRules.applyScreenRules(DetectorAction.ACTION_DETECTOR_INCLUDE_TEXT, this, pack, className, title, firstText, allText);
        } catch (Throwable e) {
            LogWorker.debug(TAG, "applyTextRules got error: " + e);
        }
    }

    private static String eventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        List<CharSequence> texts = event.getText();
        if (texts != null) {
            for (CharSequence text : texts) {
                if (text != null) {
                    sb.append(text).append(' ');
                }
            }
        }
        if (event.getContentDescription() != null) {
            sb.append(event.getContentDescription()).append(' ');
        }
        return sb.toString();
    }

    private static void collectText(AccessibilityNodeInfo node, StringBuilder sb, boolean withDescriptions, int depth) {
        if (node == null || depth > 60) {
            return;
        }
        if (node.getText() != null) {
            sb.append(node.getText()).append(' ');
        }
        if (withDescriptions && node.getContentDescription() != null) {
            sb.append(node.getContentDescription()).append(' ');
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectText(node.getChild(i), sb, withDescriptions, depth + 1);
        }
    }

    @Override
    public void onInterrupt() {
        interrupted = true;
        LogWorker.debug(TAG, "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (AccessibilityApi.service != this) {
            return;
        }
        AccessibilityApi.service = null;
        AccessibilityApi.filtering = false;
        windows = Collections.emptyList();
        LogWorker.logImportant(TAG, "accessibility service disconnected");
        checkState(false);
    }
}
