/*
 * An accessibility feature that decides which part of WhatsApp to cover and passes the chosen
 * BlockType to startBlockService. onWindowChanged maps the foreground activity and the visible
 * view ids to a pending type, then either applies it or dismisses the block. onAccessibilityEvent
 * keeps the latest event source and the latest WhatsApp node, and hasViewId searches those nodes.
 * A background MonitorThread resends the current type every five seconds while a profile screen is
 * visible and nothing is blocking; after a long idle period it waits on lock until
 * applyPendingType notifies it. All of this state lives in static fields shared between the
 * accessibility callbacks and that thread.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import whatsapp.cleanup.AccessibilityNodeCompat;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.special_apps.whatsapp.WhatsAppBlockOverlay.BlockType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhatsAppBlockMonitor extends AccessibilityFeature {

    private static MonitorThread monitorThread;
    /**
     * Last type applied; it starts at NONE. MonitorThread resends it, and onWindowChanged checks
     * it for the join-group case.
     */
    static BlockType currentType = BlockType.NONE;
    private static BlockType pendingType;
    public static long lastCheckTime;
    /**
     * Set true by the service when it shows an overlay and false by dismissBlock; MonitorThread
     * only resends while it is false.
     */
    static boolean blocking;
    /**
     * View id read from settings; it is one of the profile markers, and it also makes
     * getNodeForView search sourceNode instead of activeNode.
     */
    private static String profileViewId;
    public static AccessibilityNodeInfo sourceNode;
    public static AccessibilityNodeInfo activeNode;

    private static final Object lock = new Object();
    /**
     * Both labels are matched against the call type text in isAudioCallWindow.
     */
    private static final List audioLabels = new ArrayList<>(Arrays.asList("Audio", "שמע"));

    /**
     * Stops any earlier thread first, so calling init again does not leave two threads polling.
     */
    private static void restartMonitor() {
        stopMonitorThread();
        monitorThread = new MonitorThread();
        monitorThread.start();
    }

    private void applyPendingType() {
        // The channels feature owns the screen while it is blocking
        if (hasFeature(BlockWhatsappChannelsFeature.class)) {
            if (BlockWhatsappChannelsFeature.isBlocking()) {
                return;
            }
        }
        // Old overlays are removed before the new type is started.
        dismissBlock();
        try {
            // Notifies only when the thread is parked; a null monitorThread throws, and that is
            // swallowed.
            synchronized (lock) {
                if (monitorThread.waiting) {
                    lock.notify();
                }
            }
        } catch (Exception ignored) {
        }
        startBlockService(pendingType);
        currentType = pendingType;
    }

    /**
     * The first window whose root has a type_token node decides the result: true if its text
     * contains either audio label. If no window has such a node, the result is true.
     */
    public static boolean isAudioCallWindow() {
        for (AccessibilityWindowInfo window : MyAccessibilityService.windows) {
            AccessibilityNodeInfo rootNode = window.getRoot();
            if (rootNode == null) {
                continue;
            }
            List<AccessibilityNodeInfo> audioNodes = rootNode.findAccessibilityNodeInfosByViewId("com.whatsapp:id/type_token");
            if (audioNodes != null && !audioNodes.isEmpty()) {
                return audioNodes.get(0).getText().toString().contains((CharSequence) audioLabels.get(0)) || audioNodes.get(0).getText().toString().contains((CharSequence) audioLabels.get(1));
            }
        }
        return true;
    }

    /**
     * Clears the flag, removes overlays directly, and also posts message 1 so the service handler
     * removes them; before the service has started, handler is null and only the direct removal
     * runs.
     */
    public static void dismissBlock() {
        blocking = false;
        BlockWhatsAppProfileService.refreshOverlay();
        Handler handler = BlockWhatsAppProfileService.handler;
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * True if any fixed WhatsApp profile marker or the configured id is found in the tracked
     * nodes.
     */
    private static boolean isProfileScreenVisible() {
        return hasViewId("com.whatsapp:id/contact_selector")
                || hasViewId("com.whatsapp:id/back")
                || hasViewId("com.whatsapp:id/wds_profile_picture")
                || hasViewId("com.whatsapp:id/group_chat_info_layout")
                || hasViewId(profileViewId);
    }

    private static void stopMonitorThread() {
        if (monitorThread == null) {
            return;
        }
        try {
            // Clearing running ends the loop; the interrupt breaks a wait on lock, and the thread
            // then sees running false and exits.
            monitorThread.running = false;
            monitorThread.interrupt();
            monitorThread = null;
        } catch (Exception e) {
            LogWorker.debug("BlockWhatsAppPro", "startThread got error: " + e);
        }
    }

    /**
     * Maps the configured field to android.view.Gravity values: 0 gives 48 (TOP), 1 gives 80
     * (BOTTOM), and any other value gives 0 (no gravity).
     */
    private int mapGravity(int value) {
        if (value == 0) {
            return 48;
        }
        if (value == 1) {
            return 80;
        }
        return 0;
    }

    private static class MonitorThread extends Thread {
        boolean running = true;
        int idleCount = 0;
        boolean waiting = false;

        @Override
        public void run() {
            while (this.running) {
                try {
                    long now = System.currentTimeMillis();
                    // Profile visible with no block showing: it records the time, resends
                    // currentType if isAudioCallWindow agrees, resets the idle count and sleeps 5
                    // s.
                    if (isProfileScreenVisible() && !WhatsAppBlockMonitor.blocking) {
                        lastCheckTime = now;
                        if (isAudioCallWindow()) {
                            pendingType = currentType;
                            startBlockService(pendingType);
                            currentType = pendingType;
                        }
                        this.idleCount = 0;
                        SystemClock.sleep(5000L);
                    } else if (!isProfileScreenVisible() && now - lastCheckTime >= 600000) {
                        this.idleCount++;
                        // Idle for long enough: park until applyPendingType wakes the thread
                        if (this.idleCount >= 3) {
                            try {
                                synchronized (WhatsAppBlockMonitor.lock) {
                                    this.waiting = true;
                                    WhatsAppBlockMonitor.lock.wait();
                                    this.waiting = false;
                                }
                            } catch (Exception e) {
                                LogWorker.debug("mk_d : MyThread", "run got error: " + e);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any error clears the parked flag, and the loop goes on while running is
                    // true.
                    waiting = false;
                }
            }
        }
    }

    private static AccessibilityNodeInfo getNodeForView(String viewId) {
        // Ids containing profileViewId are searched under sourceNode and all others under
        // activeNode; a null profileViewId throws here, and hasViewId reports false.
        AccessibilityNodeInfo node = viewId.contains(profileViewId) ? sourceNode : activeNode;
        if (Build.VERSION.SDK_INT >= 30) {
            return AccessibilityNodeCompat.copyNodeInfo(node);
        }
        return AccessibilityNodeInfo.obtain(node);
    }

    private static boolean isNonEmpty(List list) {
        return list != null && !list.isEmpty();
    }

    /**
     * Any failure, including a null node, counts as not found.
     */
    public static boolean hasViewId(String viewId) {
        try {
            AccessibilityNodeInfo node = getNodeForView(viewId);
            if (node != null) {
                List result = node.findAccessibilityNodeInfosByViewId(viewId);
                if (isNonEmpty(result)) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * profileViewId is loaded before the thread starts, because the thread's profile check reads
     * it.
     */
    public void init() {
        whiteColor = resolveColor(SettingsUpdater.getSettings().getString(AppSettings.blockWhatsappProfileColor));
        profileViewId = SettingsUpdater.getSettings().getString(AppSettings.blockWhatAppProfileJoinGroupId);
        loadConfig();
        restartMonitor();
    }

    @Override
    public void onWindowChanged(String packageName, String text, String activityName, String contentDesc) {
        if (!SettingsUpdater.isFlagSet(AppSettings.blockWhatAppProfileEnable)) {
            return;
        }

        // Reset on every window change, so each call ends either in applyPendingType or in
        // dismissBlock.
        pendingType = BlockType.NONE;

        if (packageName.contains("com.canopy.vpn.filter") || packageName.contains(whatsappPackage)) {

            // A conversation block that now shows the configured join-group view is upgraded to
            // the join-group layout at once.
            if (currentType.equals(BlockType.CONVERSATION_PROFILE)
                    && hasViewId(profileViewId)) {
                pendingType = BlockType.CONVERSATION_PROFILE_JOIN_GROUP;
                applyPendingType();
                return;
            }

            // Button windows dismiss the block unless an audio call window is detected.
            if (activityName.contains("android.widget.Button") && !isAudioCallWindow()) {
                dismissBlock();
                return;
            }
            if (!activityName.startsWith(whatsappPackage)) {
                return;
            }
            switch (activityName) {
                case "com.whatsapp.settings.Settings":
                    dismissBlock();
                    break;
                case "com.whatsapp.contact.picker.ContactPicker":
                case "com.whatsapp.contact.picker.AddGroupParticipantsSelector":
                case "com.whatsapp.group.GroupMembersSelector":
                    pendingType = BlockType.ALL_PROFILES;
                    break;
                // HomeActivity with a back button is treated as an open conversation; otherwise
                // the whole list of profiles is covered.
                case "com.whatsapp.HomeActivity":
                    if (hasViewId("com.whatsapp:id/back")) {
                        pendingType = BlockType.CONVERSATION_PROFILE;
                        break;
                    }
                    pendingType = BlockType.ALL_PROFILES;
                    break;
                case "com.whatsapp.Conversation":
                    pendingType = BlockType.CONVERSATION_PROFILE;
                    break;
                case "com.whatsapp.chatinfo.ContactInfoActivity":
                    pendingType = BlockType.CONTACT_INFO_ACTIVITY;
                    break;
                case "com.whatsapp.group.GroupChatInfoActivity":
                case "com.whatsapp.community.CommunityHomeActivity":
                    pendingType = BlockType.GROUP_CHAT_INFO_ACTIVITY;
                    break;
                default:
                    break;
            }
        } else if (packageName.contains("com.android.systemui") || packageName.contains(
                SettingsUpdater.getSettings().getString(AppSettings.whatsappGroupManagementScreenRotationPkgName))) {
            if (isProfileScreenVisible() && blocking) {
                pendingType = currentType;
            }
        }

        if (!pendingType.equals(BlockType.NONE)) {
            applyPendingType();
        } else {
            dismissBlock();
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getSource() == null) {
            return;
        }

        // sourceNode follows every event, while activeNode is only updated for WhatsApp class
        // names.
        sourceNode = event.getSource();

        if (!event.getClassName().toString().startsWith(whatsappPackage)) {
            return;
        }

        try {
            activeNode = sourceNode;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean startIfEnabled() {
        if (!SettingsUpdater.isFlagSet(AppSettings.blockWhatAppProfileEnable)) {
            return false;
        }
        // The SDK check short-circuits first, so canDrawOverlays is only called on API 26 and up.
        if (Build.VERSION.SDK_INT < 26 || !Settings.canDrawOverlays(CyviFenApplication.instance)) {
            return false;
        }
        if (!MyAccessibilityService.isEnabled()) {
            return false;
        }
        init();
        return true;
    }

    /**
     * The parameters string is split on ';' into 16 fields in a fixed order; for example, a field
     * 15 of "1" gives BOTTOM gravity. Only a NumberFormatException is swallowed, and fields parsed
     * before it keep their new values.
     */
    public void loadConfig() {
        try {
            WhatsAppBlockOverlay.sizeRatios = SettingsUpdater.getSettings().getString(AppSettings.blockWhatAppProfileParameters);
            WhatsAppBlockOverlay.groupLabels = SettingsUpdater.getSettings().getString(AppSettings.whatsappGroupManagementGroupsForCommunity).split(",");
            WhatsAppBlockOverlay.labelList = Arrays.asList(SettingsUpdater.getSettings().getString(AppSettings.blockWhatAppProfilePackages).split(","));
            String[] ratios = WhatsAppBlockOverlay.sizeRatios.split(";");
            WhatsAppBlockOverlay.landscapeHeightRatio = Double.parseDouble(ratios[0]);
            WhatsAppBlockOverlay.landscapeWidthRatio = Double.parseDouble(ratios[1]);
            WhatsAppBlockOverlay.portraitHeightRatio = Double.parseDouble(ratios[2]);
            WhatsAppBlockOverlay.portraitWidthRatio = Double.parseDouble(ratios[3]);
            WhatsAppBlockOverlay.conversationHeightRatio = Double.parseDouble(ratios[4]);
            WhatsAppBlockOverlay.conversationWidthRatio = Double.parseDouble(ratios[5]);
            WhatsAppBlockOverlay.heightRatio = Double.parseDouble(ratios[6]);
            WhatsAppBlockOverlay.widthRatio = Double.parseDouble(ratios[7]);
            WhatsAppBlockOverlay.conversationXOffset = Integer.parseInt(ratios[8]);
            WhatsAppBlockOverlay.xOffset = Integer.parseInt(ratios[9]);
            WhatsAppBlockOverlay.yOffset = Integer.parseInt(ratios[10]);
            WhatsAppBlockOverlay.overlayHeightFactor = Double.parseDouble(ratios[11]);
            WhatsAppBlockOverlay.overlayWidthFactor = Double.parseDouble(ratios[12]);
            WhatsAppBlockOverlay.joinOverlayX = Integer.parseInt(ratios[13]);
            WhatsAppBlockOverlay.joinOverlayY = Integer.parseInt(ratios[14]);
            WhatsAppBlockOverlay.conversationGravity = mapGravity(Integer.parseInt(ratios[15]));
        } catch (NumberFormatException ignored) {
        }
    }

}
