/*
 * Service that lays a small, semi-transparent, touch-through clock icon over the home screen or
 * lock screen while protection is on. switchIconState, and the home-screen listener from
 * updateIconListener, decide when to start the service with launchIntent or call removeIcon.
 * onStartCommand then calls showIcon and goes foreground. All state is static and shared: one
 * WindowManager, a weak reference to the current TextView, and one Handler that reruns
 * updateIconTask to refresh the HH:mm text. The icon image is either a custom file stored by
 * setIconFile, decoded once and cached in iconDrawable, or a bundled default.
 */
package com.cyvifen.android.design;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.AppRegistry;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.OnScreenActivity;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Survive;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FloatIcon extends MyService {
    
    private static WindowManager windowManager;
    public static WeakReference iconView;
    private static Handler handler;
    /**
     * Refreshes the time every 20 seconds while the screen is interactive and the view is shown.
     * Once either fails the task stops, and only a new showIcon starts it again.
     */
    private static final Runnable updateIconTask=new Runnable()
    {
        @Override
        public void run()
        {
            if (AppsDetector.screenInteractive && iconView!=null && ((TextView) iconView.get()).isShown()) {
                updateIconTime();
                handler.postAtTime(this, SystemClock.uptimeMillis() + 20*1000);
            }
            else{
                handler.removeCallbacks(updateIconTask);
            }
        }
    };
    /**
     * On API 34 and above the inherited foregroundServiceType is set to system exempted.
     */
    public FloatIcon() {
    	if (Build.VERSION.SDK_INT >= 34) {
    		foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
		}
    }

    public static Drawable iconDrawable;
    private static OnScreenActivity.ScreenChangedListener appListener;
    /**
     * Built when the class loads, so CyviFenApplication.instance must already be set by then.
     */
    private final static Intent launchIntent = new Intent(CyviFenApplication.instance, FloatIcon.class);

    /**
     * Removing first keeps at most one overlay view attached. The Handler is created on the first
     * call, on the calling thread, which is the main thread when reached from onStartCommand. All
     * errors are silently dropped.
     */
    private static void showIcon() {
        try {
            removeIcon();
            TextView iconView_ = new TextView(CyviFenApplication.instance);
            iconView=new WeakReference(iconView_);

            Drawable iconImage = getIconDrawable();
            // A custom image with no positive minimum height falls back to the bundled small icon.
            if (iconImage==null || iconImage.getMinimumHeight() <= 0)
                iconView_.setBackgroundResource(R.drawable.ns_icon_small);
            else
                iconView_.setBackground(iconImage);

            updateIconTime();
            iconView_.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            iconView_.setTextColor(Color.BLACK);

            // 480x640 is only the starting value; getSize overwrites it with the display size.
            Point mResolution = new Point(480,640);
            FloatIcon.getWindowManager().getDefaultDisplay().getSize(mResolution); //todo: what is the right resolution if using multiwindow?

            final int flagsToUse = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            // These flags make the view ignore touches and show over the lock screen.
            WindowManager.LayoutParams params = BlockerPopupService.createWindowParams(true, flagsToUse, -2, true);
            params.alpha = 0.4f;
            params.gravity = Gravity.TOP | Gravity.START;
            params.height = 300;
            params.width = 300;
            // The 300x300 icon sits a tenth of the display in from the top-left corner, e.g. at
            // 108,240 on a 1080x2400 display.
            params.x = mResolution.x / 10;
            params.y = mResolution.y / 10;

            FloatIcon.getWindowManager().addView(iconView_, params);

            if (handler==null)
                handler=new Handler();
            handler.removeCallbacks(updateIconTask);
            // Any earlier pending refresh is cancelled, and the first text refresh runs 100 ms
            // later.
            handler.postDelayed(updateIconTask,100);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * When the download setting is "1", the custom image is decoded once and cached. Any other
     * value clears the cache so that the default image is used.
     */
    private static Drawable getIconDrawable() {
        if (SettingsUpdater.getSettings().getValue(AppSettings.isIconImageForDownload).equals("1")) {
            if (iconDrawable==null)
                iconDrawable=loadIconDrawable();
        }
        else
            iconDrawable=null;

        return iconDrawable;
    }


    /**
     * A missing or undecodable file gives null, which showIcon treats as having no custom image.
     */
    private static Drawable loadIconDrawable() {
        try {
            byte[] floatIconFile = Utils.readInternalFile("FloatIconFileName");
            return BitmapLoader.decodeDrawable(floatIconFile);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Read from preferences; 0 when it was never set.
     */
    public static long getNextIconUpdateTime()
    {
        return Preferences.getLong("NextIconUpdateTime", 0);
    }

    /**
     * Fetched lazily from the application context. If the lookup throws, the field stays null and
     * the lookup is tried again on the next call.
     */
    private static WindowManager getWindowManager()
    {
        if (windowManager==null)
        {
            try {
            windowManager = (WindowManager) CyviFenApplication.instance.getSystemService(Context.WINDOW_SERVICE);
            }
            catch (Throwable e)
            {
                LogWorker.debug("FloatIcon", "On 'GetWinManager' " + e);
            }
        }
        return windowManager;
    }

    /**
     * With keyguard true, the lock screen must currently be up and the lock-screen flag must be
     * set; with false, only the desktop flag is checked. Both cases require an interactive screen
     * and protection being on.
     */
    static private boolean canShowIcon(boolean keyguard) {
        return AppsDetector.screenInteractive && CyviFenApplication.ProtectionState.isProtectionOn() && (!keyguard || AppsDetector.getKeyguardManager().inKeyguardRestrictedInputMode()) &&
                SettingsUpdater.isFlagSet(keyguard ? AppSettings.setTranparentIconOnKeyguard : AppSettings.setTranparentIconOnDeskTop);
    }

    private static boolean isSurviveActive() {
        return Survive.allServicesAlive(); //todo: No need for that because we have the listener for the floating icon?
    }

    /**
     * The cached drawable is cleared only when the write succeeds, but the next update time is
     * moved 1,209,600,000 ms past ReliableTime in either case.
     */
    static public void setIconFile(byte[] file) {
        if(Utils.writeInternalFile(MODE_PRIVATE, "FloatIconFileName", file)) {
            FloatIcon.iconDrawable=null;//clear the drawable so it will be loaded again when the icon is shown
        }
        setNextIconUpdateTime(ReliableTime.getReliableTime()+ 14 * 24 * 3600 * 1000L); // 14 days
    }

    public static void setNextIconUpdateTime(long time)
    {
        Preferences.getInstance().putLong("NextIconUpdateTime", time);
    }

    /**
     * Leaves the window alone when no view is attached or the weak reference has been cleared.
     * Pending time refreshes are cancelled whenever a Handler exists.
     */
    static void removeIcon() {
        try {
            if (FloatIcon.getWindowManager() != null && iconView != null && iconView.get() != null) {
                try {
                    FloatIcon.getWindowManager().removeView((View)iconView.get());
                }catch (Exception e) {}
            }
            if (handler!=null)
                handler.removeCallbacks(updateIconTask);
        }
        catch (Throwable e) {
            LogWorker.debug("FloatIcon", "On 'removeIcon' " + e);
        }
    }

    private static void updateIconTime() {
        if (iconView!=null)
            ((TextView)iconView.get()).setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis())));
    }

    synchronized public static void switchIconState() {
        try {
            // The decision is passed to Utils.startThreadIfMain on a thread named "float icon".
            Utils.startThreadIfMain(new Thread("float icon") {
                @Override
                public void run() {
                    // lastApp holds AppsDetector.currentApp's package, and currentApp holds
                    // previousApp's.
                    final String lastApp = AppsDetector.currentApp.packageName;
                    final String currentApp = AppsDetector.previousApp.packageName;

                    if (canShowIcon(true)) {
                        // Screens reported as this app's own TextView are skipped, which leaves
                        // the icon as it is.
                        if (!lastApp.equals(CyviFenApplication.getMyPackageName()) || !AppsDetector.currentApp.className.equals("android.widget.TextView")) {
                            // In lock-screen mode the service is started only on the home screen
                            // or while locked, and only when Survive reports all services alive;
                            // otherwise the icon is removed.
                            if ((lastApp.equals(AppRegistry.homePackage) || (AppsDetector.getKeyguardManager().inKeyguardRestrictedInputMode())) && isSurviveActive()) {
                                ServiceHelper.startService(launchIntent);
                            } else {
                                removeIcon();
                            }
                        }
                    } else {
                        // In desktop mode the icon is left as it is while either the current or
                        // the previous screen is home; every other case removes it.
                        if (canShowIcon(false) && (lastApp.equals(AppRegistry.homePackage) || currentApp.equals(AppRegistry.homePackage))) {

                        } else {
                            removeIcon();
                        }
                    }
                }
            });
        } catch (Throwable e) {
            LogWorker.logNormal("FloatIcon", "on switching icon state: "+e);
        }
    }

    /**
     * With the desktop flag set, a new listener watching for the home package is installed. With
     * the flag clear, the icon is removed and any listener is stopped and dropped.
     */
    public static void updateIconListener() {
        if (SettingsUpdater.isFlagSet(AppSettings.setTranparentIconOnDeskTop)) {
            try {
                appListener = new OnScreenActivity.ScreenChangedListener(AppsDetector.previousApp, true, AppRegistry.homePackage) {
                    @Override
                    public void onChanged(String packageName, String className, String text, String desc) {
                        // On the home screen the service is started only when no icon is shown.
                        // Elsewhere the icon stays only if lock-screen mode allows it.
                        if (packageName.equals(AppRegistry.homePackage) && canShowIcon(false) && isSurviveActive()) {
                            if (iconView == null || !((TextView) iconView.get()).isShown())
                                ServiceHelper.startService(launchIntent);
                        }
                        else {
                            if (!canShowIcon(true))
                                removeIcon();
                        }
                    }
                };
            } catch (Exception e) {
            }
        } else {
            FloatIcon.removeIcon();
            if (appListener != null) {
                appListener.stopListening();
                appListener = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Removing here detaches the overlay when the service stops.
            FloatIcon.removeIcon();
        }
        catch (Throwable e) {
            LogWorker.debug("FloatIcon", "On 'onDestroy' " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            FloatIcon.showIcon();
            ServiceHelper.startForegroundIfNeeded(this, intent, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        }
        catch (Throwable e) {
            LogWorker.debug("FloatIcon", "On 'onStartCommand' " + e);
        }
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
        // is killed, which shows the icon again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is only ever started.
        return null;
    }
}
