/*
 * IntentService base that acts as a ServiceHost for ServiceHelper. Every start command first goes
 * through startForegroundIfNeeded, which promotes the service only on its first start and only
 * when the foreground extra is set. onDestroy clears the running flag, so a new instance goes
 * through that check again.
 */
package com.cyvifen.android.MyClassesHelper;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

public abstract class MyIntentService extends IntentService implements ServiceHelper.ServiceHost {
    boolean running = false;
    public int foregroundServiceType;

    public MyIntentService(String name) {
        super(name);
        // A value of -1 means no type is given. ServiceHelper passes a type to startForeground
        // only when it is positive and the API level is 34 or higher.
        foregroundServiceType = -1;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Service getService() {
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    public void onDestroy() {
        this.setRunning(false);
        super.onDestroy();
    }

    /*
    Called every time a client starts this service.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceHelper.startForegroundIfNeeded(this, intent, foregroundServiceType);
        return super.onStartCommand(intent, flags, startId);
    }
}
