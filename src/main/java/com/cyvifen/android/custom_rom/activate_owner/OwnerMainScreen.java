/*
 * Shared base for the two stage screens: each resume rebuilds a list of activation stages from
 * ActivationSteps and asks for a fixed set of permissions. OwnerFirstScreen shows unfinished
 * stages and OwnerSecondScreen finished ones, chosen by an instanceof test. The current activity
 * and content layout are kept in static fields, and stage buttons run their stage against that
 * static activity. startOwnerScreen decides which subclass to open, and the screen finishes itself
 * on pause.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.VpnConstants;
import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class OwnerMainScreen extends HiddenActivity {
    public static Activity currentActivity;
    public static LinearLayout contentLayout;
    /**
     * Refreshed on every rebuild; this class does not read it.
     */
    public static boolean isDeviceOwner;
    private HashMap permissionsMap = null;

    /**
     * Does nothing unless the process is running. The second screen opens when owner is set, the
     * process was canceled, or more than 3600000 ms (one hour) passed since the flag was last set;
     * otherwise the first.
     */
    public static void startOwnerScreen(Activity activity) {
        if (OwnerJs.isOnActivateOwnerProcess(false)) {
            if (AppStatus.isDeviceOwnerSet() || OwnerJs.isActivateOwnerProcessCanceled(false) ||
                OwnerJs.isPassedEnoughTimeFromOwnerProcessActivation(3600000L)) {
                OwnerSecondScreen.start(activity);
            } else {
                OwnerFirstScreen.start(activity);

            }

        }
    }

    /**
     * A stage that already passed still runs again, after the success toast.
     */
    private static void onStageButtonClicked(ActivationSteps.StageInfo stageInfo, View view) {
        if (stageInfo.passed) {
            Utils.showToastById(currentActivity, R.string.message_stage_success);
        }
        ActivationSteps.runStage(stageInfo.stage, currentActivity);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        // The static activity and the stage list are set before super.onCreate, and the stages are
        // rebuilt on every creation.
        OwnerMainScreen.currentActivity = this;
        ActivationSteps.buildStages();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_web_view);
    }

    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override protected void onPause() {
        super.onPause();
        // Finishing on pause means any activity started from a stage button, such as a settings
        // page, closes this screen.
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        rebuildLayout();
        // Built once per instance. TRUE entries decide whether to ask; the FALSE fine location
        // entry never triggers a request alone but is still included when one is made.
        if (permissionsMap == null) {
            permissionsMap = new HashMap();
            permissionsMap.put(Manifest.permission.GET_ACCOUNTS, Boolean.TRUE);
            if (!VpnConstants.isAndroid11OrLater) {
                permissionsMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Boolean.TRUE);
            }
            permissionsMap.put(PermissionHelper.GSF_PERMISSION, Boolean.TRUE);
            permissionsMap.put(Manifest.permission.ACCESS_FINE_LOCATION, Boolean.FALSE);
        }

        // Request code 100, not forced, so PermissionHelper skips it if any request was made in
        // the last five minutes.
        PermissionHelper.requestPermissionsMap(currentActivity, permissionsMap, 100, false);
    }

    /**
     * Clears the previous static layout before rebinding to this activity's main_layout; on the
     * first run the field is null and the catch skips the removal.
     */
    void rebuildLayout() {
        try {
            isDeviceOwner = DeviceInfo.isDeviceOwnerCapable();
            try {
                //noinspection ConstantConditions
                contentLayout.removeAllViews();
            } catch (Throwable ignored) {
            }
            contentLayout = findViewById(R.id.main_layout);
            addHeaderViews();
            addStageViews();
        } catch (Throwable ignored) {
        }
    }

    void addStageViews() {
        try {
            // Runs first so each stage's passed and finished flags are current before filtering.
            ActivationSteps.checkAllStages();
            for (ActivationSteps.StageInfo stageInfo : (ArrayList<ActivationSteps.StageInfo>) ActivationSteps.stages) {
                try {
                    // On OwnerFirstScreen the left side is false, so a finished stage (true) is
                    // skipped; on OwnerSecondScreen an unfinished stage is skipped.
                    if (this instanceof OwnerSecondScreen != stageInfo.isFinished())
                        continue;
                    int color = Color.RED;
                    TextView header = new TextView(this);
                    // Only the red text color lasts; the padding is replaced by the later
                    // setPadding.
                    if (ActivationSteps.ActivationStage.ReverseProcess.equals(stageInfo.stage)) {
                        header.setPadding(0, 50, 0, 0);
                        header.setTextColor(Color.RED);
                    }
                    header.setText(stageInfo.header);
                    header.setTextSize(18);
                    header.setTypeface(header.getTypeface(), Typeface.BOLD);
                    header.setPaintFlags(header.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    header.setPadding(0, 80, 0, 0);
                    contentLayout.addView(header);
                    stageInfo.headerView = header;
                    // A description view is added only for non-empty text; otherwise descView is
                    // left unchanged.
                    if (!stageInfo.description.isEmpty()) {
                        TextView desc = new TextView(this);
                        desc.setTextSize(15);
                        desc.setText(stageInfo.description);
                        contentLayout.addView(desc);
                        stageInfo.descView = desc;
                    }
                    // Hidden stages get a header and description but no button.
                    if (!stageInfo.hidden) {
                        Button button = new Button(this);
                        button.setText(stageInfo.passed ? getResources().getString(R.string.button_done) : stageInfo.buttonText);
                        // ReverseProcess buttons stay red; others are green when passed and white
                        // otherwise.
                        if (stageInfo.stage.ordinal() != ActivationSteps.ActivationStage.ReverseProcess.ordinal())
                            color = stageInfo.passed ? Color.GREEN : Color.WHITE;
                        // The finish stage stays dark gray with no click handler until
                        // TurnDeveloperModeOff checks as passed; every other button runs its stage
                        // on click.
                        if (ActivationSteps.ActivationStage.FinishOwnerActivation.equals(stageInfo.stage) &&
                            !ActivationSteps.checkStage(ActivationSteps.ActivationStage.TurnDeveloperModeOff)) {
                            button.setClickable(false);
                            color = Color.DKGRAY;
                        } else
                            button.setOnClickListener((v) -> {
                                onStageButtonClicked(stageInfo, v);
                            });
                        button.setBackgroundColor(color);
                        button.setTextColor(Color.BLACK);
                        contentLayout.addView(button);
                        stageInfo.actionButton = button;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The first screen shows one large header. Other screens show success text, or red failure
     * text when the PC software is not active, followed by a smaller follow-up line.
     */
    void addHeaderViews() {
        try {
            TextView header = new TextView(this);
            if (this instanceof OwnerFirstScreen) {
                header = new TextView(this);
                header.setText(R.string.main_screen_header);
                header.setTextSize(30);
                header.setPadding(0, 50, 0, 50);
                contentLayout.addView(header);
            } else {
                if (ActivationSteps.isPcSoftwareActive()) {
                    header.setText(R.string.main_screen_header_after_owner_activation_success);
                } else {
                    header.setText(R.string.main_screen_header_after_owner_activation_failure);
                    header.setTextColor(Color.RED);
                }
                header.setTextSize(30);
                header.setPadding(0, 50, 0, 10);
                contentLayout.addView(header);
                header = new TextView(this);
                header.setText(R.string.main_screen_header_after_owner_activation);
                header.setTextSize(25);
                header.setPadding(0, 10, 0, 50);
                contentLayout.addView(header);
            }
        } catch (Throwable ignored) {
        }
    }

}
