/*
 * Shows a blocking page as an overlay added straight to the WindowManager, for block requests sent
 * to this service as Intents. onStartCommand picks a block type, enqueues the intent in
 * BlockRequestQueue, asks checkShouldBlock whether to show it, maps the type to a BlockerMode, and
 * rebuilds one shared static view tree through wrapMainLayout and buildInnerMainPage. Close,
 * password, timer and loader paths all end in dismissBlockScreen, which prunes the queue, hands
 * over to the next queued request or removes the overlay. The static fields hold the current
 * request and its extras, so the view builders must run after onStartCommand has set them.
 */
package com.cyvifen.android.apps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import accesspoint.FeatureToggle;
import blockactions.BlockActions;
import blockrequests.BlockRequest;
import blockrequests.BlockRequestQueue;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.accessibility.InspectActions;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Remove;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.screens.KeyguardOverlay;
import com.cyvifen.android.utils.Utils;
import device.ManufacturerFeaturesManager;
import app.log2.LogWorker;
import protect.TimingConfig;
import app.screenfilter.ScreenFilter;
import app.server.ApiRequest;
import app.server.ServerApi;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import theme.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * This class is responsible to create the blocking page
 *
 */
@SuppressLint("DiscouragedApi")
public class BlockerPopupService extends MyService {

    /**
     * Extras of the request being shown. onStartCommand replaces a missing extra with "", so these
     * are never null after a start. They are static so the static click handlers and
     * dismissBlockScreen can read them.
     */
    private static String blockedPackage = "";
    /**
     * Numeric block code chosen in onStartCommand. Listeners capture a copy when they are built,
     * because this static value changes as soon as the next request starts.
     */
    private static int blockType;
    private static String blockCause = "" ;
    private static String blockUrl = "" ;
    /**
     * Recreated on every onStartCommand and bound to handleMessage. It uses the looper of the
     * thread that runs onStartCommand, so hint updates and re-attach or dismiss messages run on
     * that thread.
     */
    private static Handler messageHandler;
    private static WindowManager windowManager;
    /**
     * elapsedRealtime at the moment a loader-only page started. onWebSitePageFinished uses it to
     * keep the loader on screen for at least two seconds.
     */
    private static long loaderShownTime;
    public static BlockerMode mode = BlockerMode.REGULAR;
    /**
     * The single root view of the overlay. It is reused across requests: it is emptied and
     * refilled, and removed and re-added to the WindowManager, instead of being created again.
     */
    private static RelativeLayout mainLayout = null;
    private static LinearLayout innerMainLayout = null;
    /**
     * Password field from the most recent createPasswordLayout. handleMessage writes hints into
     * it, and onPasswordSubmit reads from it rather than from the clicked view.
     */
    private static EditText passwordInput = null;
    public static BlockRequest currentRequest = null;

    /**
     * Passed as the end-side argument of ConstraintSet.connect, not as a margin. Side 4 is the
     * bottom side, so a view connected with it sits below its anchor.
     */
    private final int fixedMargin = 4;

    /**
     * Counter for generated view ids, starting high so that it stays clear of small ids. It is
     * static, so ids keep rising across page rebuilds.
     */
    public static int nextViewId = 100000;
    /**
     * Server reply cached after the first successful fetch. Later permanent pages reuse it and
     * skip the request.
     */
    private static String supportEmailText = "" ;

    /**
     * Set by prepareInnerMainLayout, overwritten by addFooterLayout for type 12, and read last by
     * createSupportLayout. This order is why the support layout is built after buildInnerMainPage.
     */
    private int backgroundColor;

    /**
     * At most one pending check. scheduleCheckTimer cancels the old timer before making a new one,
     * and the timer task sets this field to null when it finishes.
     */
    Timer checkTimer;

    /**
     * Indicates if the loader only should be shown
     */
    private boolean loaderOnly;

    /**
     * Indicates if the block should be small or full screen
     */
    private boolean compactLayout;

    /**
     * Indicates if the device is smaller in size
     */
    private boolean smallScreen;

    /**
     * Indicates if closing the page should also stop apps
     */
    private boolean syncOnClose;

    /**
     * True for type 10, and for type 2 unless the mode is developer mode. It hides the action
     * buttons and the extra container and switches the body to the admin texts.
     */
    private static boolean isAdminBlock = false ;
    /**
     * Counts pages opened since the last reset. It is incremented before the page is built, and
     * buildInnerMainPage shows the password layout when it equals 4. Example: the first open in a
     * new minute resets it to 0, so the fourth further open within that minute gets the password
     * field and then resets the counter again.
     */
    public static long	openCount		= 0 ;
    public static long	lastOpenMinute	= 0 ;
    /**
     * The code last shown on a page by addPasswordCodeView. isValidUnlockCode derives the expected
     * unlock value from it, so a new page makes codes shown before it invalid.
     */
    private static String passwordCode = "" ;
    /**
     * Maps a package name to its TemporaryAllowance. It is a raw map, read and written only
     * through the synchronized static methods below.
     */
    public static HashMap pendingAllowances = new HashMap<>();
    public int buttonAnchorId = 0;

    /**
     * A time- and hit-limited pass for one package. It ends when elapsedRealtime passes expiryTime
     * or when hitCount reaches maxHits, whichever comes first. Subclasses add their own isActive
     * condition.
     */
    public abstract static class TemporaryAllowance {
        private int hitCount = 0;
        private final long expiryTime;
        private final int  maxHits;

        /**
         * No hit limit: Integer.MAX_VALUE hits, so only the duration ends the pass.
         */
        protected TemporaryAllowance(long durationMs) {
            this(durationMs, Integer.MAX_VALUE);
        }

        /**
         * Counts a hit only when the pass is both active and unexpired, and reports whether it let
         * the caller through. Example: with maxHits 2, the first two calls return true. After them
         * hitCount equals maxHits, so isExpired turns true and the third call returns false.
         */
        final boolean consume() {
            boolean wasActive = isActive() && !isExpired();
            if (wasActive) {
                hitCount++;
            }
            return wasActive;
        }

        /**
         * Uses the elapsedRealtime clock, which counts from boot including deep sleep. Changing
         * the wall-clock time therefore neither extends nor shortens a pass.
         */
        boolean isExpired() {
            return this.expiryTime < SystemClock.elapsedRealtime() || this.hitCount >= this.maxHits;
        }

        TemporaryAllowance(long durationMs, int maxHits) {
            // The expiry is fixed at construction. Example: 60000 ms created at elapsedRealtime
            // 1,000,000 expires once the clock passes 1,060,000.
            this.expiryTime = SystemClock.elapsedRealtime() + durationMs;
            this.maxHits = maxHits;
        }

        protected abstract boolean isActive();
    }

    public BlockerPopupService() {
        // On API 34 and above, sets the inherited foregroundServiceType before the service runs.
        // ServiceHelper.startForegroundIfNeeded later receives the same value.
        if (Build.VERSION.SDK_INT >= 34) {
            foregroundServiceType = 1024;
        }
    }

    /**
     * onStartCommand picks the mode from blockType. The mode then decides the texts, the
     * close-button behavior and which footer parts appear.
     */
    public enum BlockerMode {
        REGULAR,
        PERMANENT,
        KEYGUARD,
        DEVELOPER_MODE_ENABLED,
        NATIV_BEFORE_INSTALATION,
        HIGH_LEVEL_EXPIRED,
        ACCESS_POINT_MODE, MEDIA, FILTER_SCREEN
    }

    /**
     * Layout style specifications for block page buttons.
     */
    public static class LayoutStyle {

        public final int   buttonTextRes;
        public final int   buttonStyle;
        public final int   buttonWidth;
        public final int   buttonTextSize;
        public final int[] buttonPadding;

        /**
         * Default-style constructor used when no explicit specification is required.
         */
        public LayoutStyle() {
            this.buttonTextRes  = R.string.button_close;
            this.buttonStyle    = 1;
            this.buttonWidth    = -2;
            this.buttonTextSize = 25;
            this.buttonPadding  = new int[]{20, 20, 20, 20};
        }

        /**
         * Applies four-sided padding to {@code target}, swapping left and right on RTL locales.
         *
         * @param target  view to pad
         * @param sides   four-element padding array [left, top, right, bottom]
         */
        public static void applyPadding(View target, int... sides) {
            // sides must hold at least four values. On RTL the first and third are swapped.
            // Example: [10, 0, 30, 0] pads the left by 30 and the right by 10.
            boolean isRtl   = DeviceInfo.isRtl();
            int left        = isRtl ? sides[2] : sides[0];
            int right       = isRtl ? sides[0] : sides[2];
            target.setPadding(left, sides[1], right, sides[3]);
        }

        /**
         * Full specification constructor.
         */
        public LayoutStyle(int buttonTextRes, int buttonStyle, int buttonWidth,
                           int buttonTextSize, int[] buttonPadding) {
            this.buttonTextRes  = buttonTextRes;
            this.buttonStyle    = buttonStyle;
            this.buttonWidth    = buttonWidth;
            this.buttonTextSize = buttonTextSize;
            this.buttonPadding  = buttonPadding;
        }
    }

    /**
     * Cache of app icons shown on the block page.
     * Cleared entirely when it grows above 100 entries.
     */
    public static class IconCache extends HashMap {

        private static IconCache instance;

        /** Number of entries above which the cache is flushed. */
        private static final int MAX_ENTRIES = 100;

        /** Returns the shared singleton cache, creating it on first access. */
        public static HashMap getCache() {
            // Created lazily on the first call, without locking.
            if (instance == null) {
                instance = new IconCache();
            }
            return instance;
        }

        /**
         * Typed put delegating to {@link HashMap#put}. Clears all entries first if the cache
         * has grown above capacity.
         */
        public Drawable putIcon(String packageName, Drawable icon) {
            // Clears only when the size is already above 100, so the map can hold 101 entries. The
            // next put empties it and leaves the new entry as its only one.
            if (size() > MAX_ENTRIES) {
                clear();
            }
            return (Drawable) super.put(packageName, icon);
        }

        /**
         * Sends raw HashMap puts, such as the one in createAppIcon, through putIcon so the size
         * limit always applies. A key or value of another type throws ClassCastException. A null
         * icon is stored as a null value, and the next lookup retries it.
         */
        @Override
        public Object put(Object packageName, Object icon) {
            return putIcon((String) packageName, (Drawable) icon);
        }
    }

    /**
     * Runs after a correct password. It clears the permanent-block flags (and, for type 6, starts
     * the accessibility block), dismisses entries of the captured type and zeroes openCount. It
     * then lets blockedPackage through for 60 seconds, so the detector does not block it again at
     * once. In developer mode it also opens the development settings screen. All errors are
     * absorbed.
     */
    public static void releaseBlock(int capturedBlockType) {
        try {
            resetFlags(true);
            dismissBlockScreen(capturedBlockType, null);
            openCount = 0;
            allowFor(blockedPackage, 60000L);
            if (mode == BlockerMode.DEVELOPER_MODE_ENABLED) {
                Utils.startActivity(CyviFenApplication.instance,
                        new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Throwable e) {
        }
    }

    private void addCloseButton(ConstraintLayout layout, int anchorId) {
        // Passes -1 as topAnchor, so the close button gets no top constraint and sits beside the
        // options button.
        createCloseButton(layout, anchorId, -1);
    }

    public static boolean isValidUnlockCode(String code) {
        // The expected code is the first four characters of an MD5 hash of the shown passwordCode,
        // a fixed string and this device's hardware id. A code read from another device or an
        // older page does not match.
        return Utils.md5String(passwordCode + "dd8H77L" + DeviceInfo.getHardwareId()).substring(0, 4).equals(code);
    }

    public static void setBlockType(int blockTypeParam) {
        blockType = blockTypeParam;
    }

    /**
     * Indicates if the given request to block should start now or
     * keep wait for another block to end first
     *
     */
    public static boolean isNeededToContinueRemoval() {

        // Returns false while the queue still has a head request, which tells dismissBlockScreen
        // to keep the overlay for it. If that head is not the current request, its service start
        // is triggered here. Returns true only when the queue is empty, or when an error occurs.
        try {
            if (BlockRequestQueue.getInstance().size() > 0 ) {
                BlockRequest request = BlockRequestQueue.getInstance().peek();
                if ( request != null ) {
                    if ( request != BlockerPopupService.getCurrentRequest() ) {
                        startBlockerService(request.getIntent());
                    }
                    return false;
                }
            }
        } catch (Throwable e) {
            LogWorker.debug("BlockerPopupService", "on " +
                    BlockerPopupService.class.getSimpleName() + " isNeededToContinueRemoval: got error " + e );
        }

        return true ;
    }

    public int checkShouldBlock(BlockRequest request)
    {
        // Result codes: 2 means show the page now, 1 means the current request is still being
        // prepared and should absorb this one, and 0 means ignore it.
        int shouldBlock = 2 ;			// Assume we should block

        // While monitoring is off, every request is shown at once.
        if ( !AppsDetector.isMonitoringActive() ) {
            return shouldBlock ;
        }

        // Check if there is a blocker enqueued or shown
        if ( BlockerPopupService.getCurrentRequest() != null &&
                ( BlockRequestQueue.getInstance().contains( BlockerPopupService.getCurrentRequest()) ||
                			( !BlockerPopupService.getCurrentRequest().isHandled() &&
											BlockerPopupService.getCurrentRequest().getType() == request.getType() ) ) ) {

            // Check if current blocking is already in process when we start to show it.
            if ( BlockerPopupService.getCurrentRequest() != null && !BlockerPopupService.getCurrentRequest().isHandled() ) {
                // The current request has not been handled yet, so the caller updates its intent
                // instead of starting a new page.
                shouldBlock = 1 ;		// Should block, but still waiting in queue
            } else {						// Block is already prepared/shown

                // Check that the new request should replace the current shown/prepared blocker
                if ( request.isOverriddenBy( BlockerPopupService.currentRequest ) ) {
                    shouldBlock = 2 ;
                } else {
                    shouldBlock = 0 ;
                }
            }
        }

        return shouldBlock ;
    }

    /**
     * Message codes are either string resource ids, which become red hints on the password field,
     * or 254 (re-attach) and 255 (dismiss). For the last two, arg1 must equal the current request
     * id, so messages meant for an earlier request are ignored. If no password field exists yet,
     * passwordInput is null and the resulting exception is absorbed. Always returns false.
     */
    private boolean handleMessage(Message message) {
        try {
            switch(message.what) {
                case R.string.block_page_pass_reenter:
                case R.string.block_page_pass_wrong:
                    passwordInput.setHint(message.what);
                    passwordInput.setHintTextColor(Color.RED);
                    break;

                // Attach the blocking page again when it is no longer shown
                case 254: {
                    if ( BlockerPopupService.getCurrentRequest().getId() == message.arg1 ) {
                        if (mainLayout != null && !mainLayout.isShown()) {
                            // Re-adds the overlay with the parameters stored in the request by
                            // onStartCommand, so it comes back the same as it was first shown.
                            windowManager.addView( mainLayout, BlockerPopupService.getCurrentRequest().getLayoutParams());
                            AppsDetector.setPopupSuppressed(true);
                            // Starts a new check cycle, because re-attaching means the page must
                            // again be confirmed on screen.
                            scheduleCheckTimer();
                        }
                    }
                }
                break ;

                case 255: {
                    if ( BlockerPopupService.getCurrentRequest().getId() == message.arg1 ) {
                        BlockerPopupService.dismissBlockScreen( BlockerPopupService.getCurrentRequest().getType(), null);
                        // A dismiss message also ends the screen filter and any pending check
                        // timer, so that no later check re-removes a page shown after it.
                        ScreenFilter.getInstance().stop() ;

                        if ( checkTimer != null ) {
                            checkTimer.cancel();
                        }
                    }
                }
                break ;

                default:
                    break;
            }
        } catch ( Throwable e ) {
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Stored statically, because dismissBlockScreen is static and is called from timers
            // and click handlers that have no service instance.
            windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        } catch (Throwable e) {
        }
    }

    /**
     * For permanent and keyguard block, the block type should
     * be extracted from the intent - for the others it can be taken
     * from the constant bock type
     */
    @Override
    public int onStartCommand(Intent blockRequest, int flags, int startId) {

        try {
            // -1 means the intent carries no type, for example the bare intent from
            // startBlockerService. The type then comes from PermanentBlock: pending gives 2,
            // reboot gives 9, any other active state gives 10, and inactive gives 0. A null intent
            // throws here, and the catch below clears the whole queue.
            int newBlockType = blockRequest.getIntExtra("BlockType", -1 );
            if ( newBlockType == -1 ) {
                if ( AdminActivity.PermanentBlock.isActive() ) {
                    if ( AdminActivity.PermanentBlock.isActiveWithPending() ) {
                        newBlockType = 2 ;
                    } else if ( AdminActivity.PermanentBlock.isActiveWithReboot() ) {
                        newBlockType = 9 ;
                    } else {
                        newBlockType = 10 ;
                    }
                }
                else {
                    newBlockType = 0 ;
                }
            }

            // Cached for the layout builders. Some of them still call DeviceInfo.isSmallScreen
            // directly.
            smallScreen = DeviceInfo.isSmallScreen();

            // Add the new request to the requests queue
            BlockRequestQueue.getInstance().enqueue( blockRequest, newBlockType );
            BlockRequest request = BlockRequestQueue.getInstance().peek();

            // Check if we need to show blocker page
            int shouldBlock = checkShouldBlock( request ) ;
            boolean existingRequest = shouldBlock == 1 ;
            if ( shouldBlock != 2 && !existingRequest ) {
                // Returns without touching the overlay. The finally block below still runs, so
                // foreground start, logging and the show time happen on this path too.
                return START_REDELIVER_INTENT;
            }

            if ( existingRequest ) {
                // The unhandled current request takes the new intent's extras. The extras below
                // are then read from the new intent.
                BlockerPopupService.getCurrentRequest().updateIntent( blockRequest );
            }

            else {
                setCurrentRequest( request );
                // From here on the extras describe the queued request that is actually shown, not
                // necessarily the intent that arrived.
                blockRequest = request.getIntent();
            }

            try {
                setBlockType(newBlockType);
                blockedPackage = blockRequest.getStringExtra("BlockedPackage");

                if (blockedPackage == null) {
                    blockedPackage = "";
                }
                blockCause = blockRequest.getStringExtra("BlockCause");

                if (blockCause == null) {
                    blockCause = "";
                }
                blockUrl = blockRequest.getStringExtra("BlockUrl");

                if (blockUrl == null) {
                    blockUrl = "";
                }

                loaderOnly = blockRequest.getBooleanExtra("loaderOnly", false);
                // Reset on every start, so the compact branches in the builders are reached here
                // only through loaderOnly.
                compactLayout = false;

            } catch (Throwable e) {
            }

            // Order matters. Type 2 becomes developer mode only when the cause is "adb", and any
            // other type-2 request falls through to REGULAR. Unlisted codes, such as 0 and 11, are
            // REGULAR too.
            if (blockType == 3) {
                setMode(BlockerMode.NATIV_BEFORE_INSTALATION);
            } else if (blockType == 4) {
                setMode(BlockerMode.HIGH_LEVEL_EXPIRED);
            } else if (blockType == 9 || blockType == 12) {
                setMode(BlockerMode.KEYGUARD);
            } else if (blockType == 10 || blockType == 6) {
                setMode(BlockerMode.PERMANENT);
            } else if (blockType == 2 && "adb".equals(blockCause)) {
                setMode(BlockerMode.DEVELOPER_MODE_ENABLED);
            } else if ( blockType == 5 ) {
                setMode(BlockerMode.ACCESS_POINT_MODE);
            } else if ( blockType == 7 || blockType == 8 ) {
                setMode(BlockerMode.MEDIA);
            } else if ( blockType == 13 ) {
                setMode(BlockerMode.FILTER_SCREEN);
            } else {
                setMode(BlockerMode.REGULAR);
            }

            openCount ++;
            messageHandler = new Handler(this::handleMessage);

            // Rebuilds the views synchronously. For loader-only requests it sleeps 500 ms and
            // starts the WebSite activity first.
            wrapMainLayout( newBlockType ) ;

            if ( !existingRequest ) {
                try {
                    // The root may still be attached from the previous request, because
                    // dismissBlockScreen keeps it while the queue is not empty. Adding an attached
                    // view again would fail.
                    windowManager.removeView( mainLayout );
                } catch (Throwable e) {
                }

                WindowManager.LayoutParams params = createWindowParams( false, 33554688, -1, false ) ;
                windowManager.addView( mainLayout, params );
                AppsDetector.setPopupSuppressed(true);
                // Keeps the parameters in the request so a 254 message can re-add the overlay the
                // same way.
                currentRequest.applyLayoutParams( params );

                // Minutes since boot, used to reset openCount at the start of each new minute or
                // after it reaches 4.
                int curentMinute = (int)(SystemClock.elapsedRealtime()/1000/60) ;
                if ( BlockerPopupService.openCount == 4 || BlockerPopupService.lastOpenMinute < curentMinute ) {
                    BlockerPopupService.lastOpenMinute = curentMinute ;
                    BlockerPopupService.openCount = 0 ;
                }
            }

        } catch (Throwable e) {
            // -1 clears the whole queue, so one broken request cannot leave the queue stuck.
            dismissBlockScreen( -1, null);
            LogWorker.debug("BlockerPopupService", "On 'onStartCommand' (has permission? " + TimingConfig.isPermissionGranted()
                    + "): " + e);
        } finally {
            // Runs on every path, including the early return above, so the service always gets the
            // foreground-start call.
            ServiceHelper.startForegroundIfNeeded( this, blockRequest, 1024 ) ;
            LogWorker.logNormal("BlockerPopupService", "BlockerPopupService type=" + blockType
                    + ", url=" + blockUrl + ", pkg=" + blockedPackage + ", cause=" + blockCause);
            BlockerPopup.setLastShowTime(SystemClock.elapsedRealtime());
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Acts only when the loader page's close button is not yet shown, so the timer and a failed
     * page load do not both restyle it. Pages without that button make findViewById return null,
     * and the exception is absorbed. The update is posted to the main looper because a Timer
     * thread calls this method.
     */
    private static void showLoadFailure(final boolean internetError, final int blockType) {
        try {
            Button button = (Button) mainLayout.findViewById(R.id.block_page_close_but);
            if (button.isShown() == false) {
                LogWorker.debug("BlockerPopupService", "onShowingPageFail called - internetError: " + internetError );
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> updateFailureViews(internetError, button, blockType));
            }
        } catch (Exception ignored) {
        }
    }

    public static Handler getMessageHandler() {
        return messageHandler;
    }

    /**
     * A negative type is replaced with 11 before dismissing. On success, the loader stays for at
     * least two seconds in total. Example: shown 500 ms ago, the calling thread sleeps 1500 ms and
     * then dismisses. On failure, the page keeps showing and gets the internet-error close button.
     */
    public static void onWebSitePageFinished(final boolean pageShowed, final int blockType) {
        int type = blockType ;
        LogWorker.debug("BlockerPopupService", "onWebSitePageFinished called - pageShowed: " + pageShowed + ",blockType: " + blockType);
        if (blockType < 0) {
            type = 11  ;
        }

        if ( pageShowed ) {
            long timePassed = 2*1000 - (SystemClock.elapsedRealtime()-BlockerPopupService.loaderShownTime);
            if ( timePassed > 0 ) {
                SystemClock.sleep(timePassed);
            }
            BlockerPopupService.dismissBlockScreen(type, null );
        } else {
            showLoadFailure( true, type );
        }
    }

    /**
     * Reads the request's duration extra in seconds, with 3.0 as default (2.5 gives 2500 ms).
     * After that delay, on the timer thread, it tries dismissBlockScreen every 100 ms up to 1000
     * times, about 100 seconds, until the removal succeeds. It then asks ScreenFilter to check the
     * screen for the current request id. blockType is read when the task runs, not when it is
     * scheduled.
     */
    private void scheduleCheckTimer() {

        try {
            // Get the block duration from the request
            int blockDuration =
                    (int) (BlockerPopupService.
                            getCurrentRequest().
                            getIntent().
                            getDoubleExtra("blockDuration", 3.0) * 1000);

            if ( checkTimer != null ) {
                checkTimer.cancel();
            }

            // Schedule check timer after showing the block page so it will
            // be able to verify if the page still exists on the screen
            checkTimer = new Timer("checkScreenTimer");
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    int iterations = 0 ;
                    while ( !dismissBlockScreen(blockType, null) && iterations < 1000  ) {
                        SystemClock.sleep(100);
                        iterations ++ ;
                    }
                    ScreenFilter.getInstance().checkScreenAfterBlock2(BlockerPopupService.
                            getCurrentRequest().getId());
                    // Cleared so that a later dismiss message does not cancel a timer that has
                    // already run.
                    checkTimer = null ;
                }
            }, blockDuration );
        } catch ( Exception e ) {

        }
    }

    /**
     * Removes block requests from the queue: all of them for -1, otherwise those of
     * the given type (and target, when the type requires it)
     */
    public static void processRemovals( int blockType, String blockedPackage ) {
        try {
            // In case we need to remove all the items from the queue
            if ( blockType == -1 ) {
                BlockRequestQueue.getInstance().clear();
            }

            // Remove only the required requests from the queue of the requests
            else {
                BlockRequest.BlockRequestKind kind = (BlockRequest.BlockRequestKind) BlockRequest.BlockRequestKind.getAll().get( blockType );
                // The match is narrowed to one target only when the kind exists, a target was
                // given, and the kind requires a target match. Otherwise every queued request of
                // this code is removed. Example: code 7 with a target path removes only the code-7
                // requests whose BlockedPackage or ExtraBlockedPath equals that path.
                boolean unique = kind != null && !Utils.isNullOrEmpty(blockedPackage) ? kind.requiresTargetMatch() : false ;

                Iterator iterator = BlockRequestQueue.getInstance().iterator();
                while ( iterator.hasNext() ) {
                    BlockRequest request = (BlockRequest)iterator.next() ;
                    if ( request.getKind().getCode() == blockType ) {
                        if ( unique ) {
                            String blockedPackage2 = request.getIntent().getStringExtra("BlockedPackage");
                            String blockedPath = request.getIntent().getStringExtra("ExtraBlockedPath");
                            // blockedPackage is non-empty on this path, so missing extras simply
                            // compare unequal.
                            if ( blockedPackage.equals( blockedPackage2 ) ||
                                    blockedPackage.equals( blockedPath ) ) {
                                iterator.remove();
                            }
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogWorker.debug("BlockerPopupService", "on " +
                    BlockerPopupService.class.getSimpleName() + " processRemovalRequest: got error " + e );
        }
    }

    public void sendHandlerMessage(int what) {
        try {
            // The handler exists only after the first onStartCommand. Earlier calls fail, and the
            // failure is absorbed.
            messageHandler.sendEmptyMessage(what);
        } catch (Exception e) {
        }
    }

    public void Next(View view) {
        // Dismisses using the static blockType at click time.
        dismissBlockScreen(BlockerPopupService.getBlockType(), null);
    }

    int generateViewId() {
        // Post-increment, so the first id handed out is 100000. It serves both addViewToLayout and
        // the guideline in createActionLayout.
        return nextViewId ++;
    }

    /**
     * This method is responsible to remove the current seen blocking screen on the current screen
     * @return boolean, whether the block page was removed
     */
    public static synchronized boolean dismissBlockScreen(int blockTypeFromIntent, String blockedTargetFromIntent ) {

        // Synchronized on the class, so timer, click and handler paths cannot remove and reset at
        // the same time.
        boolean dismissed = false ;
        try {

            processRemovals( blockTypeFromIntent, blockedTargetFromIntent );

            // Check if we can move to the next item in the queue
            if ( !isNeededToContinueRemoval() ) {
                // The overlay stays attached for the next queued request, whose onStartCommand
                // removes and re-adds it. Returning false makes the check timer's loop retry.
                return false;
            }

            try {
                if ( mode == BlockerMode.NATIV_BEFORE_INSTALATION ||
                        mode == BlockerMode.HIGH_LEVEL_EXPIRED ) {
                    Context c = CyviFenApplication.instance.getApplicationContext() ;
                    // Leaving these two modes opens the main client screen.
                    Utils.startActivity( c, new Intent(c, NsVpnClient.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
                }
            } catch (Throwable e) {
            }

            try {
                windowManager.removeView(mainLayout);
                dismissed = true ;
            } catch (Throwable e) {
                String messageContent = e.getMessage();
                // A view that is already gone counts as dismissed, so the check-timer loop can end
                // when something else removed the page.
                dismissed = messageContent != null && messageContent.endsWith("not attached to window manager");
            }

            // These resets run only once the queue is empty. They clear the suppression flag and
            // move the detector's last event time back by 1, so app detection can run again and
            // the next block is not held back by the last show time.
            AppsDetector.setPopupSuppressed(false);
            AppsDetector.instance.setLastEventTime( AppsDetector.instance.getLastEventTime() - 1);
            RunningAppsMonitor.setCyviFenForeground( false );
            AppsDetector.lastActiveTaskCheck = 0 ;
            BlockerPopup.setLastShowTime(SystemClock.elapsedRealtime());
            AppsDetector.workerThread.interrupt();
        }
        catch (Throwable e) {
        }

        return dismissed ;
    }

    private synchronized void wrapMainLayout(int newBlockType) {
        // Loader-only path: a 500 ms pause, the loader timestamp, and the WebSite activity with
        // the loader flag. A failure is reported after 10 seconds when online or 2 seconds when
        // offline, unless the page finishes first and reveals the close button.
        if (loaderOnly) {
            LogWorker.debug("BlockerPopupService", "loaderOnly - WrapMainLayout called");
            SystemClock.sleep(500);
            loaderShownTime = SystemClock.elapsedRealtime();
            startWebSiteActivity(true, newBlockType);

            // Report a failure if the page did not show in time
            boolean connected = ConnectionManager.isConnected();
            int delaySeconds = connected ? 10 : 2;
            boolean internetError = !connected;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    BlockerPopupService.showLoadFailure(internetError, newBlockType);
                }
            }, delaySeconds * 1000);
        }

        if (mainLayout == null) {
            mainLayout = new RelativeLayout(this);
            mainLayout.setId(R.id.blocker_main_layout);
        } else {
            try {
                ((ScrollView) mainLayout.getChildAt(0)).removeAllViews();
            } catch (Throwable e) {
                LogWorker.debug("BlockerPopupService", "On 'WrapMainLayout' " + e);
            }
            mainLayout.removeAllViews();
        }
        mainLayout.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        // Must run before the ScrollView wraps innerMainLayout, because it refills that layout and
        // sets backgroundColor.
        buildInnerMainPage();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setId(R.id.blocker_scroll_view);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.setFillViewport(true);
        scrollView.addView(innerMainLayout);

        // Built after the inner page so it picks up the final backgroundColor, and before the
        // scroll params so its id is known for the ABOVE rule.
        View supportLayout = createSupportLayout();

        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The scroll area ends above the support strip, which is pinned to the bottom, so the
        // strip stays visible while the content scrolls.
        scrollParams.addRule(RelativeLayout.ABOVE, supportLayout.getId());
        scrollParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainLayout.addView(scrollView, scrollParams);

        RelativeLayout.LayoutParams supportParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        supportParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(supportLayout, supportParams);
    }

    private synchronized void buildInnerMainPage()
    {
        // Must be computed before any builder, because the body and footer choices read it.
        isAdminBlock = blockType == 10 ||
                ( blockType == 2 && mode != BlockerMode.DEVELOPER_MODE_ENABLED );

        // This layout is respsonsible for hold the block screen
        LinearLayout innerPage = prepareInnerMainLayout();

        try {
            // 1st layout is the body page
            createBodyLayout(innerPage);

            // Get the footer layout
            LinearLayout footerLayout = addFooterLayout(innerPage);
            // Loader pages, admin pages and filter-screen pages get no Close and Options row.
            boolean addFooterPart = !loaderOnly && !isAdminBlock && mode != BlockerMode.FILTER_SCREEN;

            // Closing a type-0 page for a known package also stops that app, but only when the
            // setting flag is on.
            syncOnClose = (blockType == 0 &&
							blockedPackage.length() > 0 &&
							SettingsUpdater.isFlagSet( AppSettings.stopAppAfterClosingBlockPage ) ) ;

            if ( addFooterPart ) {			// Last layout in normal block page is actions

                // 2nd layout is actions layout ( Close and more options )
                ConstraintLayout actionsLayout = createActionLayout();
                footerLayout.addView(actionsLayout);
            }

            // Type 12 adds the connection-loss texts and the contact block below the body.
            if ( blockType == 12 ) {

                ConstraintLayout vpnLossLayout = createVpnLossLayout();
                footerLayout.addView(vpnLossLayout);

                ConstraintLayout contactUsLayout = createContactLayout();
                footerLayout.addView(contactUsLayout);
            }

            // What we show depends on the block mode

            if ( mode == BlockerMode.FILTER_SCREEN ) {
                // Filter-screen pages schedule their own removal check as soon as they are built.
                scheduleCheckTimer();
            }
            // No extra container for loader, admin or compact pages. All other pages get one, and
            // the mode decides its content.
            if (loaderOnly || isAdminBlock || compactLayout) {

            } else {

                LinearLayout addpage = createAdditionalContainer();
                footerLayout.addView(addpage);

                if (mode == BlockerMode.PERMANENT) {
                    String color = ThemeColors.getTextColor();

                    TextView centerTextView = createCenteredText(getResources().getString(R.string.block_screen_disappears), 15, Gravity.CENTER);
                    centerTextView.setTextColor(Color.parseColor(color));
                    addpage.addView(centerTextView);

                    TextView counterWidget = new TextView(this);
                    counterWidget.setId(R.id.block_page__counter_widget);
                    counterWidget.setTextColor(Color.parseColor(color));
                    counterWidget.setTextSize(20);
                    counterWidget.setGravity(Gravity.CENTER);
                    addpage.addView(counterWidget);

                    int counterTimer;
                    // Type 6 uses the accessibility cooldown. Any other type in this branch counts
                    // down three minutes.
                    if ( blockType == 6 ) {	// Accessibility
                        counterTimer = InspectActions.getInstance().getCooldownMs();
                    } else {
                        counterTimer = 3 * 60 * 1000;
                    }

                    CountDownTimer counter = new CountDownTimer(counterTimer, 1000) {
                        @Override
                        public void onFinish() {
                            // When timer is finished
                            // Remove the services from the screen
                            resetFlags(false);
                            dismissBlockScreen(6, null);
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Shown as m:ss. Example: 125000 ms left gives 125 seconds, shown as
                            // "2:05".
                            long seconds = millisUntilFinished / 1000;

                            counterWidget.setText(String.format("%d:%02d", (seconds / 60) % 60, seconds % 60));
                        }
                    };
                    counter.start();

                    if ( blockType == 6 ) {    // Accessibility - show password only or permanent

                        addpage.addView(createPasswordLayout());
                    } else {

                        new Thread() {

                            // Sends one ApiRequest through fetchWithRetry and returns its reply.
                            // The caller stores the reply in the static cache, so later pages skip
                            // the request.
                            String fetchSupportEmail()
                            {
                                String supportEmail = null ;
                                ApiRequest request = new ApiRequest(1, "send_alert_about_attempt_to_uninstall_the_admin", "");
                                supportEmail = ServerApi.getInstance().fetchWithRetry( request );
                                return supportEmail ;
                            }

                            @Override
                            public void run() {

                                try {
                                    if (Utils.isNullOrEmpty(supportEmailText)) {
                                        supportEmailText = fetchSupportEmail();
                                    }

                                    if (!Utils.isNullOrEmpty(supportEmailText)) {
                                        TextView textView = new TextView(BlockerPopupService.this);
                                        textView.setText(String.format(getResources().getString(R.string.block_screen_email_text), supportEmailText));
                                        textView.setTextColor(Color.GREEN);
                                        textView.setTextSize(15);
                                        textView.setGravity(Gravity.CENTER);

                                        addpage.addView(textView);
                                    }
                                } catch ( Throwable e ) {
                                }
                            }
                        }.start();
                    }

                    // A fixed contact line formatted into the support-email string.
                    TextView centerTextView2 = createCenteredText(Utils.getFormattedString(R.string.block_screen_support_email, "10000-00-00-00 ,help@support.example"), 15, Gravity.CENTER);
                    centerTextView2.setTextColor(Color.parseColor(color));
                    addpage.addView(centerTextView2);

                    // A new code is shown each time, which replaces the one isValidUnlockCode
                    // checks against.
                    addPasswordCodeView(addpage);
                }

                else if ( mode == BlockerMode.DEVELOPER_MODE_ENABLED ||
                            ( mode != BlockerMode.MEDIA && openCount == 4 ) ) {
                    addpage.addView(createPasswordLayout());
                    addPasswordCodeView(addpage);
                }
            }
        } catch ( Throwable e ) {
            LogWorker.debug("BlockerPopupService", "CreateInnerMainPageLayout " + e );
        }
    }

    private LinearLayout prepareInnerMainLayout()
    {
        // Reused across pages. Only its children are cleared, so the ScrollView in wrapMainLayout
        // can take it again.
        if ( innerMainLayout == null ) {
            innerMainLayout = new LinearLayout(this);
            innerMainLayout.setId(R.id.blocker_inner_main_layout);
        } else {
            innerMainLayout.removeAllViews();
        }

        try {
            int color = 0 ;

            if ( loaderOnly ) {
                // Loader pages get a fixed light background. Other pages use the theme background
                // resource. Both are stored for the support strip.
                color = Color.parseColor("#e5e9f2");
            } else {
                color = this.getResources().getColor( R.color.background_color );
            }

            innerMainLayout.setBackgroundColor(color);
            backgroundColor = color ;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            innerMainLayout.setLayoutParams(params);
            innerMainLayout.setOrientation(LinearLayout.VERTICAL);
        } catch ( Throwable e ) {
            LogWorker.debug("BlockerPopupService", "On 'prepareInnerMainLayout' " + e );
        }

        return innerMainLayout;
    }

    private LinearLayout addFooterLayout(LinearLayout outerLayout) {
        LinearLayout footerLayout = new LinearLayout(this);
        footerLayout.setId(R.id.blocker_footer_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        if (blockType == 12) {
            // Changes the color the support strip will use, because a drawable replaces the plain
            // footer background here.
            backgroundColor = getResources().getColor(R.color.loading_layout_background);
            footerLayout.setBackgroundResource(R.drawable.loading_layout);
        }
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setLayoutParams(params);
        footerLayout.setPadding(20, 20, 20, 20);
        outerLayout.addView(footerLayout);
        return footerLayout;
    }

    private LinearLayout createAdditionalContainer() {
        // Returned without a parent. buildInnerMainPage adds it to the footer.
        LinearLayout layout = new LinearLayout(this);
        layout.setId(R.id.blocker_additional_container);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        return layout;
    }

    private TextView createCenteredText(String text, int textSize, int gravity) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setGravity(gravity);
        return textView;
    }

    /**
     * Shows a fixed version string at the right edge of the support strip. A fresh ConstraintSet
     * holds just this view's constraints.
     */
    private void addVersionLabel(ConstraintLayout mainConstraintLayout) {
        TextView textView;
        textView = new TextView(this);
        textView.setText("41.59");
        textView.setTextIsSelectable(true);
        textView.setTextColor(Color.parseColor("#919191"));
        textView.setTextSize(12);
        addViewToLayout(textView, mainConstraintLayout);

        ConstraintSet constraintSet = new ConstraintSet();
        // Connects the right side of the view to the right side of the parent (id 0).
        constraintSet.connect(textView.getId(), 2, 0, 2);
        constraintSet.constrainWidth(textView.getId(), -2);
        constraintSet.constrainHeight(textView.getId(), -2);
        constraintSet.applyTo(mainConstraintLayout);
    }

    /**
     * Loader and compact pages stack logo, image, main text and secondary text. Below them come
     * the admin texts (with an optional close button) or the loading animation. Type 12 shows only
     * the logo and image on a top_page background. Other pages show the app icon and the two
     * texts. The constraints are applied after every view has been added.
     */
    private void createBodyLayout(LinearLayout outerLayout) {

        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setId(R.id.blocker_body);
        int padding = 20;
        layout.setPadding(padding, padding, padding, padding);

        ConstraintSet constraintSet = new ConstraintSet();

        if (loaderOnly || compactLayout) {

            View loaderView = null;
            try {
                View loaderLogoView = createLoaderLogoView(constraintSet, layout);
                // 0 anchors the image to the parent. createLoaderLogoView throws rather than
                // return null, so a missing logo skips the rest of this block.
                int anchorId = (loaderLogoView!= null ? loaderLogoView.getId() : 0 );
                View secondaryView = createBlockImageView(constraintSet, anchorId, layout);

                if (blockType != 12) {		// Vpn Stop
                    View mainTextView = createMainTextView(constraintSet, secondaryView.getId(), layout);
                    View viewBelowImage = createSecondaryTextView(constraintSet, mainTextView.getId(), layout);
					// Kept so a close button on a small screen can align with the secondary text.
					buttonAnchorId = viewBelowImage.getId();

                    if (isAdminBlock) {
                        View secondaryTextView = createThirdTextView(constraintSet, viewBelowImage.getId(), layout);
                        viewBelowImage = createSupportTextView(constraintSet, secondaryTextView.getId(), layout);

                        if ( AdminActivity.PermanentBlock.isActiveWithPending() ) {

                            // Only a pending permanent block offers a close button on the admin
                            // page.
                            createCloseButton(layout, -1, viewBelowImage.getId() ) ;
                        }
                    } else {
                        loaderView = createLoaderView(constraintSet, viewBelowImage.getId(), layout);
                    }

					layout.setBackgroundColor( loaderOnly ? Color.parseColor("#e5e9f2") : Color.WHITE );
                } else {
                    layout.setBackgroundResource(R.drawable.top_page);
                }
            } catch (Exception e) {
                LogWorker.debug("BlockerPopupService", "locateBody got error when try to locate loader: " + e);
            }

            if ( loaderOnly ) {
                // Added invisible and renamed to the id that showLoadFailure looks up.
                // updateFailureViews later reveals it and restyles it.
                View closeButton = createCloseButton(layout, -1, loaderView == null ? -1 : loaderView.getId() );
                closeButton.setId(R.id.block_page_close_but);
                closeButton.setVisibility(View.INVISIBLE);
            }
        } else {
            View logoView = createLogoView(constraintSet, layout);

            if (blockType != 12) {		// Vpn
                View textView = createMainTextView(constraintSet, logoView.getId(), layout);
                createSecondaryTextView(constraintSet, textView.getId(), layout);
            } else {
                try {
                    createBlockImageView(constraintSet, logoView.getId(), layout);
                } catch (Exception ignored) {
                }
            }
        }

        outerLayout.addView(layout);
        constraintSet.applyTo(layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 3 gives the body the larger share of the inner page when space remains.
        params.weight = 3;
        layout.setLayoutParams(params);
    }

    /**
     * Returns an empty ImageView when there is no package, in permanent or keyguard mode, or when
     * no icon is found. Icons taller than 210 px are scaled to a height of 192, keeping the aspect
     * ratio. Example: 288x288 scales by 0.667 to 192x192. Non-bitmap drawables throw on the cast,
     * and those keep their original size.
     */
    private ImageView createAppIcon() {
        ImageView iconView = new ImageView(this);
        try {
            String packageName = blockedPackage;
            if (!Utils.isNullOrEmpty(packageName) && mode != BlockerMode.PERMANENT && mode != BlockerMode.KEYGUARD) {
                Drawable icon = (Drawable) IconCache.getCache().get(packageName);
                if (icon == null) {
                    icon = Utils.getAppIcon(packageName);
                    // A null result is cached too, and the next call looks it up again.
                    IconCache.getCache().put(packageName, icon);
                }
                if (icon == null) {
                    return iconView;
                }

                // Scale large icons down to a height of 192
                int iconHeight = icon.getIntrinsicHeight();
                if (iconHeight > 210) {
                    try {
                        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                        double height = iconHeight;
                        double scale = 192.0 / height;
                        icon = new BitmapDrawable(getResources(),
                                Bitmap.createScaledBitmap(bitmap, (int) (icon.getIntrinsicWidth() * scale),
                                        (int) (scale * height), true));
                    } catch (Throwable e) {
                        LogWorker.warn("DynamicScreens", "addIcoToLayout - resize got error: " + e);
                    }
                }
                iconView = new ImageView(this);
                iconView.setImageDrawable(icon);
                return iconView;
            }
            return iconView;
        } catch (Throwable e) {
            LogWorker.debug("BlockerPopupService", "On 'getIcon' " + e);
            return iconView;
        }
    }

    private ImageView createLogoView(ConstraintSet constraintSet, ConstraintLayout layout) {
        ImageView logoView;
        if (blockType == 12) {
            logoView = new ImageView(this);
        } else {
            logoView = createAppIcon();
        }
        int logoId = 0;

        if (blockType == 12) {    // Vpn

            String packageName = getPackageName();

            Resources res = getResources();
            // The drawable is resolved by name at run time. getIdentifier returns 0 when the name
            // is missing.
            logoId = res.getIdentifier("logo_full_gray", "drawable", packageName);
            logoView.setImageResource(logoId);
        }

        addViewToLayout(logoView, layout);

        constraintSet.constrainHeight(logoView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(logoView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(logoView.getId(), 1, 0, 1);
        constraintSet.connect(logoView.getId(), 2, 0, 2);
        // Top of the view to the top of the parent with a margin of 100, and centered by the left
        // and right connections above.
        constraintSet.connect(logoView.getId(), 3, 0, 3, 100);

        return logoView;
    }

    /**
     * Shows the "loading" GIF at a fixed 100x100 size and throws when the drawable is missing. On
     * small screens its top sits below the anchor with a margin of 5. Otherwise its top aligns
     * with the anchor's top with a margin of 200. The set is applied here and again in
     * createBodyLayout.
     */
    private View createLoaderView(ConstraintSet constraintSet, int topAction2, ConstraintLayout layout) throws Exception {
        GifImageView loader = new GifImageView(this);

        Resources res = getResources();
        String packageName = getPackageName();

        int loaderId = res.getIdentifier("loading", "drawable", packageName);
        if (loaderId > 0) {
            loader.setImageResource(loaderId);
        } else {
            throw new Exception("BlockerPopupService-locateLoader: loading drawable not exist");
        }
        addViewToLayout(loader, layout);
        int loaderViewId = loader.getId();

        constraintSet.connect(loaderViewId, 6, 0, 6, 100);
        constraintSet.connect(loaderViewId, 7, 0, 7, 100);
        constraintSet.connect(loaderViewId, 3, topAction2, ( DeviceInfo.isSmallScreen() ? fixedMargin : 3 ), smallScreen ? 5 : 200 );
        constraintSet.constrainWidth(loaderViewId, 100);
        constraintSet.constrainHeight(loaderViewId, 100);
        constraintSet.applyTo(layout);

        return loader;
    }

    /**
     * Throws when the "logo" drawable is missing, and createBodyLayout then skips the rest of its
     * loader block. The top margin is 20 in compact layout and 50 otherwise.
     */
    private ImageView createLoaderLogoView(ConstraintSet constraintSet, ConstraintLayout layout) throws Exception {

        ImageView logoView = new ImageView(this);
        int logoId = 0;

        Resources res = getResources();
        String packageName = getPackageName();
        logoId = res.getIdentifier("logo", "drawable", packageName);
        if (logoId > 0) {
            logoView.setImageResource(logoId);
        } else {
            throw new Exception("BlockerPopupService-locateLoader: logo drawable not exist");
        }
        addViewToLayout(logoView, layout);

        constraintSet.constrainHeight(logoView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(logoView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(logoView.getId(), 1, 0, 1);
        constraintSet.connect(logoView.getId(), 2, 0, 2);
        constraintSet.connect(logoView.getId(), 3, 0, 3, compactLayout ? 20 : 50);

        return logoView;
    }

    /**
     * Picks the drawable by type and loader state and throws when it is missing. The margin
     * defaults to 200, is 50 for type 12, and is 5 on small screens. The same small-screen switch
     * as the loader decides whether the top goes below the anchor or aligns with it.
     */
    private ImageView createBlockImageView(ConstraintSet constraintSet, int topAnchorId,
                                           ConstraintLayout layout) throws Exception {
        ImageView img = new ImageView(this);

        Resources res = getResources();
        String packageName = getPackageName();
        int imgId = 0;

        if (blockType == 12) {    // Vpn Stop
            imgId = res.getIdentifier("vpn_loses_connection", "drawable", packageName);
        } else {
            imgId = res.getIdentifier( loaderOnly ? "loadingimage" : "blockimg", "drawable", packageName);
        }

        if (imgId > 0) {
            img.setImageResource(imgId);
        } else {
            throw new Exception("BlockerPopupService-locateImage: image drawable not exist");
        }
        addViewToLayout(img, layout);

        constraintSet.constrainHeight(img.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(img.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(img.getId(), 1, 0, 1);
        constraintSet.connect(img.getId(), 2, 0, 2);

        int margin = 200;
        if ( blockType == 12 ) {    // Vpn
            margin = 50;
        } else {
            if ( DeviceInfo.isSmallScreen()) {
                margin = 5 ;
            }
        }

        constraintSet.connect(img.getId(), 3 ,
                topAnchorId, ( DeviceInfo.isSmallScreen() ? fixedMargin : 3 ), margin );

        return img;
    }

    private TextView createMainTextView(ConstraintSet constraintSet, int topAnchor,
                                        ConstraintLayout layout) {
        TextView mainTextView = new TextView(this);
        mainTextView.setId(R.id.block_page_main_text);
        String fullText = getBlockMessage();
        SpannableString spanString = new SpannableString(fullText);

        // Bold for every cause except "untrusted".
        if (!blockCause.equals("untrusted")) {
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        }

        mainTextView.setText(spanString);

        mainTextView.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
        getCurrentRequest().applyStyle( mainTextView ) ;
        // Size 20 for untrusted, 25 for admin, compact or loader pages, and 30 otherwise.
        if (blockCause.equals("untrusted") ||
                isAdminBlock ||
                compactLayout || loaderOnly)
        {
            mainTextView.setTextSize(blockCause.equals("untrusted") ? 20 : 25);
        } else {
            mainTextView.setTextSize(30);
        }
        mainTextView.setGravity(getCurrentRequest().getGravity());

        addViewToLayout(mainTextView, layout);

        constraintSet.constrainHeight(mainTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The width is taken from the request's getHeight value.
        constraintSet.constrainWidth(mainTextView.getId(), getCurrentRequest().getHeight() );
        constraintSet.connect(mainTextView.getId(), 1, 0 ,1);
        constraintSet.connect(mainTextView.getId(), 2, 0 ,2);
        if (blockCause.equals("untrusted")) {
            // Untrusted pages pin the title to the parent top and ignore the anchor.
            constraintSet.connect(mainTextView.getId(), 3 ,0, 3);
        } else {
            constraintSet.connect(mainTextView.getId(), 3 ,
                    topAnchor, fixedMargin, ( smallScreen ? 5 : 50 ) );
        }

        return mainTextView;
    }

    private TextView createSecondaryTextView(ConstraintSet constraintSet, int topAnchor, ConstraintLayout layout) {
        TextView secondaryTextView = new TextView(this);

        // Set text and text view styling
        secondaryTextView.setId(R.id.block_page_secondary_text);

        getCurrentRequest().applyStyle( secondaryTextView );
        secondaryTextView.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
        if (blockCause.equals("untrusted")) {
            secondaryTextView.setTextColor(Color.BLUE);
            // On untrusted pages the text acts as a link: a tap dismisses the page and opens the
            // help page.
            secondaryTextView.setOnClickListener( BlockerPopupService::onContactClick );
        }
        int textSize;
        // Type 13 here is the type of the current request, not the static blockType.
        if (isAdminBlock || loaderOnly || getCurrentRequest().getType() == 13) {
            textSize = 18;
        } else {
            textSize = 20;
        }
        secondaryTextView.setTextSize(textSize);
        setDescriptionText(secondaryTextView);

        secondaryTextView.setGravity(getCurrentRequest().getGravity());

        // Construct constraint for page text
        addViewToLayout(secondaryTextView, layout);

        int secondaryId = secondaryTextView.getId();
        constraintSet.constrainHeight(secondaryId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(secondaryId, getCurrentRequest().getHeight());
        constraintSet.connect(secondaryId, 1,0 ,1);
        constraintSet.connect(secondaryId, 2, 0,2);
        if (blockCause.equals("untrusted")) {
            constraintSet.connect(secondaryId, 3 ,topAnchor, 4);
        } else {
            constraintSet.connect(secondaryId, 3 ,
                    topAnchor, fixedMargin, isAdminBlock ? 20 : ( compactLayout && !smallScreen ? 120 : 50 ) );
        }

        return secondaryTextView;
    }

    private TextView createThirdTextView(ConstraintSet constraintSet, int topAnchor, ConstraintLayout layout) {
        TextView thirdTextView = new TextView(this);
        thirdTextView.setId(R.id.block_page_third_text);
        // Empty text while a pending permanent block is active. The view still keeps its 200 px
        // gap below the anchor.
        String text = AdminActivity.PermanentBlock.isActiveWithPending() ? ""
                : getResources().getString(R.string.block_cause_force_reboot_after_remove_admin_2);
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        thirdTextView.setText(spanString);
        thirdTextView.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
        thirdTextView.setTextSize(25);
        thirdTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        addViewToLayout(thirdTextView, layout);

        constraintSet.constrainHeight(thirdTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(thirdTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(thirdTextView.getId(), 1, 0, 1, 50);
        constraintSet.connect(thirdTextView.getId(), 2, 0, 2, 50);
        constraintSet.connect(thirdTextView.getId(), 3, topAnchor, 4, 200);

        return thirdTextView;
    }

    private void setDescriptionText(TextView textView) {
        String text;
        if (loaderOnly) {
            text = getResources().getString(R.string.loading_block_page_small_text);
        } else if (blockType == 6) {
            text = String.format(getResources().getString(R.string.block_text2_accessibility_overload),
                    CyviFenApplication.Branding.getAppName());
        } else if (mode == BlockerMode.FILTER_SCREEN) {
            Intent intent = getCurrentRequest().getIntent();
            double blockDuration = intent.getDoubleExtra("blockDuration", 3.0);
            BaseBundle debugData;
            // In debug mode the page lists the debug bundle instead, after adding the duration and
            // the current uptime. Keys are printed in the order given by its "order" array, and a
            // key that fails to read is skipped.
            if (NsVpnClient.hasDebugValue() && (debugData = intent.getBundleExtra("debug_data")) != null) {
                StringBuilder builder = new StringBuilder("**DEBUG MODE**");
                debugData.putDouble("blockDuration", blockDuration);
                debugData.putLong("now", SystemClock.uptimeMillis());
                for (String key : debugData.getStringArray("order")) {
                    try {
                        builder.append("\n");
                        builder.append(key);
                        builder.append(": ");
                        builder.append(debugData.get(key));
                    } catch (Exception e) {
                    }
                }
                text = builder.toString();
                textView.setTextIsSelectable(true);
                textView.setTextSize(12);
                textView.setPadding(0, 0, 0, 0);
            } else {
                String format = getResources().getString(R.string.filter_screen_block_page);
                ArrayList formatArgs = Utils.buildAppNameArgs(format);
                // The rounded duration is appended after the app-name arguments. Example: 2.6
                // seconds is shown as 3.
                formatArgs.add(Long.valueOf(Math.round(blockDuration)));
                text = String.format(format, formatArgs.toArray());
            }
        } else if (mode == BlockerMode.MEDIA) {
            if (blockType == 7) {
                text = getResources().getString(R.string.block_cause_media_wait_text);
            } else {
                text = getResources().getString(R.string.block_cause_media_block_text);
            }
            // On RTL the media text is formatted with the app name and wrapped for RTL display.
            // Other locales show it as it is.
            if (DeviceInfo.isRtl()) {
                text = Utils.wrapRtl(String.format(text, CyviFenApplication.Branding.getAppName()));
            }
        } else {
            // Untrusted pages, admin pages, and otherwise the first text registered for the block
            // cause.
            text = blockCause.equals("untrusted") ? getResources().getString(R.string.block_untrusted_link)
                    : isAdminBlock ? getResources().getString(R.string.block_cause_force_reboot_after_remove_admin_subtext)
                    : getResources().getString(BlockerPopup.getCauseTexts(blockCause)[0]);
        }
        textView.setText(text);
    }

    private String getBlockMessage() {
        String blockMessage;
        // Modes are checked first and causes after them. Loader pages replace whatever was chosen
        // at the end.
        if (mode == BlockerMode.PERMANENT) {
            if (blockType == 6) {
                blockMessage = getResources().getString(R.string.block_text_accessibility_overload);
            } else {
                blockMessage = Utils.getFormattedString(R.string.block_cause_force_reboot_after_remove_admin, CyviFenApplication.Branding.getAppName());
            }
        } else if (mode == BlockerMode.DEVELOPER_MODE_ENABLED) {
            blockMessage = getResources().getString(R.string.block_cause_adb);
        } else if (mode == BlockerMode.NATIV_BEFORE_INSTALATION) {
            blockMessage = getResources().getString(R.string.block_cause_before_installation);
        } else if (mode == BlockerMode.HIGH_LEVEL_EXPIRED) {
            blockMessage = Utils.getFormattedString(R.string.block_cause_high_level_expired, CyviFenApplication.Branding.getAppName());
        } else if (blockCause.equals("untrusted")) {
            blockMessage = Utils.getFormattedString(R.string.block_cause_untrusted, CyviFenApplication.Branding.getAppName());
        } else if (blockCause.equals("from_another_user")) {
            CharSequence appName;
            try {
                // Falls back to "-" when the label cannot be read, and passes the same name for
                // all three format slots.
                appName = Utils.getPackageManager().getApplicationLabel(Utils.getPackageInfo2(blockedPackage).applicationInfo);
            } catch (Throwable e) {
                LogWorker.debug("BlockerPopupService", "On 'CreateInnerMainPageLayout' " + e);
                appName = "-";
            }

            // Format the alert title and message with the app name
            blockMessage = String.format(getResources().getString(R.string.block_cause_from_another_user), appName, appName, appName);
        } else if (mode == BlockerMode.ACCESS_POINT_MODE) {
            blockMessage = getResources().getString(R.string.block_cause_access_point);
        } else if (mode == BlockerMode.MEDIA) {
            blockMessage = getResources().getString(R.string.block_cause_media_title);

            // Only non-RTL locales get the app name formatted in.
            if ( !DeviceInfo.isRtl()) {
                blockMessage = String.format(blockMessage, CyviFenApplication.Branding.getAppName());
            }

        } else {
            blockMessage = getResources().getString(R.string.app_block_text);
        }

        if ( loaderOnly ) {
            blockMessage = getResources().getString(R.string.loading_block_page);
        }

        return blockMessage ;
    }

    private ConstraintLayout createSupportLayout() {
        ConstraintLayout contentConstraintLayout = new ConstraintLayout(this);
        // The id is what the ScrollView's ABOVE rule in wrapMainLayout refers to.
        contentConstraintLayout.setId(R.id.support_data);
        contentConstraintLayout.setPadding(20, 20, 20, 20);

        // Device info on the left. Then the version label for type 12, or the package name for
        // other types, on the right.
        addVersionTextView(contentConstraintLayout);

        if (blockType == 12) {    // Vpn Stop
            addVersionLabel(contentConstraintLayout);
        } else {
            createPackageNameView(contentConstraintLayout);
        }
        contentConstraintLayout.setBackgroundColor(backgroundColor);

        return contentConstraintLayout;
    }

    private void addVersionTextView(ConstraintLayout mainConstraintLayout) {
        TextView textView;

        textView = new TextView(this);
        textView.setText(DeviceInfo.getDeviceInfoText());
        textView.setTextIsSelectable(true);
        // A touch copies the text. The listener returns false, so text selection still works.
        textView.setOnTouchListener(BlockerPopupService::copyMainTextOnTouch);
        textView.setTextColor(Color.parseColor("#919191"));
        textView.setTextSize(12);
        addViewToLayout(textView, mainConstraintLayout);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.connect(textView.getId(), 1, 0 ,1);
        constraintSet.constrainWidth(textView.getId(),-2);
        constraintSet.constrainHeight(textView.getId(),-2);
        constraintSet.applyTo(mainConstraintLayout);
    }

    private void addViewToLayout(View view, ConstraintLayout layout) {

        try {
            // ConstraintSet needs ids, so views without one get a generated id. Fixed ids such as
            // block_page_main_text are kept.
            if ( view.getId() == View.NO_ID ) {
                view.setId(generateViewId());
            }
            layout.addView(view);
        } catch ( Throwable e ) {
            LogWorker.debug("BlockerPopupService", "On 'addViewToMainLayout' " + e );
        }
    }

    private View.OnClickListener createCloseListener() {
        View.OnClickListener onClickListener;
        // Captured now, so a later click dismisses the type this page was built for, even after
        // the static value has changed.
        int capturedBlockType = getBlockType();

        // The default close handler. The modes below replace it, and access-point mode just turns
        // its feature off.
        onClickListener = (v) -> onCloseClicked(capturedBlockType, v);

        switch(mode) {
            case FILTER_SCREEN:
                onClickListener = (v) -> onFilterCloseClick(capturedBlockType, v);
                break;
            case DEVELOPER_MODE_ENABLED:
                onClickListener = (v) -> onDeveloperCloseClick(capturedBlockType, v);
                break;
            case ACCESS_POINT_MODE:
                onClickListener = BlockerPopupService::onAccessPointClick;
                break;
            default:
                break;
        }
        return onClickListener;
    }

    /**
     * With a guideline anchor, the button spans from the parent's left to the guideline, with a
     * margin of 50, which fills the left half. Without one, it anchors to buttonAnchorId on small
     * screens or to the parent, and small screens also move its left edge to that anchor. A top
     * anchor puts it below that view. The width 0 makes it stretch between its constraints.
     */
    private Button createCloseButton(ConstraintLayout layout, int anchorId, int topAnchor) {

        Button closeBut = createButton( getCurrentRequest().getButtonText(), createCloseListener() ) ;
        // The same id is used on every page. The loader path renames it afterwards.
        closeBut.setId(R.id.blocker_close_button);

        addViewToLayout(closeBut, layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.connect(closeBut.getId(), 1, 0 ,1);

        int counterSides;
        if ( anchorId >= 0 ) {
            counterSides = 50;
        } else {
            anchorId = (smallScreen ? buttonAnchorId : 0);
            counterSides = -1;
        }

        if ( DeviceInfo.isSmallScreen() ) {
            constraintSet.connect(closeBut.getId(), 1, anchorId,
                    1, counterSides);
        }

        constraintSet.connect(closeBut.getId(), 2, anchorId,
                2, counterSides);

        if ( topAnchor >= 0 ) {
            // The gap is 20 for untrusted pages, 5 on small screens, and 100 otherwise.
            int margin = blockCause.equals("untrusted") ? 20 : ( smallScreen ? 5 : 100 );
            constraintSet.connect(closeBut.getId(), 3, topAnchor, 4, margin );
        }

        constraintSet.constrainWidth(closeBut.getId(), 0);
        constraintSet.constrainHeight(closeBut.getId(),  -2);

        constraintSet.applyTo(layout);

        return closeBut ;
    }

    /**
     * Mirrors the close button: from the guideline, with a margin of 50, to the parent's right
     * edge, which fills the right half. -1 as anchorWith leaves it without a top constraint.
     */
    private void addOptionsButton(ConstraintLayout layout, int anchorWithout, int anchorWith ) {
        View.OnClickListener onClickListener = null ;
        int capturedBlockType = getBlockType();

        onClickListener = (v) -> onOptionsCloseClick(capturedBlockType, v);

        Button optionsButton = createButton(R.string.button_options, onClickListener);
        addViewToLayout(optionsButton, layout);
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.connect(optionsButton.getId(), 2, 0 ,2);
        int marginLeft = 50 ;
        int marginBottom = blockCause.equals("untrusted") ? 20 : 100 ;

        constraintSet.connect(optionsButton.getId(), 1, anchorWithout,
                1, marginLeft );
        if ( anchorWith >= 0 ) {
            constraintSet.connect(optionsButton.getId(), 3, anchorWith, 4, marginBottom );
        }

        constraintSet.constrainWidth(optionsButton.getId(), 0);
        constraintSet.constrainHeight(optionsButton.getId(),  -2);
        constraintSet.applyTo(layout);
    }

    private ConstraintLayout createActionLayout() {
        ConstraintLayout actionLayout = new ConstraintLayout(this);
        int padding = 20;
        actionLayout.setPadding(padding, padding, padding, padding);

        // Media pages replace Close and Options with their own button list.
        if ( mode == BlockerMode.MEDIA ) {
            return (createMediaButtons(actionLayout));
        }

        int anchorId = generateViewId();

        ConstraintSet constraintSet = new ConstraintSet();
        // A vertical guideline at 50% splits the row. Its view is added when this set is applied,
        // after the buttons that refer to it by id.
        constraintSet.create(anchorId, ConstraintSet.VERTICAL_GUIDELINE);
        constraintSet.setGuidelinePercent(anchorId, 0.5f);
        addCloseButton(actionLayout, anchorId);
        addOptionsButton(actionLayout, anchorId, -1);

        constraintSet.applyTo(actionLayout);

        return actionLayout;
    }

    private TextView createSupportTextView(ConstraintSet constraintSet, int topVerificationCodeTitle,
                                           ConstraintLayout layout) {
        TextView support = new TextView(this);
        support.setId(R.id.block_page_support_text);

        String supportText;
        supportText = getResources().getString(R.string.block_screen_support_email_canopy);

        // The fixed contact line is appended below the resource text.
        supportText += "\n10000-00-00-00 ,help@support.example";

        support.setText(supportText);
        support.setTextColor(Color.parseColor(ThemeColors.getTextColor()));

        support.setTextSize(15);
        support.setGravity(Gravity.CENTER_HORIZONTAL);

        addViewToLayout(support, layout);

        constraintSet.constrainHeight(support.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(support.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(support.getId(), 1, 0, 1);
        constraintSet.connect(support.getId(), 2 ,0, 2);
        constraintSet.connect(support.getId(), 3, topVerificationCodeTitle, 4, 20);

        return support;
    }

    /**
     * Three texts: a bold title, a subtext and a bold closing line. Each is placed relative to the
     * one before.
     */
    private ConstraintLayout createVpnLossLayout() {

        ConstraintLayout layout = new ConstraintLayout(this);
        int padding = 20;
        layout.setPadding(padding, padding, padding, padding);

        // Create and locate the main message
        TextView textView1 = createVpnLossTextView( layout, 0, 1 ) ;
        TextView textView2 = createVpnLossTextView( layout, textView1.getId(), 2 ) ;
        createVpnLossTextView( layout, textView2.getId(), 3 ) ;

        return layout;
    }

    private TextView createVpnLossTextView( ConstraintLayout layout, int topAnchor, int type )
    {
        TextView message = new TextView(this);
        String messageText = "" ;
        if ( type == 1 ) {
            messageText = getResources().getString(R.string.block_cause_vpn_loses_connection_canopy);
        } else if ( type == 2 ) {
            messageText = getResources().getString(R.string.block_cause_vpn_loses_connection_canopy_subtext);
        } else {
            messageText = getResources().getString(R.string.block_cause_vpn_loses_connection_canopy_subtext_2);
        }

        SpannableString spanString = new SpannableString(messageText);
        if ( type == 1 || type == 3 ) {
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        }
        message.setText(spanString);

        message.setTextIsSelectable(true);
        message.setTextColor(type == 1 || type == 3 ? Color.parseColor("#000000") : Color.parseColor(ThemeColors.getTextColor()));
        message.setTextSize(type == 1 || type == 3 ? 20 : 18);
        addViewToLayout(message, layout);

        ConstraintSet constraintSet = new ConstraintSet();
        message.setGravity(Gravity.CENTER_HORIZONTAL);

        constraintSet.connect(message.getId(), 1 ,0, 1);
        constraintSet.connect(message.getId(), 2, 0, 2);
        // Aligns the top with the anchor's top, not its bottom, with margins of 100, 120 and 140
        // for types 1 to 3. The first one's anchor is 0, which is the parent.
        constraintSet.connect(message.getId(), 3 , topAnchor, 3, 100 + ( type - 1 )*20 );
        constraintSet.constrainWidth(message.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainHeight(message.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.applyTo(layout);

        return message ;
    }

    private ConstraintLayout createContactLayout() {
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setPadding(20, 20, 20, 20);

        // The title is centered at the top. The address is placed below it on the left and the
        // phone number below it on the right.
        View emailView = createEmailTextView(layout);
        addSupportEmailView(layout, emailView.getId());
        addPhoneTextView(layout, emailView.getId());

        return layout;
    }

    /**
     * Builds one vertical list: a path label, the blocked path, a cancel or delete button, and an
     * open button. The open button reveals a hidden password row, and only that row's submit
     * button ends the block. Type 7 uses the wait texts and any other type the block texts. The
     * list is added to the constraint layout passed in, which is returned.
     */
    private ConstraintLayout createMediaButtons(ConstraintLayout mainConstraintLayout) {
        TextView textView;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        buttonContainerParams.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(buttonContainerParams);

        try {
            String blockedPath = getCurrentRequest().getIntent().getStringExtra("ExtraBlockedPath");

            textView = new TextView(this);
            textView.setText(getResources().getString(R.string.block_cause_media_movie_path));
            textView.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
            textView.setTextSize(15);
            textView.setGravity(Gravity.START);

            LinearLayout.LayoutParams textViewMovieLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textViewMovieLayoutParams.setMargins(0, 50, 50, 0);
            textView.setLayoutParams(textViewMovieLayoutParams);

            linearLayout.addView(textView);

            textView = new TextView(this);
            textView.setText(blockedPath);
            textView.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
            textView.setTextSize(15);
            textView.setGravity(Gravity.START);
            textView.setSingleLine(false);

            LinearLayout.LayoutParams textViewMovieLayoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textViewMovieLayoutParams2.setMargins(0, 0, 50, 50);
            textView.setLayoutParams(textViewMovieLayoutParams2);

            linearLayout.addView(textView);

        } catch ( Throwable e ) {
            LogWorker.debug("BlockerPopupService", "on " + this.getClass().getSimpleName() + " locateMediaButtons: got error " + e );
        }

        int deleteTextId = blockType == 7 ?
                R.string.block_cause_media_wait_button_cancel_movie :
                R.string.block_cause_media_block_button_delete_movie;

        int capturedBlockType = BlockerPopupService.getBlockType();
        // Applies BlockActions to the blocked package with the type captured here.
        Button removeButton = createButton(deleteTextId,
                (v) -> BlockerPopupService.onAppOptionsClick(capturedBlockType, v));

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonLayoutParams.setMargins(50, 50, 50, 0);
        removeButton.setLayoutParams(buttonLayoutParams);

        linearLayout.addView(removeButton);

        int openTextId = blockType == 7 ?
                R.string.block_cause_media_wait_button_open_with_password :
                R.string.block_cause_media_block_button_open_with_password;

        LinearLayout passwordInputLayout = new LinearLayout(this);
        passwordInputLayout.setVisibility(View.GONE);

        // No listener yet. createPasswordField attaches the submit handler to it.
        Button passwordSubmitButton = createButton(R.string.block_cause_media_block_passwod_feed_button, null);

        TextView warningMessage = new TextView(this);
        warningMessage.setTextSize(15);
        warningMessage.setTextColor(Color.WHITE);
        warningMessage.setGravity(Gravity.CENTER);
        warningMessage.setVisibility(View.GONE);

        EditText passwordEditText = createPasswordField(
                () -> BlockerPopupService.unlockFromPassword(capturedBlockType),
                passwordSubmitButton,
                warningMessage,
                20,
                Gravity.CENTER_HORIZONTAL,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 50, 0);

        Button openButton = createButton(openTextId,
                (v) -> BlockerPopupService.revealPasswordLayout(passwordInputLayout, passwordEditText, v));

        // The same params object is shared with the remove button, so both buttons keep the same
        // margins.
        openButton.setLayoutParams(buttonLayoutParams);
        linearLayout.addView(openButton);
        linearLayout.addView(warningMessage);
        linearLayout.addView(passwordInputLayout);

        passwordInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f);
        passwordSubmitButton.setLayoutParams(passwordLayoutParams);

        // On RTL the submit button comes first, so it stays on the trailing side.
        if (DeviceInfo.isRtl()) {
            passwordInputLayout.addView(passwordSubmitButton);
            passwordInputLayout.addView(passwordEditText);
        } else {
            passwordInputLayout.addView(passwordEditText);
            passwordInputLayout.addView(passwordSubmitButton);
        }

        LinearLayout.LayoutParams orientationLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        orientationLayoutParams.gravity = Gravity.CENTER;
        orientationLayoutParams.setMargins(50, 50, 50, 50);
        passwordInputLayout.setLayoutParams(orientationLayoutParams);

        addViewToLayout(linearLayout, mainConstraintLayout);

        return mainConstraintLayout;
    }

    /**
     * Inflated without a parent, then the child view with my_edit_text_id is taken. margins needs
     * at least four values: left, top, right and bottom. The submit button and the Enter key share
     * one listener, so both check the password the same way.
     */
    private EditText createPasswordField(Runnable nextOperation, Button submitButton, TextView warningMessage,
                                         int textSize, int gravity, int height, int... margins) {
        EditText passwordEditText = (EditText) LayoutInflater.from(this).inflate(R.layout.my_edit_text, null)
                .findViewById(R.id.my_edit_text_id);
        passwordEditText.setHintTextColor(Color.GRAY);
        passwordEditText.setHint(R.string.blocker_service_pass_feed_text);
        passwordEditText.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
        passwordEditText.setTextSize(textSize);
        passwordEditText.setGravity(gravity);
        passwordEditText.setMinimumWidth(200);
        passwordEditText.setInputType(129);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        passwordEditText.setLayoutParams(params);

        View.OnClickListener submitListener = (v) -> onPasswordButtonClick(passwordEditText, warningMessage, nextOperation, v);
        submitButton.setOnClickListener(submitListener);
        passwordEditText.setOnKeyListener((v, keyCode, keyEvent) -> onEnterKey(submitListener, v, keyCode, keyEvent));
        return passwordEditText;
    }

    /**
     * Expired entries are removed only when they are looked up. Example: after allowFor(pkg,
     * 60000), calls within 60 seconds return true. The first call after that removes the entry and
     * returns false.
     */
    public static synchronized boolean isTemporarilyAllowed(String packageName) {
        boolean allowed = false ;

        try {
            if ( pendingAllowances.size() > 0 ) {

				TemporaryAllowance theInfo = (TemporaryAllowance)pendingAllowances.get(packageName);
				if ( theInfo != null ) {
					if ( theInfo.isExpired() ) {
						pendingAllowances.remove(packageName);
					} else {
						allowed = theInfo.consume() ;
					}
				}
			}
        } catch ( Exception e ) {

        }

        return allowed ;
    }

    public static synchronized void addAllowance(String allowed, TemporaryAllowance allowance) {
        try {
            // Empty names are ignored, and a null name throws and is absorbed. A new pass replaces
            // any existing one for the same package.
            if ( allowed.length() > 0 ) {
                pendingAllowances.put(allowed, allowance);
            }
        } catch ( Exception e ) {

        }
    }

    /**
     * Allow the app to be used for the given time
     * @param targetPackage
     * @param milliseconds
     */
    public static synchronized void allowFor( String targetPackage, long milliseconds ) {
        // Always active, so only the duration ends this pass.
        addAllowance( targetPackage, new BlockerPopupService.TemporaryAllowance( milliseconds ) {
            @Override
            protected boolean isActive() {
                return true ;
            }
        });
    }

    /**
     * On Android O and above, the window type is the application overlay, and passing focusable
     * true ORs in FLAG_NOT_FOCUSABLE. On older versions, keyguard picks the system overlay type
     * and otherwise the system alert type. The call in onStartCommand passes false for both, so
     * its flags stay as given.
     */
    public static WindowManager.LayoutParams createWindowParams(boolean keyguard,
                                                                int flags, final int format, boolean focusable)
    {

        int type;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if ( focusable ) {
                flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  ;
            }
        } else {
            type = keyguard ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY :
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(
                type, flags, format);

        return windowLayoutParams ;
    }

    private void createPackageNameView( ConstraintLayout mainConstraintLayout )
    {
        TextView textView;

        textView = new TextView(this);
        // Reads as (PERMANENT and not suspended) or KEYGUARD or MEDIA. In those cases the package
        // name is hidden.
        textView.setText(mode == BlockerMode.PERMANENT && !InspectActions.isSuspended()
                || mode == BlockerMode.KEYGUARD || mode == BlockerMode.MEDIA ? "" : blockedPackage);
        textView.setTextIsSelectable(true);
        textView.setOnTouchListener(BlockerPopupService::copyViewTextOnTouch);
        textView.setTextColor(Color.parseColor("#919191"));
        textView.setTextSize(12);
        addViewToLayout(textView, mainConstraintLayout);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.connect(textView.getId(), 2, 0, 2);
        constraintSet.constrainWidth(textView.getId(),-2);
        constraintSet.constrainHeight(textView.getId(),-2);
        constraintSet.applyTo(mainConstraintLayout);
    }

    private TextView createEmailTextView(ConstraintLayout addToLayout) {
        TextView emailTextView;

        emailTextView = new TextView(this);
        emailTextView.setText(getResources().getString(R.string.block_screen_support_email_canopy));

        emailTextView.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
        emailTextView.setTextSize(15);
        emailTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        addViewToLayout(emailTextView, addToLayout);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.constrainHeight(emailTextView.getId(), -2);
        constraintSet.constrainWidth(emailTextView.getId(), -2);
        constraintSet.connect(emailTextView.getId(), 1, 0, 1);
        constraintSet.connect(emailTextView.getId(), 2, 0, 2);
        constraintSet.connect(emailTextView.getId(), 3 ,0, 3 );
        constraintSet.applyTo(addToLayout);

        return emailTextView;
    }

    private void addPhoneTextView(ConstraintLayout mainConstraintLayout, int topAnchor) {
        TextView phoneTextView;

        String supportText;
        supportText = getResources().getString(R.string.block_screen_support_phon_canopy);

        phoneTextView = new TextView(this);
        phoneTextView.setText(supportText);
        phoneTextView.setTextIsSelectable(true);
        phoneTextView.setTextColor(Color.parseColor("#919191"));
        phoneTextView.setTextSize(15);
        addViewToLayout(phoneTextView, mainConstraintLayout);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.connect(phoneTextView.getId(), 2,0 ,2);
        // Right edge of the parent, below the email title.
        constraintSet.connect(phoneTextView.getId(), 3, topAnchor, 4);
        constraintSet.constrainWidth(phoneTextView.getId(),-2);
        constraintSet.constrainHeight(phoneTextView.getId(),-2);
        constraintSet.applyTo(mainConstraintLayout);
    }

    private void addSupportEmailView(ConstraintLayout mainConstraintLayout, int topAnchor) {
        TextView textView;

        String supportEmail;
        supportEmail = getResources().getString(R.string.block_screen_support_address_email_canopy);

        textView = new TextView(this);
        textView.setText(supportEmail);
        textView.setTextIsSelectable(true);
        textView.setTextColor(Color.parseColor("#919191"));
        textView.setTextSize(15);
        addViewToLayout(textView, mainConstraintLayout);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.connect(textView.getId(), 1, 0, 1);
        // Left edge of the parent, below the email title.
        constraintSet.connect(textView.getId(), 3, topAnchor, 4);
        constraintSet.constrainWidth(textView.getId(),-2);
        constraintSet.constrainHeight(textView.getId(),-2);
        constraintSet.applyTo(mainConstraintLayout);
    }

    /**
     * View password implementation
     */
    private LinearLayout createPasswordLayout() {

        LinearLayout linearLayout = new LinearLayout(this);

        LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonContainerParams.gravity = Gravity.BOTTOM;
        linearLayout.setLayoutParams(buttonContainerParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(10, 10, 10, 10);

        try {
            EditText passwordEditText = new EditText(this);

            passwordEditText.setId(R.id.block_page__password_input);
            passwordEditText.setHint(R.string.block_page_pass_hint);
            passwordEditText.setHintTextColor(Color.parseColor("#919191"));
            passwordEditText.setTextSize(20);
            passwordEditText.setGravity(Gravity.CENTER);
            passwordEditText.setTextColor(Color.parseColor(ThemeColors.getTextColor()));

            passwordEditText.setOnClickListener(BlockerPopupService::clearPasswordField);

            // Kept statically so handleMessage can show hints in it and onPasswordSubmit can read
            // it.
            passwordInput = passwordEditText;
            linearLayout.addView(passwordEditText);

            int captuedBlockType = BlockerPopupService.getBlockType();
            Button button = createButton(R.string.button_send, (v) -> onPasswordSubmit(captuedBlockType, v));
            button.setId(R.id.block_page__password_button);

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            button.setLayoutParams(buttonLayoutParams);
            linearLayout.addView(button);

        } catch (Throwable e) {
            LogWorker.debug("BlockerPopupService", "on " + this.getClass().getSimpleName() + " createPasswordLayout: got error " + e);
        }

        return linearLayout;
    }

    private Button createButton(int textId, View.OnClickListener listener) {
        Button button = new Button(this);
        // Black text, with the size taken from the current request.
        styleButton(button, textId, listener, "#000000", getCurrentRequest().getButtonTextSize());
        return button;
    }

    private static void styleButton(Button button, int textId, View.OnClickListener listener, String textColor, int textSize) {
        button.setBackgroundResource(R.drawable.my_button);
        // The null transformation method shows the text exactly as written. A null color or
        // listener leaves the button's current one in place, which updateFailureViews relies on.
        button.setTextSize(1, textSize);
        button.setTransformationMethod(null);
        if (textColor != null) {
            button.setTextColor(Color.parseColor(textColor));
        }
        button.setText(textId);
        if (listener != null) {
            button.setOnClickListener(listener);
        }
    }

    private static void clearPasswordField(View v) {

        try {

            EditText passwordInput = (EditText)v;
            // A click clears the field and restores the theme color after a red hint.
            passwordInput.setText("");

            passwordInput.setTextColor(Color.parseColor(ThemeColors.getTextColor()));
        } catch (Throwable e) {
        }
    }

    private void onPasswordSubmit(int capturedBlockType, View v) {
        try {
            // Reads the static field and clears it after the check, whatever the result.
            String passNumber = String.valueOf(passwordInput.getText());
            checkPassword(passNumber, capturedBlockType);
            passwordInput.setText("");
        } catch (Throwable e) {
        }
    }

    private void checkPassword(String password, int capturedBlockType) {
        try {
            // -1 shows the wrong-password hint, 0 asks the user to type again, and 1 releases the
            // block. Other results do nothing. The hints go through the handler, so handleMessage
            // applies them.
            int res = Remove.checkPassword( password );
            if ( res == -1 ) {
                sendHandlerMessage(R.string.block_page_pass_wrong);
            } else if ( res == 0 ) {
                sendHandlerMessage(R.string.block_page_pass_reenter);
            } else if ( res == 1 ) {
                releaseBlock(capturedBlockType);
            }
        } catch (Throwable e) {
        }
    }

    public static BlockRequest getCurrentRequest()
    {
        return BlockerPopupService.currentRequest ;
    }

    public static int getBlockType()
    {
        return BlockerPopupService.blockType;
    }

    public static void setCurrentRequest( BlockRequest currentRequest )
    {
        BlockerPopupService.currentRequest = currentRequest;
    }

    /**
     * Generates a new random code to show on the block page
     */
    public static String generatePasswordCode() {
        // A fixed fallback, replaced by a random number from 0 to 999999. It is not zero-padded:
        // 4217 shows as "4217".
        passwordCode = "884433" ;
        try {
            passwordCode = String.valueOf( new Random().nextInt(1000000) ) ;
        } catch ( Exception e ) {

        }
        return passwordCode ;
    }

    private void addPasswordCodeView(LinearLayout addpage) {
        // Add code to screen
        generatePasswordCode();

        String textToShowOnScreen = getResources().getString( R.string.block_page_code ) + ": " + passwordCode ;
        String textColor = "#00FF00" ;

        TextView centerTextView3 = new TextView(this);
        centerTextView3.setId(R.id.block_page_password_code);
        centerTextView3.setText(textToShowOnScreen);
        centerTextView3.setTextColor(Color.parseColor(textColor));
        centerTextView3.setTextSize(12);
        centerTextView3.setGravity(Gravity.CENTER);

        addpage.addView(centerTextView3);
    }

    /**
     * This method checks the password typed in the password feed field
     */
    private static void onPasswordButtonClick(EditText passwordInput, TextView warningMessage,
                                              Runnable nextOperation, View v) {

        try {

            // Result 1 runs the given operation. 0 and -1 show the matching warning under the
            // field, and other results change nothing.
            int res = Remove.checkPassword( passwordInput.getText().toString() );

            switch( res ) {
                case 1:
                    nextOperation.run();
                    break;
                case 0:
                    warningMessage.setText("Password is empty. Please retype.");
                    warningMessage.setVisibility(View.VISIBLE);
                    break;
                case -1:
                    warningMessage.setText("Sorry! Wrong password. Please retype.");
                    warningMessage.setVisibility(View.VISIBLE);
                    break;
            }

        } catch (Exception e) {

        }
    }

    private static boolean onEnterKey(View.OnClickListener submitPassword, View view, int keyCode, KeyEvent keyEvent ) {

        boolean retValue = false ;

        // Only the key-down of Enter submits. Returning true consumes it, so the field does not
        // add a newline. The listener gets a null view, which it never reads.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if ( keyCode == KeyEvent.KEYCODE_ENTER ) {
                submitPassword.onClick( null );
               retValue = true ;
            }
        }

        return retValue ;
    }

    /**
     * Copies on every touch event and returns false, so selecting the text still works.
     */
    private static boolean copyViewTextOnTouch(View v, MotionEvent event) {

        TextView textView = (TextView)v;
        Utils.copyToClipboard( CyviFenApplication.instance, textView.getText() );
        return false ;
    }

    /**
     * Same as copyViewTextOnTouch, used for the device-info text.
     */
    private static boolean copyMainTextOnTouch(View v, MotionEvent event) {

        TextView textView = (TextView)v;
        Utils.copyToClipboard( CyviFenApplication.instance, textView.getText() );
        return false ;
    }

    private static void onAppOptionsClick(int capturedBlockType, View v) {
        // blockedPackage is read at click time, and the type is the one captured when the page was
        // built.
        BlockActions.applyBlock(blockedPackage, capturedBlockType, false);
    }

    private static void unlockFromPassword(int captuedBlockType) {
        releaseBlock(captuedBlockType);
    }

    private static void revealPasswordLayout(LinearLayout passwordLayout, EditText passwordEditText, View v) {
        try {
            // Shows the hidden row and moves focus into its field.
            passwordLayout.setVisibility(View.VISIBLE);
            passwordEditText.requestFocus();
        } catch (Throwable e) {
            LogWorker.debug("BlockerPopupService", "on BlockerPopupService onClick: got error " + e);
        }
    }

    private static void onAccessPointClick(View v) {
        try {
            // Turns the feature off and reports the page closed. The page is not dismissed here.
            FeatureToggle.setEnabled( false);
            CyviFenApplication.instance.onBlockPageClosed();
        } catch ( Throwable e  ) {
            LogWorker.debug("BlockerPopupService", "On 'onClick' " + e );
        }
    }

    private static void onDeveloperCloseClick(int captuedBlockType, View v) {
        try {
            BlockerPopupService.dismissBlockScreen( captuedBlockType, null );
            CyviFenApplication.instance.onBlockPageClosed();
        } catch ( Throwable e  ) {
            LogWorker.debug("BlockerPopupService", "On 'onClick' " + e );
        }
    }

    /**
     * The page closed is reported first and the blocked app stopped. The 600 ms pause, on the
     * click thread, lets the screen switch away before the overlay is removed and the filter
     * stops.
     */
    private static void onFilterCloseClick(int capturedBlockType, View v) {
        try {
            CyviFenApplication.instance.onBlockPageClosed() ;

            ManufacturerFeaturesManager.getInstance().prepareAppStop();
            ManufacturerFeaturesManager.stopAppIfManagerActive( BlockerPopupService.blockedPackage ) ;

            // Wait some time to switch to other activity
            SystemClock.sleep(600);

            BlockerPopupService.dismissBlockScreen(capturedBlockType, null);

			ScreenFilter.getInstance().stop() ;
		} catch ( Exception e  ) {
			LogWorker.debug("BlockerPopupService", "getListenerForCloseButton(FILTER_SCREEN) got error: " + e ) ;
		}

    }

    private void onCloseClicked(int capturedBlockType, View v) {
        BlockerPopupService.dismissBlockScreen(capturedBlockType, null);

        // Stops the blocked app only when syncOnClose was set while building this page.
        if ( syncOnClose ) {
            ManufacturerFeaturesManager.stopApps(Collections.singletonList(blockedPackage) );
        }

        // Clear admin
        if ( AdminActivity.PermanentBlock.isActiveWithPending() ) {
            resetFlags(false);
        }
    }

    private void onOptionsCloseClick(int capturedBlockType, View v) {
        try {
            // Dismisses, optionally stops the app, opens the WebSite activity without the loader,
            // and starts a settings update.
            BlockerPopupService.dismissBlockScreen(capturedBlockType, null);

            // Need to stop app
            if ( syncOnClose ) {
                ManufacturerFeaturesManager.stopApps(Collections.singletonList(blockedPackage) );
            }

            startWebSiteActivity(false, capturedBlockType );

            SettingsUpdater.startUpdateThread( false ) ;
        } catch ( Throwable e ) {
        }
    }

    private static void onContactClick(View view) {
        dismissBlockScreen( BlockerPopupService.getBlockType(), null);

        // "iw" is the Hebrew language code as Java's Locale reports it. Hebrew gets its own help
        // page, and every other language gets the English one.
        boolean hebrew = Locale.getDefault().getLanguage().equals("iw");
        String blocked = "https://www.support-en.example/unauthorized-apps" ;
        if ( hebrew ) {
            blocked = "https://www.support-he.example/unauthorized-apps" ;
        }
        Utils.startActivity(CyviFenApplication.instance, new Intent().setAction(Intent.ACTION_VIEW).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(blocked)));

    }

    private static void updateFailureViews_Close(int blockType, Button closeButton, TextView secondaryTextView, View view2) {

        // Closing the failure view dismisses the page and then hides the button and clears the
        // secondary text.
        dismissBlockScreen( blockType, null);

        closeButton.setVisibility(View.INVISIBLE);
        if ( secondaryTextView != null ) {
            secondaryTextView.setText( "" );
        }
    }

    /**
     * Runs on the main looper. An internet error puts a no-connection message in the secondary
     * text. The hidden close button is then shown and restyled with the close text, size 15 and a
     * close listener. The null color keeps its text color, and it is set to white only when the
     * error is not an internet error.
     */
    private static void updateFailureViews(boolean internetError, Button closeButton, final int blockType) {
        TextView secondaryTextView = null ;

        try {
            // set the block message text
            secondaryTextView = (TextView) mainLayout.findViewById(R.id.block_page_secondary_text);

            if ( internetError ) {
                secondaryTextView.setText( "No internet connection" );
            }
        } catch (Throwable throwable3) {
        }

        try {
            closeButton.setVisibility(View.VISIBLE);
            TextView textToClear = secondaryTextView;
            styleButton( closeButton, R.string.button_close,
                    (v) -> updateFailureViews_Close( blockType, closeButton, textToClear, v), null, 15 );
            if ( !internetError ) {
                closeButton.setTextColor(Color.WHITE);
            }
            closeButton.setVisibility( View.VISIBLE ) ;
        } catch (Exception e3) {
        }
    }

    public static void startBlockerService(Intent intent) {
        try {
            // A reboot permanent block shows the keyguard overlay when the target SDK is 26 or
            // higher and the lock screen is supported. Otherwise this service starts. A bare
            // intent has no BlockType, so onStartCommand derives the type from PermanentBlock.
            if (AdminActivity.PermanentBlock.isActiveWithReboot()
                    && CyviFenApplication.instance.getApplicationContext().getApplicationInfo().targetSdkVersion >= 26
                    && KeyguardOverlay.isLockscreenSupported()) {
                KeyguardOverlay.showKeyguardOverlay();
            } else {
                ServiceHelper.startService(intent == null
                        ? new Intent(CyviFenApplication.instance, BlockerPopupService.class) : intent);
            }
        } catch (Exception e) {
        }
    }

    private void startWebSiteActivity(boolean loaderOnly, int blockType ) {
        String url = blockUrl ;

        // The new task plus clear task flags start the WebSite activity fresh, because it is
        // started from a service context.
        Intent websiteActivityIntent = WebSite.createIntentWithFlags(getApplicationContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );

        if (url != null && url.length() > 0) {
            // The extra key is built from the class's toString value, so the activity must read
            // the same key.
            websiteActivityIntent.putExtra(WebSite.class.toString() + ".url", url);
        }

        if (loaderOnly) {
            websiteActivityIntent.putExtra("WITH_LOADRE", true).putExtra("BlockType", blockType);
        }

        Utils.startActivity(getApplicationContext(), websiteActivityIntent);
    }

    private static void resetFlags( boolean resetAccessibilityflags ) {
        try {
            // For type 6, it can first start a new accessibility block, then clears the suspension
            // by passing 0. Permanent-block flags are cleared for every type.
            if ( blockType == 6 ) {

                if ( resetAccessibilityflags ) {
                    InspectActions.blockFor( InspectActions.getInstance().getBlockDurationMs() );
                }
                InspectActions.suspendFor( 0 ) ;
            }

            // clear flags
            AdminActivity.PermanentBlock.setPermanentBlock(false,
                    false, false, false, null);

        } catch ( Throwable e ) {
            LogWorker.debug("BlockerPopupService", "on " +
                    BlockerPopupService.class.getSimpleName() + " resetFlags: got error " + e );
        }
    }

    public static void setMode(BlockerMode mode2) {
        mode = mode2;
    }

}
