package com.cyvifen.android.netsvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

/**
 * Removal of the app. With action ACTION_NO_PASSWORD_NEEDED (given only by the app's own callers)
 * it drops the device administrator and opens the system uninstall screen; otherwise it asks for
 * the removal password first.
 */
public class Remove extends HiddenActivity {
    public static final String ACTION_NO_PASSWORD_NEEDED = "ACTION_NO_PASSWORD_NEEDED";
    private static final String UNINSTALLATION_ACTIVATED_KEY = "UNINSTALLATION_ACTIVATED_KEY";

    /**
     * Set while a removal was asked for; WebSite then gives the uninstall page its JavaScript bridge
     * and clears it.
     */
    public static boolean active = false;

    /**
     * @return 1 when the password is the removal password, 0 when it is empty, -1 when it is wrong.
     */
    public static int checkPassword(String password) {
        if (password == null || password.trim().isEmpty())
            return 0;
        String removalPassword = CyviFenApplication.ProtectionController.getRemovalPassword();
        if (removalPassword != null && !removalPassword.isEmpty() && removalPassword.equals(password.trim()))
            return 1;
        return -1;
    }

    /**
     * Removes the app when the password is right.
     */
    public static void verifyCodeAndRemove(String password) {
        if (checkPassword(password) == 1) {
            LogWorker.logImportant("Remove", "removal password accepted");
            Utils.startActivity(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, Remove.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .setAction(ACTION_NO_PASSWORD_NEEDED));
        } else {
            LogWorker.logNormal("Remove", "wrong removal password");
        }
    }

    public static void launch(Context context) {
        active = true;
        Utils.startActivity(context, new Intent(context, Remove.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static boolean isUninstallationActivated() {
        return Preferences.getBoolean(UNINSTALLATION_ACTIVATED_KEY, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && ACTION_NO_PASSWORD_NEEDED.equals(intent.getAction())) {
            removeNow();
        } else {
            askPassword();
        }
    }

    private void askPassword() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_password_title)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    int result = checkPassword(input.getText().toString());
                    if (result == 1) {
                        removeNow();
                    } else {
                        Toast.makeText(this, result == 0 ? R.string.remove_password_empty : R.string.remove_password_wrong, Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> finish())
                .show();
    }

    /**
     * Marks the removal as started (NsVpnCenter brings this screen back while it is marked), gives
     * up the device administrator and opens the system uninstall screen for this app.
     */
    private void removeNow() {
        try {
            Preferences.getInstance().putBoolean(UNINSTALLATION_ACTIVATED_KEY, true);
            AdminActivity.AdminPolicy.removeAdmin();
            Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(uninstall);
        } catch (Throwable t) {
            LogWorker.logNormal("Remove", "removeNow got error: " + t);
        } finally {
            active = false;
            finish();
        }
    }
}
