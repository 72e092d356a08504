/*
 * Walks the user through a short sequence of consent screens before the app starts. Each screen
 * uses a layout looked up by name or, if that layout is missing, a generated block page. show()
 * builds the list of disclosures from optional string resources and displays the first one. Agree
 * marks the current disclosure accepted and moves on; disagree either skips a refusable one or
 * sends the user to the home screen. The last disclosure is shown with the listener passed to the
 * constructor. A static weak reference lets static handlers reach the most recently constructed
 * manager, and the static checks read consent from Preferences, caching it in InstallationFlow.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.log2.LogWorker;
import app.aldavan.PopScreenManager;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class DisclosureManager  {

    public static boolean shown = false;

    private final Activity activity;
    /**
     * Click handler given to the last disclosure's agree button; when it is null, showCurrent
     * skips the screens and starts the app task directly.
     */
    private final View.OnClickListener listener;
    /**
     * Points to the most recently constructed manager and is read by getInstance and the static
     * onDisagree; it does not keep that manager from being collected.
     */
    private static WeakReference instance;

    /**
     * Built by loadDisclosures in a fixed order (accessibility, admin, privacy), each added only
     * if its string resource exists.
     */
    public ArrayList<DisclosureObject> disclosures;
    public final boolean hasLayout;
    /**
     * Layout id found by name; it is 0 when the resource does not exist, which makes hasLayout
     * false.
     */
    private final int layoutId;

    private final Intent intent;
    /**
     * Cursor over disclosures: current is the one on screen and iterator holds the ones after it,
     * so hasNoMore is true while the last one is displayed.
     */
    private Iterator<DisclosureObject> iterator;
    private DisclosureObject current;
    Resources resources;

    /**
     * When false, each static accepted check returns true without reading Preferences.
     */
    public static boolean enabled = true;

    /**
     * Also replaces the static instance, so static handlers act on this manager from now on.
     */
    public DisclosureManager(Activity activity, View.OnClickListener listener, Intent intent) {
        this.activity = activity;
        this.listener = listener;
        this.intent = intent;
        instance = new WeakReference(this);
        resources = activity.getResources();
        layoutId = getResourceId("layout", "disclaimer_layout");
        hasLayout = layoutId > 0;
    }

    /**
     * Rebuilds the list on each call and points current at the first entry; with no entries,
     * current stays unchanged.
     */
    private void loadDisclosures() {
        disclosures = new ArrayList();
        String accessibilityDisclaimer = Utils.getStringResource(this.activity, "accessibilityDisclaimer");
        if (accessibilityDisclaimer != null) {
            disclosures.add(new DisclosureObject("Accessibility", R.string.disclaimer_acc_title, accessibilityDisclaimer, true) {
                // Copies this disclosure's accepted flag into InstallationFlow and the
                // setAccessibility preference, the pair that isAccessibilityAccepted reads.
                @Override
                public void onAccept() {
                    Preferences instance = Preferences.getInstance();
                    InstallationFlow.accessibilitySetting = this.accepted;
                    instance.putBoolean("setAccessibility", this.accepted);
                }
            });
        }
        String adminDisclaimer = Utils.getStringResource(this.activity, "adminDisclaimer");
        if (adminDisclaimer != null) {
            disclosures.add(new DisclosureObject("Admin", R.string.disclaimer_admin_title, adminDisclaimer, true) {
                // Same pattern for setAdmin, which isAdminAccepted reads back.
                @Override
                public void onAccept() {
                    Preferences instance = Preferences.getInstance();
                    InstallationFlow.adminSetting = this.accepted;
                    instance.putBoolean("setAdmin", this.accepted);
                }
            });
        }
        String privacyDisclaimer = Utils.getStringResource(this.activity, "privacyDisclaimer");
        if (privacyDisclaimer != null) {
            // The privacy disclosure cannot be refused: disagreeing on it leads to the home
            // screen.
            disclosures.add(new DisclosureObject("userAgree", R.string.disclaimer_privacy_title, privacyDisclaimer, false) {
                // Starts the application's init thread, then the app itself with the intent given
                // to the constructor.
                @Override
                public void onAccept() {
                    CyviFenApplication.instance.startInitThread();
                    NsVpnClient.runApp(DisclosureManager.this.activity, DisclosureManager.this.intent);
                }
            });
        }
        this.iterator = disclosures.iterator();
        if (this.iterator.hasNext()) {
            this.current = iterator.next();
        }
    }

    /**
     * Returns the most recently constructed manager, or null once it has been collected.
     */
    public static DisclosureManager getInstance() {
        return (DisclosureManager) instance.get();
    }

    /**
     * Loads the setAccessibility preference into InstallationFlow.accessibilitySetting once, then
     * answers from that cached value on later calls.
     */
    public static boolean isAccessibilityAccepted() {
        if(!enabled) {
            return true;
        }
        if(InstallationFlow.accessibilitySetting == null) {
            InstallationFlow.accessibilitySetting = Preferences.getBoolean("setAccessibility", false);
        }
        return InstallationFlow.accessibilitySetting;
    }
    /**
     * The user's agreement to the disclaimers (pref userAgreeDisclaimer, written by setAgreed).
     * When disclosures are disabled, consent is treated as given.
     */
    public static boolean isDisclosureAccepted() {
        if(!enabled) {
            return true;
        }
        return Preferences.getBoolean("userAgreeDisclaimer", false);
    }

    public void setAgreed(boolean agreed) {
        Preferences.getInstance().commitBoolean("userAgreeDisclaimer", agreed);
    }

    /**
     * Same lazy cache as isAccessibilityAccepted, backed by setAdmin and
     * InstallationFlow.adminSetting.
     */
    public static boolean isAdminAccepted() {
        if(!enabled) {
            return true;
        }
        if(InstallationFlow.adminSetting == null) {
            InstallationFlow.adminSetting = Preferences.getBoolean("setAdmin", false);
        }
        return InstallationFlow.adminSetting;
    }

    /**
     * True while the last disclosure is current, because the iterator has already handed it out.
     */
    private boolean hasNoMore() {
        return !iterator.hasNext();
    }


    /**
     * Agree on a disclosure that is not the last: mark it accepted, step to the next one and
     * display it.
     */
    private void onAgree(View view) {
        setCurrentAccepted(true);
        advance();
        showCurrent(false);
    }

    /**
     * Acts on getInstance. A refusable disclosure is marked refused and skipped via
     * showCurrent(true); otherwise the user is sent to the home screen.
     */
    private static void onDisagree(View view) {
        if (getInstance().isCurrentRefusable()) {
            getInstance().showCurrent(true);
        } else {
            CyviFenApplication.instance.launchHomeScreen();
        }
    }

    /**
     * Toggles between Hebrew and English, then recreates the activity so its views are rebuilt
     * under the new locale.
     */
    private void onSwitchLanguage(Activity activity, View v) {
        switchLanguageToHebrew(activity);
        activity.recreate();
    }

    /**
     * Errors such as a missing view, where findViewById returns null, are logged instead of
     * thrown.
     */
    private static void setLayoutDirection(Activity activity, int viewId, int layoutDirection) {
        View v = null;
        try {
            v = activity.findViewById(viewId);
            v.setLayoutDirection(layoutDirection);
        } catch (Exception e) {
            LogWorker.logImportant("DisclosureManager", "switchLanguageToHebrew got error" + "(" + v + "," + layoutDirection + ")" + ": " + e);
        }
    }

    /**
     * Leaves current unchanged when nothing is left, so the last disclosure stays current.
     */
    private void advance() {
        if (this.iterator.hasNext()) {
            this.current = this.iterator.next();
        }
    }

    /**
     * Hebrew (iw or he) switches to en_US with left-to-right layout; any other language switches
     * to iw_IL with right-to-left.
     */
    private void switchLanguageToHebrew(Activity activity) {
        Locale currentLocale = activity.getResources().getConfiguration().locale;

        Locale newLocale;
        boolean isRTL;
        if (currentLocale.getLanguage().equals("iw") || currentLocale.getLanguage().equals("he")) {
            newLocale = new Locale("en", "US");
            isRTL = false;
        }
        else {
            newLocale = new Locale("iw", "IL");
            isRTL = true;
        }
        LogWorker.logNormal("DisclosureManager","switchLanguageToHebrew - currentLocale: " + currentLocale + ", newLocal: " + newLocale);

        // A fresh Configuration carrying only the new locale is applied to the activity's
        // Resources through updateConfiguration.
        Configuration configuration = new Configuration();
        configuration.setLocale(newLocale);
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());

        int layoutDirection;
        if (isRTL) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL;
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR;
        }

        // The direction is set from a global layout listener on the disclaimer root, so it runs on
        // that view tree's layout passes rather than immediately.
        final int viewId = getResourceId("id", "disclaimer_layout_id");
        View viewLayout = activity.findViewById(viewId);

        final Activity a = activity;
        final int ld = layoutDirection;
        viewLayout.getViewTreeObserver().addOnGlobalLayoutListener( () ->  {
            setLayoutDirection(a, viewId, ld);
        });


    }


    /**
     * Requires a non-null current, meaning loadDisclosures found at least one disclosure.
     */
    public void setCurrentAccepted(boolean accepted) {
        this.current.accepted = accepted;
    }

    public boolean isCurrentRefusable() {
        return this.current.refusable;
    }

    public String getCurrentBody() {
        return this.current.body;
    }

    public int getCurrentTitleRes() {
        return this.current.titleRes;
    }

    /**
     * Looks up a resource by name in the fixed package com.canopy.vpn.filter, returning 0 when
     * none matches.
     */
    public int getResourceId(String type, String name) {
        return resources.getIdentifier(name, type, "com.canopy.vpn.filter");
    }

    /**
     * Loads the list and displays the first item; any failure is only logged, leaving the current
     * screen as it is.
     */
    public void show() {
        try {
            loadDisclosures();
            showCurrent(false);
        } catch (Exception e) {
            LogWorker.debug("DisclosureManager", "ShowDisclosures failed: " + e);
        }
    }

    /**
     * With disclosures A, B and C, the first call shows A with onAgree. Agreeing moves to B, also
     * shown with onAgree because C remains. Agreeing again moves to C, which has no successor and
     * gets the constructor's listener. previous=true marks the current one refused and advances
     * the same way.
     */
    public void showCurrent(boolean previous) {
        if (this.listener != null) {
            if (hasNoMore()) {
                showDisclaimer(this.activity, this.listener);
            } else if (previous) {
                setCurrentAccepted(false);
                advance();
                showCurrent(false);
            } else {
                DisclosureManager manager = this;
                showDisclaimer(this.activity, (View.OnClickListener) v -> manager.onAgree(v));
            }
        } else {
            // No listener: the disclosure screens are skipped and the app start task runs with the
            // stored intent.
            try {
                new NsVpnClient.StartAppTask(this.activity).execute(new Intent[]{this.intent});
            } catch (Throwable e) {
                LogWorker.debug("DisclosureManager", "MyAsyncTask().execute get error: " + e);
            }
        }
    }

    public void showDisclaimer(Activity activity, View.OnClickListener agreeClickListener) {
        // Without the named layout, a generic block page is built and only the agree action is
        // wired. With it, the title, body, agree, disagree and language switcher are bound from
        // the current disclosure.
        if (!hasLayout) {
            activity.setContentView(PopScreenManager.BlockPageBuilder.createPage(agreeClickListener, "disclaimer"));
        } else {
            try {
                activity.setContentView(this.layoutId);
                ((TextView) activity.findViewById(getResourceId("id", "disclaimer_title"))).setText(getCurrentTitleRes());
                ((TextView) activity.findViewById(getResourceId("id", "disclaimer_body"))).setText(getCurrentBody());
                activity.findViewById(getResourceId("id", "btnAgree")).setOnClickListener(agreeClickListener);
                // Disagree always goes through the static handler, whatever agree listener was
                // passed.
                activity.findViewById(getResourceId("id", "btnDisagree")).setOnClickListener( up -> DisclosureManager.onDisagree(up));
                TextView switchLanguage = activity.findViewById(getResourceId("id", "languageSwitcher"));
                DisclosureManager manager = this;
                switchLanguage.setOnClickListener((View.OnClickListener) up -> manager.onSwitchLanguage(activity, up));
            } catch (Exception e1) {
                LogWorker.logImportant("DisclosureManager", "showNewDisclaimer got error: " + Log.getStackTraceString(e1));
            }
        }
    }

    /**
     * One consent screen: a title resource, body text, whether it may be refused, and the user's
     * answer; each disclosure supplies its own onAccept.
     */
    public abstract static class DisclosureObject {
        public boolean accepted = false;
        private final String body;
        protected final int titleRes;
        boolean refusable;
        /**
         * Appears only in toString.
         */
        private final String key;

        public DisclosureObject(String key, int titleRes, String body, boolean refusable) {
            this.body = body;
            this.titleRes = titleRes;
            this.refusable = refusable;
            this.key = key;
        }

        public abstract void onAccept();

        @Override
        public String toString() {
            return "DisclosureObject{" +
                    "title='" + titleRes + '\'' +
                    ", key='" + key + '\'' +
                    ", accept=" + accepted +
                    ", disclosurePossiblyRefuse=" + refusable +
                    '}';
        }
    }
}
