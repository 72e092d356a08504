package com.cyvifen.android.netsvpn;

import android.os.SystemClock;

import app.log2.LogWorker;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvifen.android.utils.Utils;

import java.util.Map;

/**
 * Handles FCM pushes by forwarding commands to configStore; everything is dropped while the main
 * loop is inactive.
 */
public class FcmService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a data payload.
        try {

            if (!CyviFenApplication.mainLoopActive) {
                return;
            }

            // Reads the message's data payload map.
            Map<String, String> messageData = message.getData();
            String command = messageData.get("command");

            if (command == null) {
                LogWorker.logNormal("FcmService", "fcm got null command");
                return;
            }

            LogWorker.logNormal("FcmService", "fcm got new command: " + command);

            String commandId = messageData.get("command_id");

            // A command without command_id is logged but never run.
            if (commandId != null) {
                CyviFenApplication.configStore.handleCommand(command, commandId, 4);
            }

        } catch (Throwable t) {
            Utils.logWithLevel("FcmService", "onMessageReceived get error: " + t, 1);
        }
    }

    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);
        // Logs only the token length, not the token itself.
        Utils.logWithLevel("FcmService", "get fcm id (length: " + firebaseToken.length() + ")", 0);

        if (Utils.isNullOrEmpty(firebaseToken)) {
            return;
        }
        FcmRegistrar.getInstance().setRegistrationId(firebaseToken);

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

        Utils.logWithLevel("FcmService", "fcm got deleted messages on server", 1);

        // Some pushes were lost on the server, so the full app state is refreshed and queued
        // commands are resent.
        this.refreshAppsAndResend();
    }

    private void refreshAppsAndResend() {
        try {

            CyviFenApplication.configStore.handleCommand("update_all_apps", "0", 4);

            // Each refresh command is given 2 seconds before the next; this runs on the service's
            // calling thread and blocks it about 4 seconds in total.
            SystemClock.sleep(2000);

            CyviFenApplication.configStore.handleCommand("update_all_apps_ext", "0", 4);

            SystemClock.sleep(2000);

            CyviFenApplication.configStore.handleCommand("update_tt", "0", 4);

            CommandQueue.enqueue(new CommandQueue.Command("resend_cmds"));

        } catch (Exception ex) {
        }
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        Utils.logWithLevel("FcmService", "onSendError - s: " + s + ", e: " + e, 2);
    }
}
