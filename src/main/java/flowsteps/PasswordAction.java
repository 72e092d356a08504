/*
 * Lets the user choose a protection level on a password screen. showDefaultDialog opens the
 * screen, and performAction saves the radio choice through savePasswordChoice, then advances.
 * launchAction shows the screen only in basic screen mode. Otherwise it applies the level from
 * isScreenModeOdd and moves on without asking.
 */
package flowsteps;

import android.app.Activity;
import android.widget.RadioGroup;

import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.HaganatHasara;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import app.log2.LogWorker;

public class PasswordAction extends FlowAction {
	/**
	 * Set before the choice is saved, so the step passes even if saving throws.
	 */
	private boolean passwordSet = false;

	public PasswordAction(InstallationChecklist controller) {
		super("PASSWORD", 110, 114, -1, controller);
	}

	/**
	 * Agree applies level true. On a development build with needAdmin and no active admin, it also
	 * starts admin setup with code 7. Disagree applies false, and no selection changes nothing.
	 */
	public static void savePasswordChoice(Activity activity, boolean needAdmin) {
		RadioGroup up_radio = (RadioGroup) activity.findViewById(R.id.up_radio);
		int passwordLevel = up_radio.getCheckedRadioButtonId();
		if (passwordLevel == R.id.agree) {
			HaganatHasara.applyProtectionLevel(true);
			if (needAdmin && CyviFenApplication.isDevelopmentBuild() && !AdminActivity.AdminPolicy.isAdminActive2()) {
				AdminStep.startAdminActivity(activity, 7);
			}
		} else if (passwordLevel == R.id.dont_agree) {
			HaganatHasara.applyProtectionLevel(false);
		}
	}

	private void openInstallationFlow() {
		try {
			LogWorker.debug ("ActionPassword", "InstallationFlow from gotoscreen");
			installationFlow.upScreenView.showPasswordScreen();
		} catch (Throwable e) {
		}
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		return passwordSet;
	}
	@Override
	protected void performAction(Activity activity, boolean fromProceedToStep) {
		passwordSet = true;
		try {
			// Reads the radio group from installationFlow rather than the activity argument.
			savePasswordChoice(installationFlow, true);
		} catch (Throwable e) {
			LogWorker.debug ("ActionPassword", "cOnMainScreen got error: " + e);
		}
		try {
			flow.showNext();
		} catch (Exception e) {
			LogWorker.debug ("ActionPassword", "cOnMainScreen - ShowNext got error: " + e);
		}
	}
	@Override
	protected void showDefaultDialog() {
		openInstallationFlow();
	}

	@Override
	public void launchAction(Activity activity, Runnable onFinish) {
		if (HaganatHasara.isScreenModeBasic())
			super.launchAction(activity, onFinish);
		else {
			HaganatHasara.applyProtectionLevel (HaganatHasara.isScreenModeOdd());
			flow.showNext();
		}
	}
}
