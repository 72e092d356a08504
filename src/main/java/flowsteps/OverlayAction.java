/*
 * Turns on the app's overlay as a screen step. startStep enables the overlay, asking for
 * permission if it is not held. It then starts a thread that waits up to 20 s for the overlay to
 * show, reports success and relaunches the installation flow activity. runStep only enables the
 * overlay. Screen actions always run, with scrolling turned off.
 */
package flowsteps;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.utils.Utils;
import screenaction.ScreenAction;
import screenaction.ScreenActionSets;
import timing.TimingConfig;

import app.log2.LogWorker;

public class OverlayAction extends ScreenStep {
	public OverlayAction(InstallationChecklist controller) {
		super("OVERLAY", 60, 64, R.string.sc_install_pre_overlay_text1, 0, 4, controller);
		setScreenActions(ScreenActionSets.actionsFor(true));
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		// && binds before ||, so a waiting overlay passes only when overlay permission is also
		// held.
		return forReal || TimingConfig.isOverlayShown() || TimingConfig.isOverlayWaiting() && DeviceInfo.hasOverlayPermission();
	}

	@Override
	protected boolean shouldRunScreenActions(boolean success) {
		for (ScreenAction screenAction : screenActions)
			screenAction.setScrollIfNotFound(false); // <- all overlay-actions don't scroll
		// Unlike CertificateAction, screen actions run whatever the success value.
		return true;
	}

	@Override
	protected void runStep(Activity activity) {
		TimingConfig.enableOverlay(activity, false);
	}

	@Override
	protected void startStep(Activity activity, boolean walkThrough) {
		LogWorker.debug ("ActionOverlay", "enableOverlay called - action: " + this);
		try {
			TimingConfig.enableOverlay(activity, !DeviceInfo.hasOverlayPermission());
			new Thread() { @Override public void run()
			{ try
			{ long maxTime = SystemClock.elapsedRealtime() + 20 * 1000;
				// Checks every 500 ms; if 20 s pass first, the thread returns without reporting.
				do
				{ if (maxTime <= SystemClock.elapsedRealtime())
					return;
					SystemClock.sleep(500);
				} while (!TimingConfig.isOverlayShown()) ;
				reportResult(false, true, true);
				activity.finish();
				Utils.startActivityWithCode(activity, new Intent(activity, InstallationFlow.class), R.string.pop_activity_installtion_flow_type);
			}
			catch (Throwable e)
			{
			}
			}
			}.
			start();
		} catch (Throwable e) {
		}
		SystemClock.sleep(300);
		// The flow advances 300 ms after the wait starts, without waiting for the overlay.
		flow.showNext();
	}
}
