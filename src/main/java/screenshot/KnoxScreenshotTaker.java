package screenshot;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.samsung.android.knox.remotecontrol.RemoteDesktop;

import app.log2.LogWorker;
import app.screenfilter.ScreenFilter;

/**
 * Screenshots through Samsung Knox remote viewing (needs the Knox licence active for the app).
 */
public class KnoxScreenshotTaker extends ScreenshotTaker {
    private RemoteDesktop remoteDesktop;

    public KnoxScreenshotTaker(ScreenFilter screenFilter) {
        super(screenFilter, ScreenFilter.ScreenshotMode.KNOX);
    }

    @Override
    public boolean canStart() {
        try {
            if (!ScreenFilter.ScreenshotMode.KNOX.isSupported()) {
                return false;
            }
            remoteDesktop = RemoteDesktop.getInstance(CyviFenApplication.instance);
            return remoteDesktop.init();
        } catch (Throwable e) {
            LogWorker.debug("ScreenshotTaker", "knox canStart got error: " + e);
            return false;
        }
    }

    @Override
    protected void capture(Callback onCaptured) {
        if (remoteDesktop == null) {
            return;
        }
        onCaptured.onCaptured(remoteDesktop.captureScreen());
    }

    @Override
    public synchronized void release() {
        super.release();
        if (remoteDesktop != null) {
            remoteDesktop.release();
            remoteDesktop = null;
        }
    }
}
