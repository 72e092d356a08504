/*
 * Invisible activity that finishes itself as soon as it is created or resumed. Its only lasting
 * effect is the elapsed-realtime stamp in lastShownTime. Both callbacks stamp the time before
 * calling super, so the time is recorded even if the rest throws, and they log it only when a
 * debug value is present.
 */
package com.cyvifen.android.apps;

import android.os.Bundle;
import android.os.SystemClock;

import app.log2.LogWorker;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.NsVpnClient;

public class TransparentScreen extends HiddenActivity {

    /**
     * Volatile, so a write from the UI thread is visible to other threads without locking.
     */
    public static volatile long lastShownTime = 0;

    public static volatile long firstLaunchTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        try{
            lastShownTime = SystemClock.elapsedRealtime();

            super.onCreate(savedInstanceState);
            finish();

            if(NsVpnClient.hasDebugValue()){
                LogWorker.logNormal(TransparentScreen.class.getSimpleName(),
                        "on create transparent screen: "+lastShownTime);
            }
        }
        catch (Exception e){}
    }

    @Override
    protected void onResume(){
        try{
            lastShownTime = SystemClock.elapsedRealtime();

            super.onResume();
            finish();

            if(NsVpnClient.hasDebugValue()){
                LogWorker.logNormal(TransparentScreen.class.getSimpleName(),
                        "on resume transparent screen: "+lastShownTime);
            }
        }
        catch (Exception e){}
    }

}
