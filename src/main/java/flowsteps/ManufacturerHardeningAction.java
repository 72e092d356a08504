/*
 * Activates Samsung Knox capabilities as a hardening step and waits for the outcome. performAction
 * requests activation and shows a shared loading dialog. It then starts a thread that checks every
 * 500 ms for up to 120 s. The step ends as soon as hardening is active, or when a license failure
 * is seen after the first 40 s; before that, error codes are shown in the dialog.
 * LicenseReceiver's static activationFailed and lastErrorCode carry results to the poller, and
 * activationFailed is reset to null once the dialog is shown.
 */
package flowsteps;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.TextView;

import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.custom_rom.manufacturers.samsung.LicenseReceiver;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.utils.Utils;
import device.DeviceFeaturesManager;

public class ManufacturerHardeningAction extends FlowAction {
	private TextView messageView;
	/**
	 * Static, so one dialog is reused across instances; messageView belongs to the instance that
	 * built it.
	 */
	public static AlertDialog loadingDialog;
	private String   loadingMessage = "One moment, we're loading the next page...";
	private String   errorPrefix = "Error ";
	private String errorSuffix = ":  Connect to a different network and attempt the action again.";
	/**
	 * Rewritten by the poller every round; it is true only when a failure is seen after the 40 s
	 * mark.
	 */
	private boolean timedOut = false;

	public ManufacturerHardeningAction(InstallationChecklist controller) {
		super("MANUFACTURER_HARDENING", 40, 44, R.string.sc_install_pre_hardening_text, 0, 6, controller);
	}

	/**
	 * Only a Knox manager can count as active. It does when shouldActivateManager is false or
	 * activation is already in place. Any other manager, or a thrown error, gives false.
	 */
	private boolean isHardeningActive() {
		boolean hardeningActive = false;
		try {
			DeviceFeaturesManager manager = DeviceFeaturesManager.instance;
			if (manager instanceof SamsungKnoxFeaturesManager) {
				if (manager.shouldActivateManager(false, false) && !SamsungKnoxFeaturesManager.isActivated(DeviceFeaturesManager.ActiveMode.ACTIVE_ANY_WAY))
					return hardeningActive;
				return true;
			}
		} catch (Throwable e) {
			Utils.reportCrash(e);
		}
		return false;
	}

	private void showLoadingDialog(Activity activity, String message) {
		// The dialog is built only once; later calls change its text and show it again if it is
		// hidden.
		if (loadingDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			messageView = new TextView(activity);
			messageView.setMinHeight(200);
			messageView.setPadding(20, 20, 20, 20); // set padding around the text
			messageView.setTextSize(18); // set text size
			messageView.setText(message);
			builder.setView(messageView);
			builder.setCancelable(true);
			loadingDialog = builder.create();
		} else
			messageView.setText(message);
		if (!loadingDialog.isShowing())
			loadingDialog.show();
	}

	/**
	 * Requests capability activation only on Knox devices, then holds the caller 300 ms.
	 */
	public static void popHardeningScreen() {
		try {
			DeviceFeaturesManager manager = DeviceFeaturesManager.instance;
			if (manager instanceof SamsungKnoxFeaturesManager)
				manager.activateCapabilitiesIfNeeded(false);
		} catch (Exception e) {
			Utils.logAndReport(e, "ActionManufacturerHarde", "PopHardeningScreen " + e, 2);
		}
		SystemClock.sleep(300);
	}

	public void updateMessage(String s) {
		 if (messageView != null) {
			 messageView.setText(s);
		 }
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		// A reported activation failure also passes, letting the flow move beyond this step.
		return forReal || isHardeningActive() || Boolean.TRUE.equals(LicenseReceiver.activationFailed);
	}

	@Override
	protected void performAction(Activity activity, boolean fromProceedToStep) {
		popHardeningScreen();

		try {
			showLoadingDialog(activity, loadingMessage);
			LicenseReceiver.activationFailed = null;
		} catch (Exception e) {}

		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						long startTime = SystemClock.elapsedRealtime();
						long maxTime = startTime + 120 * 1000;
						long showMessageTime = startTime + 40 * 1000;
						while (maxTime > SystemClock.elapsedRealtime()) {
							SystemClock.sleep(500);
							boolean failed = Boolean.TRUE.equals(LicenseReceiver.activationFailed) || LicenseReceiver.lastErrorCode > 0;
							// Needs both a failure and 40 s elapsed. For example, a failure at 15
							// s is only displayed, and the step ends on the first round after 40
							// s.
							timedOut = failed && showMessageTime < SystemClock.elapsedRealtime();
							if (isHardeningActive() || timedOut) {
								// Advances only if the flow is still on this step, so a late
								// finish does not skip a different step.
								if (flow.currentAction.actionName.contains("MANUFACTURER_HARDENING")) {
									setSucceeded(true);
									flow.showNext();
								}
								if (loadingDialog.isShowing())
									loadingDialog.dismiss();
								break;
							}
							// An explicit FALSE closes the dialog while polling continues; an
							// error code instead replaces the dialog text.
							if (Boolean.FALSE.equals(LicenseReceiver.activationFailed)) {
								if (loadingDialog.isShowing())
									loadingDialog.dismiss();
							} else if (LicenseReceiver.lastErrorCode > 0) {
								String message = errorPrefix + LicenseReceiver.lastErrorCode + errorSuffix;
								if (loadingDialog != null) {
									updateMessage(message);
								} else {
									showLoadingDialog(activity, message);
								}
							}
						}
						// After the full 120 s with no result, the step is still marked succeeded
						// and the flow advances.
						if (flow.currentAction.actionName.contains("MANUFACTURER_HARDENING")) {
							setSucceeded(true);
							flow.showNext();
						}
					} catch (Throwable e) {
					}
				}
			};
			thread.start();
		} catch (Throwable e) {}
		SystemClock.sleep(300);
	}
}
