package cyvifen.media;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.log2.LogWorker;
import app.monitor.DetectionManager;

/**
 * Keeps the media discovery running in its own service: each start (re)starts the detection while
 * pictures or movies are filtered, and stops it otherwise.
 */
public class ListenerService extends Service {

    /** Starts the service (start) or stops it, off the caller's thread. */
    public static void doInitListener_async(Object context, boolean start, boolean log) {
        new Thread(() -> {
            try {
                Intent intent = new Intent(CyviFenApplication.instance, ListenerService.class);
                if (start) {
                    ServiceHelper.startService(intent);
                } else {
                    CyviFenApplication.instance.stopService(intent);
                }
                if (log) {
                    LogWorker.logNormal("ListenerService", "doInitListener_async - start: " + start);
                }
            } catch (Throwable e) {
                LogWorker.logNormal("ListenerService", "doInitListener_async got error " + e);
            }
        }, "init_media_listener").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            if (MediaGate.isMediaEnabled()) {
                DetectionManager.getInstance().start();
            } else {
                DetectionManager.getInstance().stop();
                stopSelf();
            }
        }, "media_listener").start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        DetectionManager.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
