/*
 * Read-only view of a download's state and progress, with stop() as its only control.
 * DownloadThread implements it, and DownloadState names the states that thread moves through.
 */
package app.server;

public interface DownloadTask {
    public enum DownloadState {
        START,
        FINISH_SUCC,
        FINISH_ERR,
        FINISH_STOPPED,
        READY,
    }

    public static enum DownloadOrigin {
        PLAY_API,
        MY_DOWNLOADER_MANAGER
    }


    public boolean isStarted();

    public int getTotalBytes();

    public int getDownloadedBytes();

    public double getProgress();

    public boolean isReady();

    public void stop();

    public Throwable getError();
}
