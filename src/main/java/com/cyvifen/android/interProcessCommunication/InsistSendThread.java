/*
 * Resends messages on a background thread until the other process confirms each one.
 * queueInsistedMessage stores a message keyed by its what code, so a newer message of the same
 * type replaces the older one, and then starts the thread; ClientHandler removes entries as
 * confirmations arrive. The thread sends every stored message with a 20 ms gap, waits 7 seconds,
 * and repeats. It stops when the store is empty or a send reports that the remote side is gone.
 */
package com.cyvifen.android.interProcessCommunication;

import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.cyvifen.android.utils.Utils;

class InsistSendThread extends Thread {
    private static InsistSendThread instance = null;
    private SparseArray insistedMessages = null;

    private boolean isRunning = false;

    private InsistSendThread() {
        super((InterProcessSettings.isSubProcess() ? "SP" : "MP") + "_" + "InsistSendMsgThread");
    }

    static InsistSendThread getInstance() {
        if (instance == null) {
            instance = new InsistSendThread();
        }
        return instance;
    }

    /**
     * Created only on demand and dropped again once emptied, so a null store means nothing is
     * waiting.
     */
    private SparseArray getInsistedMessages(boolean mayInit) {
        if (insistedMessages == null && mayInit) {
            insistedMessages = new SparseArray(3);
        }
        return insistedMessages;
    }

    void queueInsistedMessage(Message msg) {
        // arg2 is set to 6, the confirmation code in MessengerService.getMessageName, before the
        // message is stored.
        msg.arg2 = 6;
        getInsistedMessages(true).append(msg.what, msg);
        start();
    }

    void removeInsistedMessage(int msgId) {
        try {
            SparseArray removeFrom = getInsistedMessages(false);
            if (removeFrom != null) {
                removeFrom.remove(msgId);
                if (removeFrom.size() <= 0) {
                    insistedMessages = null;
                }
            }
        } catch (Throwable th) {
            Utils.reportError("InsistSendMsgThread", "removeInsistedMsg( " + msgId + ") got error: " + th, 3);
        }
    }

    public void run() {
        boolean stopThread = false;
        isRunning = true;
        // Thread.run does nothing here because the thread was created without a Runnable.
        super.run();
        SparseArray tInsistedMsgsPool = getInsistedMessages(false);
        Utils.logWithLevel("InsistSendMsgThread", "run called - tInsistedMsgsPool " + (tInsistedMsgsPool == null ? "is null" : "contains " + tInsistedMsgsPool.size() + " msgs"), 2);
        // resends until every message is confirmed or the remote side is dead
        while (!stopThread && tInsistedMsgsPool != null && tInsistedMsgsPool.size() > 0) {
            for (int i = 0; !stopThread && i < tInsistedMsgsPool.size(); i++) {
                // sendMessage with false sends straight to the messenger; -1 means a
                // RemoteException, which ends the thread.
                if (MessengerService.sendMessage((Message) tInsistedMsgsPool.valueAt(i), false) == -1) {
                    stopThread = true;
                }
                SystemClock.sleep(20);
            }
            SystemClock.sleep(7000);
        }
        isRunning = false;
        Utils.logWithLevel("InsistSendMsgThread", "run end - flag: " + !stopThread + ", tInsistedMsgsPool " + (tInsistedMsgsPool == null ? "is null" : "contains " + tInsistedMsgsPool.size() + " msgs"), 2);
    }

    @Override // java.lang.Thread
    public synchronized void start() {
        try {
            if (!isRunning && !isAlive()) {
                super.start();
            }
        } catch (Throwable th) {
            Utils.logWithLevel("InsistSendMsgThread", "start got error: " + th, 2);
        }
    }
}
