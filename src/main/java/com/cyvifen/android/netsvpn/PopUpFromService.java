/*
 * Obtains VPN permission: onCreate and onNewIntent reset the counters and call
 * checkAndStartVpnDialog, which gets a prepare intent from NsVpnService and launches it for a
 * result, at most once per 500 ms. Each lifecycle callback records its ActivityState and a
 * monotonic timestamp in static fields, which shouldRestart reads to decide whether a new instance
 * should be launched. On the result, acceptance sends the user home and reports the change, while
 * a cancel re-shows the dialog while retries remain, unless the VPN is always-on. onStop finishes
 * the activity, resets the counters and interrupts the net thread.
 */
package com.cyvifen.android.netsvpn;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import app.aldavan.PopScreenManager;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.TransparentScreen;
import com.cyvifen.android.utils.Utils;
import device.ManufacturerFeaturesManager;
import app.log2.LogWorker;

/*
 * Activity that shows the VPN permission dialog and tracks its own lifecycle state.
 */
public class PopUpFromService extends HiddenActivity
{
	/**
	 * Static, so the state outlives each activity instance and shouldRestart can read it.
	 */
	public static ActivityState lastState = ActivityState.UNDEFINED;
	/**
	 * Uses elapsedRealtime, which keeps counting during sleep and ignores wall-clock changes.
	 */
	public static long stateChangeTime = 0;
	/**
	 * Only reset in this class; shouldRestart treats 2 or more as a pending intent that has not
	 * arrived.
	 */
	public static volatile int intentWaitCount=0;
	public static long lastCheckTime;
	public static long lastStartTime=0;
	/**
	 * Each cancelled dialog uses one retry; restartCounters puts it back to 3.
	 */
	public static long permitRetries=3;
	int dialogRequestCode = 1;
	
	private void goHome()
	{
		LogWorker.logImportant("PopUpFromService", "GoHome");
		finish();
		CyviFenApplication.instance.launchHomeScreen();
	}

	static void restartCounters(){
		if(NsVpnClient.hasDebugValue())
			LogWorker.logImportant("PopUpFromService", "RestartCounters");

		intentWaitCount = 0;
		permitRetries = 3;
	}
	
	/**
	 * Every state change stamps the time, so elapsedSinceStateChange measures time spent in the
	 * current state.
	 */
	static void setState(ActivityState v){
        lastState = v;
	    stateChangeTime = SystemClock.elapsedRealtime();
	}
	
	public static boolean shouldRestart(){
       //dont create this activity if screen not interactive
	   if(AppsDetector.screenInteractive==false || AppsDetector.screenLocked) return false;

	   // This runs before the state check. For example, PAUSED for 12 s resets everything and
	   // allows a restart.
	   if(elapsedSinceStateChange() > 10000){
		   //should not be here more than 10 seconds, force restart and reset states
		   setState(ActivityState.UNDEFINED);
		   restartCounters();
		   return true;
	   }
		
       // For example, a count of 2 with 5 s since the last state change resets and returns true;
       // at 3 s it returns false.
       if( (intentWaitCount >= 2) ){
           LogWorker.logImportant("PopUpFromService", "intent not received yet-" + intentWaitCount);
           //do not restart immediately.
           if(elapsedSinceStateChange() > 4000) {
               setState(ActivityState.UNDEFINED);
               restartCounters();
               return true;
           } else {
               return false;
           }
	   }

       //if in a state from created to paused, dont restart
	   return !(lastState.ordinal() >= ActivityState.CREATED.ordinal() && lastState.ordinal() <= ActivityState.PAUSED.ordinal());
	}
	
	public static long elapsedSinceStateChange(){
	    return SystemClock.elapsedRealtime() - stateChangeTime;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
    {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        try
        {
            // The interface is marked released for every result, before the result code is
            // checked.
            NsVpnService.setInterfaceReleased(true);

            if ((resultCode == RESULT_OK))
            {
                NsVpnService.vpnStolen=true;
                goHome();
                ManufacturerFeaturesManager.instance.onStateChanged(true);
                LogWorker.logImportant("PopUpFromService", "user gave permission to use VPN fd");
            }
            else if (resultCode == RESULT_CANCELED && !NsVpnService.alwaysOnVpn)
            {
                LogWorker.logImportant("PopUpFromService", "activity of permit VPN cancled by user or by other screen");
                // The test reads the value before decrementing, so starting from 3 the dialog is
                // re-shown three times (3, 2, 1), and at 0 it is not.
                if(permitRetries-- > 0) checkAndStartVpnDialog();
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onBackPressed() {
        try{
            goHome();
            LogWorker.logImportant("PopUpFromService", "user pressed BACK");
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            LogWorker.logImportant("PopUpFromService", "onCreate");
            // Counters are reset before the dialog check so the retry budget starts full for this
            // instance.
            onGotNewIntent();
            TransparentScreen.lastShownTime = SystemClock.elapsedRealtime();
            setState(ActivityState.CREATED);
            checkAndStartVpnDialog();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogWorker.logImportant("PopUpFromService", "onDestroy");
        setState(ActivityState.DESTROYED);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        onGotNewIntent();
        LogWorker.logImportant("PopUpFromService", "onNewIntent");
        checkAndStartVpnDialog();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        setState(ActivityState.PAUSED);
        LogWorker.logImportant("PopUpFromService", "onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setState(ActivityState.RESUMED);
        LogWorker.logImportant("PopUpFromService", "onResume");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        setState(ActivityState.STARTED);
        LogWorker.logImportant("PopUpFromService", "OnStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LogWorker.logImportant("PopUpFromService", "onStop");
        setState(ActivityState.STOPPED);
        // Finishing here means every later request creates a fresh instance, which goes through
        // onCreate again.
        finish();
        restartCounters();
        NetServiceHelper.interruptNetThread();
    }

    void onGotNewIntent()
    {
        LogWorker.logImportant("PopUpFromService", "gotNewIntent");
        restartCounters();
    }

    /**
     * Synchronized, so only one caller at a time reads and updates lastStartTime. A call within
     * 500 ms of the last start skips the dialog but still marks the interface released. A prepare
     * intent is requested only when none is cached.
     */
    synchronized void checkAndStartVpnDialog() {
        try{
            if(!PopScreenManager.canShowScreen(PopScreenManager.ScreenId.popUpService))
                return;

            long now = SystemClock.elapsedRealtime();
            if ((lastStartTime + 500) < now) {
                lastStartTime = now;
                lastCheckTime = now;
                LogWorker.logImportant("PopUpFromService", "check if need to start vpn dialog");
                if (NsVpnService.vpnPrepareIntent == null) {
                    NsVpnService.requestVpnPermission(NsVpnService.instance);
                }
                //we cant get an intent here, Vpn already granted
                if (NsVpnService.vpnPrepareIntent == null) {
                    LogWorker.logImportant("PopUpFromService", "no need to start vpn dialog. finishing PopUpFromService");
                    finish();
                }
                LogWorker.logImportant("PopUpFromService", "starting vpn dialog");
                Utils.startActivityForResultSafe(this, NsVpnService.vpnPrepareIntent, dialogRequestCode);
                SystemClock.sleep(1L);
            }
            // Runs whether the dialog was started, throttled or not needed.
            NsVpnService.setInterfaceReleased(true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Declaration order matters: shouldRestart compares ordinals against the CREATED..PAUSED
     * range.
     */
    public enum ActivityState {
        UNDEFINED,
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }
}
