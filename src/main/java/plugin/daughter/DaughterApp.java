/*
 * Manages a second package that the main app installs, updates, guards against removal and sends
 * commands to. setParams stores resource ids, the package name and settings keys, then calls
 * checkAndInstall. That call uses settings, install state and a 60-second throttle to decide
 * between a silent download, a dialog or doing nothing. init then registers the object by package
 * name in the shared DaughterRegistry. A caller may block in waitAndGetResponse until
 * storeResponse saves a reply and interrupts the sleeping thread, while applyRemovalProtection
 * drives permission enforcement, timed re-prompts and a background install loop.
 */
package plugin.daughter;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.screens.BackgroundForDialog;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import device.ManufacturerFeaturesManager;
import cyvifen.install.AppInstallManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class DaughterApp implements AppRecordBase {

    /**
     * The configured wish only; isRemovalProtectionNeeded also requires global protection to be
     * on.
     */
    private boolean removalProtectionNeeded;
    /**
     * The last state applyRemovalProtection reached; while it equals the needed state, that method
     * does nothing.
     */
    private boolean removalProtectionStarted;
    /**
     * When true, isInstallAllowed also requires the filter to be enabled.
     */
    private boolean manualInstallOnly;
    /**
     * The thread currently sleeping in waitAndGetResponse, which storeResponse interrupts to end
     * the wait early. Only the latest waiter is kept.
     */
    private Thread responseThread = null;
    private List permissionsToEnforce = null;
    protected boolean havePermissions = false;
    /**
     * Keeps insistOnInstallation to one retry thread per object at a time.
     */
    private boolean insistingOnInstallation = false;
    /**
     * An empty name counts as unset, so init skips registration and isInstallAllowed returns
     * false.
     */
    protected String packageName = "";
    public AppSettings.Entry installUrlKey;
    public AppSettings.Entry versionKey;
    private int labelResId = -1;
    private int explainTitleResId = -1;
    private int enforceTitleResId = -1;
    private int enforceBodyResId = -1;
    /**
     * Settings key for a page URL; when it holds a value, showInstallDialog opens that page
     * instead of the dialog.
     */
    private AppSettings.Entry urlKey = null;
    /**
     * elapsedRealtime of the last install attempt, read by the 60-second throttle in
     * shouldAutoInstall.
     */
    private long lastAttemptTime = 0;
    /**
     * Per-object flag that stops enforcePermissions from scheduling a second re-prompt before the
     * first has fired.
     */
    private boolean retryScheduled = false;
    /**
     * Static, so the 60-second dialog throttle is shared by every instance.
     */
    private static long lastRequestTime = 0;
    /**
     * The last request id that caused an interrupt; another call with that same id does not
     * interrupt again.
     */
    private static long lastInterruptTime = 0;
    /**
     * Static count of scheduled re-prompts, shared by all instances and capped at five.
     */
    private static int retryCount = 0;
    /**
     * Created during class initialization; its params stay unset until init is called.
     */
    public static final PlayDaughterApp instance = new PlayDaughterApp();

    public DaughterApp(AppSettings.Entry installUrlKey, AppSettings.Entry versionKey) {
        this.installUrlKey = installUrlKey;
        this.versionKey = versionKey;
    }

    public static boolean isRegisteredPackage(String packageName) {
        return DaughterApp.DaughterRegistry.getInstance().containsKey(packageName);
    }

    private boolean hasPackageName() {
        return packageName != null && !packageName.isEmpty();
    }

    /**
     * Works in milliseconds, so 60 becomes 60000 ms and an attempt 59 seconds ago still counts.
     * With lastAttemptTime still 0, this is true only in the first 60 seconds of device uptime.
     */
    private boolean attemptedWithin(int seconds) {
        return SystemClock.elapsedRealtime() - lastAttemptTime <  (seconds * 1000);
    }

    /**
     * Requires a package name, a finished main installation or forceInstall, and either an enabled
     * filter or manualInstallOnly false. For example, with the installation unfinished and
     * forceInstall false, the result is false whatever the rest says.
     */
    private boolean isInstallAllowed(boolean forceInstall) {

        boolean bRet = hasPackageName() &&
                (CyviFenApplication.ProtectionState.isInstallationFinished() || forceInstall) &&
                (CyviFenApplication.ProtectionController.isFilterEnabled() || !manualInstallOnly);

        return bRet;

    }

    /**
     * isPluginOutdated runs before isInstalled. A missing package reads as version -1, so it
     * counts as outdated for any wanted version of 0 or more. A non-numeric or absent version
     * setting throws NumberFormatException, which checkAndInstall catches.
     */
    private boolean shouldAutoInstall() {

        return isInstallAllowed(false) &&
               !attemptedWithin(60) &&
               (isPluginOutdated() || !isInstalled());
    }

    /**
     * Adds the need to hold permissions on top of the configured and global checks.
     */
    private boolean needsRemovalProtection() {
        return isRemovalProtectionNeeded() && havePermissions;
    }

    private static boolean wasRecentlyCalled(int seconds) {
        return (SystemClock.elapsedRealtime() - lastRequestTime < (seconds * 1000));
    }

    private static void markRequestTime() {
        lastRequestTime = SystemClock.elapsedRealtime();
    }

    /**
     * Runs after the result is stored, so the woken thread finds it in the registry. Any exception
     * from the interrupt is logged and swallowed.
     */
    private void interruptResponseWait(long idOfRequest) {

        try {
            if (lastInterruptTime != idOfRequest) {
                lastInterruptTime = idOfRequest;
                responseThread.interrupt();
            }
        } catch (Throwable e) {
            LogWorker.debug("DaughterApp", "On 'interruptGetResponseThread' " + e);
        }

    }

    private void setManualInstallOnly( boolean manualInstallOnly ) {
        this.manualInstallOnly = manualInstallOnly;
    }

    private void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    private void setRemovalProtectionNeeded(boolean removalProtectionNeeded){
        this.removalProtectionNeeded = removalProtectionNeeded;
    }

    /**
     * Starts a download from getInstallSource under the app label. When removal protection is
     * needed, it also starts the background retry loop, delayed by a minute. Errors are logged and
     * swallowed, so callers never see them.
     */
    private static void downloadAndInstall(DaughterApp _daughterApp) {
        try{
            LogWorker.logImportant("DaughterApp", "DownloadAndInstall -  daughterApp: " + _daughterApp);

            AppInstallManager.startDownload(_daughterApp.getInstallSource(),2, true,
                    _daughterApp.getLabel(), _daughterApp.getPackageName(),
                    false,false);

            if (_daughterApp.isRemovalProtectionNeeded()) {
                _daughterApp.insistOnInstallation(false);
            }

        }catch (Throwable e){
            LogWorker.debug("DaughterApp", "DownloadAndInstall - " + _daughterApp + " got error: " + e);
        }
    }

    /**
     * Throttled to once per 60 seconds across all instances. When the urlKey setting holds a URL,
     * the page screen opens instead, and on that path the throttle time is not updated. Otherwise
     * the dialog shows the quoted label in both title and message; OK closes it and downloads only
     * when toInstall is true.
     */
    public static void showInstallDialog( final boolean toInstall, final DaughterApp daughterApp){
        if (wasRecentlyCalled(60 ))
            return;

        String url = SettingsUpdater.getSettings().getValue(daughterApp.urlKey);

        if (!TextUtils.isEmpty(url)){
            WebSite.WebSiteScreen.openPageActivity(url, daughterApp.getPackageName(), daughterApp.getInstallSource(),
                    null, null, daughterApp.getLabel(), !toInstall);
            return;
        }

        markRequestTime();

        final String label = "'" + daughterApp.getLabel() + "'";
        String titleString = String.format(daughterApp.getExplainTitle(), label);

        // With toInstall true the enforce-body resource becomes the message; otherwise the
        // enforce-title resource is used as the message text.
        String message = String.format(toInstall ? daughterApp.getEnforceBody() : daughterApp.getEnforceTitle(), label);

        final String okString = CyviFenApplication.instance.getString(R.string.button_ok);

        new BackgroundForDialog.AlertDialogRequest(
                titleString, message, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public  void onClick(DialogInterface dialog, int which){
                        BackgroundForDialog.finishCurrent();

                        if (toInstall) {
                            downloadAndInstall(daughterApp);
                        }
                    }
                }, null, null, okString, null,null);

    }

    /**
     * Compares the installed versionCode with the wanted version from settings. For example,
     * installed 12 and wanted 13 returns true, while equal versions return false.
     */
    private boolean isPluginOutdated (){

        int wantedPluginVersion = Integer.parseInt(SettingsUpdater.getSettings().getValue(versionKey));
        int currentPluginVersion = getInstalledVersion();

        LogWorker.logNormal("DaughterApp",getPackageName() + ": current plugin version is " + currentPluginVersion + ", wanted version is " + wantedPluginVersion);
        return currentPluginVersion < wantedPluginVersion;
    }

    public boolean isInstalled(){
        return Utils.isPackageInstalled(getPackageName());
    }

    /**
     * Passing true waives the requirement that the main installation has finished.
     */
    public boolean isReadyAndInstalled(boolean forceInstall){
        return isInstallAllowed(forceInstall) &&
                isInstalled();
    }

    /**
     * Opens the package's system details screen for the user and returns false, so
     * enforcePermissions reports the permissions as not yet applied.
     */
    private boolean requestAccessibilityPermissions() {
        LogWorker.logImportant("DaughterApp","enforcePermissionsByAccessibility");
        Utils.openAppDetails(getPackageName());
        return false;
    }

    public boolean isRemovalProtectionNeeded(){
        return removalProtectionNeeded && CyviFenApplication.ProtectionController.isProtectionOn();
    }

    private String getEnforceTitle(){
        return CyviFenApplication.instance.getString(enforceTitleResId);
    }

    private String getEnforceBody(){
        return CyviFenApplication.instance.getString(enforceBodyResId);
    }

    /**
     * Returns null for an unregistered package; otherwise it returns the AppRecordBase stored by
     * register.
     */
    public static AppRecordBase getDaughterApp(String packageName) {
        if (isRegisteredPackage(packageName))
            return (AppRecordBase)DaughterApp.DaughterRegistry.getInstance().get(packageName);
        return null;
    }

    /**
     * Builds, but does not send, a one-command list holding helloPlugin with the hardware id.
     */
    public static ArrayList buildHelloRequest()
    {
        ArrayList arrayList = (new ArrayList(1));

        SendCommands.addCommand(arrayList,
                "helloPlugin",
                DeviceInfo.getHardwareId(),
                Boolean.valueOf(true),
                "www");

        return arrayList;
    }

    /**
     * Blocks the calling thread for up to timeout ms, unless storeResponse interrupts it first.
     * Either way it then reads the registry by id, so a reply stored after that read is missed.
     * When the reply carries a message and inProcessPackageName names a running download, that
     * message becomes the download's error. Other failures are logged and whatever response was
     * read is returned.
     */
    public SendCommands.CommandResult waitAndGetResponse(long timeout, long idOfRequest, String inProcessPackageName) {

        SendCommands.CommandResult response = null;
        try {

            long timeStartWaiting = SystemClock.elapsedRealtime();

            try {
                LogWorker.debug("DaughterApp", "waitAndGetResponse - start waiting for response to resuest id " + idOfRequest);
                // Must be recorded before sleeping so storeResponse has a thread to interrupt.
                responseThread = Thread.currentThread();
                Thread.sleep(timeout);

                //we should get here only if plugin was malfunction or not responding
                LogWorker.debug("DaughterApp", "waitAndGetResponse - idOfRequest: " + idOfRequest + "; thread was not interrupted after " + timeout + " milliseconds" );

            } catch (InterruptedException exception) {
                LogWorker.debug("DaughterApp", "waitAndGetResponse idOfRequest: " + idOfRequest + "; got InterruptedException after " + (SystemClock.elapsedRealtime() - timeStartWaiting) + " milliseconds");
            }

            LogWorker.debug("DaughterApp", "waitAndGetResponse idOfRequest: " + idOfRequest + "; checking for response on hashmap of LastSentIntentIds");
            response = (SendCommands.CommandResult) SendCommands.IntentIdRegistry.getInstance().get(idOfRequest);

            if (response == null) {
                LogWorker.debug("DaughterApp", "waitAndGetResponse got null response for request id " + idOfRequest);
            } else if (response.getMessage() != null) {
                if(!Utils.isNullOrEmpty(inProcessPackageName)) {
                    AppInstallManager.DownloadProcess process = AppInstallManager.getProcess(inProcessPackageName);

                    if (process != null) {
                        process.setError2(new Throwable(response.getMessage()), 1);
                    }
                }
            }

        } catch (Throwable e) {
            LogWorker.debug("DaughterApp", "On 'waitAndGetResponse' idOfRequest: " + idOfRequest + " - " + e);
        }

        return response;
    }

    /**
     * Uses the install URL from settings and falls back to a market URI built from the package
     * name. With both empty, the empty or null setting value is returned.
     */
    private String getInstallSource()
    {
        String url = SettingsUpdater.getSettings().getValue(installUrlKey);

        if (Utils.isNullOrEmpty(url) && !Utils.isNullOrEmpty(getPackageName())) {
            url =  Worker.toMarketUri(getPackageName());
        }
        return url;
    }

    public void markAttemptTime(){
        lastAttemptTime = SystemClock.elapsedRealtime();
    }

    /**
     * Records the attempt time first, so the 60-second throttle holds even if the install fails.
     * Silent mode or an active manufacturer manager downloads directly. Otherwise a dialog is
     * shown, unless that manager still needs activation, in which case nothing happens this round.
     */
    private void installIfNeeded( boolean silent){

        final ManufacturerFeaturesManager lgOrSamsungManager = ManufacturerFeaturesManager.getInstance();
        boolean managerIsLgOrSamsung = (lgOrSamsungManager instanceof SamsungKnoxFeaturesManager || lgOrSamsungManager instanceof LgFileStore) && lgOrSamsungManager.isAvailable();
        boolean lgOrSamsungManagerActivationNeeded = lgOrSamsungManager.shouldActivateManager(true,false);
        boolean lgOrSamsungManagerCompleted = managerIsLgOrSamsung && lgOrSamsungManager.isManagerActive();

        markAttemptTime();

        if(silent || lgOrSamsungManagerCompleted) {
            downloadAndInstall(this);
        }
        else {
            // no install dialog while the Samsung or LG manager still needs activation
            if (managerIsLgOrSamsung && lgOrSamsungManagerActivationNeeded) {
                LogWorker.debug("DaughterApp","not installing daughter app package because lgOrSamsungManagerExists and lgOrSamsungManagerActivationNeeded");
            } else {
                showInstallDialog(true, this);
            }
        }
    }

    /**
     * Returns true when an install or update was started or offered. A package that is installed
     * but outdated takes the silent path, while a missing one may get the dialog. Exceptions are
     * logged and give false.
     */
    public boolean checkAndInstall(){
        try{
            if(shouldAutoInstall()){
                installIfNeeded(isInstalled());
                return true;
            }
        }
        catch (Throwable e){
            LogWorker.debug("DaughterApp", "checkIfDaughterAppInstallationNeededAndInstall " + e);
        }
        return false;
    }

    /**
     * Stores the labels, resource ids and keys before checkAndInstall runs, because the dialog and
     * download read them. Exceptions are only logged.
     */
    protected void setParams(int labelResId, String packageName,
                             boolean removalProtectionNeeded, boolean manualInstallOnly, int explainTitleResId,
                             int enforceBodyResId,int enforceTitleResId,
                             AppSettings.Entry urlKey){
        try
        {
            this.urlKey = urlKey;
            this.labelResId = labelResId;
            this.explainTitleResId = explainTitleResId;
            this.enforceBodyResId = enforceBodyResId;
            this.enforceTitleResId = enforceTitleResId;

            setPackageName(packageName);
            setRemovalProtectionNeeded(removalProtectionNeeded);
            setManualInstallOnly(manualInstallOnly);
            checkAndInstall();
        }
        catch (Throwable e){
            LogWorker.debug("DaughterApp", "setParams " + e);
        }
    }

    /**
     * An empty list returns true with no action. With an active manufacturer manager, permissions
     * are applied directly and true is returned. Otherwise enabling opens app details and returns
     * false, while disabling does nothing and returns true. Any non-empty call may also schedule a
     * re-prompt to the package.
     */
    protected boolean enforcePermissions(List permissionsToEnforce, boolean toEnable){

        boolean bRet = true;

        if (permissionsToEnforce.size() > 0) {
            LogWorker.debug("DaughterApp", "toEnforcePermissions -  permissionsToEnforce: " + permissionsToEnforce + ",toEnable: " + toEnable);
            this.permissionsToEnforce = permissionsToEnforce;

            if (ManufacturerFeaturesManager.getInstance().isManagerActive()) {
                ManufacturerFeaturesManager.getInstance().applyRuntimePermissions2(getPackageName(), toEnable, permissionsToEnforce);
            } else {
                if (toEnable) {
                    bRet = requestAccessibilityPermissions();
                }
            }

            // ask the user again after a growing delay, at most five times
            if (retryCount < 5) {
                // The delay is retryCount cubed seconds plus 500 ms: 500, 1500, 8500, 27500 and
                // 64500 ms for counts 0 to 4.
                final long delay = (long)((Math.pow(retryCount,3) * 1000) + 500);

                if (!retryScheduled) {
                    retryScheduled = true;
                    retryCount++;

                    new java.util.Timer().schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    // Cleared before sending, so a later enforcePermissions call
                                    // can schedule the next retry.
                                    retryScheduled = false;
                                    requestPermissionsFromUser();
                                }
                            },
                            delay
                    );
                }
            }
        }

        return bRet;
    }

    /**
     * The reply is stored before the interrupt so the thread woken in waitAndGetResponse can read
     * it.
     */
    public void storeResponse(long idOfRequest, Object response, String inProcessPackageName){

        SendCommands.IntentIdRegistry.getInstance().setResult(idOfRequest, response, inProcessPackageName);
        interruptResponseWait(idOfRequest);
    }

    /**
     * Wraps the arguments as one command in a new list and sends it to this package. The long from
     * SendCommands.sendCommands is returned unchanged.
     */
    public long sendCommand(Object... command){
        ArrayList commands = new ArrayList();
        SendCommands.addCommand(commands, (Object[]) command);
        return SendCommands.sendCommands(commands, getPackageName());
    }

    public long requestPermissionsFromUser() {
        return sendCommand("getPermissionsFromUser");
    }

    public long setDebugMode(int status){
        return sendCommand("setPluginDebugMode",status);
    }

    /**
     * Acts only when the needed state differs from removalProtectionStarted; it toggles removal
     * protection for the package and enforces permissions. Enabling with permissions applied
     * records started as true. Enabling through the details screen returns false and leaves it
     * false, so the next call tries again. Disabling records false.
     */
    public void applyRemovalProtection(){

        boolean removalProtectionNeeded = needsRemovalProtection();

        LogWorker.debug("DaughterApp", "applyRemovalProtectionIfNeeded -  " + removalProtectionNeeded);

        if (removalProtectionNeeded == removalProtectionStarted)
        {
            return;
        }

        ManufacturerFeaturesManager.setProtectedRemoval(getPackageName(), removalProtectionNeeded);

        boolean permissionEnforced = enforcePermissions(permissionsToEnforce, removalProtectionNeeded);

        removalProtectionStarted = removalProtectionNeeded && permissionEnforced || !removalProtectionNeeded && !permissionEnforced;
    }

    /**
     * Returns -1 when the package is not found, which isPluginOutdated treats as older than any
     * non-negative wanted version.
     */
    public final int getInstalledVersion() {
        int version = -1;
        try {
            version = Utils.getPackageInfo2(getPackageName()).versionCode;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }
        return version;
    }

    public String getLabel() {
        return CyviFenApplication.instance.getString(this.labelResId);
    }

    @Override
    public String toString() {
        return "DaughterApp{" +
                ", PackageName='" + packageName +
                "'removalProtectionNeeded=" + removalProtectionNeeded +
                ", removalProtectionStarted=" + removalProtectionStarted +
                ", InstallFromPath='" + getInstallSource() + '\'' +
                ", havePermissions=" + havePermissions +
                '}';
    }

    public String getPackageName() {
        return packageName;
    }

    public String getExplainTitle() {
        return CyviFenApplication.instance.getString(this.explainTitleResId);
    }

    /**
     * Registers only when a package name is set. The registry keeps the first object for a name,
     * so a later init for the same package is ignored.
     */
    public void init(){
        LogWorker.logImportant("DaughterApp", "init called: " + this);
        if (hasPackageName()) {
            DaughterApp.DaughterRegistry.getInstance().register(getPackageName(), this);
        }
    }

    /**
     * Starts at most one thread per object, and only while protection is needed and the package is
     * missing. Passing false waits a minute first. The loop then retries the download every minute
     * until the package is installed or protection is no longer needed, and finally clears the
     * flag.
     */
    public void insistOnInstallation(final boolean startImmediately) {
        if (isRemovalProtectionNeeded()) {
            if (!isInstalled()) {
                if (!insistingOnInstallation) {
                    LogWorker.logImportant("DaughterApp", "start insistOnInstallation");
                    insistingOnInstallation = true;
                    final DaughterApp app = this;
                    new Thread(getPackageName() + "InsistInstallation"){
                        public void run() {
                            super.run();
                            if(!startImmediately) {
                                SystemClock.sleep(60 * 1000);
                            }
                            while(!app.isInstalled() &&
                                    app.isRemovalProtectionNeeded()){
                                downloadAndInstall(app);
                                SystemClock.sleep(60 * 1000);
                            }

                            LogWorker.logNormal("DaughterApp","end insistToEnable: isInstalled: " + app.isInstalled() + ", isRemovalProtectionNeeded: " + app.isRemovalProtectionNeeded());
                            DaughterApp.this.insistingOnInstallation = false;
                        }
                    }.start();
                }

            }
        }
    }

    /**
     * Maps package name to its AppRecordBase through one shared instance created on first use.
     */
    public static class DaughterRegistry extends HashMap {
        private static DaughterRegistry instance;

        public static DaughterRegistry getInstance() {
            if (instance == null) {
                instance = new DaughterRegistry();
            }
            return instance;
        }

        /**
         * The first registration for a name wins; later ones are dropped.
         */
        public void register(String packageName, AppRecordBase app) {
            if (!containsKey(packageName)) {
                put(packageName, app);
            }
        }

        /**
         * Returns the map's live key set, not a copy.
         */
        public Collection getPackageNames() {
            return keySet();
        }
    }

}
