/*
 * Runs a set of WhatsApp accessibility features behind one shared entry point. getInstance builds
 * the fixed list of three feature subclasses once. start reads the WhatsApp package setting, calls
 * startAllFeatures to sync activeFeatures with each feature's startIfEnabled answer, then calls
 * updateWatchedPackages to install a screen-change listener that forwards window changes to every
 * active feature. Accessibility events reach the active features through the instance's
 * onAccessibilityEvent. activeFeatures, whatsappPackage and watchedPackages are static and read by
 * the subclasses.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import app.settings.AppSettings;

import app.settings.SettingsUpdater;

import accessibility.StateListener;

import whatsapp.cleanup.AccessibilityEventCopier;

import app.log2.LogWorker;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.OnScreenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessibilityFeature {

    public static final List activeFeatures = new ArrayList();
    /**
     * Restarts the features when the listener reports a connect; a disconnect leaves
     * activeFeatures as it is.
     */
    protected final StateListener listener = new StateListener() {
        @Override
        public void onStateChanged(boolean connect) {
            if (connect)
                startAllFeatures();
        }
    };
    public static String whatsappPackage;
    public static String whiteColor = "#FFFFFF";
    private static List allFeatures = new ArrayList();
    private static AccessibilityFeature instance;
    private static OnScreenActivity.ScreenChangedListener watcher = null;
    public static Set watchedPackages = new HashSet<>();

    /**
     * Only the keyword "light_dark_mode" is resolved, to black in dark mode and white otherwise;
     * any other string is returned unchanged, and a null color throws.
     */
    public static String resolveColor(String color) {
        if (color.equals("light_dark_mode")) {
            color = (isDarkMode() ? "#000000" : "#FFFFFF");
        }

        return color;
    }

    public static AccessibilityFeature getInstance() {
        if (instance == null) {
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList.
            allFeatures = Arrays.asList(
                    new WhatsAppBlockMonitor(),
                    new WhatsAppGroupManager(),
                    new BlockWhatsappChannelsFeature()
            );

            allFeatures = new ArrayList(allFeatures);

            instance = new AccessibilityFeature();
        }

        return instance;
    }

    public static boolean isDarkMode() {
        // Masking uiMode keeps only the night bits; an undefined night mode falls to the default
        // branch and counts as light.
        int currentNightMode = CyviFenApplication.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            default:
                return false;
        }
    }

    /**
     * Below API 24 this returns false without looking, so on those versions no check for a
     * specific active feature succeeds.
     */
    protected static boolean hasFeature(Class theClass) {
        if (Build.VERSION.SDK_INT >= 24) {
            return activeFeatures.stream().anyMatch(theClass::isInstance);
        }
        return false;
    }

    public static void startBlockService(WhatsAppBlockOverlay.BlockType blockType) {
        LogWorker.debug("WhatsappAccessibilityFeature", "popBlockWhatsAppProfile typeOfBlock: " + blockType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(CyviFenApplication.instance.getApplicationContext(),
                    BlockWhatsAppProfileService.class);
            i.putExtra("typeOfBlock", blockType.name());
            // The time is sent in tenths of a second: 1,234,567 ms becomes 12345.
            i.putExtra("currentTime", System.currentTimeMillis() / 100);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            com.cyvifen.android.MyClassesHelper.ServiceHelper.startService(i);
        }
    }


    /**
     * \p{C} is the Unicode "Other" category (control, format, private-use, surrogate and
     * unassigned code points), so invisible marks such as zero-width characters are dropped before
     * texts are compared.
     */
    public static String stripControlChars(String s) {
        return s.replaceAll("\\p{C}", "");
    }

    public static void startAllFeatures() {
        // startIfEnabled is called exactly once per feature per pass thanks to short-circuiting:
        // an inactive feature is asked in the first test, and an active one only in the else-if.
        // Its answer adds or removes it, so a feature whose setting was turned off drops out.
        for (AccessibilityFeature feature : (List<AccessibilityFeature>) allFeatures) {
            if (!activeFeatures.contains(feature) && feature.startIfEnabled()) {
                activeFeatures.add(feature);
            } else if (activeFeatures.contains(feature) && !feature.startIfEnabled()) {
                activeFeatures.remove(feature);
            }
        }
        LogWorker.debug("WhatsAppAccessibilityFe", "startAllFeaturesIfNeeded - activeFeatures: " + activeFeatures.toString());
    }

    /**
     * Does nothing here; subclasses override it to react to screen changes.
     */
    public void onWindowChanged(String eventPack, String eventClass, String rootPack, String rootClass) {
    }

    public void start() {
        whatsappPackage = SettingsUpdater.getSettings().getValue(AppSettings.blockWhatAppProfilePackages);
        startAllFeatures();
        updateWatchedPackages();
    }

    /**
     * With no active features the old listener is stopped, and watchedPackages keeps its last
     * contents.
     */
    public void updateWatchedPackages() {
        if (activeFeatures.isEmpty()) {
            if (watcher != null)
                watcher.stopListening();
        } else {
            watchedPackages = new HashSet<>();
            String configString = SettingsUpdater.getSettings().getValue(AppSettings.whatsappPackagesToListen);
            // The setting is a semicolon-separated list: "a;b" adds both "a" and "b".
            watchedPackages.addAll(Arrays.asList(configString.split(";")));
            if (hasFeature(WhatsAppGroupManager.class)) {
                watchedPackages.addAll(WhatsAppGroupManager.appConfigs.keySet());
            }
            watchedPackages.add("com.canopy.vpn.filter");
            // The previous listener is stopped so each start leaves exactly one listener.
            if (watcher != null)
                watcher.stopListening();
            watcher = new OnScreenActivity.ScreenChangedListener(AppsDetector.previousApp, false, watchedPackages) {

                @Override
                public void onChanged(String eventPack, String eventClass, String rootPack, String rootClass) {
                    for (AccessibilityFeature feature : (List<AccessibilityFeature>) activeFeatures) {
                        feature.onWindowChanged(eventPack, eventClass, rootPack, rootClass);
                    }
                }

            };
        }
    }

    /**
     * Returns early when nothing is active. On Android R and later, the features receive a copy of
     * the event instead of the original.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (activeFeatures.isEmpty())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            event = AccessibilityEventCopier.copyEvent(event);
        }

        for (AccessibilityFeature feature : (List<AccessibilityFeature>) activeFeatures) {
            feature.onAccessibilityEvent(event);
        }
    }

    /**
     * The base class never enables itself; each subclass supplies the real check.
     */
    public boolean startIfEnabled() {
        return false;
    }
}
