/*
 * A started service that puts the WhatsApp block overlay on screen from a block type name and a
 * timestamp carried by each start intent. A timestamp that differs from the last one clears the
 * shared overlay and then shows the requested type. The overlay and the handler are static, so
 * WhatsAppBlockMonitor can clear the overlays through refreshOverlay, or by sending any message to
 * handler, without a reference to the service. getOverlay needs onCreate to have set instance
 * first, because the overlay is built with the service as its Context.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.special_apps.whatsapp.WhatsAppBlockOverlay.BlockType;

import java.lang.ref.WeakReference;

public class BlockWhatsAppProfileService extends Service implements ServiceHelper.ServiceHost
{
    boolean running = false;
    String blockType = null;
    /**
     * Weak reference to the running service; it is set in onCreate and read by refreshOverlay and
     * getOverlay.
     */
    static WeakReference instance;
    private static WhatsAppBlockOverlay overlay;
    public static Handler handler;
    private Intent startIntent;
    private long lastTime;

    public BlockWhatsAppProfileService() {
    }

    /**
     * Removes every view the shared overlay holds, but only while a service instance is alive and
     * an overlay has been built.
     */
    public static void refreshOverlay() {
        if (instance != null && instance.get() != null) {
            BlockWhatsAppProfileService serv = (BlockWhatsAppProfileService) instance.get();
            if (overlay != null) {
                serv = (BlockWhatsAppProfileService) instance.get();
                overlay.removeAllOverlays();
            }
        }
    }

    /**
     * Lazily builds one overlay, which is then reused by every later start.
     */
    public static WhatsAppBlockOverlay getOverlay() {
        if (overlay == null)
            overlay = new WhatsAppBlockOverlay((Context) instance.get());
        return overlay;
    }

    @Override
    public void setRunning(boolean newVal) {
        running = newVal;
    }

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        lastTime = 0;
        super.onCreate();
        instance = new WeakReference(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (startIntent == null) {
            startIntent = intent;
        }
        try {
            // A missing or unknown typeOfBlock name makes valueOf throw; the catch below swallows
            // it and nothing is shown.
            BlockType type = BlockType.valueOf(intent.getStringExtra("typeOfBlock"));
            long currentTime = intent.getLongExtra("currentTime", 0);
            // An intent without currentTime reads 0, which equals the initial lastTime, so it
            // shows nothing; only a new timestamp redraws.
            if (currentTime != lastTime) {
                WhatsAppBlockMonitor.blocking = true;
                lastTime = currentTime;
                overlay = getOverlay();
                // Clears the previous type's views before showing the new type, so overlays of
                // different types do not stack.
                refreshOverlay();
                overlay.show(type);
                ServiceHelper.startForegroundIfNeeded(this, intent, Build.VERSION.SDK_INT >= 34 ? 1024 : -1);
            }
            // Replaced on every start; any message it receives removes all overlays.
            handler = new Handler(BlockWhatsAppProfileService::onOverlayMessage);
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean onOverlayMessage(Message msg) {
        overlay.removeAllOverlays();
        return false;
    }
}
