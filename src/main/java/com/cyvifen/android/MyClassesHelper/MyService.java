/*
 * Started-only Service base that acts as a ServiceHost for ServiceHelper. It runs the same
 * first-start foreground check on every start command and clears its running flag on destroy.
 */
package com.cyvifen.android.MyClassesHelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class MyService extends Service implements ServiceHelper.ServiceHost {
    boolean running = false;
    String label = null;
    public int foregroundServiceType;

    public MyService() {
        // -1 makes ServiceHelper use the two-argument startForeground unless a subclass sets a
        // positive type.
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

    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it can only be started.
        return null;
    }
}
