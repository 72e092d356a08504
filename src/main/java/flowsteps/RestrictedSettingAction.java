/*
 * Sends the user to the app's settings so the restricted setting can be allowed for accessibility.
 * The step passes when forReal, when the accessibility step already passes, or when the stored
 * restricted_settings_granted flag is set.
 */
package flowsteps;

import android.app.Activity;
import android.os.SystemClock;

import accessibility.AccessibilityApi;
import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.SharedDataStore;
import com.cyvifen.android.utils.Utils;

public class RestrictedSettingAction extends FlowAction {
	public RestrictedSettingAction(InstallationChecklist controller) {
		super("RESTRICTED_SETTING_IN_ACCESSIBILITY", 260, 264, R.string.restricted_setting, 0, 6, controller);
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		return forReal || AccessibilityAction.getInstance(flow).evaluate(true, walkThrough) || SharedDataStore.getBoolean("restricted_settings_granted", false);
	}

	@Override
	protected void performAction(Activity activity, boolean fromProceedToStep) {
		try { InstallationFlow.accessibilityOpening = true;
			Utils.startActivityInternal(activity, AccessibilityApi.appSettingsIntent(), true, -2);
			// The thread moves the flow back to the current action's start screen. After 40 s it
			// relaunches the installation flow with code -2.
			new Thread() { @Override public void run() { flow.currentStep = flow.currentAction.startScreen; flow.goBack(); SystemClock.sleep(40000); InstallationFlow.launchInstallationFlow (activity, -2); } }.start();
		} catch (Throwable e) {}
	}
}
