/*
 * Activity that can appear over the lock screen on API 27 and later and shows up to two white
 * lines of text passed in as extras. showKeyguardOverlay picks those texts from the block state
 * and launches it.
 */
package com.cyvifen.android.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.DynamicScreen;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

public class KeyguardOverlay extends HiddenActivity {
    /**
     * setShowWhenLocked exists only from API 27 (O_MR1), so both showing and configuring the
     * overlay depend on this check.
     */
    public static boolean isLockscreenSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /**
     * Each text extra is added only when it is neither null nor empty, so the empty second text
     * from showKeyguardOverlay adds nothing. Errors are logged and yield null.
     */
    private View createOverlayView() {
        try {
            DynamicScreen ds = new DynamicScreen(this);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
            parms.gravity = Gravity.CENTER;
            String text = getIntent().getStringExtra("keyScreenText1");
            if (!Utils.isNullOrEmpty(text)) ds.createColoredText(text, parms, 30, "#ffffff");
            text = getIntent().getStringExtra("keyScreenText2");
            if (!Utils.isNullOrEmpty(text)) ds.createColoredText(text, parms, 30, "#ffffff");
            return null;
        } catch(Throwable e) {
            LogWorker.debug("KeyguardOverlay", "CreatePageLayout " + e);
            return null;
        }
    }

    public static void showKeyguardOverlay() {
        try {
            if (isLockscreenSupported() == false) {
                LogWorker.debug("KeyguardOverlay", "popScreen cannot show KeyguardOverlay");
                return;
            }

            Context context = CyviFenApplication.instance;
            String text1 = context.getResources().getString(R.string.block_cause_force_reboot);
            String text2 = "";

            // When both conditions hold, the guest-mode warning becomes the first line and the
            // reboot reason moves to the second. Otherwise only the reboot reason is shown.
            if (AdminActivity.PermanentBlock.isActiveWithReboot() == true &&
                AppsDetector.SwitchBlocks.isSwitchBlockLimitReached() == true) {
                text1 = context.getResources().getString(R.string.please_dont_go_to_guest1);
                text2 = context.getResources().getString(R.string.block_cause_force_reboot);
            }

            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context, not from an activity.
            Intent intent = new Intent(context, KeyguardOverlay.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("keyScreenText1", text1);
            intent.putExtra("keyScreenText2", text2);
            Utils.startActivity(context, intent);
        }catch(Throwable e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window is already marked show-when-locked when it is
        // set up.
        if (isLockscreenSupported()) setShowWhenLocked(true);
        super.onCreate(savedInstanceState);
        createOverlayView();
    }

}
