/*
 * Keeps a Firebase Cloud Messaging token, stores it in Preferences with the time it was obtained,
 * and reports it to the server through a CommandQueue "trf" command. getInstance creates one
 * instance lazily; its constructor loads the stored token and calls refreshRegistration. Fetching
 * and sending run on a HandlerThread that startHandlerThread creates on demand and
 * stopHandlerThread quits. A fetched token goes through setRegistrationId, which stores it and
 * calls sendRegIdIfNeeded. A token counts as expired 30 days after registration_id_time and is
 * resent after 30 days or when the sent value differs.
 */
package com.cyvifen.android.netsvpn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import com.google.android.gms.tasks.Task;

public class FcmRegistrar {

    /**
     * Thirty days in milliseconds, 2,592,000,000. The long cast comes before the multiplications
     * because this exceeds the int range.
     */
    private static final long OneMonth = (long) 1000 * 60 * 60 * 24 * 30;
    private static FcmRegistrar instance = null;
    /**
     * The command now being sent, or null when no send is running.
     */
    private CommandQueue.Command sendTask = null;
    private HandlerThread handlerThread;
    private Handler handler;
    private String registrationId;
    private FcmRegistrar() {
        registrationId = Preferences.getString("registration_id", null);

        refreshRegistration();
    }

    /**
     * Only a non-zero result from the Play Services check blocks; if the check itself throws,
     * services count as available.
     */
    private boolean isPlayServicesAvailable() {
        try {
            int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CyviFenApplication.instance);
            if (resultCode != 0) {
                LogWorker.logNormal("Fcm", "No valid Google Play Services APK found (rc: " + resultCode + ")");
                return false;
            }
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Creates a new thread and handler only when none is alive, so repeated calls reuse the
     * running one.
     */
    private synchronized void startHandlerThread() {
        if (!(handlerThread != null && handlerThread.isAlive())) {
            handlerThread = new HandlerThread("FcmBackgroundHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }


    public static FcmRegistrar getInstance() {
        if (instance == null) {
            instance = new FcmRegistrar();
        }


        return instance;
    }

    /**
     * With no stored time the value is 0, so a token that was never stored is always expired.
     */
    private boolean isRegistrationExpired() {
        long now = System.currentTimeMillis();
        // Checks registration time.
        long expirationTime = Preferences.getLong("registration_id_time", 0);
        return now - expirationTime >= OneMonth;
    }

    /**
     * The finally block stops the handler thread once the token result arrives, whether it
     * succeeded or not.
     */
    private void onTokenResult(Task<String> task) {
        try {
            if (task.isSuccessful()) {
                String newToken = (String) task.getResult();

                if (!Utils.isNullOrEmpty(newToken)) {
                    Utils.logWithLevel("Fcm", "registerInBackground - FCM token received (length: " + newToken.length() + ")", 0);
                    setRegistrationId(newToken);
                } else {
                    Utils.reportError("Fcm", "registerInBackground - failed to retrieve FCM token: received empty or null token", 3);
                }
            } else {
                Utils.reportError("Fcm", "registerInBackground task error: " + task.getException(), 3);
            }
        } catch (Exception e) {
            Utils.reportError("Fcm", "registerInBackground - error in addOnCompleteListener while getting FCM token: " + e, 3);
        } finally {
            stopHandlerThread();
        }
    }

    private void fetchToken() {
        try {
            if (isPlayServicesAvailable()) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenResult(task));
            } else {
                Utils.logWithLevel("Fcm", "registerInBackground - no valid Google Play Services APK found", 2);
                stopHandlerThread();
            }
        } catch (Exception ex) {
            Utils.reportError("Fcm", "registerInBackground encountered error: " + ex, 3);
            stopHandlerThread();
        }
    }

    /**
     * Runs on the handler thread and retries every 10 minutes until the server answers with "pcr"
     * equal to "1". On that answer it stores the send time and the sent token, and the loop ends
     * once commitString reports success. The loop also stops early once sendTask is marked done.
     * Afterwards the thread is stopped and sendTask cleared.
     */
    private void sendTokenToServer(long currentTime) {
        boolean sentToServer = false;
        while (!sentToServer) {
            if (sendTask != null && sendTask.done)
                break;
            CommandQueue.execute(sendTask);

            if (sendTask.responded) {
                String pcrValue = sendTask.getParam("pcr");
                if (!pcrValue.isEmpty() && pcrValue.equals("1")) {
                    Preferences preferences = Preferences.getInstance();
                    sentToServer = preferences.putLong("last_sent_time", currentTime).commitString(
                            "registration_id_sent", registrationId);
                    handlerThread.quitSafely();
                    LogWorker.debug("Fcm", "sendTokenToServer - sentToServer: " + sentToServer);
                    continue;
                }
            }
            SystemClock.sleep(10 * 60 * 1000);
        }
        stopHandlerThread();
        sendTask = null;
    }

    private void scheduleRegistration() {
        startHandlerThread();
        handler.post(() -> fetchToken());
    }

    private void sendRegIdIfNeeded() {
        startHandlerThread();
        // Without an accepted disclosure nothing is sent, though the handler thread has already
        // been started.
        if (!DisclosureManager.isDisclosureAccepted()) {
            LogWorker.debug("Fcm", "sendRegidToServerIfNeeded - user not agree disclaimer");
            return;
        }

        long lastSentTime = Preferences.getLong("last_sent_time", 0);
        long currentTime = System.currentTimeMillis();
        // Skips when the same token was sent less than 30 days ago.
        if (currentTime - lastSentTime < OneMonth && registrationId.equals(Preferences.getString("registration_id_sent", null))) {
            return;
        }

        startSendingToken(currentTime);
    }

    /**
     * Synchronized, so only one send runs at a time. The same token already being sent is left
     * alone; a different one cancels the old command first. The command carries the token and its
     * registration time.
     */
    private synchronized void startSendingToken(long now) {
        if (sendTask != null) {
            if (sendTask.getFirstArg().equals(registrationId)) {
                LogWorker.debug("Fcm", "sendRegidToServerIfNeeded - regid in sending");
                return;
            }
            LogWorker.debug("Fcm", "sendRegidToServerIfNeeded - new regid - stop old sending");
            sendTask.cancel();
        }

        LogWorker.debug("Fcm", "sendTokenToServer called - currentTime: " + now);
        sendTask = new CommandQueue.Command("trf",
                new String[]{registrationId, String.valueOf(Preferences.getLong("registration_id_time", 0))});
        // Posted to the handler thread so the retry sleeps do not block the caller.
        handler.post(() -> sendTokenToServer(now));

    }

    private synchronized void stopHandlerThread() {
        if (handlerThread != null && handlerThread.isAlive()) {
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * When expired, starts a fetch and returns an empty string right away; the new token is seen
     * only in later calls.
     */
    public String getRegistrationId() {
        if (isRegistrationExpired()) {
            scheduleRegistration();
            return "";
        }

        return registrationId;
    }

    /**
     * Only the compare-and-set is synchronized; an unchanged token returns early, so nothing is
     * stored or resent.
     */
    void setRegistrationId(String regId) {
        synchronized (this) {
            if (regId.equals(registrationId))
                return;
            registrationId = regId;
        }

        LogWorker.logImportant("Fcm", "setRegistrationId called - token: " + regId);
        Preferences preferences = Preferences.getInstance();
        preferences.putString("registration_id", registrationId).putLong("registration_id_time", System.currentTimeMillis());

        sendRegIdIfNeeded();
    }

    /**
     * Sends any stored token first, then fetches a new one only when it is expired and Play
     * Services are present. Any error is reported, not thrown.
     */
    void refreshRegistration() {
        try {
            if (registrationId != null)
                sendRegIdIfNeeded();

            if (isRegistrationExpired()) {
                if (isPlayServicesAvailable()) {
                    scheduleRegistration();
                } else {
                    LogWorker.debug("Fcm", "Google Play Services not available, cannot refresh FCM token.");
                }
            }
        } catch (Throwable t) {
            Utils.reportError("Fcm", "Start get error: " + t, 2);
        }
    }
}
