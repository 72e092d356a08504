/*
 * Decides whether to suggest activating filtering and shows that suggestion. checkNetworkFiltered
 * applies several gates, then tests the connection on a background thread: it fetches a detection
 * page and counts matches of a configured pattern. reportTestResult and activateFilterIfNeeded
 * then decide whether PopScreenManager shows the suggestion screen. The activity builds its own
 * buttons and a don't-show-again checkbox each time it resumes. All decision state is kept in
 * static fields shared by those calls.
 */
package com.cyvifen.android.screens;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.netsvpn.DynamicScreen;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storage.KeyValueStore;
import app.server.ServerApi;
import app.aldavan.PopScreenManager;
import theme.ThemeColors;

public class SuggestInstallApp extends HiddenActivity {
    SuggestInstallApp activity;

    /**
     * Per-network-type cap on test runs. recordAttempt also moves lastResetTime, so the 24-hour
     * window (86400000 ms) counts from the latest attempt. Example: with maxCount 10, after the
     * tenth attempt no test runs until 24 hours have passed since that attempt.
     */
    static public class AttemptLimiter {
        int count;
        int maxCount;
        long lastResetTime;

        void reset(int initialValue) {
            count = initialValue;
            lastResetTime = SystemClock.elapsedRealtime();
        }

        boolean hasAttemptsLeft() {
            long time = SystemClock.elapsedRealtime();
            if(time > (lastResetTime + 86400000L))
                reset(0);

            return (count < maxCount);
        }

        void recordAttempt() {
            reset(count + 1);
        }

        AttemptLimiter(int maxCount) {
            this.maxCount = maxCount;
            reset(0);
        }
    }

    /**
     * Wi-Fi allows 50 tests per window, and mobile and all other types allow 10 each.
     */
    public static AttemptLimiter wifiLimiter = new AttemptLimiter(50);
    public static AttemptLimiter mobileLimiter = new AttemptLimiter(10);
    public static AttemptLimiter otherLimiter = new AttemptLimiter(10);



    /**
     * These fields are in memory only; setDontShowAgain and setLastPopupTime persist them when
     * asked.
     */
    public static boolean dontShowAgain = false;
    public static boolean networkFiltered = false;
    public static DynamicScreen popupLayout = null;
    public static long lastPopupTime = 0;
    /**
     * Compiled once from settings on first use and then kept, so later setting changes are not
     * picked up until the process restarts.
     */
    public static Pattern urlPattern = null;

    private void onCloseClicked(View v) {
        try {
            LogWorker.logNormal("SuggestInstallApp", "suggest install: user closed activity");
            finish();
        } catch (Exception e){}
    }

    private static void onDontShowAgainChanged(CompoundButton checkBox, boolean isChecked) {
        try {
            setDontShowAgain(isChecked, true);
        } catch (Exception e) {}
    }

    /**
     * With save true, the value is written to Preferences under "ForceDontShowAgain".
     */
    public static void setDontShowAgain(boolean dontShowAgain, boolean save) {
        SuggestInstallApp.dontShowAgain = dontShowAgain;
        if (save){
            LogWorker.logNormal("SuggestInstallApp", "suggest install: saving  ForceDontShowAgain - " + (dontShowAgain ? "true" : "false"));
            Preferences.getInstance().putBoolean("ForceDontShowAgain", SuggestInstallApp.dontShowAgain);
        }
    }

    public static void setLastPopupTime(long lastPopupTime, boolean save) {
        SuggestInstallApp.lastPopupTime = lastPopupTime;
        if (save) Preferences.getInstance().putLong("LastPopedSuggestInstallAppScreen", SuggestInstallApp.lastPopupTime);
    }

    /**
     * An unsafe result goes to activateFilterIfNeeded, which shows the screen only if
     * networkFiltered is already true. A safe result sets networkFiltered to true.
     */
    public static void reportTestResult(boolean unsafe) {
        if (unsafe)
            activateFilterIfNeeded();
        else
            setNetworkFiltered(true);

        if (NsVpnClient.hasDebugValue()) LogWorker.logNormal("SuggestInstallApp", "test result=" + (unsafe ? "unsafe" : "safe"));
    }

    public static void setNetworkFiltered(boolean networkFiltered) {
        if (networkFiltered != SuggestInstallApp.networkFiltered)
            LogWorker.logNormal("SuggestInstallApp", "suggest install: network filtered - " + (networkFiltered ? "true" : "false"));

        SuggestInstallApp.networkFiltered = networkFiltered;
    }

    /**
     * Tests run only when: the store state is 1, dontShowAgain is off, the network is connected,
     * at least a day of wall-clock time has passed since the last popup, and at least 3 hours
     * (10800000 ms) have passed since boot. The test itself runs on a new thread, so this method
     * returns at once.
     */
    public static synchronized void checkNetworkFiltered(final NetworkInfo networkInfo) {
        try {

            if ((KeyValueStore.getState() != 1) ||     // check if we're in the correct state
                dontShowAgain ||                // check if we have any reason to not show installation suggestion
                !networkInfo.isConnected() ||   // check if we have network
                ((lastPopupTime + 86400000L) > System.currentTimeMillis()) || // last time we showed it, was less than a day ago
                (10800000L > SystemClock.elapsedRealtime())) { // we're calling it too soon after reboot
                return;
            }

            Thread testThread = new Thread("test network is filtered") {
                public synchronized void run() {
                    try {
                        // The type name is lowercased before matching, so "WIFI" and "wifi" both
                        // select the Wi-Fi limiter.
                        String sType = networkInfo.getTypeName().toLowerCase();
                        AttemptLimiter limiter = otherLimiter;
                        if(sType.equals("wifi")) limiter = wifiLimiter;
                        else if(sType.equals("mobile")) limiter = mobileLimiter;

                        if(!limiter.hasAttemptsLeft())
                            return;
                        // The attempt is counted before any fetch, so a failed or inconclusive
                        // test still uses up quota.
                        limiter.recordAttempt();

                        if(urlPattern == null) {
                            String patternString = SettingsUpdater.getSettings().getValue(AppSettings.detectMinus40Pattern);
                            urlPattern = Pattern.compile(patternString);
                        }

                        // first try loading the detection page
                        String pockeman_web_content =
                                fetchPageContent(SettingsUpdater.getSettings().getValue(AppSettings.detectMinus40Site));
                        if(pockeman_web_content == null) {
                            // if loading failed, try loading a normal site to test if we have connection or not
                            // (fetchPageContent returns null on all IO errors, including no internet connection)
                            String content = fetchPageContent(SettingsUpdater.getSettings().getValue(AppSettings.detectNormalSite));
                            if(content == null) return; // in that case we don't know if we have network filtering or not

                            // The normal site loaded but the detection page did not, which is
                            // reported as a safe result.
                            reportTestResult(false);
                        } else { // we got the detection page, check its contents
                            Matcher urlMatcher = urlPattern.matcher(pockeman_web_content);
                            int hits = 0;
                            while (urlMatcher.find()) {
                                hits++;
                            }

                            // Example: 4 matches gives false, which calls
                            // setNetworkFiltered(true); 5 or more gives true, which calls
                            // activateFilterIfNeeded.
                            reportTestResult(hits >= 5); // decide by how many times the pattern matched the page

                            if (NsVpnClient.hasDebugValue()) {
                                String msg = "got " + hits + " times the text '" + urlPattern.pattern() + "' for url " + SettingsUpdater.getSettings().getValue(AppSettings.detectMinus40Site);
                                LogWorker.logNormal("SuggestInstallApp", msg);
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            };
            testThread.start();
        } catch (Exception e) {}
    }

    /**
     * Returns null on any exception, including a malformed URL and any read error from ServerApi.
     */
    public static String fetchPageContent(String sURL) {
        try {
            return ServerApi.getInstance().readText(new URL(sURL));
        } catch (Exception e) {
            return null;
        }
    }

    public static void activateFilterIfNeeded() {
        if(!networkFiltered)
            return;

        // Passing save false keeps the new time in memory only, so after a process restart the
        // one-day gap is measured from the last saved value.
        setLastPopupTime(System.currentTimeMillis(), false);
        PopScreenManager.showScreen(PopScreenManager.ScreenId.suggestInstall);
    }

    private void onActivateClicked(View view) {
        try {
            Utils.startActivity(activity, WebSite.createIntentWithFlags(CyviFenApplication.instance, 0));
            LogWorker.logNormal("SuggestInstallApp", "suggest install: user starting website for activating filtration");
        } catch (Exception e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // Stores this instance so onActivateClicked can use it as the context for startActivity.
        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
        popupLayout = new DynamicScreen(this);
        popupLayout.createColoredText(R.string.sc_suggest_install_app_text_attention, ll, 30, ThemeColors.getTextColor());
        popupLayout.createColoredText(R.string.sc_suggest_install_app_text_network_not_filtered, ll, 25,
                        ThemeColors.getTextColor());

        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        margins.gravity = Gravity.START;
        // 10 dp converted to pixels, with the horizontal margin three times that. Example: at
        // density 2, v is 20 px and h is 60 px.
        int v = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
        int h = v*3;
        margins.setMargins(h, v, h, v);

        Button b = popupLayout.addButton(this, R.string.sc_suggest_install_app_text_activate_filter, margins);
        final SuggestInstallApp suggestInstallApp = this;
        b.setOnClickListener((a) -> suggestInstallApp.onActivateClicked(a));

        b = popupLayout.addButton(this, R.string.menu_close_menu, margins);
        b.setOnClickListener((a) -> suggestInstallApp.onCloseClicked(a));

        CheckBox c = new CheckBox(this);
        c.setText(R.string.sc_suggest_install_app_text_dont_show_again);
        c.setChecked(false);
        // Every toggle is saved at once through setDontShowAgain(isChecked, true), so unchecking
        // writes false back.
        c.setOnCheckedChangeListener((a, p) -> onDontShowAgainChanged(a, p));
        popupLayout.addToLayout(c);

        LogWorker.logNormal("SuggestInstallApp", "suggest install: Poped activity");
    }
}
