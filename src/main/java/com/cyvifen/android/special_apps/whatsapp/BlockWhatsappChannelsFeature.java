/*
 * Decides when to block WhatsApp's channels and updates screen by tracking the last two non-empty
 * accessibility texts (currentText, previousText) and the selected home tab (activeTag).
 * startIfEnabled parses a JSON setting and loads the tab and event names it compares against.
 * onAccessibilityEvent only records texts. onWindowChanged uses them to start blocking through
 * startBlockService, to keep blocking, or to end it with stopBlocking. Most checks run as
 * configName.contains(text), so an event text matches when it is any substring of the configured
 * name.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import app.settings.AppSettings;

import app.settings.SettingsUpdater;

import accessibility.AccessibilityApi;

import app.log2.LogWorker;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockWhatsappChannelsFeature extends AccessibilityFeature {

    private static boolean blocking = false;
    public static String currentText = "";
    private static String previousText = "";
    private static WhatsAppBlockOverlay.BlockType blockType;
    private static JSONObject config;
    public static Set homeScreenTags = new HashSet<>();
    public static String activeTag = "";
    public static String updatesTagName;
    private static String chatsTagName;
    private static String callsTagName;
    private static String communityTagName;
    private static String closeEventName;
    private static String closeAllEventName = "";
    private static String backEventName;
    private static String searchEventName;
    private static String toolbarEventName;
    private static String optionsEventName;
    private static String whatsappEventName;
    private static String imageButtonClass;
    private static final Set systemUiPackages = new HashSet<>();
    private static String activityName;
    private static final Set nonBlockingClasses = new HashSet<>();
    private static String homeActivityClass;
    static boolean gestureSent = false;
    public static long lastActionTime = 0;
    public static long lastEventTime = 0;

    /**
     * The blocking flag takes the value of showWarning, so blockAllProfiles starts the service
     * while the flag stays false, and later window changes are still judged by shouldBlockChannels
     * rather than handleBlockingEvent.
     */
    private static void blockGroup(boolean showWarning) {
        LogWorker.debug("WhatsAppGroupMan", "blockGroup called");
        setBlocking(showWarning);
        startBlockService(blockType);
    }

    private static void blockAllProfiles() {
        // Blocks when the text names the chats, community or calls tab, or when a back event
        // follows an updates, close or WhatsApp event.
        if (chatsTagName.contains(currentText) ||
                communityTagName.contains(currentText) ||
                callsTagName.contains(currentText) ||
                (backEventName.contains(currentText)
                        && (updatesTagName.contains(previousText) ||
                        closeEventName.contains(previousText) || whatsappEventName.contains(previousText)))) {

            blockType = WhatsAppBlockOverlay.BlockType.ALL_PROFILES;
            blockGroup(false);
        }
    }

    /**
     * Every key is optional, and a missing key leaves the earlier value. A JSONException stops the
     * keys after it, while the keys already read keep their new values.
     */
    private void loadConfig() {
        try {
            if (config.has("WhatsappHomeScreenTags")) {
                loadStringSet("WhatsappHomeScreenTags", homeScreenTags);
            }

            if (config.has("SystemUiPackages")) {
                loadStringSet("SystemUiPackages", systemUiPackages);
            }

            if (config.has("UpdatesTagName")) {
                updatesTagName = config.getString("UpdatesTagName");
            }

            if (config.has("NonBlockingChannelsClasses")) {
                loadStringSet("NonBlockingChannelsClasses", nonBlockingClasses);
            }

            if (config.has("ChatsTagName")) {
                chatsTagName = config.getString("ChatsTagName");
            }

            if (config.has("CallsTagName")) {
                callsTagName = config.getString("CallsTagName");
            }

            if (config.has("CommunityTagName")) {
                communityTagName = config.getString("CommunityTagName");
            }

            if (config.has("CloseEventName")) {
                closeEventName = config.getString("CloseEventName");
            }

            if (config.has("CloseAllEventName")) {
                closeAllEventName = config.getString("CloseAllEventName");
            }

            if (config.has("BackEventName")) {
                backEventName = config.getString("BackEventName");
            }

            if (config.has("SearchEventName")) {
                searchEventName = config.getString("SearchEventName");
            }

            if (config.has("ToolbarEventName")) {
                toolbarEventName = config.getString("ToolbarEventName");
            }

            if (config.has("OptionsEventName")) {
                optionsEventName = config.getString("OptionsEventName");
            }

            if (config.has("WhatsappEventName")) {
                whatsappEventName = config.getString("WhatsappEventName");
            }

            if (config.has("ImageButtonClass")) {
                imageButtonClass = config.getString("ImageButtonClass");
            }

            if (config.has("HomeActivityClass")) {
                homeActivityClass = config.getString("HomeActivityClass");
            }

            if (config.has("HeightChannelsPicture")) {
                WhatsAppBlockOverlay.channelsWidthRatio = config.getDouble("HeightChannelsPicture");
            }
        } catch (JSONException e) {
        }
    }

    public static boolean isBlocking() {
        return blocking;
    }

    /**
     * Each entry is URL-decoded as UTF-8, so "Status%20updates" is added as "Status updates". A
     * failing entry stops the rest of the array, and the entries already added stay.
     */
    private void loadStringSet(String jsonArrayName, Set targetSet) {
        try {
            JSONArray jsonArray = config.getJSONArray(jsonArrayName);
            for (int i = 0; i < jsonArray.length(); i++) {
                String decodedValue = URLDecoder.decode(jsonArray.getString(i), "UTF-8");
                targetSet.add(decodedValue);
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean shouldBlockChannels() {
        // With no tab seen yet, nothing blocks.
        if (activeTag.equals("")) {
            return false;
        }

        // The empty check is needed because any string contains "", so an empty text would
        // otherwise match every name.
        if (!currentText.equals("") && updatesTagName.contains(currentText)) {
            return true;
        }

        if ((updatesTagName.contains(activeTag))) {

            // On the updates tab, a WhatsApp package text from outside HomeActivity does not block
            // unless the current activity name is part of the image-button class.
            if (currentText.startsWith(whatsappPackage)
                    && !currentText.contains("com.whatsapp.HomeActivity")
                    && !imageButtonClass.contains(activityName))

            {
                return false;
            }


            // Otherwise it blocks, unless the activity is in the non-blocking set, on any of: a
            // close event; back right after a toolbar event; a new WhatsApp event not following an
            // options event; or a WhatsApp event in the home activity.
            if (!nonBlockingClasses.contains(activityName) && (closeEventName.contains(currentText)

                    || (backEventName.contains(currentText)
                    && toolbarEventName.contains(previousText))

                    || (whatsappEventName.contains(currentText) && !optionsEventName.contains(previousText) && !previousText.equals(currentText))

                    || (whatsappEventName.contains(currentText) && homeActivityClass.contains(activityName))))

                return true;
        }
        return false;
    }

    /**
     * Each early return keeps the overlay up; only a case that none of them catches reaches
     * stopBlocking.
     */
    private void handleBlockingEvent() {
        if (updatesTagName.contains(activeTag) && searchEventName.contains(currentText)) {
            long currentTime = SystemClock.elapsedRealtime();
            lastEventTime = currentTime;

            // debounce: perform the global action at most once per 500 ms
            if (lastActionTime == 0 || (currentTime - lastActionTime) > 500) {
                lastActionTime = currentTime;
                AccessibilityApi.repeatGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                gestureSent = true;
            }
            return;
        }
        if (updatesTagName.contains(currentText)) {
            return;
        }
        if (updatesTagName.contains(activeTag) && homeActivityClass.contains(activityName) && !backEventName.contains(currentText)) {
            return;
        }
        if (updatesTagName.contains(activeTag) && closeEventName.contains(currentText)) {
            return;
        }

        if (updatesTagName.contains(activeTag) && !activityName.startsWith("com.whatsapp.status") &&
                (updatesTagName.contains(currentText)
                        || optionsEventName.contains(currentText)
                        || searchEventName.contains(currentText)
                        || (whatsappEventName.contains(currentText) && !optionsEventName.contains(previousText)) || toolbarEventName.contains(currentText) || closeEventName.contains(currentText))) {
            return;
        }
        stopBlocking();
    }

    public static void setBlocking(boolean blocking) {
        BlockWhatsappChannelsFeature.blocking = blocking;
    }

    @Override
    public void onWindowChanged(String eventPackage, String eventClass, String rootPackage, String rootClass) {
        // activityName is set from rootPackage only while the root belongs to WhatsApp, so other
        // windows leave the last WhatsApp value.
        if (rootPackage.startsWith(whatsappPackage)) {
            activityName = rootPackage;
        }

        try {

            // Only this app's own package, WhatsApp or a system UI package keeps the state machine
            // running; a window from any other package ends blocking.
            if (eventPackage.contains("com.canopy.vpn.filter") || eventPackage.contains(whatsappPackage) || systemUiPackages.contains(eventPackage)) {
                if (!isBlocking()) {
                    if (shouldBlockChannels()) {
                        blockType = WhatsAppBlockOverlay.BlockType.BLOCK_CHANNELS_PROFILES;
                        blockGroup(true);
                    } else if (hasFeature(WhatsAppBlockMonitor.class)) {
                        blockAllProfiles();
                    }
                } else {
                    handleBlockingEvent();
                }
                return;
            }

            stopBlocking();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Only the first text item counts. Texts that are empty after stripping are ignored, so
        // they never shift currentText into previousText.
        String text = AccessibilityFeature.stripControlChars(event.getText().get(0).toString());
        if (text.equals(""))
            return;

        previousText = currentText;
        currentText = text;
        // closeAllEventName defaults to "", and "" contains no non-empty text, so without that key
        // this never resets the tab to chats.
        if (closeAllEventName.contains(text)) {
            activeTag = chatsTagName;
        }

        if (homeScreenTags.contains(currentText)) {
            // Only an exact match from the configured home tags changes the tab.
            activeTag = currentText;
        }
    }

    @Override
    public boolean startIfEnabled() {
        // Called again on each startAllFeatures pass, so the config is parsed and loaded again
        // each time. A missing enable key or invalid JSON disables the feature.
        String settingsValue = SettingsUpdater.getSettings().getValue(AppSettings.blockWhatsappChannelsJson);
        try {
            config = new JSONObject(settingsValue);
            LogWorker.debug("BlockWhatsappCha", "startFeatureIfNeeded - channelsJson: " + config);
            if (config.getInt("BlockWhatAppProfileChannelsEnable") == 1) {
                initConfig();
                return true;
            } else
                return false;

        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Clears the flag, refreshes the overlay, and sends message 1 only when the service's handler
     * exists.
     */
    public void stopBlocking() {
        setBlocking(false);
        BlockWhatsAppProfileService.refreshOverlay();
        if (BlockWhatsAppProfileService.handler != null)
            BlockWhatsAppProfileService.handler.sendEmptyMessage(1);

    }

    public void initConfig()
    {

        loadConfig();
    }


}
