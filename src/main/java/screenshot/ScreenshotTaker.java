package screenshot;

import android.graphics.Bitmap;

import app.log2.LogWorker;
import app.screenfilter.ScreenFilter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Takes a screenshot of the filtered app every ScreenFilter.getScreenshotIntervalSec() seconds and hands it to
 * ScreenFilter.analyseBitmap. Screenshots pause while any pause reason is set: reason 0 = the foreground app is
 * outside the feature, reason 1 = a block screen is being shown.
 */
public abstract class ScreenshotTaker {
    protected final ScreenFilter screenFilter;
    private final ScreenFilter.ScreenshotMode mode;
    private int pauseReasons = 0;
    private volatile String currentPackage;
    private volatile boolean checkAfterBlock = false;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> task;

    protected ScreenshotTaker(ScreenFilter screenFilter, ScreenFilter.ScreenshotMode mode) {
        this.screenFilter = screenFilter;
        this.mode = mode;
    }

    public abstract boolean canStart();

    /** Captures the screen once and hands the bitmap to onCaptured; null when capturing failed. */
    protected abstract void capture(Callback onCaptured);

    protected interface Callback {
        void onCaptured(Bitmap bitmap);
    }

    public synchronized void setPopupNeeded(int reason) {
        pauseReasons |= (1 << reason);
        if (reason == 1) {
            checkAfterBlock = false;
        }
    }

    public synchronized void setPopupNotNeeded(int reason) {
        pauseReasons &= ~(1 << reason);
    }

    private synchronized boolean isPaused() {
        return pauseReasons != 0;
    }

    /**
     * Called after a block screen was removed while the package is still filtered: screenshots of that package
     * resume and are marked as checks of the block demand.
     */
    public synchronized void setCurrentPackage(String packageName) {
        currentPackage = packageName;
        checkAfterBlock = true;
        pauseReasons &= ~(1 << 1);
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    public synchronized void start() {
        stopSchedule();
        long periodMs = Math.max(100L, (long) (screenFilter.getScreenshotIntervalSec() * 1000));
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "screenshot_taker"));
        task = scheduler.scheduleWithFixedDelay(this::takeScreenshot, periodMs, periodMs, TimeUnit.MILLISECONDS);
        LogWorker.debug("ScreenshotTaker", mode + " - started, every " + periodMs + " ms");
    }

    public synchronized void release() {
        stopSchedule();
        LogWorker.debug("ScreenshotTaker", mode + " - released");
    }

    private void stopSchedule() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void takeScreenshot() {
        try {
            if (isPaused() || !screenFilter.isOnDeviceEnabled()) {
                return;
            }
            String packageName = screenFilter.getCurrentPackage();
            if (packageName == null) {
                return;
            }
            currentPackage = packageName;
            final int blockDemandId = checkAfterBlock ? 0 : -1;
            final long timestamp = System.currentTimeMillis();
            capture(bitmap -> {
                if (bitmap == null) {
                    return;
                }
                screenFilter.getExecutor().execute(() ->
                        screenFilter.analyseBitmap(bitmap, packageName, timestamp, blockDemandId, mode));
            });
        } catch (Exception e) {
            LogWorker.logNormal("ScreenshotTaker", mode + " - takeScreenshot got error: " + e);
        }
    }
}
