/*
 * Checks and requests a permission group found in InstallationFlow.permissionsByName under the
 * lower-cased action name.
 */
package flowsteps;

import android.app.Activity;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import app.installation.checklist.InstallationChecklist;
import com.cyvifen.android.custom_rom.activate_owner.PermissionHelper;
import com.cyvifen.android.installation_flow.InstallationFlow;

import java.util.Locale;

public class PermissionGroupAction extends FlowAction {
	public PermissionGroupAction(String actionName, int x, int y, int textId, InstallationChecklist controller) {
		super(actionName, x, y, textId, controller);
	}

	@Override
	protected boolean checkSuccess(boolean forReal, boolean walkThrough) {
		// An unknown name gives null, so the step fails even when forReal.
		String[] permitions = (String[]) InstallationFlow.permissionsByName.get(actionName.toLowerCase());
		boolean responseValue = false;

		if (permitions != null) {
			if (forReal)
				return true;

			// Stops at the first non-empty permission that is granted or has a rationale. For
			// example, {"", A} with A granted returns true.
			for (int i = 0; !responseValue && i < permitions.length; i++) {
				if (!TextUtils.isEmpty(permitions[i]))
					responseValue = PermissionHelper.isGranted (installationFlow, permitions[i]) || ActivityCompat.shouldShowRequestPermissionRationale(installationFlow, permitions[i]);
			}
		}
		return responseValue;
	}

	@Override
	protected void performAction(Activity activity, boolean fromProceedToStep) {
		InstallationFlow.requestPermissionGroup(activity, actionName.toLowerCase(Locale.ROOT));
	}
}
