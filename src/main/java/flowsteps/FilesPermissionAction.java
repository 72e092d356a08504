/*
 * Obtains write access to external storage so that the certificate file can be downloaded.
 * getActionDelayMs() being true marks the step as needed: launchAction and performAction skip
 * ahead otherwise, and checkSuccess is its negation. performAction either opens the app's settings
 * or shows the system permission request, then starts a background poller. The poller checks for
 * the grant every 100 ms; once the grant arrives it downloads the file and advances the flow on
 * the UI thread.
 */
package flowsteps;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.custom_rom.activate_owner.PermissionHelper;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.utils.Utils;
import app.log2.LogWorker;

public class FilesPermissionAction extends FlowAction {
	public FilesPermissionAction(InstallationChecklist controller) {
		super("FILES_PERMISSION_INSIST", 200, 204, -5, -5, -1, controller);
		setNextListener(action -> setFilesPermissionState(action));
	}

	/**
	 * Runs on the UI thread. After the settings route, the current activity is finished and the
	 * installation flow started again.
	 */
	private void finishInstallFlow(boolean comingFromSettings, Activity activity) {
		try {
			flow.showNext();
			if (comingFromSettings) {
				activity.finish();
				InstallationFlow.startInstallationFlow (activity);
			}
		} catch (Exception e) {
		}
	}

	private void advanceFlow() {
		flow.showNext();
	}

	private void insistFilePermission(long startTime, Activity activity, boolean comingFromSettings) {
		// Stops after 100 rounds of about 100 ms, roughly 10 s. It stops earlier once the flow has
		// paused since startTime while an update is pending.
		for (int i = 0; i < 100 && !(InstallationFlow.pausedAtMillis >= startTime && InstallationFlow.isUpdatePending()); i++) {
			if (PermissionHelper.isGranted (activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				try {
					LogWorker.debug ("ActionFilesPermissionIn", "insistFilePermission - run - permission granted" + (comingFromSettings ? " from settings screen" : ""));
					// The download runs on this background thread before the UI-thread hand-off; a
					// failure here skips the hand-off silently.
					CertInstallation.downloadCertFile();
					Utils.runOnUi(activity, () -> finishInstallFlow(comingFromSettings, activity));
				}
				catch (Exception e) {
				}
				return;
			}
			SystemClock.sleep(100);
		}
		// Time ran out without a grant: the flow still moves on, and nothing is downloaded.
		Utils.runOnUi(activity, () -> advanceFlow());
	}

	private void setFilesPermissionState(FlowAction action) {
		// Priority 1 when storage permission is not reported lacking, 0 when it is.
		action.priority = !CertInstallation.lacksStoragePermission(installationFlow) ? 1 : 0;
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		return !CertInstallation.getActionDelayMs();
	}

	@Override
	protected void performAction(Activity activity, boolean fromProceedToStep) {
		if (CertInstallation.getActionDelayMs() == true) {
			// When storage permission is not reported lacking, the app's settings page is opened
			// instead of the request dialog. finishInstallFlow later restarts the flow from that
			// route.
			boolean comingFromSettings = !CertInstallation.lacksStoragePermission(activity);
			if (comingFromSettings) {
				Utils.openOwnAppSettings();
			} else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(activity, permissions, 546);
			}
			// startTime lets the poller ignore pauses that happened before this request.
			long startTime = SystemClock.elapsedRealtime();
			Thread filesThread = new Thread(() -> insistFilePermission(startTime, activity, comingFromSettings));
			filesThread.start();
		}
		else
			flow.showNext();
	}

	@Override
	protected void showDefaultDialog() {
		try {
			Resources resources = installationFlow.getResources();
			String pressContinueString = resources.getString (R.string.sc_install_press_continue_button, resources.getString(R.string.button_continue));
			String insismtanceDescription;
			// Mirrors performAction: dialog wording when permission is lacking, settings wording
			// otherwise.
			if (CertInstallation.lacksStoragePermission(installationFlow))
				insismtanceDescription = pressContinueString + resources.getString(R.string.insist_files_permission_dialog);
			else
				insismtanceDescription = pressContinueString + resources.getString(R.string.insist_files_permission_settings);
			installationFlow.upScreenView.showText (R.string.cert_installation_insist_permission_title, insismtanceDescription, R.string.button_continue);
		}
		catch (Resources.NotFoundException e2) {
			LogWorker.debug ("ActionFilesPermissionIn", "FILES_PEMISSION_INSIST - drawScreen got error: " + e2);
		}
	}

	@Override
	public void launchAction(Activity activity, Runnable onFinish) {
		if (!CertInstallation.getActionDelayMs())
			flow.showNext();
		else
			super.launchAction(activity, onFinish);
	}
}
