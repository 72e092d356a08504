package com.cyvifen.android.netsvpn;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import app.log2.LogWorker;

import app.settings.SettingsUpdater;

import device.ManufacturerFeaturesManager;

import storage.KeyValueStore;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;

import app.settings.AppSettings;

public class HaganatHasara extends HiddenActivity {

    public static int screenMode = 1;

    /**
     * Maps the server result: "0" applies the lower level, "1" asks the user (or goes higher if
     * that was already applied), "2" applies the higher level. Any other value leaves val at -1
     * and does nothing.
     */
    public static synchronized void dealAntiRemovalData(final String res) {
        LogWorker.debug("HaganatHasara", "DealAntiRemovalData called - Res: " + res);

        try {
            int val = -1;

            switch (res) {
            case "0":
                val = 1;
                break;

            case "1":
                val = 0;
                break;

            case "2":
                val = 2;
                break;

            }

            switch (val) {
                case 0: // recognized, ask user what he wants

                    if (CyviFenApplication.protectionRequestStatus > 1) { // higher protection was already applied

                        applyProtectionLevel(true);

                    } else
                    {
                        // The user is asked only once installation finished more than 30 seconds
                        // ago (30,000 ms), so the prompt does not appear during setup.
                        if (CyviFenApplication.ProtectionState.isInstallationFinished()
                                && SystemClock.elapsedRealtime() - CyviFenApplication.ProtectionState
                                    .getInstallationFinishedTime() > (1000 * 30))
                        {
                            LogWorker
                                    .logNormal("HaganatHasara",
                                            "got primary request to ask user about anti removal");

                            Preferences mPreferences = Preferences.getInstance();

                            // Status 1 is saved before the screen opens, so a later "1" result
                            // still prompts again unless the status has reached 2.
                            CyviFenApplication.protectionRequestStatus = 1;
                            mPreferences.putInt("ProtectionRequestStatus", 1);
                            Intent intent;

                            if (!SettingsUpdater
                                    .isFlagSet(AppSettings.needSinglePageNewUi)) {
                                intent = (new Intent(CyviFenApplication.instance,
                                        HaganatHasara.class))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                intent = WebSite.createIntentWithFlags(
                                        CyviFenApplication.instance,
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("client_single_page",
                                        "uninstall_protection_question");
                            }

                            Utils.startActivityInternal(CyviFenApplication.instance, intent, false, R.string.pop_activity_removal_protection_type);

                        } else {
                            LogWorker.logNormal("HaganatHasara",
                                    "got primary request to ask user about anti removal, but it is installation time now");
                        }
                    }

                    break;
                case 1:
                    applyProtectionLevel(false);

                    break;

                case 2:
                    applyProtectionLevel(true);

                    break;
            }

        } catch (Throwable ignore) {
        }
    }

    /**
     * Odd modes (1, 3, ...) give true; with the default of 1 both this check and isScreenModeBasic
     * are true.
     */
    public static boolean isScreenModeOdd() {
        return ((HaganatHasara.screenMode % 2) != 0);
    }

    public static boolean isScreenModeBasic() {
        return (HaganatHasara.screenMode <= 1);
    }

    public static void setScreenMode(int newScreenMode) {
        try {

            HaganatHasara.screenMode = newScreenMode;

            Preferences mPreferences = Preferences.getInstance();

            mPreferences.putInt("AntiRemovalScreenMode", HaganatHasara.screenMode);

        } catch (Exception ignore) {
        }
    }

    public static synchronized void startProtectionLevelReporter() {
        // Sends "set_prot" every 30 seconds until a command reports completed or 12 hours pass
        // (43,200,000 ms). Each call starts a new thread, so repeated calls run reporters side by
        // side.
        new Thread("tell primary set protection level") {
            @Override
            public synchronized void run() {
                try {

                    long start = SystemClock.elapsedRealtime();

                    while (SystemClock.elapsedRealtime() - start < (1000 * 60 * 60 * 12)) { // 12 hours

                        CommandQueue.Command command = new CommandQueue.Command("set_prot");

                        CommandQueue.enqueue(command);

                        if (command.completed) {
                            break;
                        }

                        SystemClock.sleep(1000 * 30); // 30 seconds
                    }

                } catch (Throwable ignore) {
                }

                SystemClock.sleep(1000);
            }
        }.start();
    }

    /**
     * Higher applies profile 2 and saves status 2; lower applies profile 1 and leaves the saved
     * status unchanged.
     */
    public static synchronized void applyProtectionLevel(boolean higher) {
        try {

            if (higher) {
                CyviFenApplication.ProtectionController.applyProfile(2);

                Preferences mPreferences = Preferences.getInstance();
                CyviFenApplication.protectionRequestStatus = 2;
                mPreferences.putInt("ProtectionRequestStatus", 2);
            } else
            {
                CyviFenApplication.ProtectionController.applyProfile(1);
            }

            startProtectionLevelReporter();

            // Flushed before the manufacturer features run, so the new profile is already stored
            // when they read it.
            KeyValueStore.flush();

            device.ManufacturerFeaturesManager.getInstance().applyAllFeatures();

        } catch (Throwable ignore) {
        }
    }

    public static void loadScreenMode() {
        HaganatHasara.screenMode = Preferences.getInt("AntiRemovalScreenMode", HaganatHasara.screenMode);
    }

    public void UpRadioClicked(View view) {
        try {

            boolean checked = ((RadioButton)view).isChecked();

            RadioGroup radioGroup = (RadioGroup)this.findViewById(R.id.up_radio);

            // Clears both options, then checks again only agree or dont_agree, and only when the
            // tapped button is checked.
            radioGroup.clearCheck();

            int viewId = view.getId();

            if (checked && ((viewId == R.id.agree) || (viewId == R.id.dont_agree))) {
                radioGroup.check(viewId);
            }

        } catch (Throwable ignore) {
        }
    }

    @SuppressWarnings("MissingSuperCall")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            new InstallationFlow(this, "UninstallProtection");
        } catch (Exception e) {
        }
    }

}
