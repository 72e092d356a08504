/*
 * Drives the certificate-installation step of the installation checklist. The constructor
 * registers setCertificateState as the next-listener, which turns the install concept into a
 * priority. On a secure lock screen before Nougat it also attaches keyguard screen actions.
 * startStep and runStep both call installCertificate. That method moves on at once if the
 * certificate is already present or getActionDelayMs() is true; otherwise it requests the
 * certificate and starts a polling thread that reports success. launchAction first waits up to 10
 * s after a recent Knox license activation so that installBlocked can settle. A static generation
 * counter lets only the newest polling thread act on its result.
 */
package flowsteps;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;

import certificate.CertificateUtility;
import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.utils.Utils;
import device.DeviceFeaturesManager;
import app.log2.LogWorker;
import screenaction.ScreenActionSets;

public class CertificateAction extends ScreenStep {
	private static final String tag = "ActionCert";
	/**
	 * Counts polling threads started by installCertificate. Each thread records the value at its
	 * creation and gives up if a newer thread has been started since.
	 */
	private static int generation;

	public CertificateAction(InstallationChecklist controller) {
		this(-5, -5, controller);
	}

	public CertificateAction(int actionTextId, int actionDescriptionId, InstallationChecklist controller) {
		super("CERT", 70, 74, actionTextId, actionDescriptionId, -1, controller);

		// The listener writes priority and, for some concepts, summary into the action it is
		// handed; see setCertificateState.
		setNextListener(action -> setCertificateState(action));

		// lock screen
		boolean isDeviceSecure = false;
		// Any failure while reading the keyguard state leaves isDeviceSecure false, so no keyguard
		// actions are added.
		try {
			KeyguardManager keyguardManager = (KeyguardManager) CyviFenApplication.instance.getSystemService(Context.KEYGUARD_SERVICE);
			// On API 23 (M) and later isDeviceSecure is used; earlier releases only offer
			// isKeyguardSecure.
			if (keyguardManager != null)
				isDeviceSecure = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? keyguardManager.isDeviceSecure() : keyguardManager.isKeyguardSecure();
		}
		catch (Exception e) {LogWorker.debug (tag, "isDeviceSecure " + e);}
		// Keyguard actions are attached only on a secure device running a release before Nougat;
		// otherwise the inherited screen actions stay.
		if (isDeviceSecure && !CyviFenApplication.isNougatOrLater)
			setScreenActions(ScreenActionSets.keyguardActions);
	}

	/**
	 * Shared by startStep (fromStartStep true) and runStep (false). The flag selects request code
	 * 1 or 2 and is passed on to reportResult.
	 */
	private void installCertificate(Activity activity, boolean fromStartStep) {
		try {
			// Already installed: nothing needs requesting, so the flow moves on at once.
			if (CertificateUtility.isCertificateInstalled(true, false)) {
				flow.showNext();
				return;
			}

			// A true result is logged as having neither storage permission nor the certificate
			// file, so no request is made.
			if (CertInstallation.getActionDelayMs() == true) {
				LogWorker.debug (tag, "installCertificate - no permission & no file - ShowNext");
				flow.showNext();
				return;
			}

			int requestCode = fromStartStep ? 1 : 2;

			DeviceFeaturesManager.getInstance().requestCertificate(activity, requestCode);

			// create a polling thread
			Thread thread = new Thread("wait_for_cert") {
				// Pre-increments the shared counter, so this thread holds the newest value until
				// the next call. For example, the third call gets 3; a fourth call raises
				// generation to 4, and the third thread then returns silently.
				final int threadGeneration = ++CertificateAction.generation;

				private boolean checkCertificate (Void v) {
					return CertificateUtility.isCertificateInstalled(true, false);
				}

				@Override
				public void run() {
					try {
						// Hands Utils.waitUntil a 90 000 ms limit, a 500 ms interval and
						// checkCertificate as the test.
						if (Utils.waitUntil(90 * 1000, 500, v -> checkCertificate((Void) v))) {
							// A newer installCertificate call has started its own poller, so this
							// stale one must not report anything.
							if (threadGeneration < generation)
								return;
							setSucceeded(true);
							reportResult(false,fromStartStep, true);
							CertificateUtility.setCertificateInstalled(true, true);
						}
						else {
							// double check
							if (threadGeneration < generation)
								return;
							// When polling ran out, the installation is checked once more after
							// 1000 ms instead of being reported as a failure here.
							CertificateUtility.checkReallyInstalledAfterDelay (1000, true);
						}

						// Unless an update is pending, the installation flow is started again from
						// the same activity.
						if (!InstallationFlow.isUpdatePending()) {
							try {
								InstallationFlow.startInstallationFlow (activity);
							}
							catch (Exception e) {
								LogWorker.debug (tag, "installCertificate - run - myStartActivity got error: " + e);
							}
						}
					}
					catch (Exception e) {
						LogWorker.debug (tag, "installCertificate - run got error: " + e);
					}
				}
			};
			thread.start();

			// Holds the calling thread 500 ms after starting the poller before returning.
			SystemClock.sleep(500);
		}
		catch (Exception e) {
			LogWorker.debug (tag, "installCertificate got error: " + e);
		}
	}

	/**
	 * Maps the install concept to a priority: accessibility_click gives 1 and normal gives 0. Any
	 * other concept gives 3 on Samsung at API 35 or later, and 2 elsewhere.
	 */
	private static void setCertificateState(FlowAction action) {
		CertInstallation.InstallConcept installConceptValue = CertInstallation.getInstallConcept(true);
		if (installConceptValue == CertInstallation.InstallConcept.accessibility_click)
			action.priority = 1;
		else if (installConceptValue == CertInstallation.InstallConcept.normal)
			action.priority = 0;
		else if (DeviceFeaturesManager.isSamsung() && Build.VERSION.SDK_INT >= 35)
			action.priority = 3;
		else
			action.priority = 2;

		// For priorities 2 and 3, a certificate file named ca.crt yields the summary
		// {"__FILE_NAME__":"ca.crt"}.
		if (action.priority > 1) // drawing with file name
			action.summary = "{\"__FILE_NAME__\":\"" + CertificateUtility.getCertificateFile().getName() + "\"}";
	}

	@Override
	protected void startStep(Activity activity, boolean walkThrough) {
		installCertificate(activity, true);
	}

	/**
	 * The explanation is the press-continue prompt followed by either the automatic-install text
	 * or the manual-install text, formatted with the certificate file name twice.
	 */
	private void drawCertificateScreen(FlowAction action) {
		try {
			if (CertInstallation.getActionDelayMs() == true) {
				flow.showNext();
				return;
			}

			Resources resources = installationFlow.getResources();
			String pressContinueString = resources.getString(R.string.sc_install_press_continue_button, resources.getString(R.string.button_continue));
			String textFormat;
			String explanation;
			if (CertInstallation.getInstallConcept(true) == CertInstallation.InstallConcept.accessibility_click)
				explanation = pressContinueString + Utils.formatIfNeeded(resources.getString(R.string.cert_instal_automatically));
			else {
				textFormat = resources.getString(R.string.cert_install_manually);
				String certName = CertificateUtility.getCertificateFile().getName();
				explanation = pressContinueString + Utils.formatIfNeeded(textFormat, certName, certName);
			}
			installationFlow.upScreenView.showText (R.string.sc_install_pre_cert_text1, explanation, R.string.button_continue);
		}
		catch (Exception e) {
			LogWorker.debug (tag, "CERT - drawScreen got error: " + e);
		}
	}

	/**
	 * Registers drawCertificateScreen as the action listener; nothing in this class sets it unless
	 * route is called.
	 */
	public void route() {
		setActionListener(action -> drawCertificateScreen(action));
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		// Success reads only the stored installed flag, which the poller sets through
		// setCertificateInstalled, not a live certificate check.
		return CertificateUtility.isInstalledFlagSet();
	}

	@Override
	public void launchAction(Activity activity, Runnable onFinish) {
		// On Knox devices, a license activation less than 10 000 ms ago defers the launch until
		// installBlocked has had time to be set.
		if (DeviceFeaturesManager.getInstance() instanceof SamsungKnoxFeaturesManager) {
			SamsungKnoxFeaturesManager knoxManager = (SamsungKnoxFeaturesManager) DeviceFeaturesManager.getInstance();
			// Example: an activation 4000 ms ago gives 4000 < 10000, so the wait path runs; at 12
			// 000 ms the immediate path below runs.
			if (knoxManager != null && knoxManager.lastKlmActivationTime > 0 && SystemClock.elapsedRealtime() - knoxManager.lastKlmActivationTime < 10000) {
				try {
					// show "Loading..." dialog
					InstallationFlow.progressDialog = ProgressDialog.show(activity, "Loading...", "Please wait");
					InstallationFlow.progressDialog.setCancelable(true);
				} catch (Exception e) {
				}

				try {
					Thread thread = new Thread("wait_to_activate_license") {
						private void continueLaunch(Activity activity, Runnable onFinish) {
							if (CertInstallation.installBlocked) {
								flow.showNext();
							} else {
								// Reached only while installBlocked is false, so the loop ended
								// because 10 000 ms had passed. This re-entry therefore normally
								// skips the wait and reaches super.launchAction.
								launchAction(activity, onFinish);
							}
							// close "Loading..." dialog
							try {
								InstallationFlow.progressDialog.dismiss();
							} catch (Exception e) {
							}
						}

						@Override
						public void run() {
							super.run();
							try {
								// Checks once a second until 10 s have passed since activation or
								// installBlocked turns true.
								do { // the listener sets installBlocked
									if (SystemClock.elapsedRealtime() - knoxManager.lastKlmActivationTime >= 10000 || CertInstallation.installBlocked)
										break;
									SystemClock.sleep(1000);
								} while (true);
								// this can be done only on main thread:
								Activity activityCopy = activity;
								Runnable onFinishCopy = onFinish;
								Utils.runOnUi(activity, () -> {
									continueLaunch(activityCopy, onFinishCopy);

								});
							} catch (Exception e) {
								LogWorker.debug(tag, "GoToScreen - PRE_CERT - wait_to_activate_license - run got error: " + e);
								try {
									InstallationFlow.progressDialog.dismiss();
								} catch (Exception x) {
								}
							}
						}
					};
					thread.start();
					// Returns so that the normal launch runs later from continueLaunch, not twice.
					return;
				} catch (Exception e) {
					LogWorker.debug(tag, "GoToScreen - PRE_CERT - wait_to_activate_license got error: " + e);
					try {
						InstallationFlow.progressDialog.dismiss();
					} catch (Exception x) {
					}
				}
			}
		}
		// With no recent Knox activation, or if the wait thread could not start, the decision is
		// made here immediately.
		if (CertInstallation.installBlocked)
			flow.showNext();
		else
			super.launchAction(activity, onFinish);
	}

	@Override
	protected boolean shouldRunScreenActions(boolean success) {
		// Screen actions run only while the certificate is not installed and
		// CertInstallation.canInstallNormally is true.
		return !success && CertInstallation.canInstallNormally;
	}

	@Override
	protected void runStep(Activity activity) {
		installCertificate(activity, false);
	}
}
