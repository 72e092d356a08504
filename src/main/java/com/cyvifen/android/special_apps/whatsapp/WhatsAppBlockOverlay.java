/*
 * Builds and removes the plain-colour windows that cover parts of WhatsApp screens. show picks a
 * layout by BlockType: some types first add one to three extra views tracked in the static
 * overlays list, then every type except NONE sizes the main imageView and attaches it if it has no
 * parent. Sizes are fractions of screen dimensions captured at construction. Ratios and offsets
 * are static fields filled by WhatsAppBlockMonitor.loadConfig. The left or right side comes from
 * alignRight, which updateAlignment sets from the active accessibility node. removeAllOverlays
 * detaches every tracked view and the image view.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import whatsapp.cleanup.AccessibilityCompat;
import whatsapp.cleanup.AccessibilityNodeCompat;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.ArrayList;
import java.util.List;

public class WhatsAppBlockOverlay {
    private final Context context;
    private final ImageView imageView;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    /**
     * Shared across instances; entries are reused by index and only ever appended.
     */
    static ArrayList overlays = new ArrayList();
    /**
     * Static, so each new overlay's constructor overwrites it for all instances.
     */
    private static int screenWidth;
    private final int screenHeight;
    /**
     * Chooses the horizontal side in computeLayout; it keeps its last value when updateAlignment
     * cannot decide.
     */
    private static boolean alignRight = true;
    int orientation;
    public static String sizeRatios;
    public static double landscapeHeightRatio;
    public static double landscapeWidthRatio;
    public static double portraitHeightRatio;
    public static double portraitWidthRatio;
    public static double conversationHeightRatio;
    public static double conversationWidthRatio;
    public static int conversationGravity;
    public static int xOffset;
    public static int conversationXOffset;
    public static int yOffset;
    public static double heightRatio;
    public static double widthRatio;
    public static double channelsWidthRatio;
    public static String[] groupLabels;
    public static List labelList;
    public static double overlayHeightFactor;
    public static double overlayWidthFactor;
    public static int joinOverlayX;
    public static int joinOverlayY;

    public WhatsAppBlockOverlay(Context context) {
        this.context = context;
        imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.parseColor(AccessibilityFeature.whiteColor));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = buildLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        // Dimensions are stored in portrait terms: landscape metrics of 2400x1080 give screenWidth
        // 1080 and screenHeight 2400. The orientation is read once here.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        orientation = CyviFenApplication.instance.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = metrics.heightPixels;
            screenHeight = metrics.widthPixels;
        } else {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    private void applyLayout(double heightRatio, double widthRatio, int gravity) {
        applyLayoutParams(heightRatio, widthRatio, gravity, layoutParams);
    }

    private void applyLayoutParams(double heightRatio, double widthRatio, int gravity, WindowManager.LayoutParams params) {
        computeLayout(heightRatio, widthRatio, gravity, params, false);
    }

    /**
     * Sizes are the screen size times the ratio, truncated; for example, 2400 × 0.25 gives a
     * height of 600 px. The gravity gets RIGHT or LEFT from alignRight, and mirror flips that
     * side.
     */
    private void computeLayout(double heightRatio, double widthRatio, int gravity, WindowManager.LayoutParams params, boolean mirror) {
        params.height = (int) (screenHeight * heightRatio);
        params.width = (int) (screenWidth * widthRatio);
        params.gravity = gravity;
        boolean right = alignRight;
        if (mirror ? !right : right) {
            params.gravity = gravity | Gravity.RIGHT;
        } else {
            params.gravity = gravity | Gravity.LEFT;
        }
    }

    private void createParams(OverlayEntry entry) {
        entry.params = buildLayoutParams();
    }

    private WindowManager.LayoutParams buildLayoutParams() {
        WindowManager.LayoutParams params = null;
        // Params are only built on API 26 and up; below that the method returns null. Each starts
        // at MATCH_PARENT until computeLayout sizes it, and FLAG_NOT_FOCUSABLE keeps key focus
        // with the app underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            );
        }
        return params;
    }

    private void showCommunityOverlay(OverlayEntry entry) {
        // Only drawn when a read_only_chat_info node exists; it is placed at the bottom on the
        // side opposite the main overlay.
        if (WhatsAppGroupManager.findNodeByViewId("com.whatsapp:id/read_only_chat_info") == null) {
            return;
        }
        createParams(entry);
        computeLayout(heightRatio * overlayHeightFactor, widthRatio * overlayWidthFactor, Gravity.BOTTOM, entry.params, true);
        addOverlayView(entry);
    }

    /**
     * Returns null for an empty result or an error, which lets findFirstNodes try the next id.
     */
    private static List findNodesById(String viewId) {
        List match = null;
        try {
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(WhatsAppBlockMonitor.activeNode);
            if (root != null) {
                match = root.findAccessibilityNodeInfosByViewId(viewId);
                if (match != null && !match.isEmpty()) {
                    return match;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Decides whether overlays align to the right by matching the content
     * description of a configured node against the configured labels.
     */
    public static void updateAlignment() {
        try {
            AccessibilityNodeInfo rootNode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AccessibilityCompat.doNothing();
                rootNode = AccessibilityNodeCompat.copyNodeInfo(WhatsAppBlockMonitor.activeNode);
            } else {
                rootNode = AccessibilityNodeInfo.obtain(WhatsAppBlockMonitor.activeNode);
            }
            if (rootNode == null) {
                return;
            }
            // The candidate ids come from one ';'-separated setting, and the index below from
            // another; an index out of range throws, and alignRight is left unchanged.
            List list = findFirstNodes(SettingsUpdater.getSettings().getString(AppSettings.blockWhatAppProfileFindNodeById).split(";"));
            if (list == null || list.isEmpty()) {
                return;
            }
            AccessibilityNodeInfo node = (AccessibilityNodeInfo) list.get(Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.blockWhatAppProfileFindNodeByIdIndex)));
            if (node == null) {
                return;
            }
            String desc = AccessibilityFeature.stripControlChars((String) node.getContentDescription());
            // A description found in labelList[1] gives right alignment, one found in labelList[0]
            // gives left, and anything else keeps the previous value.
            alignRight = ((String) labelList.get(1)).contains(desc) ||
                    (!((String) labelList.get(0)).contains(desc) && alignRight);
            // Recycling is skipped on API 33 and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                rootNode.recycle();
            }
        } catch (Throwable ignored) {
        }
    }

    // Returns the nodes of the first view id that matches anything
    private static List findFirstNodes(String[] ids) {
        List list = null;
        for (String id : ids) {
            list = findNodesById(id);
            if (list != null) {
                break;
            }
        }
        return list;
    }

    /**
     * Each call makes a new view with a fixed white background, rather than using the whiteColor
     * setting that the image view uses.
     */
    private void addOverlayView(OverlayEntry entry) {
        entry.view = new View(context);
        entry.view.setBackgroundColor(Color.WHITE);
        windowManager.addView(entry.view, entry.params);
    }

    /**
     * True for the "Announcement group" text and for text matching neither configured label; false
     * when either label matches or when the node is missing.
     */
    private boolean isAnnouncementGroup() {
        try {
            AccessibilityNodeInfo node = WhatsAppGroupManager.findNodeByViewId("com.whatsapp:id/conversation_contact_status");
            if (node.getText().toString().contains("Announcement group")) {
                return true;
            }
            if (node.getText().toString().contains(groupLabels[0]) || node.getText().toString().contains(groupLabels[1])) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends one entry when the list is too short for index; callers ask for indexes in order 0,
     * 1, 2, so each request adds at most the next slot.
     */
    private static OverlayEntry getOverlayEntry(int index) {
        try {
            AppsDetector.whatsAppWarned = true;
            if(overlays.size() <= index)
                overlays.add(new OverlayEntry());
            return (OverlayEntry) overlays.get(index);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Views stay referenced in their entries; removeOverlay skips any that are not attached.
     */
    public void removeAllOverlays() {
        try {
            for(int i=0; i<overlays.size(); i++)
                removeOverlay(((OverlayEntry) overlays.get(i)).view);
        }
        catch (Exception e){ }
        removeOverlay(imageView);
    }

    public void removeOverlay(View view) {
        if (view != null && view.isAttachedToWindow()) {
            try {
                windowManager.removeView(view);
                view.invalidate();
            } catch (Exception e) {
                LogWorker.debug("BlockWhatsAppPro", "close got error: " + e);
            }
        }
    }

    public void show(BlockType type) {
        OverlayEntry entry;
        LogWorker.debug("BlockWhatsAppPro", "open called - typeOfBlock: " + type);
        // Reset on every call because the channels type puts an image on the view.
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(Color.parseColor(AccessibilityFeature.whiteColor));
        int entryIndex = 0;
        switch (type) {
            case NONE:
                return;
            case CONTACT_INFO_ACTIVITY:
            case GROUP_CHAT_INFO_ACTIVITY:
                // Info screens get an extra top overlay sized for the current orientation, then
                // fall through to the ALL_PROFILES layout.
                entry = getOverlayEntry(0);
                if (entry == null) {
                    return;
                }
                createParams(entry);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    applyLayoutParams(landscapeHeightRatio, landscapeWidthRatio, Gravity.TOP, entry.params);
                } else {
                    applyLayoutParams(portraitHeightRatio, portraitWidthRatio, Gravity.TOP, entry.params);
                }
                addOverlayView(entry);
                // falls through to the conversation-style main overlay
            case ALL_PROFILES:
                // Runs before applyLayout, because computeLayout reads alignRight.
                updateAlignment();
                applyLayout(conversationHeightRatio, conversationWidthRatio, conversationGravity);
                layoutParams.x = conversationXOffset;
                break;
            case BLOCK_CHANNELS_PROFILES:
                imageView.setImageResource(R.drawable.block_channels);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Covers the full width at the bottom, with the height set by channelsWidthRatio.
                applyLayoutParams(channelsWidthRatio, 1, Gravity.BOTTOM, layoutParams);
                layoutParams.x = 0;
                layoutParams.y = 0;
                break;
            case CONVERSATION_PROFILE_JOIN_GROUP:
                entry = getOverlayEntry(0);
                if (entry == null) {
                    return;
                }
                createParams(entry);
                // A top-left strip with height portraitHeightRatio / 2.5 (0.5 gives 0.2 of the
                // screen height) at the configured join position.
                applyLayoutParams(portraitHeightRatio / 2.5, screenWidth, Gravity.TOP | Gravity.LEFT, entry.params);
                entry.params.x = joinOverlayX;
                entry.params.y = joinOverlayY;
                addOverlayView(entry);

                // Second overlay: 90% of the portrait size at a fixed position
                entry = getOverlayEntry(1);
                if (entry == null) {
                    return;
                }
                createParams(entry);
                applyLayoutParams(portraitHeightRatio * 0.9, portraitWidthRatio * 0.9, Gravity.TOP | Gravity.LEFT, entry.params);
                entry.params.x = 200;
                entry.params.y = 1200;
                addOverlayView(entry);
                // Moves the conversation overlay to slot 2, so it does not overwrite the two
                // join-group entries.
                entryIndex = 2;
                // falls through to the conversation overlays
            case CONVERSATION_PROFILE:
                entry = getOverlayEntry(entryIndex);
                if (entry == null) {
                    return;
                }
                if (isAnnouncementGroup()) {
                    LogWorker.debug("BlockWhatsAppPro", "open - isCommunity");
                    showCommunityOverlay(entry);
                }
                if (WhatsAppBlockMonitor.hasViewId("com.whatsapp:id/group_chat_info_layout")) {
                    createParams(entry);
                    applyLayoutParams(heightRatio * 1.8, widthRatio * 1.8, Gravity.BOTTOM, entry.params);
                    addOverlayView(entry);
                }
                // The width doubles for an announcement group when WhatsAppGroupManager allows
                // groups.
                double adjustedWidth = WhatsAppGroupManager.checkGroupAllowed() && isAnnouncementGroup() ? widthRatio * 2 : widthRatio;
                applyLayout(heightRatio, adjustedWidth, Gravity.TOP);
                // The offsets are in dp and converted to pixels; for example, 10 dp at density 3
                // gives 30 px.
                layoutParams.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xOffset, CyviFenApplication.instance.getResources().getDisplayMetrics());
                layoutParams.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yOffset, CyviFenApplication.instance.getResources().getDisplayMetrics());
                break;
            default:
                break;
        }
        try {
            // Added only when detached; the service clears all overlays before each show, so the
            // view is re-added with the new params.
            if (imageView.getParent() == null) {
                windowManager.addView(imageView, layoutParams);
            }
        } catch (Exception e) {
            LogWorker.debug("BlockWhatsAppPro", "open got error: " + e);
        }
    }

    /**
     * The constant names travel as the typeOfBlock string extra and are parsed with valueOf, so
     * renaming one changes what start intents must send.
     */
    public enum BlockType {
        NONE,
        CONTACT_INFO_ACTIVITY,
        GROUP_CHAT_INFO_ACTIVITY,
        ALL_PROFILES,
        BLOCK_CHANNELS_PROFILES,
        CONVERSATION_PROFILE_JOIN_GROUP,
        CONVERSATION_PROFILE
    }

    /**
     * One extra overlay slot: its view and the params it was added with.
     */
    private static class OverlayEntry
    {
        private View view;
        private WindowManager.LayoutParams params;
    }

}
