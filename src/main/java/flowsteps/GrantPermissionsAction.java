/*
 * Requests several runtime permissions in one background request: location, storage before Android
 * 11, and a Google services permission. The permission map is built once, on the first
 * requestPermissions call, and reused afterwards. performAction requests with code 8, waits 500 ms
 * and advances. checkSuccess passes when forReal or when hasMissingPermissions is false.
 */
package flowsteps;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.installation.checklist.InstallationChecklist;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.custom_rom.activate_owner.PermissionHelper;
import com.cyvifen.android.netsvpn.VpnConstants;
import cyvifen.media.BackgroundLocationHelper;

import java.util.HashMap;

public class GrantPermissionsAction extends FlowAction {
	/**
	 * Keys are String arrays, each naming one group to request, and every value is true. Arrays
	 * compare by identity, so each put adds a separate entry.
	 */
	private static HashMap permissionGroups;

	public GrantPermissionsAction(InstallationChecklist controller) {
		super("GRANT_PERMISSIONS", 190, 194, R.string.sc_install_pre_grant_permissions, R.string.sc_install_pre_grant_permissions_text1, 2, controller);
	}

	private synchronized boolean hasMissingPermissions() {
		// Before API 23 (M) runtime permissions do not exist, so nothing is reported as missing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;

		for (String permission : BackgroundLocationHelper.permissions) {
			if (ContextCompat.checkSelfPermission(installationFlow, permission) == 0 && !ActivityCompat.shouldShowRequestPermissionRationale(installationFlow, permission))
				return true;
		}
		return false;
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		return forReal || !hasMissingPermissions();
	}

	public static void requestPermissions (Activity activity, int requestCode) {
		if (permissionGroups == null) {
			permissionGroups = new HashMap();
			// From API 31 (S), coarse location is requested together with fine location.
			String[] locationPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION} : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
			permissionGroups.put(locationPermissions, true);
			if (!VpnConstants.isAndroid11OrLater)
				permissionGroups.put(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, true);
			permissionGroups.put(new String[] {"com.google.android.providers.gsf.permission.READ_GSERVICES"}, true);
		}
		PermissionHelper.requestPermissionsInBackground(activity, permissionGroups, requestCode, true);
	}

	@Override
	protected void performAction(Activity activity, boolean walkThrough) {
		requestPermissions(activity, 8);

		// Gives the background request 500 ms to start before the flow advances.
		SystemClock.sleep(500);
		flow.showNext();
	}
}
