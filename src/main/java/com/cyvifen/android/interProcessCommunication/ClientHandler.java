/*
 * Receives replies on the sub-process side of the messenger link and holds the static connection
 * state that MessengerService reads and updates. Code 3 marks the service ready, which
 * bindToService polls for. Code 6 confirms an insisted message so that InsistSendThread stops
 * resending it.
 */
package com.cyvifen.android.interProcessCommunication;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.cyvifen.android.utils.Utils;

public class ClientHandler extends Handler {
    /**
     * Set on service connect and returned by MessengerService.getTargetMessenger in the
     * sub-process; null until then.
     */
    private static Messenger serviceMessenger = null;
    private static boolean connected = false;

    static boolean isConnected() {
        return connected;
    }

    static void setConnected(boolean isCon) {
        connected = isCon;
    }

    static Messenger getServiceMessenger() {
        return serviceMessenger;
    }

    static void setServiceMessenger(Messenger messenger) {
        serviceMessenger = messenger;
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        MessengerService.logReceivedMessage("ClientHandler", msg);
        if (msg.what == 3) {
            MessengerService.serviceReady = true;
        } else if (msg.what == 6) {
            // arg2 is used as the key to remove, and InsistSendThread stores each message under
            // its what code.
            int confirmedMsg = msg.arg2;
            Utils.logWithLevel("ClientHandler", "handleMessage: CONFIRM_INSISTE_MSG(" + confirmedMsg + ")", 1);
            InsistSendThread.getInstance().removeInsistedMessage(confirmedMsg);
        } else {
            super.handleMessage(msg);
        }
    }
}
