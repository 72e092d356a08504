package com.cyvifen.android.screens;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;

/**
 * A plain screen put behind the installation automation (InstallationAutomator starts it in a new
 * task and waits until accessibility reports this class in front); it only shows a spinner.
 */
public class BackgroundForAutoInstallation extends HiddenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        ProgressBar progress = new ProgressBar(this);
        root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        // the automation closes this screen itself
    }
}
