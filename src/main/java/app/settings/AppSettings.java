/*
 * Declares the application's remote-configurable settings as named entries, each with a string key
 * and a string default, and gives static helpers to read them. Each Entry built with the
 * two-argument, int or listener constructor adds itself to Entry.registry as AppSettings
 * initializes. This gives code elsewhere one list of every known key in declaration order. Current
 * values are read through SettingsUpdater rather than from the Entry objects. One entry carries a
 * change listener that copies its value into NsVpnCenter when notifyListener is called.
 */
package app.settings;

import android.app.AlarmManager;
import android.os.Build;

import app.log2.LogWorker;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.CyviFenRequests;
import com.cyvifen.android.netsvpn.NsVpnCenter;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.utils.Utils;
import device.ManufacturerFeaturesManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The class is abstract and has only static members, so it serves as a namespace and is never
 * instantiated. Its static initializers run in textual order the first time any member is touched.
 * The first access therefore builds every Entry at once and fills the registry in the order the
 * fields appear here. Defaults that call other classes, such as the build-type or device checks,
 * are computed once at that moment and stay fixed, because defaultValue is final.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AppSettings {

    //region declarations

    //region Application info

    public final static Entry
            updateVia = new Entry("UpdateVia", "cyvifen"),
    updateViaOurServerPath = new Entry("UpdateViaOurServerPath", "https://www.vendor.example/ndo/"),
    applicationMinVersion = new Entry("ApplicationMinVersion", "191"),
    applicationWantedVersion = new Entry("ApplicationWantedVersion", "200"),
    applicationMaxVersion = new Entry("ApplicationMaxVersion", "9999");

    //endregion

    //region for upgrade app part of shops:

    public final static Entry
            setOurWallPaper = new Entry("SetOurWallPaper", "0"),
    setTranparentIconOnKeyguard = new Entry("SetTranparentIconOnKeyguard", "0"),
    setTranparentIconOnDeskTop = new Entry("SetTranparentIconOnDeskTop", "0"),
    isWallpaperImageForDownload = new Entry("IsWallpaperImageForDownload", "0"),
    isIconImageForDownload = new Entry("IsIconImageForDownload", "0");

    //endregion

    //region settings of accessibility and lets the user with
    public final static Entry
            disableUserWithAlwaysOnVpn = new Entry("DisableUserWithAlwaysOnVpn", "0"),
    disableUserWithoutAccessibility = new Entry("DisableUserWithoutAccessibility", "1"),
    packageListToBlockWhenUserWithoutAccessibility = new Entry("PackageListToBlockWhenUserWithoutAccessibility", ""),
    deviceAccessibilityForceFeatures = new Entry("DeviceAccessibilityForceFeatures", "1"),
    deviceAccessibilityCatchElements = new Entry("DeviceAccessibilityCatchElements", ""),
    deviceAccessibilityEventTypes = new Entry("DeviceAccessibilityEventTypes", ""),
    deviceAccessibilityFlags = new Entry("DeviceAccessibilityFlags", ""),
    deviceAccessibilityFeedbackType = new Entry("DeviceAccessibilityFeedbakType", ""),
    deviceAccessibilityNotificationTimeout = new Entry("DeviceAccessibilityNotificationTimeout", "");
    //endregion

    //region block page
    public final static Entry
            stopAppAfterClosingBlockPage = new Entry("StopAppAfterClosingBlockPage", "0");
    //endregion

    //region lists for vpn:
    public final static Entry
            listMoreVpnRoutes = new Entry("ListMoreVpnRoutes", ""),
    listMoreVpnRoutesIpv6 = new Entry("ListMoreVpnRoutesIPV6", ""),
    isIpv6Enabled = new Entry("IsIpv6Enabled", "0"),
    listPkgsContentAllowedAnyway = new Entry("ListPkgsContentAllowedAnyway", ""),
    listDnsServers = new Entry("ListDnsServers", "8.8.8.8;8.8.4.4;"),
    listDnsServersRelatedIpv6 = new Entry("ListDnsServersRelatedIPV6", ""),
    routeAddressesIntoVpn = new Entry("routeAddressesIntoVpn", "2000::/3"),
    canLockVpnInterface = new Entry("CanLockVpnInterface", "0"),
    listDomainToEdit = new Entry("ListDomainToEdit", "");
    //endregion

    //region Hosts for Web, Logger and Blocking Server
    public static final Entry
            activateClientProxy = new Entry("ActivateClientProxy", "0"),
    hostNameWeb = new Entry("HostNameWeb", CyviFenRequests.ServerUrlSet.webHost),
    hostNameLogger = new Entry("HostNameLogger", CyviFenRequests.ServerUrlSet.loggerHost),
    hostNameApiMaster = new Entry("HostNameApiMaster", CyviFenRequests.ServerUrlSet.apiMasterHost),
    hostNameApiSlave = new Entry("HostNameApiSlave", CyviFenRequests.ServerUrlSet.apiSlaveHost),
    hostBlockNameWeb = new Entry("HostBlockNameWeb", CyviFenRequests.ServerUrlSet.blockWebHost),
    apiFunctionsUseSlave = new Entry("ApiFunctionsUseSlave", "");
    //endregion

    //region specific settings
    public final static Entry
            blockAllCalls = new Entry("BlockAllCalls", "0"),
    accessPointDisable = new Entry("AccessPointDisable", "0"),
    accessPointCanActivateApState = new Entry("AccessPointCanActivateApState", "0"),
    detectMinus40Site = new Entry("DetectMinus40Site", "http://www.sex.com"),
    detectNormalSite = new Entry("DetectNormalSite", "http://www.google.com"),
    detectMinus40Pattern = new Entry("DetectMinus40Pattern", " ([Ss]ex|[Pp]orn)"),
    specialMode = new Entry("SpecialMode", "0"),
    //region KNOX
    knoxEnableManager = new Entry("KnoxEnableManager", "1"),
    knoxApplyTimeRestrictions = new Entry("KnoxApplyTimeRestrictions", "0"),
    knoxApplyAntiRemovalProtection = new Entry("KnoxApplyAntiRemovalProtection", "0"),
    knoxAllowUsbMtp = new Entry("KnoxAllowUsbMtp", "1"),
    knoxApplyAntiFactoryResetProtection = new Entry("KnoxApplyAntiFactoryResetProtection", "0"),
    knoxRestrictApps = new Entry("KnoxRestrictApps", "0"),
    knoxRestrictTethering = new Entry("KnoxRestrictTethering", "0"),
    knoxApplyAntiRemovalProtectionUsingAppRestrictions = new Entry("KnoxApplyAntiRemovalProtectionUsingAppRestrictions", "0"),
    //endregion

    //region LG Plugin
    lgePluginPackageName = new Entry("LgePluginPackageName", "com.cyvifen.lgeplugin"),
    lgeInstallFromGooglePlay = new Entry("LgeInstallFromGooglePlay", CyviFenApplication.isGooglePlayBuild() ? "1" : "0"),
    lgeApkPathForDownload = new Entry("LgeApkPathForDownload", ""),
    lgePluginWantedVersionNum = new Entry("LgePluginWantedVersionNum", "1"),
    lgeActivatePluginOnlyIfAlreadyInstalled = new Entry("LgeActivatePluginOnlyIfAlreadyInstalled", "0"),
    lgePluginServerPreScreenUrl = new Entry("LgePluginServerPreScreenUrl", InstallationFlow.usePluginPreScreens ? "lg_plugin" : ""),
    //endregion

    //region Samsung Plug-in
    samsungPluginPackageName = new Entry("SamsungPluginPackageName", "com.ssplgn.main"),
    samsungInstallFromGooglePlay = new Entry("SamsungInstallFromGooglePlay", "1"),
    samsungApkPathForDownload = new Entry("SamsungApkPathForDownload", ""),
    samsungPluginServerPreScreenUrl = new Entry("SamsungPluginServerPreScreenUrl", InstallationFlow.usePluginPreScreens ? "sm_plugin" : ""),
    samsungWithAndroid15AndAbove = new Entry("SamsungWithAndroid15AndAbove", "0"),
    //endregion

    //region Xiaomi Plug-in
    xiaomiPluginPackageName = new Entry("XiaomiPluginPackageName", "com.miplgn.main"),
    xiaomiInstallFromGooglePlay = new Entry("XiaomiInstallFromGooglePlay", CyviFenApplication.isGooglePlayBuild() ? "1" : "0"),
    xiaomiApkPathForDownload = new Entry("XiaomiApkPathForDownload", ""),
    isXiaomiWithEnterpriseMode = new Entry("isXiaomiWithEnterpriseMode", "0"),
    xiaomiPromptUserToInstallPlugin = new Entry("xiaomiPromptUserToInstallPlugin", "0"),
    xiaomiPluginServerPreScreenUrl = new Entry("XiaomiPluginServerPreScreenUrl", ""),
    xiaomiIgnoreExtraBatterySaving = new Entry("XiaomiIgnoreExtraBatterySaving", "0"),
    //endregion

    //region connection identity

    scon = new Entry("Scon", "0"),
    apnSettingsProtocols = new Entry("ApnSettingsProtocols", "0"),
    ipv4 = new Entry("Ipv4", ""),
    ipv6 = new Entry("Ipv6", ""),
    deviceId = new Entry("DeviceId", ""),
    filtrationId = new Entry("FiltrationId", "0"),
    shaTime = new Entry("ShaTime", ""),
    connectionString = new Entry("ConnectionString", ""),
    secretKeyFid = new Entry("SecretKeyFid", ""),
    //endregion

    //region Application's State

    deviceOwnerActivate = new Entry("DeviceOwnerActivate", "1"),
    askDeviceOwner = new Entry("AskDeviceOwner", ""),
    enableFactoryResetProtection = new Entry("EnableFactoryResetProtection", "0");
    //endregion

    //region whatsapp filtering settings
    public final static Entry
            accountId = new Entry("AccountId", "");
    // Flag entries here use "0" for off and "1" for on, so every switch in this group starts
    // disabled. The path entries default to the empty string. The minimum-duration entry defaults
    // to "0". Whatever that zero means is left to the code that reads it.
    public final static Entry
            whatsappDetect = new Entry("WhatsappDetect", "0"),
            whatsappVideosKillApp = new Entry("WhatsappVideosKillApp", "0"),
            whatsappImagesKillApp = new Entry("WhatsappImagesKillApp", "0"),
            whatsappVideosPath = new Entry("WhatsappVideosPath", ""),
            whatsappVideosMinDurationToBlock = new Entry("WhatsappVideosMinDurationToBlock", "0"),
            whatsappImagesPath = new Entry("WhatsappImagesPath", ""),
            whatsappAudioPath = new Entry("WhatsappAudioPath", ""),
            whatsappVoiceNotesPath = new Entry("WhatsappVoiceNotesPath", ""),
            whatsappRemoveAllVideos = new Entry("WhatsappRemoveAllVideos", "0"),
            whatsappRemoveAllImages = new Entry("WhatsappRemoveAllImages", "0"),
            whatsappRemoveAllAudio = new Entry("WhatsappRemoveAllAudio", "0");
    //endregion

    //region Verizon
    public static final Entry isVerizon = new Entry("IsVerizon", (ManufacturerFeaturesManager.isVerizonVendorDevice() && Build.MODEL.endsWith("V")) ? "1" : "0"),
            activateStoreServices = new Entry("ActivateStoreServices", "1");
    //endregion

    //region Others
    public static final Entry
            dontProtectAdminScreenUntilUnixTime = new Entry("DontProtectAdminScreenUntilUnixTime", "0");

    // Everything from here to timeZoneFromServer is one declaration, so the region markers inside
    // it group fields only visually. Interval defaults are computed when the class loads. For
    // example, updateSettingsInterval is AlarmManager.INTERVAL_DAY (86,400,000 ms) times 7, giving
    // "604800000". INTERVAL_DAY is a long, so the product cannot overflow int. lastParam is the
    // only entry in the shown code built with register false, so it is kept out of the registry.
    // isRimonHomeOnlyFiltration uses the int constructor and stores "2".
    public static final Entry
            globalAntiRemovalProtection = new Entry("GlobalAntiRemovalProtection", ""),
            expirationTime = new Entry("ExpirationTime", "0"),
            isActiveProtection = new Entry("IsActiveProtection", "0"),
            blockEnableAdmin = new Entry("BlockEnableAdmin", "1"),
            iapBeOffUntil = new Entry("IapBeOffUntil", "0"),
            disableOtherAdmins = new Entry("DisableOtherAdmins", "0"),
            disPP = new Entry("disPP", "0"),
            switchRootTreats = new Entry("SwitchRootTreats", ""),
            forceTreatRoot = new Entry("ForceTreatRoot", "0"),
            rootDetectPermitted = new Entry("RootDetectPermitted", CyviFenApplication.isGooglePlayBuild() ? "0" : "1"),
            removeApplicationPermitted = new Entry("RemoveApplicationPermmited", "1"),
            removeApplicationFromSystemPermitted = new Entry("RemoveApplicationFromSystemPermmited", "1"),
            toSendDetectionRootResultAsRequest = new Entry("ToSendDetectionRootResualtAsRequest", "0"),
            findNotReadableSu = new Entry("FIND_NOT_READABLE_SU", "1"),
            popTransparentScreenWhenVpnOff = new Entry("PopTransparentScreenWhenVpnOff", "0"),
    //region filtration
    isImagesFiltrationDebug = new Entry("isImagesFiltrationDebug", "0"),
            onDeviceScreenFilter = new Entry("onDeviceScreenFilter", ""),
            divideImageStatus = new Entry("divideImageStatus", "1"),
            onDeviceFiltrationSettings = new Entry("onDeviceFiltrationSettings", ""),
            onDeviceVideoFiltrationSettings = new Entry("onDeviceVideoFiltrationSettings", ""),
            onVideoFiltrationThreshold = new Entry("onVideoFiltrationThreshold", "0,2;1,4;2,5;3,7;4,8;5,10"),
            onDeviceFiltrationModelData = new Entry("onDeviceFiltrationModelData", ""),
    //endregion
    whatsappPackagesToListen = new Entry("WhatsappPackagesToListen", ""),

    //region blockWhatAppProfile
    blockWhatAppProfileEnable = new Entry("BlockWhatAppProfileEnable", "0"),
            blockWhatsappProfileColor = new Entry("BlockWhatsappProfileColor", "#008069"),
            blockWhatAppProfileParameters = new Entry("BlockWhatAppProfileParameters", ""),
            blockWhatAppProfilePackages = new Entry("BlockWhatAppProfilePackages", "com.whatsapp"),
            blockWhatAppProfileFindNodeById = new Entry("BlockWhatAppProfileFindNodeById", "com.whatsapp:id/tab"),
            blockWhatAppProfileFindNodeByIdIndex = new Entry("BlockWhatAppProfileFindNodeByIdIndex", "1"),
            blockWhatAppProfileFindNodeByIdName = new Entry("BlockWhatAppProfileFindNodeByIdName", "Status,סטטוס"),
            blockWhatAppProfileJoinGroupId = new Entry("BlockWhatAppProfileJoinGroupId", "com.whatsapp:id/join_group_bottom_sheet_content_scrollview"),
    //endregion
    whatsappGroupManagementApplicationJson = new Entry("WhatsappGroupManagementApplicationJson", ""),
    whatsappGroupManagementDictionaryRegex = new Entry("WhatsappGroupManagementDictionaryRegex", "^(yping|ecording|מקליט|מקליד).*|.*(online|ast seen|מחובר|נראה|עסקי|usiness).*"),
    whatsappGroupManagementScreenRotationPkgName = new Entry("WhatsappGroupManagementScreenRotationPkgName", "com.samsung.android.app.cocktailbarservice"),
    whatsappGroupManagementGroupsForCommunity = new Entry("WhatsappGroupManagementGroupsForCommunity", "group info,לפרטי הקבוצה"),
    whatsappGroupManagementClassHomeActivity = new Entry("WhatsappGroupManagementClassHomeActivity", "com.whatsapp.HomeActivity"),

    goBackWithId = new Entry("GoBackWithId", "1"),
    blockWhatsappChannelsJson = new Entry("BlockWhatsappChannelsJson", ""),
    detectUserPhotosEnable = new Entry("DetectUserPhotosEnable", "0"),
    detectUserPhotosExcludePath = new Entry("DetectUserPhotosExcludePath", ""),
    detectUserMoviesEnable = new Entry("DetectUserMoviesEnable", "0"),
    detectUserMoviesParams = new Entry("DetectUserMoviesParams", "5,60"),
    detectUserMoviesMaxUploadPerSecond = new Entry("DetectUserMoviesMaxUploadPerSecond", "50"),
    detectUserMoviesMaxUploadPer10Seconds = new Entry("DetectUserMoviesMaxUploadPer10Seconds", "200"),
    mediaDetectionMethod = new Entry("MediaDetectionMethod", "0"),
    commandToDebug = new Entry("CommandToDebug", "update_settings"),
    deviceExpirationBehaviour = new Entry("DeviceExpirationBehaviour", "0"),
    toBackupDataByPlugin = new Entry("ToBackupDataByPlugin", "1"),
    updateSetBackupFiles = new Entry("UpdateSetBackupFiles", ""),
    disallowNetworkWhenNSkilled = new Entry("DisallowNetworkWhenNSkilled", "1"),
    paramsForDoingRequest = new Entry("ParamsForDoingRequest", "apps#120#5"),
    stopTestingWhetherCertificateExists = new Entry("StopTestingWhetherCertificateExists", "0"),
    isGooglePlayServicesUpdateRequestPermitted = new Entry("isGooglePlayServicesUpdateRequestPermitted", "1"),
    passwordOfAccountManager = new Entry("PasswordOfAccountManager", ""),
    passwordOfDeviceUser = new Entry("PasswordOfDeviceUser", ""),
    isGoolePlayFromServer = new Entry("IsGoolePlayFromServer", "0"),
    detectDeviceNotificationsWithRules = new Entry("DetectDeviceNotificationsWithRules", "0"),
    procNetMaxTimeToRead = new Entry("PROC_NET_MAX_TIME_TO_READ", "100"),
    procNetDelayBetweenFailure = new Entry("PROC_NET_DELAY_BETWEEN_FAILURE", "60000"),
    testBugMaxTimeToRun = new Entry("TEST_BUG_MAX_TIME_TO_RUN", "30000"),
    testBugMaxTimeToRunWithNoScreen = new Entry("TEST_BUG_MAX_TIME_TO_RUN_WITH_NO_SCREEN", "900000"),
    filtrationImgExpirationDays = new Entry("FiltrationImgExpirationDays", "30"),

    //region install Daughter:
    toInstallCyvifenStoreShortcut = new Entry("ToInstallCyvifenStoreShortcut", "0"),
    installShopDaughterAppPackageName = new Entry("InstallShopDaughterAppPackageName", ""),
    installShopDaughterAppPath = new Entry("InstallShopDaughterAppPath", ""),
    installShopDaughterAppServerPreScreenUrl = new Entry("InstallShopDaughterAppServerPreScreenUrl", ""),
    installImgFiltDaughterAppPackageName = new Entry("InstallImgFiltDaughterAppPackageName", ""),
    installImgFiltDaughterAppServerPreScreenUrl = new Entry("InstallImgFiltDaughterAppServerPreScreenUrl", "image_protect_plugin"),
    installImgFiltDaughterAppPath = new Entry("InstallImgFiltDaughterAppPath", ""),
    packageToProtect = new Entry("PackageToProtect", ""),
    showExplainScreenBeforeReplaceApp = new Entry("ShowExplainScreenBeforeReplaceApp", "1"),
    toKillAppsWhenVpnOff = new Entry("ToKillAppsWhenVPNOff", "0"),
    appsToKillWhenVpnOff = new Entry("AppsToKillWhenVPNOff", ""),
    toKillRecentWhenVpnOff = new Entry("ToKillRecenetWhenVPNOff", "1"),
    imgFiltDaughterAppWantedVersion = new Entry("ImgFiltDaughterAppWantedVersion", "11"),
    shopDaughterAppWantedVersion = new Entry("ShopDaughterAppWantedVersion", "13"),
    toKillAppsWhenUpgradeApp = new Entry("ToKillAppsWhenUpgradeApp", "0"),
    appsToKillWhenUpgradeApp = new Entry("AppsToKillWhenUpgradeApp", ""),
    //endregion

    //region Rimon Home part:
    isRimonHomeOnlyFiltration = new Entry("IsRimonHomeOnlyFiltraion", 2),
    delayToTurnOffFilter = new Entry("DelayToTurnOffFilter", "0"),
    blockInternetOutsideHomeForRimonHomeOnly = new Entry("BlockInternetOutsideHomeForRimonHomeOnly", "0"),
    //endregion

    //region vpn Settings
    preventNewAdminActivation = new Entry("PreventNewAdminActivation", "0"),
    removeActiveAdmins = new Entry("RemoveActiveAdmins", "0"),
    needNewUi = new Entry("NeedNewUI", "0"),
    analyticsCollectionEnable = new Entry("AnalyticsCollectionEnable", "1"),
    needSinglePageNewUi = new Entry("NeedSinglePageNewUI", "1"),
    needLocationPermissionSinglePage = new Entry("NeedLocationPermissionSinglePage", "0"),
    detectAppsFromAnotherUserHandle = new Entry("DetectAppsFromAnotherUserHandle", "0"),
    detectOnlyTheseAppsFromAnotherUserHandle = new Entry("DetectOnlyTheseAppsFromAnotherUserHandle", ""),
    disableMultiWindowByAccessibility = new Entry("DisableMultiWindowByAccessibility", "0"),
    disableTetheringOnLowAndroidsByVpnRoutes = new Entry("DisableTetheringOnLowAndroidsByVpnRoutes", "0"),
    delayUntilDetectSwitchUserMs = new Entry("DelayUntilDetectSwitchUserMS", "5000"),
    detectSwitchUserTimesUntilForceReboot = new Entry("DetectSwitchUserTimesUntilForceReboot", "10"),
    detectSwitchUserPeriodSecondsForCountTrials = new Entry("DetectSwitchUserPeriodSecondsForCountTrials", "600"), // ten minutes
    updateSettingsInterval = new Entry("UpdateSettingsInterval", String.valueOf(AlarmManager.INTERVAL_DAY * 7)),
    updateAppsInterval = new Entry("UpdateAppsInterval", String.valueOf(AlarmManager.INTERVAL_DAY * 7)),
    accessibilityInspectActionsParams = new Entry("AccessibilityInspectActionsParams", "0;10;40;120;1,2,10,13,14,15"),
    screenElementsRules = new Entry("ScreenElementsRules", ""),
    //endregion

    //region timer/event divided entries
    updateLocationInterval = new Entry("UpdateLocationInterval", "-1"),
    //endregion

    backgroundLocationPermissionWithoutExplanation = new Entry("BackgroundLocationPermissionWithoutExplanation", "1"),
    screenTimeGeneral = new Entry("ScreenTimeGeneral", "1"),
    hasErrorOfOperationNotPermitted = new Entry("hasErrorOfOperationNotPermitted", ManufacturerFeaturesManager.hasOperationNotPermittedError() ? "1" : "0"),
    needClientMenu = new Entry("needClientMenu", "1"),
    minutesBetweenReportsToServer = new Entry("minutesBetweenReportsToServer", "60"), // one hour as default
    sendReportToServer = new Entry("sendReportToServer", "0"),
    lastParam = new Entry("LastParam", "", false),
    knoxToBlockRecent = new Entry("KnoxToBlockRecent", "0"),
    disableRecent = new Entry("disableRecent", ""),
    htmlFilesUpdated = new Entry("htmlFilesUpdated", ""),
    timeZoneFromServer = new Entry("timeZoneFromServer", "");
    //endregion

    //region:
    public final static Entry
            temporaryPermitGpForInstallApp = new Entry("temporaryPermitGPForInstallApp", "0"),
            temporaryPermitGpClassForInstallApp = new Entry("temporaryPermitGPClassForInstallApp", ""),
            timeFromWebsitePaused = new Entry("timeFromWebsitePaused", "500"),
            toEnableCyberBullying = new Entry("toEnableCyberBullying", "0"),
            cyberBullyingSendingDelay = new Entry("cyberBullyingSendingDelay", "5"),
            cyberBullyingExcludeApps = new Entry("cyberBullyingExcludeApps", "com.android.systemui"),
            requestsToDebug = new Entry("requestsToDebug", ""),
            requestsToSpecificServer = new Entry("requestsToSpecificServer", ""),
            forceAuthorizedPackages = new Entry("ForceAuthorizedPackages ", ""),
            batteryMonitoringParams = new Entry("batteryMonitoringParams", "0"),
            commandsWithSpecificPort = new Entry("commandsWithSpecificPort", "upload_report,587"),
            checkIpVersionProperties = new Entry("CheckIpVersionProperties", "1;5;25;10000"),
            punishIsAllowed = new Entry("PunishIsAllowed", "0"),
            switchUserForceLockScreen = new Entry("switchUserForceLockScreen", "0"),
            timesRevokeVpnToPowerOffNetwork = new Entry("timesRevokeVpnToPowerOffNetwork", 0);

    // Several defaults here depend on runtime state read at class load. installCaCertConcept
    // becomes "normal" or "accessibility_click" depending on CertInstallation. crashlyticsEnabled
    // goes through toFlag, giving "1" or "0". languageOfApplication maps the device language code
    // "iw" to "he", and maps any other language to "en". insistAccessibilityParam is the only
    // entry in the shown code with a change listener. insistOnActivatingAdminSleepDuration uses
    // the int constructor: 5 * 60000 = 300000, stored as "300000".
    public final static Entry
            installCaCertConcept = new Entry("installCaCertConcept", CertInstallation.normalInstallSupported ? "normal" : "accessibility_click"),
            popNotiWhenInBackground = new Entry("POP_NOTI_WHEN_IN_BACKGROUND", "1"),
            allowBypass = new Entry("allowBypass", "0"),
            packagesDisallowedBeforeInstallation = new Entry("packagesDisallowedBeforeInstallation", ""),
            packagesAllowedBeforeInstallation = new Entry("packagesAllowedBeforeInstallation", ""),
    packageCertScreen = new Entry("packageCertScreen", ""),
            classCertScreenItem = new Entry("classCertScreenItem", ""),
            disableMultiWindowByKnox = new Entry("DisableMultiWindowByKnox", "1"),
            disableOtaUpdates = new Entry("DisableOTAUpdates", "0"),
            supportedIpv6 = new Entry("supportedIPv6", "1"),
            packetInvalidSourceBehavior = new Entry("packetInvalidSourceBehavior", 0),
            screenFilteringEnableReportMistake = new Entry("screenFilteringEnableReportMistake", "0"),
            geofenceAlert = new Entry("geofence_alert", "0;15"),
            geofencePoints = new Entry("geofence_points", ""),

    deviceLaunchersDefinition = new Entry("deviceLaunchersDefinition", ""),
            crashlyticsEnabled = new Entry("crashlyticsEnabled", toFlag(NsVpnClient.isCrashlyticsEnabledByDefault())),
            pkgToAddressBarIdStr = new Entry("pkgToAddressBarIdStr", "com.android.chrome,com.android.chrome:id/url_bar;org.mozilla.firefox,org.mozilla.firefox:id/mozac_browser_toolbar_url_view;com.microsoft.emmx,com.microsoft.emmx:id/url_bar"),
            disPPNoti = new Entry("disPPNoti", "0"),
            aOp = new Entry("a_op", "24,43,47"),
            insistAccessibilityParam = new Entry("insistAccessibilityParam", "0", entry -> applyAccessibilityParam(entry)),
            specialAppsForSomething = new Entry("specialAppsForSomthing", ""),
            saveAppsData = new Entry("saveAppsData", "apps;update_settings"),
            delayBeforeLoopRestartOfVpn = new Entry("delayBeforeLoopRestartOfVpn", "60"),
            timeUntilNextCheckOfVpnConnection = new Entry("timeUntilNextCheckOfVpnConnection", "1800"),
            languageOfApplication = new Entry("languageOfApplication", DeviceInfo.getLanguage().equals("iw") ? "he" : "en"),
            insistOnActivatingAdminSleepDuration = new Entry("InsistOnActivatingAdminSleepDuration", 5 * 60000/*min*/);
    //endregion

    //endregion

    public static class Entry implements Serializable {

        /**
         * Shared list of every registered Entry, filled by the constructors in creation order. The
         * initial capacity of 200 only presizes the list and does not cap it. Accessing Entry
         * alone initializes only this nested class, so the list stays empty until AppSettings
         * itself is initialized. Nothing stops two entries from sharing a name. Being static, the
         * registry is not part of an Entry's serialized form.
         */
        static ArrayList<Entry> registry = new ArrayList<>(200);

        /**
         * Key that identifies the setting. It is final and is set once by the constructor.
         */
        public final String name;
        /**
         * Default kept as a string even when the int constructor was used. For example, 0 is
         * stored as "0".
         */
        public final String defaultValue;

        //region Optional action run by notifyListener
        public interface ChangeListener {
            /**
             * The entry itself is passed in, so the callback can read that entry's value without
             * holding its own reference.
             */
            void onChanged(Entry entry);
        }

        /**
         * Stays null unless the ChangeListener constructor was used, and in that case
         * notifyListener does nothing.
         */
        private ChangeListener listener = null;
        //endregion

        public String getCurrentValue() {
            // Returns null until setCurrentValue has been called, because the constructor leaves
            // the field null. This value is kept apart from the one returned by
            // AppSettings.currentValue, which comes from SettingsUpdater.
            return currentValue;
        }

        /**
         * Only stores the value. It does not call notifyListener, so a caller that wants the
         * listener to react must call notifyListener separately after this.
         */
        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
        }

        /**
         * Mutable, unlike name and defaultValue. Subclasses in the same package can write it
         * directly without going through setCurrentValue.
         */
        protected String currentValue;

        /**
         * Runs the optional change callback once per call. The caller decides when to call it,
         * typically after a new value has been stored.
         */
        public void notifyListener() {
            // With no listener this method is a no-op. For example, most entries in this class
            // have no listener.
            if (listener != null)
                try {
                    // The callback runs on the caller's thread, synchronously, before this method
                    // returns.
                    listener.onChanged(this);
                } catch (Exception e) {
                    // Any Exception from the listener is caught and logged together with the entry
                    // name, so one failing callback cannot stop the caller. For example, a
                    // NumberFormatException from applyAccessibilityParam ends up here. Errors,
                    // which are not Exceptions, are not caught.
                    LogWorker.debug("Entry", name + " - todo got error: " + e);
                }
        }

        /**
         * Meant for logging. An entry that has no stored value prints CurrentVal='null'.
         */
        @Override
        public String toString() {
            // Shows the name, default and stored value, in that order, each in single quotes.
            return "Entry{Name='" + name + "', DefVal='" + defaultValue + "', CurrentVal='" + currentValue + "'}";
        }

        /**
         * Public form that attaches a change listener, and the only constructor that sets one.
         */
        public Entry(String name, String defaultValue, ChangeListener changeListener) {
            // The delegating call has to come first, so the entry is already in the registry
            // before the listener is assigned.
            this(name, defaultValue, true);
            // The listener is set only here. No setter exists, so an entry made without one never
            // gets one.
            listener = changeListener;
        }

        /**
         * Package-private shorthand used by the declarations above. It always registers the entry.
         */
        Entry(String name, String defaultValue) {
            // Passes register true, so every entry built this way lands in the registry.
            this(name, defaultValue, true);
        }

        /**
         * @param register Keep <b>true</b> for regular behavior
         */
        public Entry(String name, String defaultValue, boolean register) {
            // name is used both as the key in toString and in notifyListener's log message.
            this.name = name;
            // defaultValue is stored as given, with no trimming or checking. An empty string is
            // allowed and is used by many entries.
            this.defaultValue = defaultValue;
            // Starts with no stored value, which marks that none has been set yet.
            currentValue = null;
            // Only entries built with register true are added. The flag exists to keep an entry
            // out of the shared list, as lastParam does.
            if (register) registry.add(this);
        }

        /**
         * Turns an int default into its decimal string and then behaves like the two-argument
         * constructor, registration included.
         */
        public Entry(String name, int defaultValue) {
            // String.valueOf renders negative numbers with a leading minus sign. For example, -1
            // becomes "-1".
            this(name, String.valueOf(defaultValue));
        }
    }

    //region Auxiliary public functions

    public static String toFlag(boolean yes) {
        // Produces the flag encoding that the entries use, "1" for true and "0" for false.
        return yes ? "1" : "0";
    }

    // Only the exact string "1" counts as on. Values like "0", "true", " 1" or "" all give false.
    // A null value throws NullPointerException, because equals is called on it.
    public static boolean isFlagOn(String value) {
        // The value is compared as a string, so "01" does not count as on.
        return value.equals("1");
    }

    // Whether the entry's ';'-separated current value contains the given item
    public static boolean listContains(Entry entry, String needle) {
        // Reads the value through currentValue, so SettingsUpdater decides what is searched. The
        // actual matching is left to Utils.containsDelimited, with ";" as the separator. Entries
        // such as listDnsServers and saveAppsData use that separator.
        return Utils.containsDelimited(currentValue(entry), needle, ";");
    }

    // Every lookup goes through the SettingsUpdater singleton. What comes back for an unset entry
    // is decided there, not in Entry.
    public static String currentValue(Entry entry) {
        // Entry's own getCurrentValue is not used here.
        return SettingsUpdater.getInstance().getValue(entry);
    }

    // Listener for insistAccessibilityParam, run through notifyListener.
    private static void applyAccessibilityParam(Entry entry) {
        // Parses the entry's current value as a decimal int and stores it in a static field that
        // NsVpnCenter reads. For example, "0" gives 0 and "2" gives 2. A non-numeric or null value
        // makes parseInt throw NumberFormatException before anything is assigned, so the previous
        // level stays. notifyListener then catches and logs that exception.
        NsVpnCenter.insistAccessibilityLevel = Integer.parseInt(currentValue(entry));
    }

    //endregion
}
