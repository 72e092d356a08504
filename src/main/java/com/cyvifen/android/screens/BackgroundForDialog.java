/*
 * A blank activity that code with no activity of its own starts in a new task, so that an alert
 * dialog or a runtime permission request has a window to sit on. To show an alert, the caller
 * builds an AlertDialogRequest, which parks itself in one static slot and launches the screen. A
 * permission request passes the permission names in the intent. Every launch, whether it arrives
 * in onCreate or onNewIntent, goes through handle, which reads the type extra and runs one of the
 * two jobs. The static instance and started fields let code on other threads see whether the
 * background is up and close it.
 */
package com.cyvifen.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

/**
 * An empty screen that code running outside any activity opens to have an activity behind an alert
 * dialog, a runtime permission request, or a media dialog (type "EMPTY_BACKGROUND").
 */
public class BackgroundForDialog extends HiddenActivity {
    /**
     * Intent extra that picks which of the two jobs handle runs; any other value or no extra does
     * nothing.
     */
    private static final String EXTRA_TYPE = "BACKGROUND_TYPE";
    /**
     * String array extra holding the permission names for a permission request.
     */
    private static final String EXTRA_PERMISSIONS = "PERMISSIONS";
    private static final String TYPE_ALERT = "ALERT_DIALOG";
    private static final String TYPE_PERMISSIONS = "REQUEST_PERMISSIONS";
    /**
     * Matched in onRequestPermissionsResult, so only the answer to this screen's own request
     * closes it.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 4711;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that activity, so an
     * older instance being destroyed cannot clear a newer one.
     */
    public static volatile Activity instance;
    /**
     * False from start() until onResume, so a caller polling isStarted waits for the screen it
     * just launched to come to the front.
     */
    private static volatile boolean started;
    /**
     * Holds one request only: a second request built before the first is shown replaces it. The
     * class lock guards it because constructors run on any thread and showPendingAlert runs on the
     * UI thread.
     */
    private static AlertDialogRequest pendingRequest;
    /**
     * The dialog now on screen, kept so a newer alert or finishCurrent can dismiss it.
     */
    private AlertDialog currentDialog;

    /**
     * An alert shown over this background. Building one opens the background, which shows it; the
     * listeners, the texts other than the title and message, and cancelable may be null.
     */
    public static class AlertDialogRequest {
        final String title;
        final String message;
        final Boolean cancelable;
        final DialogInterface.OnClickListener positiveListener;
        final DialogInterface.OnClickListener negativeListener;
        final DialogInterface.OnClickListener neutralListener;
        final String positiveText;
        final String negativeText;
        final String neutralText;

        public AlertDialogRequest(String title, String message, Boolean cancelable,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnClickListener negativeListener,
                                  DialogInterface.OnClickListener neutralListener,
                                  String positiveText, String negativeText, String neutralText) {
            this.title = title;
            this.message = message;
            this.cancelable = cancelable;
            this.positiveListener = positiveListener;
            this.negativeListener = negativeListener;
            this.neutralListener = neutralListener;
            this.positiveText = positiveText;
            this.negativeText = negativeText;
            this.neutralText = neutralText;
            // The request is stored before the screen is started, so the activity finds it when it
            // empties the slot.
            synchronized (BackgroundForDialog.class) {
                pendingRequest = this;
            }
            start(TYPE_ALERT);
        }
    }

    public static class PermissionRequester {
        public static void requestPermissions(String[] permissions) {
            // A null or empty list returns at once, and no background is opened.
            if (permissions == null || permissions.length == 0)
                return;
            Intent intent = createIntent(TYPE_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, permissions);
            Utils.startActivity(CyviFenApplication.instance, intent);
        }
    }

    private static Intent createIntent(String type) {
        // NEW_TASK is needed because the application context, not an activity, starts this screen.
        return new Intent(CyviFenApplication.instance, BackgroundForDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_TYPE, type);
    }

    public static void start(String type) {
        // Reset before launching, so a started flag left over from an earlier launch is not taken
        // as this one.
        started = false;
        Utils.startActivity(CyviFenApplication.instance, createIntent(type));
    }

    public static boolean isStarted() {
        return started && instance != null;
    }

    /**
     * Closes the background and whatever dialog it shows.
     */
    public static void finishBackground() {
        // Read once into a local, because onDestroy may clear instance between the check and the
        // call.
        Activity activity = instance;
        if (activity != null)
            activity.runOnUiThread(activity::finish);
    }

    /**
     * Closes the current alert and its background.
     */
    public static void finishCurrent() {
        Activity activity = instance;
        // The instanceof test also rules out null.
        if (activity instanceof BackgroundForDialog) {
            BackgroundForDialog background = (BackgroundForDialog) activity;
            background.runOnUiThread(() -> {
                try {
                    // The dialog is dismissed before finishing so its window is not left behind.
                    // Errors are swallowed so that finish still runs.
                    if (background.currentDialog != null && background.currentDialog.isShowing())
                        background.currentDialog.dismiss();
                } catch (Throwable ignored) {
                }
                background.finish();
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent returns the newest launch, not the first one.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        started = true;
    }

    private void handle(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
        try {
            if (TYPE_ALERT.equals(type)) {
                showPendingAlert();
            } else if (TYPE_PERMISSIONS.equals(type)) {
                // An empty or missing list closes the screen instead of leaving it blank.
                String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
                if (permissions != null && permissions.length > 0)
                    requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                else
                    finish();
            }
        } catch (Throwable t) {
            // Any failure closes the screen, so no empty window stays in front.
            LogWorker.logNormal("BackgroundForDialog", "handle(" + type + ") got error: " + t);
            finish();
        }
    }

    private void showPendingAlert() {
        AlertDialogRequest request;
        synchronized (BackgroundForDialog.class) {
            request = pendingRequest;
            pendingRequest = null;
        }
        // The slot is empty when an earlier launch already took the request, so there is nothing
        // to show.
        if (request == null) {
            finish();
            return;
        }
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(request.title)
                .setMessage(request.message)
                .setCancelable(request.cancelable == null || request.cancelable);
        // A button is added only when its text is given. A null listener leaves a button that just
        // dismisses the dialog.
        if (request.positiveText != null)
            builder.setPositiveButton(request.positiveText, request.positiveListener);
        if (request.negativeText != null)
            builder.setNegativeButton(request.negativeText, request.negativeListener);
        if (request.neutralText != null)
            builder.setNeutralButton(request.neutralText, request.neutralListener);
        // Only cancelling closes the background. A button press dismisses the dialog but leaves
        // the screen open until finishBackground or finishCurrent is called.
        builder.setOnCancelListener(dialog -> finish());
        currentDialog = builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes whether or not the permissions were granted.
        if (requestCode == PERMISSIONS_REQUEST_CODE)
            finish();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
            started = false;
        }
        super.onDestroy();
    }
}
