/*
 * Shows a full-screen page as a window-manager overlay with a centered text line, and removes it
 * again. activateFrontPage starts this service with a timestamp and an alpha. onStartCommand uses
 * those to reject stale requests, inflates the page and adds it to the window manager.
 * removeFrontPage takes the page down and stops the service. sendPageText changes the text later
 * through messageHandler. All of this state is static and shared, and removeLock orders each
 * removal against the show decision so that a late start cannot bring the page back.
 */
package com.cyvifen.android.screens;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import theme.ThemeColors;
import protect.TimingConfig;

public class FrontOfInstallationAutomation extends Service {

    /**
     * Set in onCreate so the static removal code can call stopSelf on the running instance; it
     * stays null until the service has been created once.
     */
    public static Service serviceInstance;

    private static WindowManager windowManager;
    private static  View pageView;
    /**
     * elapsedRealtime of the last removeFrontPage call. Start requests stamped before it, or
     * arriving within 300 ms after it, are ignored.
     */
    static long lastRemovalTime;
    /**
     * Held by both removeFrontPage and onStartCommand, so the removal timestamp and the decision
     * to show the page cannot interleave.
     */
    private static final Object removeLock = new Object();

    /**
     * Copied from pageView.isShown() in the finally blocks after each add and remove, so it
     * reflects the last observed state rather than every later change.
     */
    private static boolean onScreen = false;

    /**
     * alpha becomes the view's alpha, from 0 transparent to 1 opaque. The elapsedRealtime stamp
     * lets onStartCommand drop intents that arrive more than 3000 ms late or after a later
     * removal. Exceptions are reported, not thrown.
     */
    public static void activateFrontPage(final float alpha) {
        try {
            if (isRecentlyRemoved())
                return;
            Utils.logForCrash("isRemvoeProccessing");
            Intent mainIntent = new Intent(CyviFenApplication.instance, FrontOfInstallationAutomation.class);
            mainIntent.putExtra("timing", SystemClock.elapsedRealtime());
            mainIntent.putExtra("alpha", alpha);
            CyviFenApplication.instance.startService(mainIntent);

        } catch (Throwable e) {
            Utils.logAndReport(e, "FrontOfInstallationAuto", "ActivateFrontPage exception: " + e, 3);
        }
    }

    /**
     * Returns null when inflation or any later step fails, and onStartCommand then skips adding a
     * window. The header gets 80 px of top padding only outside automation mode.
     */
    private View createPageLayout(float alpha) {
        try {

            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li == null)
                return null;

            View blockPageView = li.inflate(getLayoutResId(), null);
            if (blockPageView == null)
                return null;

            blockPageView.setBackgroundColor(getResources().getColor(R.color.background_color));


            blockPageView.setAlpha(alpha);

            if (!InstallationFlow.automationMode) {
                View mainHeader = blockPageView.findViewById(R.id.main_header);
                if (mainHeader != null) {
                    mainHeader.setPadding(0, 80, 0, 0);

                }
            }

            addTextViewToLayout(blockPageView);

            return blockPageView;

        } catch (Throwable e) {
            LogWorker.debug("FrontOfInstallationAuto", "CreatePageLayout got error: " + Log.getStackTraceString(e));
            return null;
        }
    }


    /**
     * Stamps lastRemovalTime before removing, so any start intent already queued with an older
     * timing is rejected. With force set, removeView2 stops the service and exits the process when
     * its state checks fail.
     */
    public static void removeFrontPage(boolean force) {
        Utils.logForCrash("RemoveFrontPage - forceRemoval: " + force + ", isOnScrren? " + isOnScreen2());
        synchronized (removeLock) {
            lastRemovalTime = SystemClock.elapsedRealtime();
            try {
                removeView2(force);
            } catch (Throwable e) {
            }
            try {
                if (serviceInstance != null) {
                    serviceInstance.stopSelf();
                }
            } catch (Throwable e) {
            }

        }
    }

    /**
     * setPageText handles the message. messageHandler exists only after the first accepted
     * onStartCommand, so earlier calls throw inside the try and the text is silently dropped.
     */
    public static void sendPageText(String text) {
        try {
            Bundle bu = new Bundle();
            bu.putString("FRONT_SCREEN_TEXT", text);
            Message msg = Message.obtain();
            msg.setData(bu);
            messageHandler.sendMessage(msg);

        } catch (Throwable e) {

        }
    }

    /**
     * A ConstraintLayout root gets the text appended and bottom-centered. A LinearLayout root gets
     * it at index 0, and weightSum 20 against the text's weight 19 gives the text 19/20 of the
     * weighted space. Any other root gets no text.
     */
    private void addTextViewToLayout(View blockPagetView) {
        try {

            View tv = createTextView();

            ViewGroup rootViewGroup = blockPagetView.findViewById(R.id.main_layout);

            if (rootViewGroup != null) {
                if (rootViewGroup instanceof ConstraintLayout) {
                    rootViewGroup.addView(tv);
                    applyCenterConstraints((ConstraintLayout) rootViewGroup, tv.getId());
                } else if (rootViewGroup instanceof LinearLayout) {
                    rootViewGroup.addView(tv, 0);
                    LinearLayout ll = (LinearLayout) rootViewGroup;
                    ll.setWeightSum(20.0f);
                }
            }

        } catch (Exception e) {
            LogWorker.debug("FrontOfInstallationAuto", "addTextViewToLayout got error: " + Log.getStackTraceString(e));
        }
    }


    /**
     * The finally block records onScreen even when addView throws, for example when overlay
     * permission is missing.
     */
    private static synchronized void addViewToWindow(ViewGroup.LayoutParams params) throws FrontPageException {
        try {
            getWindowManager().addView(pageView, params);

        } finally {
            onScreen = pageView.isShown();
        }
    }

    /**
     * The height of 0 with weight 19 only takes effect inside a LinearLayout; under
     * ConstraintLayout, applyCenterConstraints resets the size to wrap_content. Automation mode
     * uses white 20 sp text, and otherwise the theme color at 50 sp.
     */
    private TextView createTextView() {

        TextView textView = new TextView(CyviFenApplication.instance);
        textView.setId(R.id.block_page_main_text);
        textView.setTextColor(Color.parseColor((InstallationFlow.automationMode)?"#ffffff":ThemeColors.getTextColor()));
        textView.setTextSize((InstallationFlow.automationMode)?20:50);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(20, 20, 20, 20);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        ll.weight = 19;
        ll.gravity = Gravity.CENTER;
        textView.setLayoutParams(ll);

        return textView;
    }

    private int getLayoutResId() {
        return R.layout.main_screen;
    }


    /**
     * Caches the system WindowManager on first use and throws code 3 if it cannot be obtained.
     */
    static WindowManager getWindowManager() throws FrontPageException {
        if (windowManager == null)
            windowManager = (WindowManager) CyviFenApplication.instance.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            throw new FrontPageException(3);
        return windowManager;
    }

    public static boolean isOnScreen2() {
        return onScreen;
    }


    private static boolean isRecentlyRemoved() {
        return (SystemClock.elapsedRealtime() - lastRemovalTime) < 300;
    }

    private static boolean isTimingExpired(long timing) {
        return (SystemClock.elapsedRealtime() - timing) > 3000;
    }


    /**
     * Returning false means Handler will also run its own handleMessage. Failures such as a
     * missing page or text view are swallowed.
     */
    private static boolean setPageText(Message msg) {
        try {
            TextView ll = pageView.findViewById(R.id.block_page_main_text);
            ll.setText(msg.getData().getString("FRONT_SCREEN_TEXT"));
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Replaced with a new Handler on every accepted start, bound to the thread that runs
     * onStartCommand.
     */
    public static Handler messageHandler;

    /**
     * There is no top constraint, so the text sits 50 px above the parent's bottom edge, centered
     * horizontally.
     */
    private void applyCenterConstraints(ConstraintLayout constraintLayout, int viewId) {

        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.constrainWidth(viewId, ConstraintSet.WRAP_CONTENT);
        constraintSet.constrainHeight(viewId, ConstraintSet.WRAP_CONTENT);
        constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 50);

        constraintSet.applyTo(constraintLayout);
    }

    /**
     * If onScreen is true but the window manager, the view or its visibility is missing, it raises
     * FrontPageException codes 3, 1 or 2. These are reported and, with force, end the process
     * through System.exit(0). If onScreen is false but the view is still shown, the view is
     * removed quietly.
     */
    private static synchronized void removeView2(boolean force) {

        try {
            Utils.logForCrash("removeView - forceRemoval: " + force + ", isOnScreen(): " + isOnScreen2() + ", getWinMgr(): " +
                    (getWindowManager() == null ? "" : "not") + " null,  BlockPageView: " + (pageView == null ? "null" :
                    "not null, isShown? " + pageView.isShown()));
            if (isOnScreen2()) {
                if (getWindowManager() == null)
                    throw new FrontPageException(3);
                if (pageView == null)
                    throw new FrontPageException(1);
                if (!pageView.isShown())
                    throw new FrontPageException(2);

                getWindowManager().removeView(pageView);
            } else if (pageView != null && pageView.isShown()) {
                if (getWindowManager() == null)
                    return;

                getWindowManager().removeView(pageView);
            }
        } catch (FrontPageException e) {
            Utils.logAndReport(e, "FrontOfInstallationAuto", e.toString() + " - forceRemoval? " + force, 3);
            if (force) {
                if (serviceInstance != null) {
                    serviceInstance.stopSelf();
                }
                System.exit(0);
            }
        } catch (Throwable e) {
        } finally {
            onScreen = pageView.isShown();
        }
    }

    /**
     * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it. The code maps
     * to a message: 1 means no view, 2 means not shown, 3 means no window manager.
     */
    private static class FrontPageException extends Throwable {
        int code;

        FrontPageException(int code) {
            this(code, tryGetErrorText(code));
        }

        private static String tryGetErrorText(int code) {
            switch (code) {
                case 1:
                    return "FrontPageOn true, but view is null";
                case 2:
                    return "FrontPageOn true, but view is not shown";
                case 3:
                    return "FrontPageOn true, but fail to get windowManager";
                default:
                    return "Unknown exception";
            }
        }

        private FrontPageException(int code, String text) {
            super(text);
            this.code = code;
        }

    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            serviceInstance = this;
            // Primes the cached WindowManager early; a failure here is ignored and retried on the
            // next getWindowManager call.
            getWindowManager();
        } catch (Throwable e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stamps lastRemovalTime, so start requests in the next 300 ms are refused.
        removeFrontPage(false);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Utils.logForCrash("onStartCommand - startId: " + startId);
            synchronized (removeLock) {
                // An intent without timing defaults to Long.MAX_VALUE. That passes the ordering
                // check, and because elapsedRealtime minus MAX_VALUE is negative, it is never
                // treated as expired.
                long timing = intent.getLongExtra("timing", Long.MAX_VALUE);
                float alpha = intent.getFloatExtra("alpha", 1f);

                // Example: activateFrontPage at 1000 ms, removeFrontPage at 1100 ms, intent
                // handled at 1500 ms. The recent-removal check passes, but 1000 < 1100, so the
                // request is dropped.
                if (!isRecentlyRemoved() && timing >= lastRemovalTime && !isTimingExpired(timing)) {
                    Utils.logForCrash("onStartCommand - need to start (startId: " + startId + ")");
                    try {
                        // A page already on screen is taken down first, so the new page is built
                        // with the requested alpha.
                        if (pageView != null && pageView.isShown())
                            removeView2(false);
                    } catch (Throwable e) {

                    }


                    if ((pageView == null) || !pageView.isShown()) {
                        pageView = createPageLayout(alpha);
                    }

                    if (pageView != null) {
                        try {
                            // Errors from adding the window go to
                            // TimingConfig.handlePermissionError. A FrontPageException from
                            // getWindowManager is not an Exception, so it falls through to the
                            // outer Throwable handler.
                            addViewToWindow(BlockerPopupService.createWindowParams(true, 0, ViewGroup.LayoutParams.WRAP_CONTENT, true));
                        } catch (Exception e) {
                            TimingConfig.handlePermissionError(e);
                        }
                    }


                    messageHandler = new Handler(message -> setPageText(message));

                } else {
                    Utils.logForCrash("onStartCommand - need to stop (startId: " + startId + ")");
                    return START_NOT_STICKY;
                }
            }
            Utils.logForCrash("onStartCommand - end (startId: " + startId + ")");


        } catch (Throwable e) {
            Utils.reportCrash(e);
        }
        // Both paths return START_NOT_STICKY, so the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;

    }

}
