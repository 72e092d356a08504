/*
 * A started service that shows the BasePopupWindow selected by the intent's instanceId extra. It
 * publishes a static handler, and any message sent to that handler dismisses that popup. Each
 * start replaces handler, so a message dismisses only the popup of the latest start.
 * registerInstance fills instancesById and keeps the first popup registered for an id.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;

import app.log2.LogWorker;

import java.util.HashMap;

public class MyXmlService extends Service implements ServiceHelper.ServiceHost {
    boolean running = false;
    String blockType = null;
    public static Handler handler;
    private Intent startIntent;

    public MyXmlService() {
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
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    /**
     * Map from instance id to popup; registerInstance adds to it, and only the first registration
     * for an id is stored.
     */
    public static HashMap instancesById = new HashMap();
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        try{
            if(startIntent == null)
                startIntent = intent;
            // A null intent falls back to id 0.
            int instanceId = intent != null ? intent.getIntExtra("instanceId", 0) : 0;
            final BasePopupWindow instance = BasePopupWindow.getPopup(instanceId);
            instance.setIntent(intent);
            instance.show();
            handler = new Handler(msg -> {
                try {
                    // Dismissal errors are swallowed, and the callback returns false.
                    instance.dismiss(false);
                }catch(Throwable Throwable){}
                return false;
            });
        }
        catch(Exception e){
            // The error is logged, and the foreground start below is still attempted.
            LogWorker.logImportant("mk_d : MyXmlService", "onStartCommand got error: " + e);
        }
        ServiceHelper.startForegroundIfNeeded(this, intent, 1024);
        return super.onStartCommand(intent, flags, startId);
    }
    public static void registerInstance(int instanceId, BasePopupWindow basePopupWindow) {
        try{
            // A second registration for the same id is ignored.
            if(!instancesById.containsKey(instanceId))
                instancesById.put(instanceId, basePopupWindow);
        }
        catch (Exception e){}
    }
}
