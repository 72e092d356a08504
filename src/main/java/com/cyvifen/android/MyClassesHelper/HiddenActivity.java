/*
 * Base activity that tracks created activities in a static list capped at 50 and remembers the
 * most recently created instance. It also records pause and resume times, in elapsed-realtime
 * milliseconds, through two InterProcessSettings entries that are built on first use. onCreate
 * registers the activity and sets the current instance, onPause clears the instance and stamps the
 * pause time, and onResume stamps the resume time. isAnyResumed compares the two stamps, and each
 * validator returns true only for a value larger than the one already stored.
 */
package com.cyvifen.android.MyClassesHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.utils.Utils;

import java.util.Vector;

@SuppressLint("Registered")
public class HiddenActivity extends Activity {
    private static HiddenActivity current = null;
    /**
     * Activities are kept in creation order, and addActivity keeps only the 50 newest.
     */
    private static final Vector activities = new Vector(50);
    private boolean alive;
    public boolean dismissed = false;
    private static InterProcessSettings lastPausedValue = null;
    private static InterProcessSettings lastResumedValue = null;

    public static void addActivity(Activity activity) {
        try {
            activities.add(activity);
            // When a 51st activity is added, the oldest entry at the front is removed, which
            // brings the size back to 50.
            while (activities.size() > 50) {
                activities.remove(activities.firstElement());
            }
        } catch (Exception e) {
        }
    }

    /**
     * The home screen is launched before anything is finished. Any exception is swallowed, so a
     * failure in launchHomeScreen also skips finishing and clearing the list.
     */
    public static void clearActivities() {
        try {

            CyviFenApplication.instance.launchHomeScreen();
            finishAllActivities();
            activities.clear();
        } catch (Exception e) {
        }

    }

    public static void finishAllActivities() {
        for (Object o : activities) {
            Activity activity = (Activity) o;
            // Each activity has its own try, so one failing finish is reported and the loop goes
            // on to the rest.
            try {
                finishActivity(activity);
            } catch (Throwable th) {
                Utils.logAndReport(th, "HiddenActivity", "Error in finish " + activity.getLocalClassName() + ": " + th, 1);
            }
        }
    }

    public static HiddenActivity getInstance() {
        return current;
    }

    public static long getLastPaused() {
        // The stored value is a string, and its default "0" makes this return 0 until a pause has
        // been marked.
        return Long.parseLong(lastPausedSetting().getValue());
    }

    public static long getLastResumed() {
        return Long.parseLong(lastResumedSetting().getValue());
    }

    public static int getActivityCount() {
        return activities.size();
    }

    private static InterProcessSettings lastPausedSetting() {
        if (lastPausedValue == null) {
            // The entry uses key "LastPaused" with default "0", notifies the main process, and is
            // checked by isPausedNewer before a new stamp is accepted.
            lastPausedValue = new InterProcessSettings("LastPaused", "0").setNotifyMainProcess(true).setValidator((oldValue, value) -> isPausedNewer(oldValue, value));
        }
        return lastPausedValue;
    }

    private static InterProcessSettings lastResumedSetting() {
        if (lastResumedValue == null) {
            lastResumedValue = new InterProcessSettings("LastResumed", "0").setNotifyMainProcess(true).setValidator((oldValue, value) -> isResumedNewer(oldValue, value));
        }
        return lastResumedValue;
    }

    public static boolean isAnyResumed() {
        // With resumed 5000 and paused 4000 this is true. With both still at the default 0 it is
        // false.
        return getLastResumed() > getLastPaused();
    }

    private static boolean isPausedNewer(InterProcessSettings settings, String newValue) {
        long oldPaused = Long.parseLong(settings.getValue());
        long newPaused = Long.parseLong(newValue);
        // The comparison is strict, so an equal stamp is not treated as newer.
        return (newPaused > oldPaused);
    }

    private static boolean isResumedNewer(InterProcessSettings settings, String newValue) {
        long oldResumed = Long.parseLong(settings.getValue());
        long newResumed = Long.parseLong(newValue);
        return (newResumed > oldResumed);
    }

    private static void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public static void markPaused() {
        // elapsedRealtime counts from boot, including sleep, so changes to the wall clock cannot
        // reorder the pause and resume stamps.
        lastPausedSetting().setLongValue(SystemClock.elapsedRealtime());
    }

    public static void markResumed() {
        lastResumedSetting().setLongValue(SystemClock.elapsedRealtime());
    }

    public String getActivityName() {
        return this.getClass().getSimpleName();
    }

    public boolean isAlive() {
        return this.alive;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result for request code 15325 is passed to
        // CertInstallation.writeCertToUri. Any other result goes only to the superclass.
        if (requestCode == 15325 && resultCode == RESULT_OK) {
            CertInstallation.writeCertToUri(intent);
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The crash log here is written only after Preferences is initialized, while the other
        // lifecycle methods log unconditionally.
        if (Preferences.isInitialized()) {
            Utils.logForCrash(getActivityName() + " - onCreate");
        }
        try {
            addActivity(this);
            // current is cleared in onPause but not set again in onResume. After a pause and
            // resume, getInstance returns null until another activity is created.
            current= this;
            this.alive = true;
        } catch (Exception e) {
        }
    }

    protected void onDestroy() {
        this.alive = false;
        super.onDestroy();
        Utils.logForCrash(getActivityName() + " - onDestroy");
    }

    protected void onPause() {
        super.onPause();
        Utils.logForCrash(getActivityName() + " - onPause");
        this.markPaused();
        current = null;
    }

    protected void onResume() {
        super.onResume();
        Utils.logForCrash(getActivityName() + " - onResume");
        this.markResumed();
    }

    protected void onStart() {
        super.onStart();
        Utils.logForCrash(getActivityName() + " - onStart");
    }
}
