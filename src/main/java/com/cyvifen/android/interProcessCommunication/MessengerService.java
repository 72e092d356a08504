/*
 * Carries messages between the main process and the ':separated' sub-process over Android
 * Messengers. The sub-process binds to this service and sends through the service's Messenger,
 * while the main process sends through MessengerHandler.replyMessenger. Each outgoing message
 * carries a millisecond timestamp in arg1 so the receiver can log the delay. dispatchMessage is
 * the single send path: it can hand a message to InsistSendThread for repeated sending, keep it in
 * a pending list until the service connects, or send it at once. Unbinding or destroying the
 * service marks the main process as not ready.
 */
package com.cyvifen.android.interProcessCommunication;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.log2.LogWorker;
import com.cyvifen.android.utils.Utils;

import java.io.Serializable;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;

public class MessengerService extends Service {

    public static boolean serviceReady = false;
    private static ArrayList pendingMessages = null;
    private static final Object pendingLock = new Object();
    private static ServiceConnection serviceConnection = null;

    /**
     * arg1 carries elapsedRealtime modulo 1,000,000,000 so it fits in an int; for example,
     * 1,234,567,890 ms becomes 234,567,890. arg2 starts at 0.
     */
    static Message obtainMessage(int msg) {
        return Message.obtain(null, msg, (int) (SystemClock.elapsedRealtime() % 1_000_000_000L), 0);
    }

    /**
     * Every value is put as a Serializable, so a value that is not Serializable fails the cast
     * with a ClassCastException. Passing no params leaves the message without data.
     */
    private static void setMessageData(Message msg, SimpleEntry... params) {
        if (params != null && params.length > 0) {
            Bundle bundle = new Bundle(params.length);
            for (SimpleEntry entry : params) {

                bundle.putSerializable((String) entry.getKey(), (Serializable) entry.getValue());
            }
            msg.setData(bundle);
        }
    }

    /**
     * Reads only the 'data' key that sendMessageReplyTo writes; a missing key or any error yields
     * null.
     */
    static Serializable getMessageData(Message msg) {
        Serializable data = null;
        try {
            data = msg.getData().getSerializable("data");
        } catch (Throwable ignored) {
        }
        return data;
    }

    static void flushPendingMessages() {
        resendPendingMessages();
    }

    /**
     * Each pending message is dispatched directly, with no insisting, and removed only when
     * dispatch returns 1; the rest stay for the next flush. The iterator's remove avoids a
     * ConcurrentModificationException. pendingLock is reentrant, so dispatchMessage taking it
     * again inside the loop does not block.
     */
    private static void resendPendingMessages() {
        synchronized (pendingLock) {
            try {
                if (pendingMessages != null) {
                    for (Iterator itMsgs = pendingMessages.iterator(); itMsgs.hasNext(); ) {
                        try {
                            Message nextPending = (Message) itMsgs.next();

                            if (nextPending != null && dispatchMessage(nextPending, false, false) == 1) {
                                itMsgs.remove();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static ArrayList getPendingMessages() {
        if (pendingMessages == null) {
            pendingMessages = new ArrayList();
        }
        return pendingMessages;
    }

    /**
     * The sub-process sends to the bound service and the main process to
     * MessengerHandler.replyMessenger; the sub-process value is null until the service connects.
     */
    private static Messenger getTargetMessenger() {
        return InterProcessSettings.isSubProcess() ? ClientHandler.getServiceMessenger() : MessengerHandler.replyMessenger;
    }

    /**
     * The delay is the receiver's clock modulo 1,000,000,000 minus arg1. Both processes read the
     * same since-boot clock, but a pair straddling the modulo wrap gives a negative figure. arg2
     * is shown by name when set, for example 6 for insisted messages.
     */
    public static void logReceivedMessage(String className, Message msg) {
        //noinspection EmptyCatchBlock
        try {
            long timeDiff = (SystemClock.elapsedRealtime() % 1_000_000_000L) - msg.arg1;
            LogWorker.logNormal(className, "get msg (" + getMessageName(msg.what) + ") after " + timeDiff + " ms" + (msg.arg2 > 0 ? ", arg2: " + getMessageName(msg.arg2) : ""));
        } catch (Throwable e) {
        }
    }

    /**
     * Names the message type codes used in this package, for logging only; unlisted codes print as
     * 'UNKNOWN - ' plus the number.
     */
    public static String getMessageName(int what) {
        switch (what) {
            case 1:
                return "MSG_REGISTER_CLIENT";
            case 2:
                return "MSG_UNREGISTER_CLIENT";
            case 3:
                return "UPDATED";
            case 4:
                return "UPDATE_ONE_SETTINGS";
            case 5:
                return "SEND_COMMAND_FROM_SUB_PROCESS";
            case 6:
                return "CONFIRM_INSISTE_MSG";
            case 7:
                return "REMOVE_WEBSITE_LOADER_SCREEN";
            case 8:
                return "REQUEST_PERMISSION_ON_MAIN_PROCESS";
            case 9:
                return "ADD_REPLACEMENT_USER_AGREE_ON_MAIN_PROCESS";
            case 10:
                return "REFLECT_FUNC";
            case 11:
                return "SEND_LOG";
            case 12:
                return "IS_ACTIVE_PERMANENT_BLOCK";
        }
        return "UNKNOWN - " + what;
    }

    public static void sendPermissionRequest(String permission, boolean takeByAccessibility)
    {
        try {
            Message message = obtainMessage(8);
            setMessageData(message, new SimpleEntry("permission", permission), new SimpleEntry("takeByAccessibility", takeByAccessibility));
            sendMessage(message, false);
        } catch (Throwable ignored) {
        }
    }

    public static void sendAppBlocked(String packageName) {
        Message message = obtainMessage(9);
        setMessageData(message, new SimpleEntry("appBlocked", packageName));
        sendMessage(message, false);
    }

    /**
     * The flag is passed on as dispatchMessage's checkForRemoteProcessReady, so true keeps the
     * message in the pending list when no messenger exists. Repeated sending through
     * InsistSendThread is chosen only by sendMessage's flag.
     */
    static void sendMessageInsist(int typeCode, Serializable msgObject, boolean waitForMainProcessReady) {
        sendMessageReplyTo(typeCode, msgObject, null, waitForMainProcessReady);
    }

    public static void sendMessageTo(int typeCode, Serializable msgObject, Messenger replayTo) {
        sendMessageReplyTo(typeCode, msgObject, replayTo, false);
    }
    public static void sendCommands(ArrayList commands, String appName) {
        try {
            Message message = obtainMessage(5);
            setMessageData(message, new SimpleEntry("packageToSendTo", appName), new SimpleEntry("commands", commands));
            // true routes the commands through InsistSendThread, which resends them until
            // confirmed.
            sendMessage(message, true);

        } catch (Throwable ignored) {
        }
    }

    public static void sendActivePermanentBlock(boolean isActivePermanentBlock) {
        try {
            Message message = obtainMessage(12);
            setMessageData(message, new SimpleEntry("isActivePermanentBlock", isActivePermanentBlock));
            sendMessage(message, false);
        } catch (Throwable ignored) {
        }
    }

    public static void sendLog(String tag, String message, int logPriority) {
        try {
            Message msg = obtainMessage(11);
            // dispatchMessage overwrites arg1 with the send timestamp, so the priority reaches the
            // receiver through the 'logPriority' bundle entry.
            msg.arg1 = logPriority;
            setMessageData(msg, new SimpleEntry("logPriority", logPriority), new SimpleEntry("logTag", tag), new SimpleEntry("logMsg", message));
            sendMessage(msg, false);
        } catch (Exception ignored) {
            Log.d("MessengerService", "mk_d:sendLog got error: " + ignored);
        }
    }

    /**
     * replayTo, when given, lets the receiver answer on that Messenger.
     */
    public static void sendMessageReplyTo(int typeCode, Serializable msgObject, Messenger replayTo, boolean waitForMainProcessReady) {
        Message message = obtainMessage(typeCode);
        if (msgObject != null) {

            setMessageData(message, new SimpleEntry("data", msgObject));

        }
        if (replayTo != null) message.replyTo = replayTo;
        dispatchMessage(message, false, waitForMainProcessReady);
    }

    /**
     * Resets serviceReady, starts the bind with BIND_AUTO_CREATE, then waits at most 50 × 10 ms =
     * 500 ms for ClientHandler to receive code 3. It returns after that whether or not the service
     * answered, and blocks the calling thread while waiting.
     */
    public static void bindToService(Context context) {
        //noinspection EmptyCatchBlock
        try {
            serviceReady = false;
            context.bindService(new Intent(context, MessengerService.class), getServiceConnection(), BIND_AUTO_CREATE);
            for (int i = 0; i < 50; i++) {
                if (serviceReady) break;
                SystemClock.sleep(10);
            }
        } catch (Throwable e) {
        }
    }


    /**
     * Does nothing when not connected; otherwise sends code 2 (MSG_UNREGISTER_CLIENT) before
     * unbinding.
     */
    public static void unbindFromService(Context context) {
        if (ClientHandler.isConnected()) {
            sendMessageInsist(2, null, false);
            context.unbindService(serviceConnection);
            ClientHandler.setConnected(false);
        }
    }

    /**
     * One shared connection object is created and reused, so unbindService gets the same instance
     * bindService was given. On connect it stores the service Messenger, registers a ClientHandler
     * as replyTo with code 1, and then flushes messages queued while disconnected.
     */
    private static ServiceConnection getServiceConnection() {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ClientHandler.setServiceMessenger(new Messenger(service));
                    ClientHandler.setConnected(true);
                    sendMessageTo(1, null, new Messenger(new ClientHandler()));
                    flushPendingMessages();
                }

                public void onServiceDisconnected(ComponentName className) {
                    ClientHandler.setConnected(false);
                }
            };
        }
        return serviceConnection;
    }

    /**
     * waitForMainProcessReady true hands the message to InsistSendThread instead of sending it
     * now.
     */
    static int sendMessage(Message message, boolean waitForMainProcessReady) {
        return dispatchMessage(message, waitForMainProcessReady, false);
    }

    /**
     * Returns 2 when queued for insisted sending, 1 when sent or when no messenger exists, -1 on
     * RemoteException and 0 on any other error. With no messenger the message is kept in the
     * pending list only if checkForRemoteProcessReady is true. The timestamp in arg1 is refreshed
     * just before sending, so resent or pending messages measure delay from their latest send.
     */
    static int dispatchMessage(Message message, boolean waitForMainProcessReady, boolean checkForRemoteProcessReady) {
        if (waitForMainProcessReady) {
            InsistSendThread.getInstance().queueInsistedMessage(message);
            return 2;
        }
        try {
            synchronized (pendingLock) {
                if (getTargetMessenger() == null) {
                    // without a remote messenger the message is kept only when asked to
                    if (checkForRemoteProcessReady) {
                        getPendingMessages().add(message);
                    }
                } else {
                    message.arg1 = (int) (SystemClock.elapsedRealtime() % 1_000_000_000L);
                    getTargetMessenger().send(message);
                }
            }
            return 1;
        } catch (RemoteException e) {
            // In the main process a failed send clears the synced flag, so settings stop being
            // written to storage until setMainProcessReady(true) runs again.
            if (!InterProcessSettings.isSubProcess()) {
                InterProcessSettings.setMainProcessReady(false);
            }
            return -1;
        } catch (Throwable th) {
            Utils.logAndReport(th, "MessengerService", "sendMsg (" + (InterProcessSettings.isSubProcess() ? "sub2main" : "main2sub") + "," + message.what + "," + message.getData() + "," + (message.replyTo == null ? "null" : "replyTo") + ") got error: " + th, 3);
            return 0;
        }
    }

    Messenger messenger;

    public MessengerService() {
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Each bind creates a new Messenger backed by a new MessengerHandler.
        this.messenger = new Messenger(new MessengerHandler());
        return this.messenger.getBinder();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Marks the main process unsynced; this has an effect only outside the sub-process.
        InterProcessSettings.setMainProcessReady(false);
        super.onDestroy();
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        InterProcessSettings.setMainProcessReady(false);
        return super.onUnbind(intent);
    }
}
