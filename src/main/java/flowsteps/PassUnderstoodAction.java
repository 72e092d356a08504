/*
 * Shows a confirmation screen whose text depends on isProfileAtLeast2. The step passes once
 * performAction has run.
 */
package flowsteps;

import android.app.Activity;

import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.netsvpn.CyviFenApplication;

public class PassUnderstoodAction extends FlowAction {

	private boolean understood;
	private String statusText;
	/**
	 * -1 means no text chosen yet; updateStatusText fills it once and returns early after that.
	 */
	private int    messageResId = -1;
	private int    messageStyle;

	public PassUnderstoodAction(InstallationChecklist controller) {
		super("PASS_UNDERSTOOD", 120, 124, -5, -5, -1, controller);
	}

	private void updateStatusText() {
		if (messageResId >= 0)
			return;
		if (CyviFenApplication.ProtectionController.isProfileAtLeast2()) {
			messageResId = R.string.sc_install_pass_understood_text1;
			messageStyle = 0;
			statusText += " - PROTECTION ENABLED";
		} else {
			messageResId = R.string.sc_install_pass_understood_text2;
			statusText += " - NO PROTECTION";
		}
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		// Only performAction sets understood, so this passes only after that call.
		return understood;
	}
	@Override
	protected void performAction(Activity activity, boolean fromProceedToStep) {
		understood = true;
		flow.showNext();
	}
	@Override
	protected void showDefaultDialog() {
		updateStatusText();
		installationFlow.upScreenView.showTextId (messageResId, messageStyle, R.string.button_continue_ok);
	}

	@Override
	public void launchAction(Activity activity, Runnable onFinish) {
		updateStatusText();
		super.launchAction(activity, onFinish);
		// In flow mode 1, the permission groups are also requested after launch, with request code
		// -1.
		if (flow.flowMode == 1) {
			GrantPermissionsAction.requestPermissions(installationFlow, -1);
		}
	}
}
