package timetable;

import com.cyvifen.android.netsvpn.CyviFenRequests;

import app.log2.LogWorker;

/**
 * A server request for one timetable command, run on its own thread: sends the command with the
 * time of the last known value and hands the answer to handleResult().
 */
public abstract class TimetableBase implements Runnable {
    protected final String time;
    protected final String cmd;
    protected CyviFenRequests.RequestInfo request;

    protected TimetableBase(String time, String cmd) {
        this.time = time;
        this.cmd = cmd;
    }

    /**
     * Called after the request was sent; request.success tells whether the server answered.
     */
    public abstract void handleResult();

    @Override
    public void run() {
        try {
            request = new CyviFenRequests.RequestInfo(cmd, time);
            CyviFenRequests.send(request);
            handleResult();
        } catch (Throwable t) {
            LogWorker.debug("TimetableBase", cmd + " got error: " + t);
        }
    }
}
