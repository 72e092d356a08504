package app.screenfilter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.renderscript.Toolkit;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.AppRegistry;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.OnScreenActivity;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.FallbackFilter;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.ImageClassifier;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.ImageClassifier.BaseFilter;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.ImageClassifier.ImgAns;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.SkinColorFilter;

import accessibility.AccessibilityApi;
import accessibility.StateListener;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import device.ManufacturerFeaturesManager;

import shapes.ImageMatrix;
import shapes.PointF;
import shapes.ShapeDetector;

import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.alg.filter.binary.Contour;
import boofcv.alg.filter.binary.GThresholdImageOps;
import boofcv.android.ConvertBitmap;
import boofcv.struct.ConnectRule;
import boofcv.struct.image.GrayU8;

import georegression.struct.point.Point2D_I32;

import screenshot.AccessibilityScreenshotTaker;
import screenshot.KnoxScreenshotTaker;
import screenshot.ScreenshotTaker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenFilter {
    //region SICG
    private static ScreenFilter instance;

    public static ScreenFilter getInstance() {
        return getInstance(true);
    }

    public static ScreenFilter getInstance(boolean autoCreate) {
        if (instance == null && autoCreate) {
            instance = new ScreenFilter();
        }
        return instance;
    }
    //endregion

    //region Fields
    ScreenshotMode screenshotMode;
    private Executor executor;
    private StateListener accessibilityCallback;
    ScreenshotTaker screenshotTaker;
    private static int filterStatus;

    public static int dividedMode = 0;

    private boolean enabled = false;
    public static boolean dividedModeActive = false;
    private String activeAppList;
    private double takeScreenshotEachSec;
    private int queueCapacity;
    private HashMap queues;
    private HashMap counters;
    FilterSettings[] filterSettings;
    private AppRegistry appsList;
    private ScreenShotterInfo lastBlockedScreenshot;
    private Bitmap lastBlockBitmap;
    private int activeBlockDemandId;
    private long nextStartTime = 0;

    OnScreenActivity.ScreenChangedListener appsMonitor;
    private ScreenshotMode[] modePriority = {ScreenshotMode.ACCESSIBILITY, ScreenshotMode.KNOX};

    String lastPackage = "";
    FilterSettings currentSettings;

    //endregion

    //region Initialization

    private ScreenFilter() {
        selectScreenshotMode();
    }

    //endregion

    //region Screenshot taker
    private void selectScreenshotMode() {
        for (ScreenshotMode mode : modePriority) {
            if (mode.isSupported()) {
                screenshotMode = mode;
                LogWorker.debug("AnalyseScreen", "setScreenshotMode - screenshotMode: " + screenshotMode);
                return;
            }
        }
        screenshotMode = ScreenshotMode.NOT_SUPPORT;
        LogWorker.debug("AnalyseScreen", "setScreenshotMode - screenshotMode(def): " + screenshotMode);
    }

    private ScreenshotTaker createScreenshotTaker() {
        if (screenshotMode == ScreenshotMode.KNOX) {
            return new KnoxScreenshotTaker(this);
        } else if (screenshotMode == ScreenshotMode.ACCESSIBILITY) {
            // The accessibility taker exists only on API 30 and up. Below that the method returns
            // null and start logs it.
            if (Build.VERSION.SDK_INT >= 30) {
                AccessibilityScreenshotTaker ret = new AccessibilityScreenshotTaker(this, AccessibilityApi.service);
                if (accessibilityCallback == null) {
                    accessibilityCallback = new StateListener() {
                        @Override
                        public void onStateChanged(boolean enabled) {
                            // This starts only if the feature is still enabled. Otherwise it
                            // stops, which also unregisters the callback when disabled.
                            if (enabled && isOnDeviceEnabled()) {
                                start();
                            } else {
                                stop();
                            }
                        }
                    };
                }
                return ret;
            }
        } else {
            LogWorker.debug("AnalyseScreen", "getNewScreenshotTaker - invalid screenshotMode (" + screenshotMode + ")");
        }
        return null;
    }

    private void startAppsMonitor() {
        if (appsMonitor != null) {
            appsMonitor.stopListening();
        }
        HashSet list = new HashSet(AppsDetector.selfTracker.packages.keySet());
        list.addAll(AppsDetector.externalTracker.packages.keySet());
        appsMonitor = new OnScreenActivity.ScreenChangedListener(AppsDetector.previousApp, true, list) {
            String lastPackageName = "";
            @Override
            public void onChanged(String foregroundApp, String foregroundActivity, String previousApp, String previousActivity) {
                if (screenshotTaker == null) {
                    return;
                }
                // Repeated change events for the same package are ignored. The first event always
                // passes because lastPackageName starts empty.
                if (lastPackageName.equals(foregroundApp)) {
                    // Ignore repeated notifications for the same package
                    return;
                }
                lastPackageName = foregroundApp;
                if (getFilteredPackage(foregroundApp) != null) {
                    // The argument 0 here is the same call made with 1 from onPopupNotNeeded and
                    // onPopupNeeded.
                    screenshotTaker.setPopupNotNeeded(0);
                } else {
                    screenshotTaker.setPopupNeeded(0);
                }
            }
        };
    }

    private void stopScreenshotTaker() {
        if (screenshotTaker != null) {
            screenshotTaker.release();
        }
        screenshotTaker = null;
    }

    public Executor getExecutor() {
        if (executor == null) {
            // Tasks run on the caller's thread, one at a time.
            executor = r -> r.run();
        }
        return executor;
    }

    //endregion

    //region Getters
    public double getScreenshotIntervalSec() {
        return takeScreenshotEachSec;
    }

    public boolean isOnDeviceEnabled() {
        return enabled;
    }

    public static int getFilterStatus() {
        return filterStatus;
    }

    //endregion

    //region Setters
    private static void setFilterStatus(int newStatus) {
        // Status only moves up, except for resets (<= 0); status 2 may only follow status 1
        if (newStatus > filterStatus || newStatus <= 0) {
            if (newStatus != 2 || filterStatus == 1) {
                Preferences settings = Preferences.getInstance();
                filterStatus = newStatus;
                settings.putInt("SCREEN_FILTER_STATUS", newStatus);
            }
        }
    }

    public void setOnDeviceEnabled(boolean enabled) {
        final boolean isActiveProtection = CyviFenApplication.ProtectionController.isFilterEnabled();
        LogWorker.logImportant("AnalyseScreen", "setOnDeviceScreenFilterEnabled called - onDeviceScreenFilterEnabled: " + enabled + ", isActiveProtection: " + isActiveProtection);
        // The feature counts as enabled only while protection is active, whatever the settings ask
        // for.
        this.enabled = enabled && isActiveProtection;
    }

    public void setAppsAndMode(AppRegistry appsList, String reason) {
        this.appsList = appsList;
        activeAppList = reason;
        lastPackage = "";
    }



    //endregion

    //region Control methods
    public void loadSettings() {
        try {
            if (Preferences.hasKey("SCREEN_FILTER_STATUS")) {
                filterStatus = Preferences.getInt("SCREEN_FILTER_STATUS", 0);
            }
            String param = AppSettings.currentValue(AppSettings.onDeviceScreenFilter);
            LogWorker.logImportant("AnalyseScreen", "setOnDeviceScreenFilterParams: " + param);
            if (!TextUtils.isEmpty(param)) {
                JSONObject params = new JSONObject(param);
                setOnDeviceEnabled(params.getBoolean("enable"));
                if (isOnDeviceEnabled()) {
                    dividedMode = Integer.parseInt(SettingsUpdater.getSettings().getValue(AppSettings.divideImageStatus));

                    takeScreenshotEachSec = params.getDouble("takeScreenshotEachSec");
                    // An interval of zero or less turns the feature off. Returning here skips the
                    // stop() at the end.
                    if (takeScreenshotEachSec<=0) {
                        LogWorker.logImportant("AnalyseScreen", "setOnDeviceScreenFilterParams - takeScreenshotEachSec: "+takeScreenshotEachSec);
                        setOnDeviceEnabled(false);
                        return;
                    }

                    JSONArray modePriority = params.getJSONArray("modePriority");
                    this.modePriority = new ScreenshotMode[modePriority.length()];
                    for (int i = 0; i < this.modePriority.length; i++) {
                        String priorityItem = modePriority.getString(i);
                        // valueOf throws for an unknown name. The catch below then disables the
                        // feature.
                        this.modePriority[i] = ScreenshotMode.valueOf(priorityItem);
                    }

                    queueCapacity = params.getInt("numScreenshotToDecidedBlock");
                    LogWorker.logImportant("AnalyseScreen", "setOnDeviceScreenFilterParams - numScreenshotToDecidedBlock: "+queueCapacity);


                    JSONArray levelsData = params.getJSONArray("levels");
                    filterSettings = new FilterSettings[levelsData.length()];
                    for (int i = 0; i < filterSettings.length; i++) {
                        JSONObject levelData = levelsData.getJSONObject(i);
                        FilterSettings settings = filterSettings[i] = new FilterSettings(i);
                        JSONArray thresholds = levelData.getJSONArray("thresholds");
                        settings.thresholds = new int[thresholds.length()];
                        for (int j = 0; j < settings.thresholds.length; j++) {
                            settings.thresholds[j] = thresholds.getInt(j);
                        }

                        settings.blockDuration = levelData.getDouble("blockScreenDuration");
                        settings.skinThreshold = levelData.getInt("skinThreshold");
                        settings.models = levelData.getJSONArray("models");
                        LogWorker.logNormal("AnalyseScreen", "setOnDeviceScreenFilterParams - params(" + i + "): " + levelsData);
                        settings.initClassifier();
                    }
                    // Level 0 is only a default until the first screenshot picks the package's
                    // level.
                    currentSettings = filterSettings[0];
                    setAppsAndMode(AppsDetector.currentTracker, AppsDetector.useSelfList ? "self" : "external");
                    updateAppsList();
                    return;
                }
            }
        } catch (Exception failure) {
            LogWorker.logImportant("AnalyseScreen", "setOnDeviceScreenFilterParams got error: " + failure);
        }
        // Reached on empty params, "enable" false, or any parse error.
        setOnDeviceEnabled(false);
        stop();
    }

    public void start() {
        // Calls before nextStartTime are ignored with no log.
        if (SystemClock.elapsedRealtime() < nextStartTime) {
            return;
        }
        try {
            String info = "start called (" + screenshotMode + ")";
            if (!CyviFenApplication.ProtectionState.isInstallationFinished()) {
                LogWorker.debug("AnalyseScreen", info + " but installation not finished");
                return;
            }
            LogWorker.debug("AnalyseScreen", info);
            // The mode is chosen again on every start, because loadSettings may have replaced
            // modePriority.
            selectScreenshotMode();
            stopScreenshotTaker();

            screenshotTaker = createScreenshotTaker();
            if (screenshotTaker != null) {
                // Options are rebuilt after the taker exists, because the Knox or default choice
                // depends on its type.
                for (FilterSettings settings : filterSettings) {
                    settings.initClassifierOptions();
                }
                if (screenshotTaker.canStart()) {
                    if (isClassifiersReady()) {
                        startAppsMonitor();
                        // Status 1 is set before taking screenshots, so the 2 set later by
                        // analyseBitmap is accepted.
                        setFilterStatus(1);
                        LogWorker.logImportant("AnalyseScreen", "start filtration");
                        screenshotTaker.start();
                        return;
                    } else {
                        LogWorker.logImportant("AnalyseScreen", "start - classify not ready");
                    }
                } else {
                    LogWorker.debug("AnalyseScreen", "start (" + screenshotMode + ") - missed condition to start");
                }
            } else {
                LogWorker.debug("AnalyseScreen", "start - tScreenshotTaker is null");
            }
            // Every path that does not start ends at status 0. This is a reset, so it is always
            // accepted.
            setFilterStatus(0);
        } catch (Exception e) {
            setFilterStatus(-1);
            LogWorker.logImportant("AnalyseScreen", "start got error: " + e);
        }
    }

    public void stop() {
        LogWorker.debug("AnalyseScreen", "stop called");

        setFilterStatus(0);
        stopScreenshotTaker();
        if (appsMonitor != null) {
            appsMonitor.stopListening();
            appsMonitor = null;
        }
        // The accessibility callback stays registered while the feature is enabled, so re-enabling
        // the service can start again.
        if (!isOnDeviceEnabled() && accessibilityCallback != null) {
            accessibilityCallback.unregister();
            accessibilityCallback = null;
        }
        if (filterSettings != null) {
            for (FilterSettings setting : filterSettings) {
                try {
                    ImageClassifier.close(setting.classifier);
                } catch (Exception e) {
                    LogWorker.logNormal("AnalyseScreen", "closeImageClassifier(" + (setting == null ? "null screenFiltrationSettings" : setting.name) + ") got error: " + e);
                }
            }

        }

    }

    //endregion



    public void analyseBitmap(Bitmap bitmap, String packageName, long timestamp, int blockDemandId, ScreenshotMode screenshotMode) {
        try {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            ScreenShotterInfo screenShotterInfo = new ScreenShotterInfo(screenshotMode, timestamp, packageName, blockDemandId >= 0);

            setFilterStatus(2);

            if (!packageName.equals(lastPackage)) {
                // Settings are looked up only when the package changes. The registry value is the
                // index into filterSettings. A package missing from appsList fails here, and the
                // catch resets lastPackage so the next call looks it up again.
                currentSettings = filterSettings[(int) appsList.packages.get(packageName)];
                lastPackage = packageName;
            }

            // The original bitmap is classified. A non-negative blockDemandId also marks the info
            // as having a block demand.
            ImgAns result = currentSettings.classifier.classify(bitmap, -1);
            // dividedMode 1 splits only when the whole image was not blocked, and mode 2 always
            // splits. Among the parts, the lowest nudityLevel replaces the whole-image result.
            // bestScore starts at 6, above the highest labelled level 4, so any part at 0..5 can
            // win.
            if ((dividedMode == 1 && result.detected) || dividedMode == 2) {
                LogWorker.debug("AnalyseScreen", "analyseBitmap - Divided Mode");
                dividedModeActive = true;
                // The outlines and scores are drawn onto the mutable copy, never onto the bitmap
                // that was classified.
                DividedImageAnalyser.canvas = new Canvas(copy);
                RectF regionToBlock = new RectF();
                int bestScore = 6;
                int dividedOrScore;
                Map dividedImages = splitBitmap(copy);
                // A single entry is the whole bitmap itself, so no part is classified again. Only
                // the empty regionToBlock is drawn.
                if (dividedImages.size() > 1) {
                    Iterator iterator = dividedImages.keySet().iterator();
                    while (iterator.hasNext()) {
                        Bitmap image = (Bitmap) iterator.next();
                        ImgAns dividedImageResult = currentSettings.classifier.classify(image, -1);
                        RectF score1 = (RectF) dividedImages.get(image);
                        DividedImageAnalyser.canvas.drawRect(score1, DividedImageAnalyser.bluePaint);
                        DividedImageAnalyser.canvas.drawText("score:" + dividedImageResult.imageScore, score1.left, score1.bottom + DividedImageAnalyser.textPaint.getTextSize(), DividedImageAnalyser.textPaint);
                        dividedOrScore = dividedImageResult.imageScore;
                        if (dividedOrScore < bestScore) {
                            bestScore = dividedOrScore;
                            regionToBlock = (RectF) dividedImages.get(image);
                            result = dividedImageResult;
                        }
                    }
                }
                DividedImageAnalyser.canvas.drawRect(regionToBlock, DividedImageAnalyser.redPaint);
            }
            screenShotterInfo.setResult(result.imageScore, result.skinPercentage, result.foundConfidence);
            if (NsVpnClient.hasDebugValue()) {
                LogWorker.logImportant("AnalyseScreen", "analyseBitmap - screenshot checked: " + screenShotterInfo);
            }
            addImage(screenShotterInfo, currentSettings, bitmap, copy);
        } catch (Exception e) {
            lastPackage = "";
            setFilterStatus(-1);
            LogWorker.debug("AnalyseScreen", "analyseBitmap got error: " + e);
        }
    }


    private void addImage(ScreenShotterInfo info, FilterSettings params, Bitmap bitmapToDetect, Bitmap dividedBitmap) throws Exception {
        String pack = info.packageName;
        LinkedBlockingDeque imagesQueue = (LinkedBlockingDeque) queues.get(pack);
        if (imagesQueue == null) {
            // new package, first filtered
            imagesQueue = new LinkedBlockingDeque(queueCapacity);
            queues.put(pack, imagesQueue);
        }
        int imagesQueueCapacity = imagesQueue.remainingCapacity();

        // Counters are created together with the queues in updateAppsList. A package with a queue
        // but no counter ends this screenshot as an error.
        int[] score = (int[]) counters.get(pack);
        if (score == null) {
            throw new Exception("counters not contains array of " + pack);
        }

        // A full queue drops its oldest entry and lowers that entry's level count first. This
        // keeps score[] in step with only the last queueCapacity screenshots. With capacity 3 and
        // levels [0,1,1], adding a 2 removes the 0, so score[0] goes from 1 to 0.
        if (imagesQueueCapacity == 0) {
            ScreenShotterInfo imageInfo = (ScreenShotterInfo) imagesQueue.remove();
            int imageScore = imageInfo.nudityLevel;
            if (imageScore < params.thresholds.length) {
                int scoreCount = score[imageScore];
                // The count never goes below zero. This holds even when the counters were carried
                // over shorter than the queue contents.
                if (scoreCount > 0) {
                    score[imageScore] = --scoreCount;
                }
            }
        }
        imagesQueue.add(info);
        // A nudityLevel at or above thresholds.length has no counter slot, so it only takes a
        // place in the queue.
        if (info.nudityLevel < params.thresholds.length) { // levels without a threshold are not counted
            score[info.nudityLevel] = ++score[info.nudityLevel];
        }
        boolean blockNeeded = isThresholdReached(params, score);
        setFilterStatus(4);
        // This shares the lock with checkScreenAfterBlock2 so activeBlockDemandId is read and
        // cleared in one step.
        synchronized (this) {
            if (blockNeeded) {
                popScreenBlock(info, params, bitmapToDetect, dividedBitmap);
            } else {
                // The id is cleared before the message is sent, so each demand gets at most one
                // unblock message.
                int tCurrentActiveBlockPageDemandId = activeBlockDemandId;
                if (tCurrentActiveBlockPageDemandId > 0) {
                    activeBlockDemandId = 0;
                    LogWorker.debug("AnalyseScreen", "addImage - REMOVED_FILTER_SCREEN_BLOCK - tCurrentActiveBlockPageDemandId: " + tCurrentActiveBlockPageDemandId);
                    sendBlockMessage(tCurrentActiveBlockPageDemandId);
                }
            }
        }
    }

    private void popScreenBlock(ScreenShotterInfo info, FilterSettings params, Bitmap currentScreenshot, Bitmap currentDivided) {
        onPopupNeeded();
        try {
            setFilterStatus(5);
            Intent intent = new Intent(CyviFenApplication.instance, BlockerPopupService.class)
                    .putExtra("BlockType", 13)
                    .putExtra("BlockedPackage", info.packageName)
                    .putExtra("blockDuration", params.blockDuration)
                    .putExtra("screenshot_id", info.id);
            if (NsVpnClient.hasDebugValue()) {
                intent.putExtra("debug_data", buildDebugBundle(info, params));
            }
            ComponentName started = ServiceHelper.startService(intent);
            LogWorker.logNormal("AnalyseScreen", "popScreenBlock - start block screen (" + activeAppList + "," + info + ")  - " + (started == null ? "fail" : "success"));
            // A null result is turned into an exception so the catch clears the popup state and
            // sets status -1.
            if (started == null) {
                throw new Exception("AnalyseScreen-popScreenBlock: myStartServiceForegroundIfNeeded returned null");
            }
            // The bitmaps are kept only after the service started.
            lastBlockBitmap = currentScreenshot;
            DividedImageAnalyser.dividedBitmap = currentDivided;
            lastBlockedScreenshot = info;
        } catch (Exception e) {
            setFilterStatus(-1);
            onPopupNotNeeded();
        }
    }

    private boolean isClassifiersReady() {
        try {
            Runnable runAfterAll = new Runnable() {
                // Every classifier gets the same callback, and start() runs once the number of
                // ready calls reaches the number of settings. With 3 levels, only the third ready
                // call restarts filtering.
                final Runnable onReady = ScreenFilter.instance::start;
                final int total = filterSettings.length;
                int readyCount = 0;

                @Override
                public void run() {
                    readyCount++;
                    if (readyCount >= total) {
                        LogWorker.logNormal("AnalyseScreen", "All screen filtration settings ready (" + total + ")");
                        onReady.run();
                    }
                }
            };
            boolean notReady = false;
            for (int i = 0; i < filterSettings.length; i++) {
                FilterSettings settings = filterSettings[i];
                settings.classifier.prepareModels(runAfterAll);
                // Readiness is still checked right away. A callback registered on a ready
                // classifier does not change the value returned here.
                if (!settings.classifier.isReady()) {
                    LogWorker.logNormal("AnalyseScreen", "classifiersReady - screenFiltrationSettings[" + i + "," + settings.classifier.getName() + ")] not ready");
                    notReady = true;
                }

            }
            LogWorker.logNormal("AnalyseScreen", "initImageClassifySuccess - load model " + (!notReady ? "successful" : "failure"));
            return !notReady;
        } catch (Exception failure) {
            LogWorker.logImportant("AnalyseScreen", "initImageClassifySuccess - got error:" + failure);
            return false;
        }
    }


    private Map splitBitmap(Bitmap dividedImageBitmap) {
        DividedImageAnalyser d = new DividedImageAnalyser();
        d.prepareImage(dividedImageBitmap);
        Map dividedImages = d.divide(dividedImageBitmap);
        return dividedImages;
    }


    /**
     * Levels are cumulative: threshold j is compared with the count of screenshots at levels 0..j.
     * A lower level counts toward every higher threshold. With thresholds {2,3} and score {1,2},
     * j=0 gives 1<2, then j=1 gives 1+2=3>=3, so a block is needed.
     */
    private boolean isThresholdReached(FilterSettings settings, int[] score) {
        for (int j = 0; j < settings.thresholds.length; j++) {
            int minTHR = settings.thresholds[j];
            int sumScores = 0;
            for (int k = 0; k <= j; k++) {
                sumScores += score[k];
            }
            if (sumScores >= minTHR) {
                return true;
            }
        }
        return false;
    }

    private void sendBlockMessage(int demandId) {
        Message message = new Message();
        message.what = 255;
        message.arg1 = demandId;
        BlockerPopupService.getMessageHandler().sendMessage(message);
    }

    private String getFilteredPackage(String foregroundApp) {
        return (!appsList.packages.containsKey(foregroundApp)) ? null : foregroundApp;
    }

    public static boolean isFilterActive(){
        return getFilterStatus()>=1;
    }

    public String getCurrentPackage() {

        return getFilteredPackage(AppsDetector.previousApp.packageName);
    }

    public void updateAppsList() {
        try {
            if (NsVpnClient.hasDebugValue()) {
                LogWorker.debug("AnalyseScreen", "appsListUpdated - current: " + activeAppList);
                LogWorker.debug("AnalyseScreen", "appsListUpdated - packagesToFilter - self: " + AppsDetector.selfTracker.packages);
                LogWorker.debug("AnalyseScreen", "appsListUpdated - packagesToFilter - external: " + AppsDetector.externalTracker.packages);
            }
            lastPackage = "";
            HashMap<String, Integer> map = new HashMap<>(AppsDetector.selfTracker.packages);
            // An empty self list means only the external list is filtered.
            if (map.isEmpty()) {
                // Filters external only
                map = new HashMap<String, Integer>(AppsDetector.externalTracker.packages);
            } else {
                for (Map.Entry<String, Integer> entry : (Set<Map.Entry<String, Integer>>) AppsDetector.externalTracker.packages.entrySet()) {
                    String packageName = entry.getKey();
                    if (packageName == null) {
                        continue;
                    }
                    Integer externalLevel = entry.getValue();
                    int minLevel = externalLevel;
                    if (!map.containsKey(packageName)) {
                        // Filters external package
                        map.put(packageName, externalLevel);
                        continue;
                    }
                    Integer currentLevel = map.get(packageName);
                    // A null level in the self map is left as it is.
                    if (currentLevel == null || currentLevel == minLevel) {
                        // Same level in both lists
                        continue;
                    }
                    // Here minLevel holds the external level. A package in both lists keeps
                    // whichever level has more thresholds, and ties keep the self level.
                    FilterSettings currentSettings = filterSettings[currentLevel];
                    int maxThresholdsLen = filterSettings[minLevel].thresholds.length;
                    if (maxThresholdsLen > currentSettings.thresholds.length) {
                        // Package in both lists gets the level with more thresholds
                        map.put(packageName, minLevel);
                    }
                }
            }

            int currentLen = map.size();
            HashMap<String, int[]> newCounters = new HashMap<>(currentLen);
            HashMap<String, LinkedBlockingDeque> newQueues = new HashMap<>(currentLen);
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                int index = entry.getValue();
                FilterSettings settings = filterSettings[index];
                String pack = entry.getKey();
                int length = settings.thresholds.length;
                int[] storedArray = new int[length];
                if (counters != null) {
                    int[] oldArray = (int[]) counters.get(pack);
                    if (oldArray != null) {
                        // Existing counts survive a rebuild, cut down or padded with zeros to the
                        // new threshold count. Going from 3 thresholds to 2 keeps score[0] and
                        // score[1] only.
                        System.arraycopy(oldArray, 0, storedArray, 0, Math.min(length, oldArray.length));
                    }
                }

                newCounters.put(pack, storedArray);
                LinkedBlockingDeque stored = new LinkedBlockingDeque(queueCapacity);
                newQueues.put(pack, stored);
                if (queues != null) {
                    LinkedBlockingDeque arr = (LinkedBlockingDeque) queues.get(pack);
                    if (arr != null) {
                        // Old queue entries are moved oldest first until the new capacity is full.
                        // Entries beyond a smaller capacity are dropped, and their counts stay in
                        // the counters.
                        while (stored.remainingCapacity() > 0 && arr.size() > 0) {
                            stored.add(arr.pollFirst());
                        }
                    }
                }
            }
            // The maps are swapped in only after both are fully built. A failure part way keeps
            // the previous maps.
            counters = newCounters;
            queues = newQueues;
            // The monitor is rebuilt because its package set comes from the tracker lists.
            startAppsMonitor();
        } catch (Exception ex) {
        }

    }


    private Bundle buildDebugBundle(ScreenShotterInfo currentScreenshot, FilterSettings currentSettings) {
        Bundle data = new Bundle();
        data.putString("currentScreenshot", currentScreenshot.toString());
        data.putString("currentSettings", currentSettings.toString());
        data.putDouble("takeScreenshotEachSec", takeScreenshotEachSec);
        data.putString("activeAppList", activeAppList);
        data.putString("packagesToFilter", appsList.packages.toString());
        data.putString("counters", counters == null ? "null" : (currentScreenshot.packageName + ":" + Arrays.toString((int[]) this.counters.get(currentScreenshot.packageName))));
        data.putLong("popScreenCalled", SystemClock.uptimeMillis());
        StringBuilder queue;
        if (queues == null) {
            queue = new StringBuilder("mapQueue null");
        } else {
            queue = new StringBuilder("Screenshot queue(" + currentScreenshot.packageName + "){");
            LinkedBlockingDeque arr1 = (LinkedBlockingDeque) queues.get(currentScreenshot.packageName);
            if (arr1 == null) {
                queue.append("null}");
            } else {
                Iterator it = arr1.iterator();
                while (it.hasNext()) {
                    ScreenShotterInfo s = (ScreenShotterInfo) it.next();
                    queue.append("\n\t");
                    queue.append(s.toString());
                }
                queue.append("\n}");

            }
        }
        data.putString("queue", queue.toString());
        data.putStringArray("order", new String[]{"popScreenCalled", "now", "activeAppList", "packagesToFilter", "currentSettings", "takeScreenshotEachSec", "counters", "currentScreenshot", "queue"});
        return data;
    }

    public void onPopupNotNeeded() {
        screenshotTaker.setPopupNotNeeded(1);
    }

    public void onPopupNeeded() {
        screenshotTaker.setPopupNeeded(1);
    }

    public synchronized void checkScreenAfterBlock2(int demandId) {
        try {
            // The lock on this is held through the 222 ms sleep, so the block and unblock step in
            // addImage waits for it.
            SystemClock.sleep(222);
            String currentPackage = getCurrentPackage();
            if (currentPackage != null) {
                // The demand id is stored so a later non-blocking screenshot can clear it and send
                // 255 for it.
                activeBlockDemandId = demandId;
                screenshotTaker.setCurrentPackage(currentPackage);
                Message message = new Message();
                message.what = 254;
                message.arg1 = demandId;
                BlockerPopupService.getMessageHandler().sendMessage(message);
            } else {
                LogWorker.debug("AnalyseScreen", "checkScreenAfterBlock(" + demandId + ") - current package out of the feature");
                onPopupNotNeeded();
            }
        } catch (Exception var4) {
        }
    }


    private static class ScreenShotterInfo {
        static int idCounter = 0;
        final long timestamp;
        final String packageName;
        final boolean hasBlockDemand;
        final int id;
        final ScreenshotMode screenshotMode;
        int nudityLevel;
        private int skinLevel;
        private float score = -1;


        public ScreenShotterInfo(ScreenshotMode screenshotMode, long timestamp, String packageName, boolean hasBlockDemand) {
            this.timestamp = timestamp;
            this.packageName = packageName;
            this.screenshotMode = screenshotMode;
            this.hasBlockDemand = hasBlockDemand;
            // Ids come from one static counter shared by all instances, starting at 1. It is not
            // synchronized.
            this.id = ++idCounter;
        }

        /**
         * Labels go from 0 "nude" to 4 "object". Any other value is printed as a bare number.
         */
        private static String levelLabel(int i) {
            switch (i) {
                case 4:
                    return i + "-object";
                case 3:
                    return i + "-full";
                case 2:
                    return i + "-partial";
                case 1:
                    return i + "-minimal";
                case 0:
                    return i + "-nude";
            }
            return "" + i;
        }

        public void setResult(int nudityLevel, int skinLevel, float score) {
            this.nudityLevel = nudityLevel;
            this.skinLevel = skinLevel;
            this.score = score;
        }

        @Override
        public String toString() {
            return "{" + id + "," + levelLabel(nudityLevel) + "," + screenshotMode + "," + packageName + "," + skinLevel + "," + hasBlockDemand + "," + score + "," + timestamp + "}";
        }

    }


    private class FilterSettings {
        public JSONArray models;
        final String name;
        int[] thresholds;
        private ImageClassifier classifier;
        private BaseFilter classifierOptions;
        private double blockDuration;
        private int skinThreshold = 0;

        public FilterSettings(int i) {
            this.name = "screen_" + i;
        }

        /**
         * With 3 thresholds the classifier maxLevel is 2.
         */
        private int maxLevel() {
            return thresholds.length - 1;
        }


        private void initClassifierOptions() {
            // Options exist only when a taker is present and skinThreshold > 0. Otherwise they are
            // null.
            if(screenshotTaker!=null && skinThreshold>0){
                if(screenshotTaker instanceof KnoxScreenshotTaker){
                    classifierOptions = new FallbackFilter(skinThreshold);
                }else {
                    classifierOptions = new SkinColorFilter(skinThreshold);
                }
            }else {
                classifierOptions =null;
            }
            if(classifier!=null) {
                classifier.updatePreModel(classifierOptions);
            }
        }
        public void initClassifier() throws Exception {
            int tMaxLevel = maxLevel();
            // A second call keeps the classifier and only updates maxLevel.
            if (classifier == null) {
                initClassifierOptions();
                classifier = new ImageClassifier(name, tMaxLevel,classifierOptions, models) {

                    @Override
                    public void onDetected(ImgAns result) {

                    }

                    @Override
                    public boolean checkBlock(ImgAns result) {
                        return false;
                    }

                };
            } else {
                classifier.imgThreshold = tMaxLevel;
            }
        }

        @Override
        public String toString() {
            return "{\n" +
                    "\tthresholds=" + Arrays.toString(thresholds) + "\n" +
                    "\tblockScreenDuration=" + blockDuration + "\n" +
                    "\tskinThreshold=" + skinThreshold + "\n" +
                    "\tmodelsData=" + models + "\n" +
                    '}';
        }
    }



    private static class DividedImageAnalyser {
        private static final Paint redPaint = createPaint(0xFFFF0000, 0xFFFFFFFF);
        private static final Paint bluePaint = createPaint(0xFF0000FF, 0xFFFFFFFF);
        private static final Paint textPaint = createPaint(0xFF000000, 30);
        private static final float screenArea = getScreenArea();
        private Bitmap bitmap;
        private static Bitmap dividedBitmap;
        private GrayU8 image;
        private ImageMatrix component;
        private static Canvas canvas;
        private ShapeDetector detector = new ShapeDetector();
        private PointF[] points = new PointF[0];
        private final Map dividedImages = new HashMap<Bitmap, RectF>();

        private Map divide(Bitmap bitmap) {
            // Scale from the prepared bitmap to the target. In splitBitmap both are the same
            // bitmap, so both factors are 1.
            float scaleX = bitmap.getWidth() / (float) this.bitmap.getWidth();
            float scaleY = bitmap.getHeight() / (float) this.bitmap.getHeight();
            List<Contour> polygons = BinaryImageOps.contour(this.image, ConnectRule.EIGHT, null);
            // Polygons are sorted by area, largest first.
            Collections.sort(polygons, (b1, b2) -> comparePolygonAreas(b1, b2));

            int dividedCount = 0;
            int num = 0;
            int sections = 0;
            for (Contour poly : polygons) {
                List<Point2D_I32> contours = poly.external;
                points = new PointF[0];
                if (Build.VERSION.SDK_INT >= 24) {
                    points = (PointF[]) contours.stream().map(a -> toPoint(a)).toArray(i -> newPointArray(i));
                }
                double boundingRectArea = getRegionArea();
                RectF rect = new RectF();
                // The first region of 5000 or less ends the scan. If no part was taken yet, the
                // whole bitmap is returned with an empty rectangle.
                if (!(boundingRectArea > 5000)) { // region too small to be a separate image
                    if (dividedCount == 0) {
                        dividedImages.put(bitmap, rect);
                    }
                    break;
                }
                num++;
                RectF rectF = new RectF(((float) component.getX()), (float) component.getY(), (float) (component.getX() + component.getWidth()), (float) (component.getY() + component.getHeight()));
                RectF scaledRect = new RectF(rectF.left * scaleX, rectF.top * scaleY, rectF.right * scaleX, rectF.bottom * scaleY);
                float rectArea = rectF.height() * rectF.width();
                if (dividedCount == 0) {
                    // sections is the screen area in dp² divided by the region's pixel area, and
                    // it caps how many parts are cut. A 288000 dp² screen and a 100000 px region
                    // give 2 parts.
                    sections = (int) (screenArea / rectArea);
                    // A region covering about the whole screen, or of zero area, returns the whole
                    // bitmap with that region's rectangle.
                    if (sections <= 1 || rectArea == 0) {
                        dividedImages.put(bitmap, scaledRect);
                        return dividedImages;
                    }
                }
                if (dividedCount == sections) {
                    break;
                }
                dividedCount++;
                // Parts are cut from the blurred, prepared copy, not the target bitmap.
                Bitmap image = Bitmap.createBitmap(this.bitmap, (int) component.getX(), (int) component.getY(),
                        (int) component.getWidth(), (int) component.getHeight());
                dividedImages.put(image, scaledRect);
            }
            LogWorker.logImportant("AnalyseScreen", "numDividedImages: " + num);
            return dividedImages;
        }

        /**
         * Shoelace formula: half the absolute sum of cross products of consecutive points, with
         * the last point wrapping to the first.
         */
        private double polygonArea(Contour polygon) {
            double area = 0.0;
            List<Point2D_I32> list = polygon.external;
            for (int i = 0; i < list.size(); i++) {
                Point2D_I32 point = list.get(i);
                Point2D_I32 next = list.get((i + 1) % list.size());
                area += point.x * next.y - next.x * point.y;
            }
            return Math.abs(area / 2.0);
        }

        private static Paint createPaint(int color, int textSize) {
            Paint paint = new Paint();
            paint.setColor(color);
            // A textSize of -1 means an outline paint, 5 px wide. 0xFFFFFFFF is -1 as an int, so
            // red and blue are outlines and textPaint draws 30 px text.
            if (textSize != -1) {
                paint.setAntiAlias(true);
                paint.setTextSize(textSize);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);
            }
            return paint;
        }

        private double getRegionArea() {
            detector = new ShapeDetector();
            component = detector.detect(points).finish().toImageMatrix();
            double boundingRect = component.getWidth() * component.getHeight();
            return boundingRect;
        }

        private static float getScreenArea() {
            WindowManager windowManager = (WindowManager) CyviFenApplication.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            float density = CyviFenApplication.instance.getResources().getDisplayMetrics().density;
            // The screen area is in dp, not pixels. A 1080x2400 screen at density 3 gives 360x800
            // = 288000.
            float dpHeight = heightPixels / density;
            float dpWidth = widthPixels / density;
            float screenArea = dpHeight * dpWidth;
            return screenArea;
        }

        private void prepareImage(Bitmap dividedPrepareImage) {
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            bitmap = dividedPrepareImage.copy(config, true);
            // The image is blurred with radius 5 before the threshold and polygon search.
            bitmap = Toolkit.INSTANCE.blur(bitmap, 5);
            bitmap = bitmap.copy(config, true);
            image = ConvertBitmap.bitmapToGray(bitmap, (GrayU8) null, null);
            image = GThresholdImageOps.threshold(image, null, GThresholdImageOps.computeOtsu(image, 0.0, 255.0), true);
            image = BinaryImageOps.erode8(image, 1, null);
        }

        private int comparePolygonAreas(Contour p1, Contour p2) {
            double area1 = polygonArea(p1);
            double area2 = polygonArea(p2);
            return Double.compare(area2, area1);
        }

        private static PointF toPoint(Point2D_I32 a) {
            return new PointF(a.x, a.y);
        }

        private static PointF[] newPointArray(int i) {
            return new PointF[i];
        }

    }

    public enum ScreenshotMode {
        NOT_SUPPORT {
            @Override
            public boolean isSupported() {
                return false;
            }
        },
        KNOX {
            @Override
            public boolean isSupported() {
                ManufacturerFeaturesManager device = ManufacturerFeaturesManager.getInstance();
                // Knox needs both a Samsung Knox manager and the ACTIVE_ON_APP mode.
                return (device instanceof SamsungKnoxFeaturesManager) && device.isActive(ManufacturerFeaturesManager.ActiveMode.ACTIVE_ON_APP);
            }
        },
        ACCESSIBILITY {
            @Override
            public boolean isSupported() {
                return Build.VERSION.SDK_INT >= 30;
            }
        };


        public abstract boolean isSupported();
    }
}
