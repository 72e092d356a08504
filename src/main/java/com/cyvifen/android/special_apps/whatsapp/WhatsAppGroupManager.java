/*
 * Watches WhatsApp conversation screens through accessibility callbacks and starts a blocking
 * popup for groups that the configured rules reject. startIfEnabled reads a JSON array from
 * settings. Its first element holds the mode and the white and black lists, and each later element
 * describes one app's view ids. startGroupHandling turns those elements into AppConfig entries and
 * compiles the patterns. onAccessibilityEvent keeps the latest source node as rootNode, and
 * onWindowChanged, when a conversation activity opens, reads the group name and status through
 * findFirstNode, then runs checkGroupAllowed and handleGroupEvent. All state is static and shared
 * by every instance, and startIfEnabled must succeed before the callbacks, because appConfigs and
 * the patterns stay null until then.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.content.Intent;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import accessibility.AccessibilityApi;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatsAppGroupManager extends AccessibilityFeature {

    /**
     * Per-app configuration keyed by package name. It is rebuilt on each startGroupHandling call
     * and is null before the first one.
     */
    public static HashMap appConfigs;
    private static final HashSet whiteListNames = new HashSet();
    private static final HashSet blackListNames = new HashSet();
    /**
     * Sent to the group popup. It is false when the group also matches a black-list rule.
     */
    private static boolean canAskToOpenGroup = true;
    private static JSONArray configArray;
    private static JSONObject configJson;
    /**
     * A group name found here makes checkGroupAllowed return true without reading the status.
     * startGroupHandling empties it.
     */
    static HashSet recentGroups = new HashSet();
    /**
     * Built from the dictionary-regex setting. A match on the group status text makes
     * checkGroupAllowed return false.
     */
    private static Pattern statusPattern;
    /**
     * The four regex strings default to empty. Pattern.compile("") finds a match in every string,
     * so a key absent from the config makes that rule match every group.
     */
    private static String whiteListRegex = "";
    private static String whiteStatusRegex = "";
    private static String blackListRegex = "";
    private static String blackStatusRegex = "";
    private static Pattern whiteListNamePattern;
    private static Pattern whiteStatusPattern;
    private static Pattern blackListNamePattern;
    private static Pattern blackStatusPattern;
    /**
     * 0 turns handling off, 1 is white-list mode, and 2 and 3 are black-list modes. Mode 3 shows
     * the channels popup instead of the group popup.
     */
    private static int groupManagementMode;
    /**
     * checkGroupAllowed writes groupName and groupStatusText, and handleGroupEvent and blockGroup
     * read them, so that order of calls must hold.
     */
    private static String groupName;
    private static String groupStatusText;
    /**
     * Package name of the app whose conversation screen last opened, used as the key into
     * appConfigs.
     */
    public static String currentConversation = "";
    /**
     * Any window class name containing this settings value makes onWindowChanged send message 1 to
     * MyXmlService.handler. If it is null, contains throws and the callback's catch ends the call.
     */
    private static String windowClassMarker;
    /**
     * Last non-null event source from a configured app window, used as the search root by
     * findNodeByViewId.
     */
    private static AccessibilityNodeInfo rootNode;

    /**
     * Starts MyXmlService with the popupType of a newly built popup in "instanceId". Mode 3 sends
     * only the BlockChannelsPopup type, and every other mode sends the GroupRequestPopup type with
     * canAskToOpenGroup and groupName. Any failure is swallowed, so no popup appears.
     */
    public static void blockGroup() {
        LogWorker.debug("WhatsAppGroupMan", "blockGroup called");
        try {
            Intent intent = new Intent(CyviFenApplication.instance.getApplicationContext(), MyXmlService.class);
            if (groupManagementMode == 3) {
                intent.putExtra("instanceId", new BlockChannelsPopup(CyviFenApplication.instance.getApplicationContext(), intent).popupType);
                ServiceHelper.startService(intent);
                return;
            }
            intent.putExtra("canAskToOpenGroup", canAskToOpenGroup);
            intent.putExtra("groupName", groupName);
            intent.putExtra("instanceId", new GroupRequestPopup(CyviFenApplication.instance.getApplicationContext(), intent).popupType);
            ServiceHelper.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The AppConfig lookup sits outside the try, so a package with no entry or a null id array
     * throws to the caller, where onWindowChanged catches it. A missing node or missing text
     * inside the try returns false. Otherwise a recent group returns true, and any other group
     * returns true only when statusPattern finds nothing in its status.
     */
    public static boolean checkGroupAllowed() {
        AccessibilityNodeInfo findGroupNameNode = findFirstNode(((AppConfig) appConfigs.get(currentConversation)).getContactNameIds());
        try {
            groupName = findGroupNameNode.getText().toString();
            if (isInSet(recentGroups, groupName)) {
                return true;
            }
            AccessibilityNodeInfo findGroupStatusNode = findFirstNode(((AppConfig) appConfigs.get(currentConversation)).getContactStatusIds());
            // Takes the status from the first status view id that resolves. For ids {"a","b"}
            // where only "b" exists, the text comes from "b".
            groupStatusText = findGroupStatusNode.getText().toString();
            Matcher matcher = statusPattern.matcher(findGroupStatusNode.getText().toString());
            if (matcher != null) {
                return !matcher.find();
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void handleGroupEvent() {
        // Mode 1 blocks every group that is not white-listed; modes 2 and 3 block only black-listed groups
        if (groupManagementMode == 1
                && !isInSet(whiteListNames, groupName)
                && !whiteListNamePattern.matcher(groupName).find()
                && !whiteStatusPattern.matcher(groupStatusText).find()) {
            // A non-white-listed group that also matches any black rule (the name set, the name
            // regex or the status regex) gets false. For a group matching no list, the value is
            // true, so the popup can offer to open it.
            canAskToOpenGroup = (isInSet(blackListNames, groupName)
                    || blackListNamePattern.matcher(groupName).find()
                    || blackStatusPattern.matcher(groupStatusText).find()) ? false : true;
            blockGroup();
        }
        // This check is separate from the mode-1 branch, so in modes 2 and 3 only a black match
        // blocks. A white match does not override it.
        if ((groupManagementMode == 2 || groupManagementMode == 3)
                && (isInSet(blackListNames, groupName)
                || blackListNamePattern.matcher(groupName).find()
                || blackStatusPattern.matcher(groupStatusText).find())) {
            canAskToOpenGroup = false;
            blockGroup();
        }
    }

    /**
     * Adds to the name sets without clearing them, so names from earlier loads remain. Each regex
     * value is URL-decoded before compiling. If a decode or compile fails, the catch skips the
     * remaining steps, and the later patterns keep their earlier values, which are null on the
     * first load.
     */
    private static void loadRegexConfig() {
        LogWorker.debug("WhatsAppGroupMan", "getDataFromJson - json: " + configJson);
        try {
            if (configJson.has("WhatsappGroupManagementWhiteList")) {
                loadNamesFromJson("WhatsappGroupManagementWhiteList", whiteListNames);
            }
            if (configJson.has("WhatsappGroupManagementBlackList")) {
                loadNamesFromJson("WhatsappGroupManagementBlackList", blackListNames);
            }
            if (configJson.has("WhatsappGroupManagementWhiteListRegex")) {
                whiteListRegex = configJson.getString("WhatsappGroupManagementWhiteListRegex");
                whiteListRegex = URLDecoder.decode(whiteListRegex, "UTF-8");
            }
            if (configJson.has("WhatsappGroupManagementWhiteStatusRegex")) {
                whiteStatusRegex = configJson.getString("WhatsappGroupManagementWhiteStatusRegex");
                whiteStatusRegex = URLDecoder.decode(whiteStatusRegex, "UTF-8");
            }
            if (configJson.has("WhatsappGroupManagementBlackListRegex")) {
                blackListRegex = configJson.getString("WhatsappGroupManagementBlackListRegex");
                blackListRegex = URLDecoder.decode(blackListRegex, "UTF-8");
            }
            if (configJson.has("WhatsappGroupManagementBlackStatusRegex")) {
                blackStatusRegex = configJson.getString("WhatsappGroupManagementBlackStatusRegex");
                blackStatusRegex = URLDecoder.decode(blackStatusRegex, "UTF-8");
            }
            whiteListNamePattern = Pattern.compile(whiteListRegex);
            whiteStatusPattern = Pattern.compile(whiteStatusRegex);
            blackListNamePattern = Pattern.compile(blackListRegex);
            blackStatusPattern = Pattern.compile(blackStatusRegex);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onWindowChanged(String packageName, String oldClass, String className, String style) {
        try {
            // Mode 0 means startIfEnabled found the feature off or unreadable.
            if (groupManagementMode == 0) {
                return;
            }
            if (className.contains(windowClassMarker)) {
                Handler handler = MyXmlService.handler;
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
            // Only conversation activities trigger the group check. If a pattern is still null,
            // handleGroupEvent throws, and the catch here absorbs it.
            if (className.startsWith("com.whatsapp.Conversation")) {
                currentConversation = packageName;
                if (checkGroupAllowed()) {
                    handleGroupEvent();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Ignores events unless the last foreground package has an AppConfig. appConfigs must
        // therefore be built before events arrive, or this line throws.
        if (!appConfigs.containsKey(AccessibilityApi.lastPackageName)) {
            return;
        }
        String packageName = ((AppConfig) appConfigs.get(AccessibilityApi.lastPackageName)).getPackageName();
        String className = ((AppConfig) appConfigs.get(AccessibilityApi.lastPackageName)).getClassName();
        // Requires the foreground package to equal the configured package and the foreground class
        // to start with the configured class name.
        if (!AccessibilityApi.lastPackageName.equals(packageName) || !AccessibilityApi.lastClassName.startsWith(className)) {
            return;
        }
        if (!event.getClassName().toString().startsWith(whatsappPackage)) {
            return;
        }
        if (event.getSource() == null) {
            return;
        }
        rootNode = event.getSource();
    }

    /**
     * Element 0 of the settings array is removed and kept as configJson, with the mode parsed from
     * its "WhatsappGroupManagement" string. The remaining elements become AppConfig entries. A
     * parse failure leaves the mode at its previous value, which is 0 on first use.
     */
    @Override
    public boolean startIfEnabled() {
        String json = null;

        try {
            json = SettingsUpdater.getSettings().getString(AppSettings.whatsappGroupManagementApplicationJson);

            configArray = new JSONArray(json);
            configJson = configArray.getJSONObject(0);
            configArray.remove(0);
            groupManagementMode = Integer.parseInt(configJson.getString("WhatsappGroupManagement"));
        } catch (Exception ignored) {
        }

        if ((json == null) || (groupManagementMode == 0)) {
            return false;
        }

        startGroupHandling();
        return true;

    }


    
    /**
     * Later entries overwrite earlier ones that share a package name, and an entry that fails to
     * parse is skipped. The settings reads here are outside any try, so a bad dictionary regex
     * throws to the caller of startIfEnabled.
     */
    public void startGroupHandling() {
        LogWorker.debug("WhatsAppGroupMan", "startDealWithGroup called");
        appConfigs = new HashMap();
        for (int i = 0; i < configArray.length(); i++) {
            try {
                AppConfig c=new AppConfig(configArray.getJSONObject(i));
                appConfigs.put(c.getPackageName(), c);
            } catch (JSONException e) {
            }
        }
        recentGroups = new HashSet();
        statusPattern = Pattern.compile(SettingsUpdater.getSettings().getString(AppSettings.whatsappGroupManagementDictionaryRegex));
        windowClassMarker=SettingsUpdater.getSettings().getString(AppSettings.whatsappGroupManagementClassHomeActivity);
        loadRegexConfig();

    }

    /**
     * URL-decodes each array entry into the set. A failure partway through keeps the entries
     * already added.
     */
    private static void loadNamesFromJson(String keyName, HashSet s) {
        try {
            JSONArray array = configJson.getJSONArray(keyName);
            for (int index = 0; index < array.length(); index++) {
                s.add(URLDecoder.decode(array.getString(index), "UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false for a null or empty set, so an unloaded list never matches.
     */
    private static boolean isInSet(HashSet s, String key) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        return s.contains(key);
    }

    /**
     * Holds one app's package name, class-name prefix and view-id lists, each list taken from a
     * semicolon-separated string. For example, "id1;id2" becomes {"id1","id2"}. Missing keys leave
     * the names empty and the arrays null.
     */
    public static class AppConfig {
        public String packageName = "";
        public String className = "";
        private String[] contactNameIds;
        private String[] contactStatusIds;
        public String[] backIds;

        public String getClassName() {
            return className;
        }

        public String getPackageName() {
            return packageName;
        }

        public String[] getBackIds() {
            return backIds;
        }

        public String[] getContactNameIds() {
            return contactNameIds;
        }

        public String[] getContactStatusIds() {
            return contactStatusIds;
        }


        AppConfig(JSONObject appTypeJson) {
                parseConfig( appTypeJson);

        }

        /**
         * Every key is optional. An exception stops parsing and keeps the fields already set.
         */
        private void parseConfig(JSONObject appTypeJson) {
            LogWorker.debug("WhatsAppGroupMan", "getDataFromJson - appTypeJson: " + appTypeJson);
            try {
                 if(appTypeJson.has("pkgName"))
                     this.packageName=appTypeJson.getString("pkgName");
                 if(appTypeJson.has("clsName"))    
                     this.className=appTypeJson.getString("clsName");
                 if(appTypeJson.has("contactNameId"))
                     contactNameIds = appTypeJson.getString("contactNameId").split(";");
                 if(appTypeJson.has("contactStatusId"))
                     contactStatusIds = appTypeJson.getString("contactStatusId").split(";");
                 if(appTypeJson.has("backId"))
                     this.backIds=appTypeJson.getString("backId").split(";");
                } catch (Exception e) {
            }
            }
        }


    /**
     * Searches a copy of rootNode obtained through AccessibilityNodeInfo.obtain and returns the
     * first node matching the view id. It returns null when there is no match or when anything
     * throws, including when rootNode is unset.
     */
    static AccessibilityNodeInfo findNodeByViewId(String viewId) {
        AccessibilityNodeInfo node;
        try {
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(rootNode);
            if (root == null) {
                return null;
            }
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewId);
            if (nodes == null || nodes.isEmpty()) {
                node = null;
            } else {
                node = (AccessibilityNodeInfo) nodes.get(0);
            }
            return node;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the ids in order and returns the first node found. It returns null when none resolve
     * or the array is empty, and throws on a null array.
     */
    public static AccessibilityNodeInfo findFirstNode(String[] ids) {
        AccessibilityNodeInfo node = null;
        for (String id : ids) {
            node = findNodeByViewId(id);
            if (node != null) {
                break;
            }
        }
        return node;
    }
}
