/*
 * Builds and walks the ordered list of installation steps. A static map, filled once by
 * initActions, holds one action per name; buildActions picks names from it by device, settings and
 * consent flags and puts them in actionList, and showNext, advance, goBack and
 * skipRestrictedSetting move currentIndex through that list. getInstance keeps one shared
 * checklist and pushes the current InstallationFlow into every registered action. The constructor
 * must run initActions before buildActions, since buildActions looks every name up in that map.
 */
package app.installation.checklist;

import android.os.Build;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.installation_flow.InstallationStageSelector;
import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import device.ManufacturerFeaturesManager;
import flowsteps.AccessibilityAction;
import flowsteps.AccessibilityStep;
import flowsteps.AdminStep;
import flowsteps.AppsUsageStep;
import flowsteps.CertificateAction;
import flowsteps.FilesPermissionAction;
import flowsteps.FinishStep;
import flowsteps.FlowAction;
import flowsteps.GrantPermissionsAction;
import flowsteps.ManufacturerHardeningAction;
import flowsteps.OverlayAction;
import flowsteps.PassUnderstoodAction;
import flowsteps.PasswordAction;
import flowsteps.PermissionGroupAction;
import flowsteps.RestrictedSettingAction;
import flowsteps.ScreenStep;
import flowsteps.SecondSpaceStep;
import flowsteps.StartAction;
import flowsteps.StorageManagerStep;
import flowsteps.VpnStep;
import screenaction.ScreenActions;
import timing.TimingConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstallationChecklist{
    
    /**
     * Ordered steps for this run, rebuilt by buildActions; currentIndex points into it, and
     * currentAction is normally the element at that index.
     */
    public List actionList = new ArrayList();
    /**
     * Screen steps that carry screen actions, keyed by actionName, holding those not named in
     * InstallationFlow.manualActions; buildActions does not clear it, so an entry stays until
     * addAction takes it out.
     */
    public HashMap manualActions = new HashMap();
    
    public InstallationStageSelector flowHelper;
    
    public FlowAction currentAction;
    
    public int currentIndex;
    /**
     * Shared by all checklists and filled only once, so every action keeps the checklist
     * constructed first as the owner it was given.
     */
    public static HashMap actions;
    private static volatile InstallationChecklist instance = null;
    
    /**
     * Maps a name to false once advance has passed that step over, and to true once advance has
     * sent the user back to it; it is static, so it outlives rebuilds of the list.
     */
    private static final Map skippedActions = new HashMap();
    
    private InstallationFlow installationFlow;
    /** @noinspection CanBeFinal*/
    public int currentStep;
    /**
     * 2 with the new UI, 3 when the certificate can't be installed normally, otherwise 1;
     * buildActions uses 2 and 3 to pick the permission step.
     */
    public int flowMode;
    
    /**
     * Appends the registered action for a name unless InstallationFlow.noNeededActions lists it. A
     * screen step with screen actions is also put in manualActions, unless
     * InstallationFlow.manualActions names it, in which case it is taken out of manualActions
     * instead.
     */
    private void addAction(String action) {
        FlowAction flowStep = (FlowAction) actions.get(action);
        if(!InstallationFlow.noNeededActions.isEmpty()){
            if(InstallationFlow.noNeededActions.contains(action)){
                LogWorker.debug("CheckList", "addActionToChecklist - " + action + " isn't in installation");
                return;
            }
        }
        
        this.actionList.add(flowStep);
        
        if (!(flowStep instanceof ScreenStep)) {
            return;
        }
        ScreenStep step = (ScreenStep) flowStep;
        if (step.screenActions == null) {
            return;
        }
        
        if(!InstallationFlow.manualActions.isEmpty()){
            if(InstallationFlow.manualActions.contains(action)){
                if(manualActions.containsKey(step.actionName)){
                    manualActions.remove(step.actionName);
                }
                LogWorker.debug("CheckList", action + " will be installed manually");
                return;
            }
        }
        
        manualActions.put(step.actionName, step);
    
    }
    
    private InstallationChecklist(InstallationFlow installationFlow) {
        this.installationFlow = installationFlow;
        flowHelper = new InstallationStageSelector(this);
        
        // Checked in this order, so the new UI wins over the certificate state; by the last branch
        // newUiEnabled is already false, which gives 1.
        if (InstallationFlow.newUiEnabled) {
            flowMode = 2;
        } else if (!CertInstallation.canInstallNormally) {
            flowMode = 3;
        } else {
            if(InstallationFlow.newUiEnabled){
                flowMode = 0;
            }
            else{
                flowMode = 1;
            }
        }
        
        ScreenActions.init();
        
        // initActions must come first, because buildActions reads every name from the static
        // actions map.
        this.initActions();
        this.buildActions();
    }
    
    /**
     * Uses double-checked locking on the class with the volatile field, so only one shared
     * checklist is created. With no instance yet and a null flow, a new unshared checklist is
     * returned and nothing is stored. Otherwise the given flow is pushed into the instance on
     * every call.
     */
    public static InstallationChecklist getInstance(InstallationFlow installationFlow) {
        if (instance == null) { // First check (no locking)
            synchronized (InstallationChecklist.class) {
                if (instance == null) { // Second check (with locking)
                    if (installationFlow == null) {
                        // Without a flow, hand out a temporary checklist instead of the shared instance
                        return new InstallationChecklist(null);
                    }
                    
                    instance = new InstallationChecklist(installationFlow);
                }
            }
        }
        
        instance.setInstallationFlow(installationFlow);
        
        return instance;
    }
    
    /**
     * Runs only while the static map is null, so later checklists reuse the actions built for the
     * first one. Registration order does not set the step order; buildActions does.
     */
    private void initActions() {
        if (actions != null) {
            return;
        }
        actions = new HashMap();
        this.registerAction(new StartAction(this));
        this.registerAction(AccessibilityAction.getInstance(this));
        this.registerAction(new RestrictedSettingAction(this));
        this.registerAction(new AccessibilityStep(this));
        this.registerAction(new AdminStep(this));
        this.registerAction(new ManufacturerHardeningAction(this));
        this.registerAction(new StorageManagerStep(this));
        this.registerAction(new AppsUsageStep(this));
        this.registerAction(new OverlayAction(this));
        this.registerAction(new SecondSpaceStep(this));
        if (!CertInstallation.canInstallNormally) {
            // If no normal installation, offer files permission and insist on it
            this.registerAction(new FilesPermissionAction(this));
            CertificateAction installCertAction = new CertificateAction(this);
            installCertAction.redrawScreen();
            this.registerAction(installCertAction);
        } else {
            this.registerAction(new CertificateAction(R.string.sc_install_pre_cert_text1, R.string.sc_install_pre_cert_text2, this));
        }
        this.registerAction(new VpnStep(this));
        this.registerAction(new PasswordAction(this));
        
        // Add permission group grant actions...
        this.registerAction(
            new PermissionGroupAction(
                "ALLOW_LOCATION_ACCESS",
                160,
                164,
                2,
                this
            )
        );
        this.registerAction(new PermissionGroupAction(
            "ALLOW_SMS_ACCESS",
            180,
            184,
            2,
            this
        ));
        this.registerAction(new PermissionGroupAction("ALLOW_NOTIFICATIONS_ACCESS", 210, 214, 2, this));
        // ..end of permission group actions
        
        this.registerAction(new GrantPermissionsAction(this));
        this.registerAction(new PassUnderstoodAction(this));
        this.registerAction(new FinishStep(this));
    }
    
    /**
     * Keyed by actionName, so a later action with the same name replaces the earlier one.
     */
    private void registerAction(FlowAction flowStep) {
        actions.put(flowStep.actionName, flowStep);
    }
    
    /**
     * Cache of log messages already sent, persisted under one Preferences key; it stays null until
     * getSentLogs loads it.
     */
    public static Set sentFirebaseLogs = null;
    /**
     * getSentLogs must have run first, since the set starts null; each call writes the whole set
     * back to Preferences.
     */
    public static void recordFirebaseLog(String msg) {
        sentFirebaseLogs.add(msg);
        Preferences.getInstance().putStringSet("senededFirebaseLog", sentFirebaseLogs);
    }
    public static Set getSentLogs() {
        if (sentFirebaseLogs != null) {
            return sentFirebaseLogs;
        }
        // Loaded once from Preferences and cached afterwards
        sentFirebaseLogs = new HashSet(Preferences.getStringSet("senededFirebaseLog", new HashSet()));
        return sentFirebaseLogs;
    }
    
    /**
     * Marks the current step as not done, moves back one step (staying at 0 on the first), sets
     * currentStep to that step's start screen and launches it on the current flow. Clearing
     * succeeded on both steps keeps advance from jumping straight past them again.
     */
    public void goBack() {
        currentAction.setSucceeded(false);
        currentIndex -= 1;
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        this.setCurrentAction((FlowAction) this.actionList.get(currentIndex));
        this.currentStep = currentAction.startScreen;
        this.currentAction.setSucceeded(false);
        currentAction.launchAction(this.installationFlow, null);
    }
    
    /**
     * A pending stage selection takes priority; otherwise advance skips finished steps and the
     * step it stops on is started. Any Throwable is logged and reported instead of propagating.
     */
    public void showNext() {
        Utils.logWithLevel("CheckList", "ShowNext: CurrentAction " + (currentAction == null ? "null" : currentAction.actionName), 0);
        try {
            if (flowHelper.isPending()) {
                flowHelper.selectStage();
            } else {
                advance(false);
                this.currentAction.start4();
            }
        } catch (Throwable e) {
            Utils.logAndReport(e, "CheckList", "ShowNext: CurrentAction " + (currentAction != null ? currentAction.actionName : "null"), 0);
        }
    }
    
    /**
     * Moves past finished steps, evaluating each one. If that stops on a restricted setting step,
     * the step is marked done and the index moves one further, without checking the next step.
     */
    public void skipRestrictedSetting(){
        advance(true);
        
        if(currentAction.actionName.contains("RESTRICTED_SETTING")) {
            currentAction.setSucceeded(true);
            currentIndex += 1;
            setCurrentAction((FlowAction) this.actionList.get(currentIndex));
        }
    }
    
    /**
     * Moves forward while the current step has succeeded or, when alreadyEvaluated is true, while
     * evaluate(true, false) on it returns true. Each step passed over is put in skippedActions
     * with false, and only the first time.
     */
    public FlowAction advance(boolean alreadyEvaluated){
        while (currentAction.isSucceeded() || (alreadyEvaluated && this.currentAction.evaluate(true ,false))) {
            if(!skippedActions.containsKey(currentAction.actionName)){
                skippedActions.put(currentAction.actionName, false);
            }
            
            currentIndex += 1;
            setCurrentAction((FlowAction) this.actionList.get(currentIndex));
        }
    
        // Example: CERT succeeded earlier and was passed over, so its flag is false. On reaching
        // PASSWORD while PASSWORD hasn't succeeded and protection isn't installed, if
        // checkAndReport(true, true) on CERT now returns false, its flag becomes true and
        // currentIndex jumps back to it. The true flag stops a second jump back to the same step.
        if (currentAction.actionName.equals("PASSWORD")) {
            // Before installation is done, return to the first skipped action that still isn't satisfied
            if (!CyviFenApplication.ProtectionState.isInstalled()) {
                // Scans in list order, so the earliest failing step is chosen; START and FINISH
                // are never revisited.
                for (FlowAction action : (List<FlowAction>) actionList) {
                    String actionName = action.actionName;
                    if (!actionName.equals("FINISH") && !actionName.equals("START")) {
                        if(currentAction.isSucceeded()){
                            break;
                        }
                        else{
                            Object flag = skippedActions.get(actionName);
                            
                            if(Boolean.FALSE.equals(flag)) {
                                if (!action.checkAndReport(true,true)) {
                                    skippedActions.put(actionName, true);
                                    currentIndex = actionList.indexOf(action);
                                    this.setCurrentAction(action);
    
                                    LogWorker.debug("CheckList", "CurrentAction for next: " + currentAction);
                                    
                                    return currentAction;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return currentAction;
    }
    
    /**
     * Reads the static map, so it can return an action that isn't in this run's list, or null for
     * an unknown name.
     */
    public FlowAction getAction(String name) {
        FlowAction instance = (FlowAction) actions.get(name);
        return instance;
    }
    
    public InstallationFlow getInstallationFlow() {
        return this.installationFlow;
    }
    
    /**
     * Always false, so buildActions adds APPS_USAGE in its later position and never adds
     * RESTRICTED_SETTING_IN_ACCESSIBILITY.
     */
    public boolean shouldSkip() {
        return false;
    }
    
    /**
     * Matches by substring, and the first branch is tested first:
     * RESTRICTED_SETTING_IN_ACCESSIBILITY contains ACCESSIBILITY, so it is marked done, not
     * undone.
     */
    public void updateAccessibilityState() {
        if(currentAction.actionName.contains("ACCESSIBILITY")){
            currentAction.setSucceeded(true);
        }
        else if(currentAction.actionName.contains("RESTRICTED_SETTING")){
            currentAction.setSucceeded(false);
        }
    }
    
    public void setCurrentAction(FlowAction action) {
        currentAction = action;
    }
    
    /**
     * The current flow must be non-null, since equals is called on it; only a different flow is
     * pushed to every registered action.
     */
    public void setInstallationFlow(InstallationFlow installationFlow) {
        if(!this.installationFlow.equals(installationFlow)) {
            this.installationFlow = installationFlow;
            for (FlowAction flowAction : (Collection<FlowAction>) InstallationChecklist.actions.values()) {
                flowAction.setInstallationFlow(this.installationFlow);
            }
        }
    }
    
    /**
     * Rebuilds the step order from the current device and consent state, then points at the first
     * step. Any name added here is still dropped by addAction if InstallationFlow.noNeededActions
     * lists it.
     */
    public void buildActions() {
        this.actionList.clear();
        
        if(!InstallationFlow.newUiEnabled) {
            this.addAction("START");
        }
        
        boolean skip = shouldSkip();
        boolean headsupAdded = false;
        boolean appsUsageAdded = false;
        boolean manufFound = false;
        boolean storageManagerAdded = false;
    
        // The overlay step goes near the front only when the main loop isn't active; otherwise it
        // is checked again after STORAGE_MANAGER.
        if(!InstallationFlow.mainLoopActive && TimingConfig.shouldShowOverlay()) {
            addAction("OVERLAY");
            
            headsupAdded = true;
        }
        
        if(skip) {
            addAction("APPS_USAGE");
            appsUsageAdded = true;
        }
        
        // Handle accessibility
        if(SettingsUpdater.isFlagSet(AppSettings.deviceAccessibilityForceFeatures)) {
            if(DisclosureManager.isDisclosureAccepted()) {
                addAction("ACCESSIBILITY");

                if (skip) {
                    this.addAction("RESTRICTED_SETTING_IN_ACCESSIBILITY");
                }

                if (InstallationFlow.mainLoopActive) {
                    this.addAction("AFTER_ACCESSIBILITY");
                }
            }
        }
    
        if(ManufacturerFeaturesManager.isXiaomi()){
            addAction("SECOND_SPACE");
        }
    
        // Handle manufacturer hardening
        boolean needsHardening;
        // Any failure while checking the manufacturer counts as no hardening needed.
        try {
            needsHardening = ManufacturerFeaturesManager.getInstance().shouldActivateManager(false, false);
        } catch (Throwable e) {
            needsHardening = false;
        }
        // When hardening is needed, ADMIN comes just before it. manufFound then stops a second
        // ADMIN below and, below API 31, the permission step chosen by flowMode.
        if (needsHardening) {
            // Handle admin prior to hardening
            if(DisclosureManager.isAdminAccepted() && DisclosureManager.isDisclosureAccepted()) {
                this.addAction("ADMIN");
            }
            
            this.addAction("MANUFACTURER_HARDENING");
            
            manufFound = true;
        }
        
        if(StorageManagerStep.isAllFilesAccessMissing()) {
            addAction("STORAGE_MANAGER");
            storageManagerAdded = true;
        }
        
        if(!headsupAdded && TimingConfig.shouldShowOverlay()){
            addAction("OVERLAY");
        }
    
        if(!appsUsageAdded){
            addAction("APPS_USAGE");
        }
    
        if(!manufFound && DisclosureManager.isAdminAccepted() && DisclosureManager.isDisclosureAccepted()) {
            // Handle admin
            this.addAction("ADMIN");
        }
        
        // Handle VPN
        this.addAction("VPN");
        
        if (!CertInstallation.canInstallNormally && !storageManagerAdded) {
            // If no normal installation, offer files permission and insist on it
            this.addAction("FILES_PERMISSION_INSIST");
        }
        
        // Handle certificate
        this.addAction("CERT");
        // Without both consents there is no PASSWORD step, so advance never runs the revisit pass
        // that PASSWORD triggers.
        if(DisclosureManager.isAdminAccepted() && DisclosureManager.isDisclosureAccepted()) {
            this.addAction("PASSWORD");
        }
        
        if(!InstallationFlow.newUiEnabled) {
            this.addAction("PASS_UNDERSTOOD");
        }
        
        if(!manufFound || Build.VERSION.SDK_INT >= 31){
            if(flowMode == 2){
                addAction("ALLOW_LOCATION_ACCESS");
            }
            else if(flowMode == 3){
                addAction("GRANT_PERMISSIONS");
            }
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addAction("ALLOW_NOTIFICATIONS_ACCESS");
        }

        addAction("FINISH");
        
        // Starts again from the first step, which is START when the old UI is in use.
        currentIndex = 0;
        currentStep = 0;
        this.setCurrentAction((FlowAction)this.actionList.get(this.currentIndex));
    }
}
