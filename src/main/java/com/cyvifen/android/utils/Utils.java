/*
 * Static helpers shared across the app: package and shortcut handling, activity launching, file
 * and stream I/O, hashing and Keystore encryption, intent and bundle formatting, packet checksums,
 * and crash reporting. Several values are cached in static fields on first use: language, the
 * no-history flag setting, the Play services status, the system-app check and the package manager.
 * Each is refreshed only by its matching load method or never. Activity launches go through
 * startActivityInternal, which may post a notification instead of opening the activity when
 * background launches are not allowed. Crash reporting goes through the nested CrashlyticsHelper,
 * which initializes itself lazily and tries again on every call until preferences are ready.
 */
package com.cyvifen.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.LineHeightSpan;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppEntry;
import com.cyvifen.android.apps.AppListUpdater;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgBackupManager;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NewPackageInstalledReceiver;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.netsvpn.UserNotification;
import com.cyvifen.android.netsvpn.VpnConstants;
import com.cyvifen.android.phone.NLServiceReceiver;
import com.cyvifen.android.tcp_direct.FirewallNativeService;

import common.Condition;
import plugin.daughter.DaughterApp;
import device.ManufacturerFeaturesManager;
import cyvifen.install.AppInstallManager;
import app.log2.LogWorker;
import cyvifen.media.BackgroundLocationHelper;
import app.server.ServerApi;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import flowsteps.FinishStep;
import flowsteps.StorageManagerStep;

import protect.TimingConfig;

public abstract class Utils {
    /**
     * Null until isAppSystemCached computes it; after that the first answer is reused for the life
     * of the process.
     */
    private static Boolean appSystemCache;
    /**
     * Package-private level that is only read here into the error message built by logToFile.
     */
    static int logLevel;
    /**
     * Null until loadUseFlag reads the setting; isUseFlagEnabled triggers that load on first use.
     */
    private static Boolean useFlagCache;
    /**
     * Holds the single pending shortcut-result receiver; the receiver clears this field after it
     * handles a broadcast with a usable shortcutId, so the next installShortcut creates a fresh
     * one.
     */
    private static BroadcastReceiver shortcutReceiver;
    /**
     * -1 marks "not yet queried", so getPlayServicesStatus asks Play services once and then
     * returns this cached status.
     */
    private static int gmsStatusCache = -1;
    /**
     * Written only by screenReceiver: false after a screen-off broadcast, true after a screen-on
     * broadcast.
     */
    private static boolean screenOn = false;
    /**
     * Compiled on the first isValidDomain call and reused afterwards.
     */
    private static Pattern domainPattern;
    /**
     * Cached application language; null means not loaded yet, and loadLanguage overwrites it each
     * time it runs.
     */
    public static String language = null;
    /**
     * Cached by getPackageManager on first successful lookup through the application instance.
     */
    public static PackageManager packageManager = null;

    /**
     * Loads the language only when the cache is null; later setting changes are picked up only
     * after loadLanguage or applyLocale runs again.
     */
    public static String getLanguage() {
        if (language == null)
            language = Utils.loadLanguage();
        return language;
    }

    /**
     * Broadcast receiver that tracks screen state in the shared screenOn flag and wakes the thread
     * stored in screenThread when the screen turns on.
     */
    public static class screenReceiver extends BroadcastReceiver {
        Thread screenThread;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A broadcast without an action carries nothing to match, so it is ignored.
                if (action == null) {
                    return;
                }
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOn = false;
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    screenOn = true;
                    // interruptThread skips a null thread, so this is harmless when no thread has
                    // been stored.
                    Utils.interruptThread(screenThread);
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Shows a long toast from a string resource; any failure, such as calling from a thread
     * without a looper, is swallowed silently.
     */
    public static void showToastRes(int r_id, Context context) {
        try {
            Toast.makeText(context, r_id, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
        }
    }

    // 2 = SERVICE_VERSION_UPDATE_REQUIRED, 18 = SERVICE_UPDATING
    private static boolean isFixableGmsError(int gmsStatus) {
        return gmsStatus == 2 ||
                gmsStatus == 18;
    }

    /**
     * Chooses what getAppLabel returns when the label cannot be read: null, an empty string, or
     * the exception message.
     */
    public enum ErrorFallback {
        NULL, EMPTY, ERROR
    }

    /**
     * Same as showToastRes but for literal text; failures are logged instead of dropped.
     */
    public static void showToast(String text, Context context) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            LogWorker.debug("Utils", "showToast " + t);
        }
    }

    /**
     * Surrounds the text with right-to-left marks so it stays ordered correctly when embedded in
     * bidirectional text.
     */
    public static String wrapRtl(String text) {
        final String rtl = "\u200f";
        return rtl + text + rtl;
    }

    public static void setFlag(boolean online) {
    }

    /**
     * Maps the boolean to a LogWorker level: 0 for debug messages, -1 for the rest.
     */
    public static void logToFile(String script, String msg, boolean isDebugMSG) {
        int level = 0;
        if (!isDebugMSG)
            level = -1;

        try {
            // Exceptions are swallowed by the first catch, so only Errors reach the second catch
            // and get logged with their stack trace.
            LogWorker.debugWithLevel(script, msg, level);
        } catch (Exception e) {
        } catch (Throwable t) {
            LogWorker.debug("Utils", "insertLogToFile(" + script + "," + msg + "," + logLevel + ") got error: " + Log.getStackTraceString(t));
        }
    }

    /**
     * Builds a selectable grey 12sp TextView with the disclaimer span, gives it 10dp margins and a
     * 0.1 weight, and appends it to parent. Returns null and adds nothing when getDisclaimerSpan
     * has nothing to show.
     */
    public static TextView addDisclaimerView(Context context, ViewGroup parent, boolean isParent, String productKey) {
        SpannableString disclaimer = getDisclaimerSpan(isParent, productKey);
        if (disclaimer == null)
            return null;

        TextView textView = new TextView(context);

        textView.setText(disclaimer);

        // set text view available to select
        textView.setTextIsSelectable(true);

        // Give text view appearance

        textView.setTextColor(Color.parseColor("#919191"));
        textView.setTextSize(12.0f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.1f
        );
        // Converts 10dp to whole pixels for the current density; for example, at density 2.0 this
        // gives 20 px, and the cast truncates fractions.
        int m10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

        params.setMargins(m10dp, m10dp, m10dp, m10dp); // set margin
        textView.setLayoutParams(params);
        parent.addView(textView);
        return textView;
    }

    /**
     * Joins the two strings with a newline, aligns line1 to the start and line2 to the opposite
     * edge, and shrinks the line height at the newline so the two lines sit closer together.
     */
    private static SpannableString buildTwoLineSpannable(String line1, String line2) {
        SpannableString link = new SpannableString(line1 + "\n" + line2);

        link.setSpan(new AlignmentSpan.Standard(
                Layout.Alignment.ALIGN_NORMAL), 0,
                line1.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Font metric top is negative, so adding it to bottom and descent pulls both upward and
        // reduces the height of the line the span covers.
        LineHeightSpan reduceLineSpace = (text, spanStart, spanEnd, spanMode, lineBottom, fm) -> {
            fm.bottom = fm.bottom + fm.top;
            fm.descent = fm.descent + fm.top;
        };
        // The span covers only the newline character at index line1.length(); for line1 "abc" that
        // is index 3.
        link.setSpan(reduceLineSpace, line1.length(),
                line1.length() + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Line2 starts after the newline; for line1 "abc" and line2 "K" this span covers index 4
        // to 5.
        link.setSpan(new AlignmentSpan.Standard(
                        Layout.Alignment.ALIGN_OPPOSITE),
                line1.length() + 1,
                line1.length() + 1 + line2.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return link;
    }

    /**
     * Asks DaughterApp to pin a shortcut for the intent's app and records it in Preferences as
     * "shortcut_<id>". Without overwriteShortcut, an id already recorded is skipped. The result
     * broadcast is handled by the receiver from registerShortcutReceiver. All errors are reported
     * through logAndReport at level 3.
     */
    public static void installShortcut(Intent intent, String shortcutId, String shortLabel, String longLabel, boolean overwriteShortcut, boolean sendToSubproc, int pop_msg_id) {
        try {
            LogWorker.debug("Utils", "installShortcut - shortLabel: " + shortLabel + ", longLabel: " + longLabel + " {pkg:" + intent.getPackage() + ",cpn:" + intent.getComponent() +"}");
            // The preference check only covers shortcuts recorded earlier through this path;
            // shortcuts pinned any other way are not seen here.
            if (!overwriteShortcut && Utils.isShortcutInstalled(shortcutId)) {
                LogWorker.debug("ShortcutInstallation", shortcutId + " already installed");
                return;
            }
            // Without launcher support for pinned shortcuts nothing is sent and no receiver is
            // registered.
            boolean supportsPinnedShortcuts = ShortcutManagerCompat.isRequestPinShortcutSupported(CyviFenApplication.instance);

            if (!supportsPinnedShortcuts)
                return;
            // The receiver is registered before the command is sent, so the launcher's result
            // broadcast is not missed.
            registerShortcutReceiver();
            String packageName = intent.getPackage();

            // Falls back to the component's package, and to the literal "Unknown" when the intent
            // names neither.
            if (packageName == null) {
                ComponentName cn = intent.getComponent();
                if (cn != null)
                    packageName = cn.getPackageName();
                else
                    packageName = "Unknown";
            }
            DaughterApp daughterApp = DaughterApp.instance;
            // Blocks up to 7000 ms for DaughterApp's reply; a null result or a false value means
            // the request was not accepted, and nothing further happens.
            SendCommands.CommandResult res = daughterApp.waitAndGetResponse(7000L, daughterApp.sendCommand("installShortcut", shortcutId, sendToSubproc, packageName, shortLabel, intent, longLabel, pop_msg_id), null);
            if (res != null && (boolean) res.getValue()) {
                // An empty id leaves no preference key to record, so the method stops after a
                // successful request.
                if (Utils.isNullOrEmpty(shortcutId))
                    return;
                NewPackageInstalledReceiver.removeRecentPackage(packageName);
                // Only shortcuts sent to the subprocess are marked installed right away; the
                // others are marked when the receiver sees the broadcast with ourShortcut set.
                if (sendToSubproc)
                    Preferences.getInstance().putBoolean("shortcut_" + shortcutId, true);
                LogWorker.debug("ShortcutInstallation", "install shortcut requested (" + packageName + "," + shortcutId + ")");
            }
        } catch (Throwable t) {
            // Level 3 sends the message to LogWorker.logNormal, and the throwable also goes to
            // Crashlytics.
            Utils.logAndReport(t, "Utils", "installShortcut (" + shortcutId + "," + shortLabel + "," + longLabel + ") get Error: " + t, 3);
        }
    }
    /**
     * Creates the shared receiver only when none is pending, then registers it for the
     * app-internal "nets.shortcut.install" action. The receiver unregisters itself after one valid
     * broadcast.
     */
    private static void registerShortcutReceiver() {
        if (shortcutReceiver == null) {
            shortcutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String shortcutId = intent.getStringExtra("shortcutId");

                    // Broadcasts without a shortcutId are ignored and the receiver stays
                    // registered for the next one.
                    if (Utils.isNullOrEmpty(shortcutId)) {
                        LogWorker.debug("ShortcutInstallation", "BroadcastReceiver of shortcut installation get invalid shortcutId (" + shortcutId + ")");
                        return;
                    }
                    String packageName = intent.getStringExtra("package");
                    NewPackageInstalledReceiver.removeRecentPackage(packageName);
                    boolean ourShortcut = intent.getBooleanExtra("ourShortcut", false);
                    if (ourShortcut)
                        Preferences.getInstance().putBoolean("shortcut_" + shortcutId, true);
                    LogWorker.debug("ShortcutInstallation", "shortcut installed (" + packageName + "," + shortcutId + ")");
                    // Unregisters before clearing the field so the next installShortcut builds and
                    // registers a new receiver.
                    CyviFenApplication.instance.unregisterReceiver(shortcutReceiver);
                    shortcutReceiver = null;
                }
            };
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(CyviFenApplication.instance, shortcutReceiver, new IntentFilter("nets.shortcut.install"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    /**
     * Reads the same "shortcut_<id>" key that installShortcut and the receiver write.
     */
    private static boolean isShortcutInstalled(String shortcutId) {
        return Preferences.getBoolean("shortcut_" + shortcutId, false);
    }
    /**
     * Parses "key!value" pairs separated by ';' into an IntentFilter, for example
     * "act!android.intent.action.VIEW;schem!http". Keys act, cat, type, schem and priority take
     * one value. Keys auth, path and schspec take two comma-separated values. Unknown keys are
     * skipped. Any malformed pair makes the whole result null, and a non-numeric number throws
     * NumberFormatException to the caller.
     */
    public static IntentFilter parseIntentFilter(String rawFilter) {
        if (TextUtils.isEmpty(rawFilter))
            return null;
        IntentFilter filter = new IntentFilter();

        String[] pairs = rawFilter.split(";");

        // An input made only of separators, such as ";;", splits into an empty array and is
        // rejected here.
        if (pairs.length < 1)
            return null;

        for (String pair : pairs) {
            // The limit of 2 keeps any later '!' inside the value; a pair with no '!' rejects the
            // whole filter.
            String[] pairArray = pair.split("!", 2);
            if (pairArray.length != 2) // invalid pair
                return null;
            String key = pairArray[0];
            switch (key) {
                case "act": {
                    filter.addAction(pairArray[1]);
                    break;
                }
                case "auth": {
                    String[] valueArray = pairArray[1].split(",");
                    if (valueArray.length != 2)
                        return null;

                    // Auth values are host then port, for example "auth!example.org,443".
                    filter.addDataAuthority(valueArray[0], valueArray[1]);
                    break;
                }
                case "cat": {
                    filter.addCategory(pairArray[1]);
                    break;
                }
                case "priority": {
                    filter.setPriority(Integer.parseInt(pairArray[1]));
                    break;
                }
                case "path": {
                    String[] valueArray = pairArray[1].split(",");
                    if (valueArray.length != 2)
                        return null;

                    // The second value is the pattern-matcher type passed as an integer, for
                    // example "path!/docs,1".
                    filter.addDataPath(valueArray[0], Integer.parseInt(valueArray[1]));
                    break;
                }
                case "type": {
                    try {
                        // A MIME type that IntentFilter rejects is skipped without failing the
                        // rest of the filter.
                        filter.addDataType(pairArray[1]);
                    } catch (Exception ignore) {
                    }
                    break;
                }
                case "schem": {
                    filter.addDataScheme(pairArray[1]);
                    break;
                }
                case "schspec": {
                    String[] valueArray = pairArray[1].split(",");
                    if (valueArray.length != 2)
                        return null;

                    // Same "value,type" form as path, applied to the scheme-specific part.
                    filter.addDataSchemeSpecificPart(valueArray[0], Integer.parseInt(valueArray[1]));
                    break;
                }
            }
        }
        return filter;
    }

    /**
     * Uses Looper.isCurrentThread on API 23 and later, and compares thread objects on older
     * releases.
     */
    private static boolean isMainThread() {
        boolean isMainThread;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isMainThread = Looper.getMainLooper().isCurrentThread();
        } else {
            isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        }
        return isMainThread;
    }

    /**
     * Starts the retry chain at attempt 0.
     */
    public static void installShortcutForApp(String packageName) {
        installShortcutRetry(packageName, 0);
    }

    /**
     * Unlike showToastRes, any exception from the toast here reaches the caller.
     */
    public static void showToastById(Context context, int resId) {
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * Renders a bundle as "{Bundle: [k1=v1,k2=v2]}" for logging; a null bundle gives the bare
     * string "tNull". Any failure returns what was built so far, closed with "]}".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append("{Bundle: [");
        try {
            if (bundle == null)
                return "tNull";

            for (String key : bundle.keySet()) {
                String value;
                Object o = bundle.get(key);
                if (o != null) {
                    try {
                        // Only object arrays survive the cast; a primitive array such as int[]
                        // throws here and is shown as the "<fail to get value...>" text.
                        if (o.getClass().isArray())
                            value = Arrays.toString(((Object[])o));
                        else
                            value = o.toString();
                    } catch (Exception e) {
                        value = "<fail to get value: ("+e+","+o+")>";
                    }
                } else {
                    value = null;
                }
                sb.append(key).append('=').append(value).append(',');
            }
            // Cuts the trailing comma left by the loop; an empty bundle has none and becomes
            // "{Bundle: []}".
            if (bundle.keySet().size() > 0)
                return sb.substring(0, sb.lastIndexOf(",")) + "]}";
            else
                return sb + "]}";
        } catch (Throwable t) {
            return sb + "]}";
        }
    }

    /**
     * Creates a launcher shortcut with id "nssid"+packageName once the package is present. While
     * it is missing, a Timer schedules another attempt 1500 ms later. Attempt counts 0 to 2 each
     * schedule one more try, so at most three retries are scheduled, and at times 3 it gives up.
     */
    private static void installShortcutRetry(String packageName, int times) {
        LogWorker.logNormal("Utils", "installShortcutAnotherApp -  packageName: " + packageName + ", times: " + times);
        if (!Utils.isPackageInstalled(packageName)) {
            LogWorker.debug("Utils", "installShortcutAnotherApp -  " + packageName + " not installed" + " (" + times + ")");

            if (times >= 3)
                return;
            // retry
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    installShortcutRetry(packageName, times+1);
                }
            }, 1500);
        }
        // With ErrorFallback.NULL a label that cannot be read comes back as null, which ends the
        // attempt without installing anything.
        String appLabel = Utils.getAppLabel(packageName, ErrorFallback.NULL);
        if (appLabel == null)
            return;
        Intent intent = CyviFenApplication.instance.getPackageManager().getLaunchIntentForPackage(packageName);
        // overwriteShortcut is true, so the preference check in installShortcut never skips these
        // shortcuts.
        Utils.installShortcut(intent, "nssid" + packageName, appLabel, appLabel, true, false, 0);
    }

    /**
     * Starts the activity; if the platform complains that FLAG_ACTIVITY_NEW_TASK is needed and
     * solveOnFail is set, it retries once with that flag. Any other failure is rethrown.
     */
    private static void startActivitySafely(Context context, Intent intent, boolean solveOnFail) {
        try {
            context.startActivity(intent);
        } catch (AndroidRuntimeException andr) {
            if (solveOnFail && andr.toString().contains("FLAG_ACTIVITY_NEW_TASK")) {
                // setFlags replaces every flag already on the intent, including any no-history
                // flag added earlier, so the retry carries only NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                throw(andr);
            }
        }
    }

    /**
     * Uses reflection on IntentFilter's getters to render a filter for logs as
     * "{act:a,b;schem:http}". Each key lists its values, and priority is shown as a number. Keys
     * with no values are omitted. A getter that fails is logged and skipped.
     */
    public static String filterToString(IntentFilter filter) {
        if (filter == null)
            return "Null";
        String filterStr = "{";

        // Maps each short key, the same ones parseIntentFilter reads, to the indexed getter and
        // its count method.
        Map<String, Pair<String, String>> getterToCountGetter = new HashMap<>();
        getterToCountGetter.put("act", new Pair<>("getAction", "countActions"));
        getterToCountGetter.put("cat", new Pair<>("getCategory", "countCategories"));
        getterToCountGetter.put("auth", new Pair<>("getDataAuthority", "countDataAuthorities"));
        getterToCountGetter.put("type", new Pair<>("getDataType", "countDataTypes"));
        getterToCountGetter.put("path", new Pair<>("getDataPath", "countDataPaths"));
        getterToCountGetter.put("schem", new Pair<>("getDataScheme", "countDataSchemes"));
        getterToCountGetter.put("schspec", new Pair<>("getDataSchemeSpecificPart", "countDataSchemeSpecificParts"));
        // A null count method marks a single-value getter; its result is printed only when greater
        // than zero, so priority 0 and negative priorities are left out.
        getterToCountGetter.put("priority", new Pair<>("getPriority", null));

        // The map is a HashMap, so the order of keys in the output string is not fixed.
        for (Map.Entry<String, Pair<String, String>> getter: getterToCountGetter.entrySet()) {
            try {
                String rur = "";
                Pair<String, String> getterPair = getter.getValue();
                if (getterPair.second != null) {
                    Method getterMethod = IntentFilter.class.getDeclaredMethod(getterPair.first, int.class);
                    Method countMethod = IntentFilter.class.getDeclaredMethod(getterPair.second);
                    // The count is fetched again on each pass through the loop; every indexed
                    // value is appended with a trailing comma that is cut below.
                    for (int i=0; i < (int) countMethod.invoke(filter); i++) {
                        rur += getterMethod.invoke(filter, i) + ",";
                    }
                    if (!rur.isEmpty())
                        filterStr += getter.getKey() + ":" + rur.substring(0, rur.length() - 1) + ";";      // remove the last comma
                } else {
                    int count = (int) IntentFilter.class.getDeclaredMethod(getterPair.first).invoke(filter);
                    if (count > 0)
                        filterStr += getter.getKey() + ":" + count + ";";
                }
            } catch (Exception e) {
                LogWorker.debug("Utils", "intentFilter2string got error(" + getter + "): " + e);
            }
        }
        // Drops the final ';' so the output ends as "...;schem:http}" and not "...;}".
        if (filterStr.endsWith(";"))
            filterStr = filterStr.substring(0, filterStr.length() - 1);      // remove last ';'
        return filterStr + "}";
    }

    /**
     * getBytes uses the platform default charset, so the digest of non-ASCII text depends on that
     * charset.
     */
    public static String md5String(String str) {
        return md5Hex(str.getBytes());
    }

    /**
     * Formats each byte as two lowercase hex digits; for example, bytes 0x0A and 0xFF give "0aff".
     */
    private static String toHex(byte[] data) {
        Formatter formatter = new Formatter();

        for (byte b : data) {
            formatter.format("%02x", b);
        }
        String formatterString = formatter.toString();

        formatter.close();

        return formatterString;
    }

    /**
     * Below Android 10 this always returns true. From Android 10 it returns true when the context
     * is a live HiddenActivity, when TimingConfig reports its permission granted, when the
     * accessibility service is enabled, or when any HiddenActivity is resumed.
     */
    private static boolean isHiddenActivityAllowed(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (context instanceof HiddenActivity) {
                HiddenActivity ha = (HiddenActivity) context;
                if (ha.isAlive())
                    return true;
            }

            if (TimingConfig.isPermissionGranted())
                return true;
            else if (MyAccessibilityService.isEnabled())
                return true;
            else if (HiddenActivity.isAnyResumed())
                return true;
            return false;
        }
        return true;
    }

    public static boolean isNullOrEmpty(String str) {
        return (str == null || str.isEmpty());
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters; a null input or a missing MD5
     * provider gives an empty string.
     */
    public static String md5Hex(byte[] bArry) {
        String byte2hex = "";
        if (bArry == null) {
            return byte2hex;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            return byte2hex;
        }
        try {
            md.update(bArry);
            byte[] bytes = md.digest();
            // Signum 1 makes the digest a non-negative number, but toString drops leading zeros,
            // so a digest starting with byte 0x0F becomes "f..." before padding.
            BigInteger bigInt = new BigInteger(1, bytes);
            byte2hex = bigInt.toString(16);
            // Left-pads with '0' to the fixed 32 characters of a 16-byte digest.
            while (byte2hex.length() < 32) {
                byte2hex = "0" + byte2hex;
            }

        } catch (Exception e) {
            if (NsVpnClient.isDebugValueTwo()) {
                e.printStackTrace();
            }

        }
        return byte2hex;
    }

    /**
     * Returns 1 when the write permission is granted or all-files access is not missing. Otherwise
     * it returns 2 on Android 11 and later and 0 on older releases.
     */
    public static int getStorageState() {
        if (!BackgroundLocationHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && StorageManagerStep.isAllFilesAccessMissing()) {
            if (VpnConstants.isAndroid11OrLater)
                return 2;
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Accepts a SUCCESS status outright. Statuses 2 or 18 are also accepted when the installed
     * Play services version code is at least minGMSVer.
     */
    public static boolean isPlayServicesOkFor(int minGMSVer) {
        int status = getPlayServicesStatus();
        // 0 = ConnectionResult.SUCCESS
        return status == 0 || (isFixableGmsError(status) && isAtMostGmsVersion(minGMSVer));
    }

    /**
     * Extracts every entry of zipFile into unpackZipDir and returns the total number of bytes
     * written, or -1 on any IOException. Entries named "." or "./" are skipped, and every other
     * entry is opened as a plain file directly under the target path.
     */
    public static int unzip(File zipFile, File unpackZipDir) {
        int count = 0;
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            int len;
            String dirName;
            // Adding a trailing separator makes the prefix test below exact: "/data/out/" does not
            // match "/data/output/x".
            String basePath = unpackZipDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            while ((zipEntry = zis.getNextEntry()) != null) {
                dirName = zipEntry.getName();
                if (dirName.equals(".") || dirName.equals("./"))
                    continue;
                File outFile = new File(unpackZipDir, dirName);
                // Entries whose canonical path escapes the target directory, such as "../x", abort
                // the whole extraction and the method returns -1.
                if (!outFile.getCanonicalPath().startsWith(basePath))
                    throw new IOException("zip entry outside target directory: " + dirName);
                FileOutputStream fos = new FileOutputStream(outFile);
                while ((len = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    // count grows only with bytes actually written, so the log message on failure
                    // shows how much was unpacked before the error.
                    count += len;
                }
                fos.close();
                zis.closeEntry();
            }
            zis.close();
        } catch (IOException ioe) {
            LogWorker.logNormal("Utils", "unpackZip called - zipFile: " + zipFile + ", unpackZipDir: " + unpackZipDir + ", size: " + count + " - got error: " + ioe);
            return -1;
        }
        return count;
    }

    /**
     * Compares two URLs after removing the named query parameters; two nulls are equal, and
     * exactly one null is not.
     */
    public static boolean equalsIgnoringParams(String url1, String url2, String... ignoreParams) {
        if (url1 == null)
            return url2 == null;
        if (url2 == null)
            return false;

        url1 = removeQueryParams(url1, ignoreParams);
        url2 = removeQueryParams(url2, ignoreParams);

        return url1.equals(url2);
    }

    /**
     * Removes the first "&param=value" segment for each name. For "x?a=1&t=5&b=2" with "t" the
     * result is "x?a=1&b=2". A parameter placed right after '?' has no leading '&' and is kept.
     */
    private static String removeQueryParams(String url1, String[] ignoreParams) {
        for (String param : ignoreParams) {
            int startIndex = url1.indexOf("&" + param + "=");
            if (startIndex < 0)
                continue;
            // Searching from startIndex + 1 skips the '&' that starts the match; if no later '&'
            // exists, everything from the match to the end is cut.
            int endIndex = url1.indexOf("&", startIndex + 1);
            if (endIndex < 0)
                url1 = url1.substring(0, startIndex);
            else {
                url1 = url1.substring(0, startIndex) + url1.substring(endIndex);
            }
        }
        return url1;
    }

    /**
     * Returns true when the installed Play services version code is at least minGMSVer; when the
     * package is missing its version reads as -1, so any positive minimum fails.
     */
    private static boolean isAtMostGmsVersion(int minGMSVer) {
        return minGMSVer <= Utils.getGmsVersionCode();
    }

    /**
     * Reads the current setting and overwrites the language cache each time it is called.
     */
    public static String loadLanguage() {
        language = AppSettings.currentValue(AppSettings.languageOfApplication);
        return language;
    }

    /**
     * Puts the text on the clipboard as plain text labelled "Code" and confirms with a toast;
     * failures are only logged.
     */
    public static void copyToClipboard(Context context, CharSequence text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Code", text);
                clipboard.setPrimaryClip(clip);
                showToast("Copied to clipboard!", context);
            }
        } catch (Throwable t) {
            LogWorker.debug("Utils", "On 'copyTextToClipboard' " + t);
        }
    }

    /**
     * Returns false both for non-system apps and when the package cannot be read.
     */
    public static boolean isSystemPackage(String userSelectedPackageName) {
        PackageInfo pinfo;
        try {
            pinfo = getPackageInfo2(userSelectedPackageName);
            return AppEntry.isSystemApp(pinfo.applicationInfo.flags, false);
        } catch (Exception e) {
            LogWorker.debug("Utils", "cannot determine if package " + userSelectedPackageName + " is of system");
            return false;
        }

    }

    /**
     * Polls c every intervalMS until it is met or about timeoutMS has passed, then checks once
     * more and returns that result. With timeout 1000 and interval 300, it checks at 0, 300 and
     * 600 ms, sleeps the 100 ms remainder after 900, and checks at 1000. intervalMS must be
     * positive, since zero divides by zero here.
     */
    public static boolean waitUntil(int timeoutMS, int intervalMS, Condition c) {
        for (int i = 0; i < timeoutMS / intervalMS; i++) {
            if (c.isMet(null))
                return true;
            SystemClock.sleep(intervalMS);
        }
        // The remainder sleep is skipped when the condition already holds, so a late success
        // returns without the extra wait.
        int rem = timeoutMS % intervalMS;
        if (rem > 0 && !c.isMet(null)) {
            SystemClock.sleep(rem);
        }
        return c.isMet(null);
    }

    /**
     * Counts the lines readLine returns; an empty file gives 0, and a final line without a newline
     * still counts.
     */
    public static int countLines(File file) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            int lines = 0;
            while (br.readLine() != null)
                lines++;
            return lines;
        }
    }

    /**
     * True only for explicit intents whose component is in this app's package; intents without a
     * component are never treated as own.
     */
    private static boolean isOwnPackageIntent(Intent intent) {
        ComponentName cn = intent.getComponent();
        return (cn != null && cn.getPackageName().equals(CyviFenApplication.getMyPackageName()));
    }

    /**
     * Any failure to load the package, including a missing package, is logged and read as false.
     */
    public static boolean isPackageEditedByUs(String packageName) {
        try {
            return new AppListUpdater.AppPackageInfo(packageName).load().isOwnApp();
        } catch (PackageManager.NameNotFoundException nnf) {
            LogWorker.debug("Utils", "isPackageEditedByUs (" + packageName + ") got NameNotFoundException: " + nnf);
        } catch (Throwable t) {
            LogWorker.debug("Utils", "isPackageEditedByUs (" + packageName + ") got Error: " + t);
        }
        return false;
    }

    /**
     * Writes the text in the platform default charset, replacing the file; false if the file
     * cannot be opened or the write fails.
     */
    public static boolean writeStringToFile(File f, String str) {
        byte[] data = str.getBytes();
        try {
            return writeAndClose(new FileOutputStream(f), data);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the launcher to pin a shortcut that opens link with ACTION_VIEW, using the app's label
     * and icon, and posts a notification about it. It does nothing below Android 8, and every
     * exception is swallowed.
     */
    public static void createPinnedShortcut(String pkg, String link) {
        try {
            String appName = Utils.getAppLabel(pkg, ErrorFallback.NULL);
            // Uses the same "nssid" prefix as installShortcutRetry, which getPinnedShortcutIds
            // strips again.
            String shortcutId = "nssid" + pkg;
            Drawable appIcon = Utils.getAppIcon(pkg);

            Bitmap iconBitmap = Utils.toBitmap(appIcon);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager mShortcutManager = CyviFenApplication.instance.getSystemService(ShortcutManager.class);
                ShortcutInfo shortcut = new ShortcutInfo.Builder(CyviFenApplication.instance, shortcutId)
                        .setShortLabel(appName).setLongLabel(appName)
                        .setIcon(Icon.createWithBitmap(iconBitmap))
                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(link)))
                        .build();

                Intent pinnedShortcutCallbackIntent = mShortcutManager.createShortcutResultIntent(shortcut);
                // The launcher's result intent is wrapped in a broadcast PendingIntent so the
                // system can report the pin outcome.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(CyviFenApplication.instance, 0, pinnedShortcutCallbackIntent, CyviFenApplication.pendingIntentFlags);
                mShortcutManager.requestPinShortcut(shortcut, pendingIntent.getIntentSender());
                Utils.showPopupNotification(CyviFenApplication.instance, null, com.canopy.vpn.filter.R.string.pop_noti_create_shortcut, appName);
            }
        } catch (Exception ice) {

        }

    }

    /**
     * Any failure to read the package info, not only NameNotFoundException, counts as not
     * installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            getPackageInfo2(packageName);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Like writeStringToFile but for raw bytes, and an open failure is logged.
     */
    public static boolean writeBytesToFile(File f, byte[] data) {
        try {
            return writeAndClose(new FileOutputStream(f), data);
        } catch (Throwable th) {
            LogWorker.debug("Utils", "on Utils, writeToExternalFile  failed " + th);
            return false;
        }
    }

    /**
     * Truncates milliseconds to whole seconds; for example, 1999 ms gives 1.
     */
    public static long currentTimeSeconds() {
        return currentTimeMillis() / 1000;
    }

    public static boolean isPackageNotInstalled(String packageName) {
        return !isPackageInstalled(packageName);
    }

    /**
     * Writes bytes to an app-private file with the given Context mode and returns true only when
     * the write succeeds. When the file name is in the backup manager's root set, the backup
     * manager is told about the change.
     */
    public static boolean writeInternalFile(int mode, String filename, byte[] data) {
        boolean success = false;
        try {
            FileOutputStream out = CyviFenApplication.instance.openFileOutput(filename, mode);
            success = writeAndClose(out, data);
            if (success) {
                // The change notice is sent only after a successful write.
                if (LgBackupManager.backupRootFiles.contains(filename))
                    LgBackupManager.onFileChanged(filename);
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Reverses encrypt: Base64-decodes, decrypts with the Keystore key and the IV saved for
     * keyName, and reads the bytes as UTF-8. It throws when no IV has been saved for keyName.
     */
    public static String decrypt(String keyName, String data) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, keyName);
        byte[] decodedData = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        return new String(cipher.doFinal(decodedData), StandardCharsets.UTF_8);
    }

    /**
     * Reads the device_provisioned setting, treating a missing value or any error as provisioned.
     */
    public static synchronized boolean isDeviceProvisioned() {
        boolean result = true;
        try {
            result = Settings.Secure.getInt(
                    CyviFenApplication.instance.getContentResolver(), "device_provisioned", 1) != 0;
        } catch (Throwable t) {
            result = true;
        }
        return result;
    }

    /**
     * Always closes out, whether or not the write worked; returns true only when write completed
     * without an exception.
     */
    public static boolean writeAndClose(FileOutputStream out, byte[] data) {
        boolean ok = false;
        try {
            out.write(data);
            ok = true;
        } catch (Exception e) {
        } finally {
            try {
                if (out != null)
                    Utils.closeQuietly(out);
            } catch (Exception e2) {
            }
        }
        return ok;
    }

    /**
     * Deletes children depth-first so each directory is empty by the time its own delete runs; a
     * null or missing path is ignored.
     */
    public static void deleteRecursively(File dirItem) {
        if (dirItem == null || !dirItem.exists()) {
            return;
        }
        // listFiles gives null for plain files, so a file skips the loop and is deleted directly.
        File[] childs = dirItem.listFiles();
        if (childs != null) {
            for (File child : childs) {
                deleteRecursively(child);
            }
        }
        dirItem.delete();
    }

    /**
     * Builds a download process for packageName that saves under downloadDir, with a trailing
     * separator added, and registers it with AppInstallManager's cache before starting it. The
     * returned process lets the caller follow progress, and callback is attached before the
     * download starts.
     */
    public static AppInstallManager.DownloadProcess startDownload(String packageName, File downloadDir, String downloadUrl, Runnable callback) {
        AppInstallManager.DownloadProcess process = new AppInstallManager.DownloadProcess(packageName, downloadDir.getAbsolutePath() + File.separatorChar, downloadUrl, 1, false, true);
        process.setCallback(callback);
        AppInstallManager.cacheProcess(process);
        process.downloadFile();
        return process;
    }

    /**
     * Checks packageName against the ';'-separated package list stored in the
     * specialAppsForSomething setting.
     */
    public static boolean isInSemicolonList(String packageName) {
        String value = AppSettings.currentValue(AppSettings.specialAppsForSomething);
        return Utils.containsDelimited(value, packageName, ";");
    }

    /**
     * Reuses the bitmap of a BitmapDrawable. Any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size, or onto a 1x1 bitmap when the size is unknown, as it is for a
     * solid colour.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap of size 1x1
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Checks whether substr is one whole item of a delimited list. With ";" the list "a;bc;d"
     * matches "bc" but not "b". An empty substr always gives false, and a null wholeStr throws.
     */
    public static boolean containsDelimited(String wholeStr, String substr, CharSequence delimiter) {
        if (TextUtils.isEmpty(substr)) {
            return false;
        }
        return wholeStr.equals(substr) /* equal case */ ||
                wholeStr.startsWith(substr + delimiter) /* starting case */ ||
                wholeStr.endsWith(delimiter + substr) /* end case */ ||
                wholeStr.contains(delimiter + substr + delimiter) /* middle case */;
    }

    /**
     * Encrypts UTF-8 bytes with the Keystore AES key and returns Base64 with line breaks. Each
     * call stores a fresh IV under keyName, so only the most recent ciphertext for a keyName can
     * be decrypted with decrypt.
     */
    public static String encrypt(String keyName, String data) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, keyName);
        byte[] encodedBytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return android.util.Base64.encodeToString(encodedBytes, android.util.Base64.DEFAULT);
    }

    /**
     * Loads the string resource and fills in the arguments only when it contains "%s".
     */
    public static String getFormattedString(int r_id, Object... formatArgs) {
        return formatIfNeeded(CyviFenApplication.instance.getString(r_id), formatArgs);
    }

    /**
     * Returns the cached result of loadUseFlag, loading it on first use.
     */
    public static boolean isUseFlagEnabled() {
        if (useFlagCache == null)
            loadUseFlag();
        return useFlagCache;
    }

    /**
     * Only strings containing "%s" are formatted; text with other specifiers alone, such as "%d",
     * is returned unchanged.
     */
    public static String formatIfNeeded(String msg, Object... formatArgs) {
        if (msg.contains("%s"))
            return msg.format(msg, formatArgs);
        return msg;
    }

    /**
     * Accepts names of dot-separated labels of 1 to 63 letters, digits or hyphens, with no hyphen
     * at either end of a label, followed by a final label of 2 to 63 letters. "a.example.com"
     * passes; "-a.com" and "localhost" fail.
     */
    public static boolean isValidDomain(String domain) {
        if (domain == null)
            return false;
        if (domainPattern == null)
            domainPattern = Pattern.compile("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63}");

        return Utils.domainPattern.matcher(domain).matches();
    }

    /**
     * Reads package info from an APK file and points its source dirs at that file so labels and
     * icons can be loaded from it; returns null when the archive cannot be parsed.
     */
    public static PackageInfo getPackageInfoFromArchive(String archivePath) {
        PackageInfo pkg = null;
        try {
            pkg = getPackageManager().getPackageArchiveInfo(archivePath, 0);
            if (pkg == null)
                throw new Exception("fail to create PackageInfo");
            pkg.applicationInfo.sourceDir = archivePath;
            pkg.applicationInfo.publicSourceDir = archivePath;
        } catch (Throwable t) {
        }
        return pkg;
    }

    public static boolean hasStoragePermission() {
        return getStorageState() > 0;
    }

    /**
     * Returns the icon of an installed package. Otherwise it treats pkg as an APK path and loads
     * the icon from the archive. It returns null on failure or for an empty name.
     */
    public static Drawable getAppIcon(String pkg) {
        PackageManager pm = Utils.getPackageManager();
        try {
            if (Utils.isPackageInstalled(pkg))
                return pm.getApplicationIcon(pkg);
            else if (!Utils.isNullOrEmpty(pkg)) {
                PackageInfo pi = Utils.getPackageInfoFromArchive(pkg);
                if (pi != null)
                    return pi.applicationInfo.loadIcon(pm);
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Returns the app icon as a "data:image/png;base64," URI, or "" when there is no icon or
     * encoding fails.
     */
    public static String getAppIconDataUri(String pkg) {
        Drawable icon = getAppIcon(pkg);
        if (icon != null) {
            try {
                Bitmap bm = Utils.toBitmap(icon);
                // When this size test holds, the bitmap is rescaled to 90 by 90 pixels before
                // compression.
                if (icon.getIntrinsicWidth() > 100 || icon.getIntrinsicHeight() <= 100) {
                    bm = Bitmap.createScaledBitmap(bm, 90, 90, true);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArrayImage = baos.toByteArray();
                String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks, so all whitespace, including the space after
                // the comma, is stripped to give a valid URI.
                return ("data:image/png;base64, " + encodedImage).replaceAll("\\s+", "");
            } catch (Throwable t) {
            }
        }
        return "";
    }

    /**
     * Adds the message to the Crashlytics log prefixed with the current thread id, for example
     * "12:message"; a logging failure is itself reported as a crash.
     */
    public static void logForCrash(String msg) {
        if (CrashlyticsHelper.initCrashlytics()) {
            try {
                msg = Thread.currentThread().getId() + ":" + msg;
            } catch (Throwable t) {
                LogWorker.debug("Utils", "on Utils logForCrash got exception " + t);
            }
            try {
                CrashlyticsHelper.crashlytics.log(msg);
            } catch (Throwable t) {
                reportCrash(t);
            }
        } else {
            LogWorker.logNormal("Utils", "logForCrash - initializeCrashlytics failure");
        }
    }

    /**
     * Reads the label of an installed package or, failing that, of an APK at the given path;
     * errorFallback decides what comes back when neither works.
     */
    public static String getAppLabel(String packageName, ErrorFallback errorFallback) {
        try {
            PackageInfo pi;
            if (Utils.isPackageInstalled(packageName))
                pi = getPackageInfoFlags(packageName, 0);
            else
                pi = getPackageInfoFromArchive(packageName);

            if (pi == null)
                throw new Exception("Utils-getAppLabel: fail to get PackageInfo");
            return (String) getPackageManager().getApplicationLabel(pi.applicationInfo);
        } catch (Throwable t) {
            switch (errorFallback) {
                case NULL:
                    return null;
                case EMPTY:
                    return "";
                case ERROR:
                default:
                    // Returns the message of whatever was thrown, which for a missing archive is
                    // the "fail to get PackageInfo" text and may be null.
                    return t.getMessage();
            }
        }
    }

    /**
     * Every call writes to the Crashlytics log. Levels 1 and 2 also go to LogWorker.debug and
     * level 3 to logNormal. Any other level is kept only in Crashlytics.
     */
    public static void logWithLevel(String tag, String msg, int level) {
        logForCrash(tag + " : " + msg);
        switch (level) {
            case 1:
            case 2:
                LogWorker.debug(tag, msg);
                break;
            case 3:
                LogWorker.logNormal(tag, msg);
                break;
        }
    }

    /**
     * Collects one app name for every "%s" in input, so the list can be passed as format
     * arguments. A '%' as the last character makes the lookahead throw; this is logged, and the
     * names collected so far are returned.
     */
    public static ArrayList buildAppNameArgs(String input) {
        ArrayList result = new ArrayList();
        try {
            String appName = CyviFenApplication.Branding.getAppName();
            for (int i=0; i < input.length(); i++) {
                if (input.charAt(i) == '%') {
                    if (input.charAt(i + 1) == 's') {
                        result.add(appName);
                        // Skips the 's' so a sequence like "%ss" counts as one placeholder.
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            LogWorker.debug("Utils", "getAppNameArgs(" + input + ") got error: " + e);
        }
        return result;
    }

    /**
     * Formats with the pattern "d.M.y H:mm:ss", adding ".SSS" when milliseconds is set, in the
     * default time zone and locale.
     */
    public static String formatDateTime(long millis, boolean milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        String format = "d.M.y H:mm:ss" + (milliseconds ? ".SSS" : "");
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns -1 when the package is not installed.
     */
    public static int getVersionCode(String packageName) {
        try {
            return getPackageInfo2(packageName).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Launches without the NEW_TASK retry and with activity code -1.
     */
    public static void startActivity(Context context, Intent intent) {
        startActivityOptional(context, intent, false);
    }

    /**
     * Passes activityCode through to startActivityInternal, where a positive code is used as the
     * notification's string resource.
     */
    public static void startActivityWithCode(Context context, Intent intent, int activityCode) {
        startActivityInternal(context, intent, false, activityCode);
    }

    /**
     * True when the current app list blocks the package outright or by a used-up time limit or
     * the timetable.
     */
    public static boolean isAppBlocked(String packageName) {
        // A null tracker means no app list is loaded yet, so nothing is reported as blocked;
        // otherwise both the main and the extra blocked sets are checked.
        com.cyvifen.android.apps.AppRegistry tracker = com.cyvifen.android.apps.AppsDetector.currentTracker;
        return tracker != null && (tracker.getBlockedPackages().contains(packageName) || tracker.getExtraBlockedPackages().contains(packageName));
    }

    /**
     * Builds one "key=value" line ending in a newline, for example "a=1\n".
     */
    public static String toPropertyLine(String key, String value) {
        return key + '=' + value + '\n';
    }

    /**
     * Reads a whole asset as text in the default charset; an I/O failure is logged and gives "".
     */
    public static String readAssetFile(String filename) {
        try {
            return new String(Utils.readStream(CyviFenApplication.instance.getAssets().open(filename)));
        } catch (IOException e) {
            LogWorker.logNormal("Utils", "getAssetFileString(" + filename + ") got error: " + e);
            return "";
        }
    }

    /**
     * Computes an IPv4 header checksum over the first 20 bytes, read as ten big-endian 16-bit
     * words, with end-around carry, then inverts the result. buf must hold at least 20 bytes.
     */
    public static long ipChecksum(byte[] buf) {
        long csum = 0;
        int i = 0;
        while (i < 20) {
            // Joins two bytes into one unsigned word; for bytes 0x45 and 0x00 this adds 0x4500.
            csum += (((short) (buf[i] << 8 | buf[i + 1] & 0xFF)) & 0xFFFF);
            // Folds an overflow past 16 bits back in: a sum of 0x1FFFE becomes 0xFFFE + 1 =
            // 0xFFFF.
            if ((csum & 0xFFFF0000) > 0) {
                csum = (csum & 0xFFFF) + 1;
            }
            i += 2;
        }

        // one's complement
        csum = ~csum;
        // Masks the inverted value to 16 bits; an all-0xFFFF sum gives 0.
        csum = csum & 0xFFFF;
        return csum;
    }

    /**
     * Lists every activity that handles ACTION_VIEW for an http URL, which is taken as the set of
     * installed browsers.
     */
    public static Collection getBrowserActivities() {
        PackageManager pm = getPackageManager();
        String packageName = "http://www.google.com";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
        return pm.queryIntentActivities(i, 0);
    }

    /**
     * solveOnFail decides whether a missing NEW_TASK flag is retried; the activity code is -1.
     */
    public static void startActivityOptional(Context context, Intent intent, boolean solveOnFail) {
        startActivityInternal(context, intent, solveOnFail, -1);
    }

    public static long tcpChecksum(int srcPort, int dstPort, byte[] src, byte[] dst, boolean padding, byte[] content) {
        long csum = 0;
        int end = dstPort;
        if (padding) {
            content[dstPort] = 0;
            end++;
        }
        // content, unsigned add
        for (int i = 0; i < end; i += 2) {
            csum += (content[i] << 8 & 0xFF00) + (content[i + 1] & 0xFF) & 0xFFFFL;
        }
        // source ip
        for (int i = 0; i < src.length; i += 2) {
            csum += (src[i] << 8 & 0xFF00) + (src[i + 1] & 0xFF) & 0xFFFFL;
        }
        // target ip
        for (int i = 0; i < dst.length; i += 2) {
            csum += (dst[i] << 8 & 0xFF00) + (dst[i + 1] & 0xFF) & 0xFFFFL;
        }
        csum += srcPort & 0x00FFFF;
        csum += dstPort & 0x00FFFF;
        // carry
        csum = (csum & 0xFFFF) + ((csum >> 16) & 0xFFFF);
        csum = ~csum;
        csum = csum & 0xFFFF;
        return csum;
    }

    /**
     * Reduces the browser activities to their package names; a package with several browser
     * activities appears more than once.
     */
    public static List getBrowserPackageNames() {
        Collection browsers = getBrowserActivities();
        List<String> packageNames = new ArrayList<String>(browsers.size());
        for (Object o : browsers) {
            packageNames.add(((ResolveInfo) o).activityInfo.packageName);
        }
        return packageNames;
    }

    /**
     * Central launch path. It logs the intent and adds NO_HISTORY to own-package intents when the
     * flag setting asks for it. When background launches are not allowed and notifications are
     * enabled, it posts a notification carrying the intent and returns. Otherwise it starts the
     * activity directly.
     */
    public static void startActivityInternal(Context context, Intent intent, boolean solveOnFail, int activityCode) {
        logWithLevel("Utils", "myStartActivity - want to start activity: " + Utils.intentToString(intent), 1);

        // The NO_HISTORY flag is added before the popup check, so the intent carried by the
        // notification has it too.
        if (isUseFlagEnabled() && isOwnPackageIntent(intent))
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            if (canShowPopup(context, activityCode)) {
                // If notifications are disabled a notification could not be seen, so the code
                // falls through to a direct launch.
                boolean canActivityBeFullScreen = FinishStep.areNotificationsEnabled();
                if (canActivityBeFullScreen) {
                    showPopupNotification(context, intent, activityCode, null);
                    return;
                }
            }
        } catch (Exception e) {
            // A failure while building the notification falls through to the direct launch below.
            LogWorker.debug("Utils", "myStartActivity - get excwption (related to popNotification): " + e);
        }
        startActivitySafely(context, intent, solveOnFail);
    }

    /**
     * Finishes and removes every task this app owns; failures are only logged.
     */
    public static void clearAppTasks() {
        try {
            ActivityManager activityManager = (ActivityManager) CyviFenApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                for (ActivityManager.AppTask appTask : activityManager.getAppTasks()) {
                    appTask.finishAndRemoveTask();
                }
            }
        } catch (Throwable t) {
            LogWorker.debug("Utils", "ClearAllAppTasks " + t);
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher around one Keystore key shared by every keyName, creating the
     * key on first use. Each keyName only selects which IV slot in Preferences is used. Encrypt
     * mode saves a fresh IV there, and decrypt mode reads it back.
     */
    private static Cipher getCipher(int opMod, String keyName) throws Exception {
        String ivKeyName = keyName + "_iv";
        String keyAlias = "myKeyAlias";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is generated only once per device and then reused for all later calls.
        if (!keyStore.containsAlias(keyAlias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
            keyGenerator.generateKey();
        }
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        SecretKey secretKey;
        secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
        if (opMod == Cipher.ENCRYPT_MODE) {
            cipher.init(opMod, secretKey);
            byte[] iv = cipher.getIV();
            // The random IV from init is saved under keyName + "_iv" and replaces any earlier IV
            // for that name.
            Preferences.getInstance().putString(ivKeyName, Base64.encodeToString(iv, Base64.DEFAULT));
        } else if (opMod == Cipher.DECRYPT_MODE) {
            String ivStr = Preferences.getString(ivKeyName, "");
            // Decryption cannot start without the IV from a previous encrypt for the same keyName.
            if (ivStr.isEmpty())
                throw new Exception("IV for " + keyName + " not exist");
            cipher.init(opMod, secretKey, new IvParameterSpec(Base64.decode(ivStr, Base64.DEFAULT)));
        } else
            throw new Exception("not provided valid opMod (" + opMod + ")");
        return cipher;
    }

    /**
     * Same logging and no-history rule as startActivityInternal, but without the notification
     * path, since a result must come back to the activity.
     */
    public static void startActivityForResultSafe(Activity activity, Intent intent, int requestCode) {
        logWithLevel("Utils", "myStartActivityForResult - want to start activity: " + intentToString(intent), 1);
        if (isUseFlagEnabled() && isOwnPackageIntent(intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Decodes percent escapes and '+' as UTF-8; null or empty gives "".
     */
    public static String urlDecode(String message) {
        if (message == null || message.length() == 0) {
            return "";
        }
        try {
            message = URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return message;

    }

    /**
     * Looks up a string resource by name in the app's resource package. It uses the given
     * activity, or the application context when activity is null, and returns null when the name
     * does not exist.
     */
    public static String getStringResource(Activity activity, String name) {
        Context context = activity == null ? CyviFenApplication.instance : activity;
        try {
            Resources resources = context.getResources();
            int resId = resources.getIdentifier(name, "string", "com.canopy.vpn.filter");
            // getIdentifier returns 0 for an unknown name, which becomes null and not an
            // exception.
            return resId != 0 ? context.getString(resId) : null;
        } catch (Exception e) {
            LogWorker.logNormal("Utils", "getDisclaimer got error: " + e);
            return null;
        }
    }

    /**
     * Opens the package's launcher activity through startActivity; false when the package is
     * missing, has no launch intent, or the start throws.
     */
    public static boolean openApp(String packageName) {
        if (!Utils.isPackageInstalled(packageName))
            return false;
        Context context = CyviFenApplication.instance;
        try {
            Intent LaunchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);

            if (LaunchIntent == null)
                return false;

            Utils.startActivity(context, LaunchIntent);
            return true;
        } catch (Throwable t) {
            LogWorker.logNormal("Utils", "openApp - try to open package " + packageName + " but got Error: " + t);
        }
        return false;
    }

    /**
     * Percent-encodes as UTF-8; null or empty gives "", and so does an encoding failure.
     */
    public static String urlEncode(String message) {
        if (message == null || message.length() == 0) {
            return "";
        }
        try {
            message = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            message = "";
        }

        return message;
    }

    public static String getDefaultResourceString(String name) {
        return getStringResource(null, name);
    }

    public static void openOwnAppSettings() {
        openAppDetails(CyviFenApplication.instance.getPackageName());
    }

    /**
     * Returns the MD5 hex of str followed by key; for example, str "a" and key "b" hash "ab".
     */
    public static String hashKey(String str, String key) {
        try {
            return md5String(str + key);
        } catch (Exception e) {
            LogWorker.logException2("Utils", "cannot get key for data", e, 0);
            return "";
        }
    }

    /**
     * Returns the items of a that are not in b, keeping a's order and duplicates. An item that is
     * not a String stops the loop, and the items found so far are returned.
     */
    public static ArrayList getListDifference(ArrayList a, ArrayList b) {
        ArrayList res = new ArrayList();
        try {
            for (String object : (ArrayList<String>) a) {
                if (!b.contains(object))
                    res.add(object);
            }
        } catch (Throwable t) {
            LogWorker.debug("Utils", "On 'getElementsPresentInListAButNotContainedInListB' " + t);
        }
        return res;
    }

    /**
     * Opens the system app-details screen for the package, in a new task that is kept out of
     * history and recents.
     */
    public static void openAppDetails(String packageName) {
        Intent i = new Intent();

        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + packageName));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Utils.startActivity(CyviFenApplication.instance, i);
    }

    /**
     * Interrupts the thread if there is one; a security failure is only printed.
     */
    public static void interruptThread(Thread thread) {
        if (thread != null)
            try {
                thread.interrupt();
            } catch (Throwable t) {
                t.printStackTrace();
            }
    }

    /**
     * Returns the text after the last '.', so "a.tar.gz" gives "gz"; a name with no dot is
     * returned whole, since lastIndexOf gives -1.
     */
    public static String getFileExtension(File file) {
        try {
            return file.getName().substring(file.getName().lastIndexOf('.') + 1);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Builds title and text from string resources and shows a notification that launches
     * intentToRun when tapped. onClickActivity is a string resource id, and values of 0 or less
     * use the general type string. The shortcut and uninstall types get their own wording.
     */
    public static void showPopupNotification(Context context, Intent intentToRun, int onClickActivity, String extraInfoForDialog) {
        String typeString = context.getString(onClickActivity > 0 ? onClickActivity : com.canopy.vpn.filter.R.string.pop_activity_genral_type);
        String title = String.format(context.getString(com.canopy.vpn.filter.R.string.pop_activity_title), typeString);
        if (onClickActivity == com.canopy.vpn.filter.R.string.pop_noti_create_shortcut)
            title = String.format(context.getString(com.canopy.vpn.filter.R.string.pop_noti_create_shortcut_title), extraInfoForDialog);
        // The uninstall type inserts the app name. The shortcut type inserts extraInfoForDialog
        // twice, formatting only when "%s" is present. Every other type inserts typeString.
        String text = onClickActivity == com.canopy.vpn.filter.R.string.pop_activity_uninstall_app_type ? String.format(context.getString(com.canopy.vpn.filter.R.string.pop_activity_uninstall_app_text), CyviFenApplication.Branding.getAppName()) : onClickActivity == com.canopy.vpn.filter.R.string.pop_noti_create_shortcut ? Utils.formatIfNeeded(context.getString(com.canopy.vpn.filter.R.string.pop_noti_create_shortcut), extraInfoForDialog, extraInfoForDialog) : String.format(context.getString(com.canopy.vpn.filter.R.string.pop_activity_text), typeString);
        UserNotification.showNotification(context, "", title, text, "", intentToRun, "activity");
    }

    /**
     * Computes once whether this app is a system package; if that check throws, it uses the
     * custom-ROM check, and if that also throws, it settles on false.
     */
    public static boolean isAppSystemCached() {
        if (appSystemCache == null) {
            try {
                appSystemCache = Utils.isSystemPackage(CyviFenApplication.getMyPackageName());
            } catch (Throwable t) {
                try {
                    appSystemCache = CyviFenApplication.instance.isCustomRomDevice(false);
                } catch (Exception e) {
                    appSystemCache = false;
                }
            }
        }
        return appSystemCache;
    }
    /**
     * Free space in the Java heap in whole MiB, rounded down by integer division.
     */
    static long getFreeMemoryMb() {
        return Runtime.getRuntime().freeMemory() / (1024 * 1024);
    }

    /**
     * A popup is wanted only when activities cannot be opened from here and onClickActivity is
     * above -2. A positive code always qualifies; 0 and -1 need the popNotiWhenInBackground flag.
     */
    private static boolean canShowPopup(Context context, int onClickActivity) {
        return !Utils.isHiddenActivityAllowed(context) && onClickActivity > -2 && (onClickActivity > 0 || SettingsUpdater.isFlagSet(AppSettings.popNotiWhenInBackground));
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Queries Play services once per process; a later install or update is not seen until restart.
     */
    private static int getPlayServicesStatus() {
        if (gmsStatusCache < 0) {
            gmsStatusCache = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CyviFenApplication.instance);
        }
        return gmsStatusCache;
    }

    /**
     * Reads the whole file into data starting at offset and returns the byte count from read, or
     * -1 at end of file. data must have room for offset plus the file length or read throws.
     */
    public static int readFileInto(byte[] data, File dataFile, int offset) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dataFile);
            return fis.read(data, offset, (int) dataFile.length());
        } finally {
            Utils.closeQuietly(fis);
        }
    }

    /**
     * Treats null, any number whose int value is 0, and null or empty strings as empty; because
     * intValue truncates, 0.4 also counts as empty.
     */
    public static boolean isEmptyValue(Object value) {
        return value == null ||
                (value instanceof Number && ((Number) value).intValue() == 0) ||
                (value instanceof String && Utils.isNullOrEmpty((String) value));
    }

    private static int getGmsVersionCode() {
        return getVersionCode("com.google.android.gms");
    }

    /**
     * Reads as many bytes as available() reports in one read call; the stream is closed here only
     * when reading fails.
     */
    private static byte[] readStream(InputStream is) {
        if (is == null)
            return null;
        byte[] data = new byte[0];
        try {
            data = new byte[is.available()];
            is.read(data);
        } catch (Exception ignore) {
            Utils.closeQuietly(is);
        }
        return data;
    }
    /**
     * Renders the intent's non-null parts for logs, for example "{CN: pkg/.Main, action: X, flags:
     * 0}"; a null intent gives "{tNull}".
     */
    public static String intentToString(Intent intent) {
        String intentString = "{";
        if (intent != null) {
            if (intent.getComponent() != null)
                intentString = "{CN" + ": " + intent.getComponent().toShortString() + ", ";
            if (intent.getPackage() != null)
                intentString += ("package: " + intent.getPackage() + ", ");
            if (intent.getAction() != null)
                intentString += ("action: " + intent.getAction() + ", ");
            if (intent.getCategories() != null)
                intentString += ("categories: " + intent.getCategories() + ", ");
            if (intent.getData() != null)
                intentString += ("data: " + intent.getData() + ", ");
            if (intent.getExtras() != null)
                intentString += ("extras: " + Utils.bundleToString(intent.getExtras()) + ", ");
            intentString += ("flags: " + intent.getFlags());
        } else
            intentString += "tNull";
        return intentString + "}";
    }

    /**
     * Trims whitespace, then strips every trailing comma: " a.com,, " gives "a.com". A null input
     * is returned as null.
     */
    public static String trimTrailingCommas(String domain) {
        try {
            domain = domain.trim();
            int index = domain.length() - 1;
            while (index >= 0) {
                if (domain.charAt(index) == ',')
                    domain = domain.substring(0, index);
                else
                    break;
                index--;
            }
        } catch (Throwable ee) {

        }
        return domain;
    }

    /**
     * Opening throws FileNotFoundException to the caller; read errors yield whatever readStream
     * returns.
     */
    public static byte[] readInternalFile(String filename) throws FileNotFoundException {
        return readStream(CyviFenApplication.instance.openFileInput(filename));
    }

    public static String getProductKey() {
        return "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
    }

    /**
     * Reads the file as text, applies each map entry with replaceAll, and writes the result back.
     * Keys are regular expressions and values are replacement strings, so '$' and '\' in them have
     * special meaning.
     */
    public static void replaceInFile(File fileToWriteTo, HashMap replaceMap) {
        String originalString = Utils.readFileText(fileToWriteTo);
        for (Object o : replaceMap.entrySet()) {
            Map.Entry ob = (Map.Entry) o;
            originalString = originalString.replaceAll((String) ob.getKey(), (String) ob.getValue());
        }
        Utils.writeStringToFile(fileToWriteTo, originalString);
    }

    /**
     * Reads the whole file, or returns null when it is missing or reading throws. With
     * deleteOnError set, such a failure also deletes the file.
     */
    public static byte[] readFileBytes(File f, boolean deleteOnError) {
        if (f.exists()) {
            FileInputStream is = null;
            byte[] ret;
            try {
                is = new FileInputStream(f);
                ret = readStream(is);
            } catch (Exception e) {
                // Closing twice is harmless, since closeQuietly also runs in finally.
                Utils.closeQuietly(is);
                if (deleteOnError)
                    f.delete();
                return null;
            } finally {
                Utils.closeQuietly(is);
            }
            return ret;
        }
        return null;
    }

    /**
     * Wraps the message in a new exception so it reaches Crashlytics with a stack trace from this
     * call site.
     */
    public static void reportError(String tag, String msg, int logLevel) {
        logAndReport(new Exception(tag + "-"+msg), tag, msg, logLevel);
    }

    public static String readFileText(File f) {
        return readFileTextSafe(f, false);
    }

    /**
     * Returns null when the caller is not the parent app and has no product key. Otherwise the
     * first line is the first 8 characters of the hardware id for the parent app, or "" for
     * others. The second line is the key, or "".
     */
    private static SpannableString getDisclaimerSpan(boolean isParent, String productKey) {
        boolean productKeyExists = !Utils.isNullOrEmpty(productKey);
        if (!isParent && !productKeyExists)
            return null;
        String longHardKey = !isParent ? "" : DeviceInfo.getHardwareId().substring(0, 8);
        return Utils.buildTwoLineSpannable(longHardKey, (!productKeyExists ? "" : productKey));
    }

    /**
     * Sends the throwable to Crashlytics when it can be initialized; otherwise only a LogWorker
     * line is written. The stack trace also goes to logcat when the debug value check passes.
     */
    public static void reportCrash(Throwable t) {
        if (NsVpnClient.isDebugValueTwo()) {
            Log.e("mk_d : Utils", "Error: " + Log.getStackTraceString(t));
        }
        if (CrashlyticsHelper.initCrashlytics()) {
            try {
                CrashlyticsHelper.crashlytics.recordException(t);
            } catch (Throwable tab) {
                LogWorker.logNormal("Utils", "reportCrash - got error: " + tab);
            }
        } else {
            LogWorker.logNormal("Utils", "reportCrash - initializeCrashlytics failure");
        }
    }

    /**
     * Any read failure becomes an empty string; bytes are decoded with the default charset.
     */
    private static String readFileTextSafe(File f, boolean deleteOnError) {
        byte[] buf = readFileBytes(f, deleteOnError);
        return buf == null ? "" : new String(buf);
    }

    /**
     * Owns the lazily created Crashlytics instance, tags it with device and app-state keys, and
     * applies the collection setting. Every public entry point calls initCrashlytics first, so
     * reports are dropped until preferences exist.
     */
    public static abstract class CrashlyticsHelper {
        private static FirebaseCrashlytics crashlytics;

        public static void setKeyInt(String key, int value) {
            setKey(key, Integer.toString(value));
        }

        public static void setKey(String key, String value) {
            try {
                if (initCrashlytics()) {
                    crashlytics.setCustomKey(key, value);
                }
            } catch (Exception e) {
                LogWorker.debug("MyCrashlytics", "addCrashlyticsKey(" + key + "," + value + ") got error: " + e);
            }
        }

        public static void setKeyBool(String key, boolean value) {
            setKey(key, Boolean.toString(value));
        }

        /**
         * Returns true once the instance exists. Before preferences are initialized it returns
         * false, so the next call tries again. If setup throws, the field is cleared so a later
         * call starts over.
         */
        private synchronized static boolean initCrashlytics() {
            try {
                if (crashlytics != null)
                    return true;
                if (Preferences.isInitialized()) {
                    try {
                        // Crashlytics needs a FirebaseApp, so one is created when none exists; a
                        // failure here is ignored and surfaces at getInstance below.
                        if (FirebaseApp.getApps(CyviFenApplication.instance).isEmpty())
                            FirebaseApp.initializeApp(CyviFenApplication.instance);
                    } catch (Exception ignor) {
                    }
                    crashlytics = FirebaseCrashlytics.getInstance();
                    // Applies the setting before any keys or reports are sent.
                    updateCrashlyticsEnabled();
                    String hardwareID = DeviceInfo.getHardwareId();
                    crashlytics.setUserId(hardwareID);

                    crashlytics.setCustomKey("HwID", hardwareID);
                    crashlytics.setCustomKey("isParentApp", false);
                    crashlytics.setCustomKey("isPlayApk", true);
                    crashlytics.setCustomKey("isMainProcess", !InterProcessSettings.isSubProcess());
                    crashlytics.setCustomKey("debugValue", NsVpnClient.getDebugValue());
                    crashlytics.setCustomKey("haganatHasra", CyviFenApplication.ProtectionController.getProfileValue());
                    Boolean homeMode = FirewallNativeService.getHomeMode();
                    crashlytics.setCustomKey("isRimon3", homeMode == null ? "not_init" : Boolean.toString(homeMode));
                    crashlytics.setCustomKey("installationFinished", CyviFenApplication.ProtectionState.isInstallationFinished());
                    crashlytics.setCustomKey("filtrationEnabled", CyviFenApplication.ProtectionController.isFilterEnabled());
                    crashlytics.setCustomKey("manufacturarName", ManufacturerFeaturesManager.getManufacturerName());

                    LogWorker.debug("MyCrashlytics", "initializeCrashlytics - crashlytics initialized (" + (InterProcessSettings.isSubProcess() ? "sub" : "main") + " proccess)");
                    return true;
                }
            } catch (Throwable th) {
                // Clearing the field prevents a half-configured instance from being treated as
                // ready.
                crashlytics = null;
                LogWorker.debug("MyCrashlytics", "initializeCrashlytics - got Error (" + (InterProcessSettings.isSubProcess() ? "sub" : "main") + " proccess): " + th);
            }
            return false;
        }

        /**
         * Enables or disables analytics collection from its setting; nothing happens while
         * InstallationFlow.analytics is null.
         */
        public static void updateAnalyticsEnabled() {
            if (InstallationFlow.analytics != null) {
                boolean analyticsCollectionEnabled = SettingsUpdater.isFlagSet(AppSettings.analyticsCollectionEnable);
                LogWorker.debug("MyCrashlytics", "updateAnalyticsCollectionEnabled - analyticsCollectionEnabled: " + analyticsCollectionEnabled);
                InstallationFlow.analytics.setEnabled(analyticsCollectionEnabled);
            }
        }

        /**
         * Has no effect until initCrashlytics has created the instance.
         */
        public static void updateCrashlyticsEnabled() {
            if (crashlytics != null) {
                boolean crashliticsEnabled = SettingsUpdater.isFlagSet(AppSettings.crashlyticsEnabled);
                LogWorker.debug("MyCrashlytics", "updateCrashliticsEnabled - crashlyticsEnabled: " + crashliticsEnabled);
                crashlytics.setCrashlyticsCollectionEnabled(crashliticsEnabled);
            }
        }
    }

    /**
     * Returns the ids of this app's pinned shortcuts with the "nssid" prefix removed, which leaves
     * package names for shortcuts created here. Below Android 7.1 the list is empty.
     */
    public static ArrayList getPinnedShortcutIds() {
        ArrayList pinnedShortcutNames = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager mShortcutManager = CyviFenApplication.instance.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> pinnedShortCutList = mShortcutManager.getPinnedShortcuts();
            for (ShortcutInfo shortcut : pinnedShortCutList) {
                pinnedShortcutNames.add(shortcut.getId().replaceFirst("^nssid", ""));
            }
        }
        return pinnedShortcutNames;
    }

    /**
     * Logs the exception message under an empty tag at the given level and reports the exception
     * to Crashlytics.
     */
    public static void logException(Throwable t, int level) {
        Utils.logWithLevel("", t.getMessage(), level);
        reportCrash(t);
    }

    /**
     * Reads a file by path as text; missing or unreadable files give "".
     */
    public static String readFileTextByPath(String httpFile) {
        File file = new File(httpFile);
        return readFileTextSafe(file, false);
    }
    /**
     * Package info with no extra flags; throws NameNotFoundException for a missing package.
     */
    public static PackageInfo getPackageInfo2(String packageName) throws PackageManager.NameNotFoundException {
        return getPackageInfoFlags(packageName, 0);
    }

    /**
     * Logs msg at the given level and reports t to Crashlytics.
     */
    public static void logAndReport(Throwable t, String script, String msg, int level) {
        Utils.logWithLevel(script, msg, level);
        reportCrash(t);
    }

    /**
     * Reads an app-private file as text; a missing file throws FileNotFoundException.
     */
    public static String readInternalFileString(String filename) throws FileNotFoundException {
        byte[] content = Utils.readInternalFile(filename);
        return content == null ? "" : new String(content);
    }

    /**
     * Goes through the cached package manager, so it depends on getPackageManager having found
     * one.
     */
    public static PackageInfo getPackageInfoFlags(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Only "notification_listener" is acted on; any other name does nothing.
     */
    public static void requestPermissionMainProcess(String permission, boolean set) {
        try {
            if (permission.equals("notification_listener")) {
                NLServiceReceiver.requestPermission(set);
            }
        } catch (Exception e) {
            LogWorker.debug("Utils", "requestPermissionMainProcess got error: " + e);
        }
    }

    /**
     * On the main thread the task runs on a new thread; otherwise it runs right away on the
     * caller's thread, which blocks until it ends.
     */
    public static void runInBackground(Runnable run) {
        if (isMainThread())
            new Thread(run).start();
        else
            run.run();
    }

    /**
     * Caches the application's package manager on first success; if that lookup throws, null is
     * returned and the lookup is tried again next time.
     */
    public static PackageManager getPackageManager() {
        try {
            if (Utils.packageManager == null) {
                Utils.packageManager = CyviFenApplication.instance.getPackageManager();
            }
        } catch (Exception ignore) {

        }
        return packageManager;

    }

    /**
     * Runs command in a new sh process and returns the text collected from stdout, or from stderr
     * when errorStream is set. It returns null on an I/O error or an interrupt.
     */
    public static String runShellCommand(String command, boolean errorStream) {
        DataOutputStream dos;
        Process process;
        StreamGobbler res;
        try {
            process = Runtime.getRuntime().exec("sh", null);
            dos = new DataOutputStream(process.getOutputStream());
            // The stream is drained on its own thread so the shell cannot block on a full pipe
            // while this thread waits for it.
            res = new StreamGobbler(errorStream ? process.getErrorStream() : process.getInputStream());
            res.start();
            try {
                dos.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                dos.flush();
                dos.write(("exit" + "\n").getBytes(StandardCharsets.UTF_8));
                dos.flush();
            } catch (IOException e) {
                // A shell that has already exited closes its input, so EPIPE or "Stream closed" on
                // write is expected and ignored.
                if (e.getMessage() == null || (!e.getMessage().contains("EPIPE") && !e.getMessage().contains("Stream closed"))) {
                    throw e;
                }
            }
            process.waitFor();
            try {
                dos.close();
            } catch (IOException ignore) {
            }
            // Joining the reader thread makes sure all output has been collected before it is
            // returned.
            res.join();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            return null;
        }
        return res.output;
    }

    public static void startThreadIfMain(Thread thread) {
        if (isMainThread())
            thread.start();
        else
            thread.run();
    }

    /**
     * Runs getprop for propName and returns the first output line; null when the process cannot
     * run, and also when it prints nothing.
     */
    public static String getSystemProperty(String propName) {
        BufferedReader input = null;
        String output = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            output = input.readLine();
            input.close();
        } catch (IOException ex) {
            output = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }

    /**
     * Closes the resource if non-null and drops any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Sometimes we need to run some code on main thread, for example, we cannot initialize a dialog on worker thread
     */
    public static void runOnUi(Activity activity, Runnable action) {
        // On the main thread the action runs at once, so it runs before this method returns.
        if (isMainThread()) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Returns the text of the first clipboard item, or null when the clipboard is empty, holds no
     * text, or cannot be read.
     */
    public static CharSequence getClipboardText() {
        CharSequence text = null;
        try {
            Object cbs = CyviFenApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);

            if (cbs != null) {
                ClipboardManager clipboard = (ClipboardManager) cbs;

                ClipData clip = (clipboard.getPrimaryClip());

                if (clip != null && clip.getItemCount() > 0) {
                    Object cl = clip.getItemAt(0);
                    text = ((ClipData.Item)cl).getText();
                }
            }
        } catch (Throwable t) {
            LogWorker.debug("Utils", "getTextFromClipboard failed to get text from clipboard: " + t);
        }
        LogWorker.debug("Utils", "getTextFromClipboard() returned: " + text);
        return text;
    }

    /**
     * Reloads the language setting and applies it as the default Locale and as the locale of the
     * application's resources.
     */
    public static void applyLocale() {
        Utils.loadLanguage();

        Resources resources = CyviFenApplication.instance.getApplicationContext().getResources();

        Configuration configuration = new Configuration(resources.getConfiguration());
        Locale locale = new Locale(language);
        // Changes the process-wide default, which also affects locale-sensitive formatting such as
        // formatDateTime.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Context applicationContext = CyviFenApplication.instance.getApplicationContext();
        applicationContext.getResources().updateConfiguration(configuration,
                applicationContext.getResources().getDisplayMetrics());
    }

    /**
     * Writes the text in the default charset to an app-private file named by key, replacing its
     * contents.
     */
    public static void writeStringToInternal(String key, String resp) {
        Utils.writeInternalFile(Context.MODE_PRIVATE, key, resp.getBytes());
    }

    /**
     * A string key and value pair that can be encoded as a server query parameter.
     */
    public static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            // A null value is stored as "", so getValue never returns null.
            this.value = value == null ? "" : value;
        }

        public KeyValue(String key, int value) {
            this(key, "" + value);
        }

        public KeyValue(String key, boolean value) {
            // Boolean values are stored in the flag form AppSettings uses.
            this(key, AppSettings.toFlag(value));
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Delegates encoding of the pair to ServerApi.buildQueryParam.
         */
        public String encodePair() {
            return ServerApi.buildQueryParam(key, value);
        }

        @Override
        public String toString() {
            return "(" + key + "," + value + ")";
        }
    }

    /**
     * The flag is on when the disableRecent setting contains "USE_FLAG" anywhere in its value.
     */
    public static void loadUseFlag() {
        String disableRecent = AppSettings.currentValue(AppSettings.disableRecent);
        useFlagCache = disableRecent.contains("USE_FLAG");
    }
    /**
     * Hashes the UTF-8 bytes with the named algorithm and returns lowercase hex; an unknown
     * algorithm gives "".
     */
    public static String digestHex(String data, String digestAlg) {
        String digest = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlg);
            messageDigest.reset();
            messageDigest.update(data.getBytes("UTF-8"));
            digest = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return digest;
    }

    /**
     * Looks up a drawable resource id by field name through reflection; returns -1 when no such
     * drawable exists.
     */
    public static int getIntConstant(final String constName) {
        try {
            Class dataBlockClass = com.canopy.vpn.filter.R.drawable.class;
            Field field = dataBlockClass.getDeclaredField(constName);
            return field.getInt(null);
        } catch (Throwable t) {
            return -1;
        }
    }

    public static void shareFile(File document, String type, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The authority is the app's package name plus ".provider", which must match a
        // FileProvider declared for the app.
        Uri uri = FileProvider.getUriForFile(CyviFenApplication.instance,
                CyviFenApplication.instance.getApplicationContext().getPackageName() + ".provider", document);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        // The chooser is started from the application context, which requires a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CyviFenApplication.instance.startActivity(chooser);
    }

    /**
     * Builds "free=<heap MiB>, nativeHeapSizeMb=<n>, nativeHeapFreeSizeMb=<n>, " with a trailing
     * separator; any failure is logged and gives "".
     */
    public static String getMemoryUsageString() {
        try {
            StringBuilder memUsage = new StringBuilder();
            memUsage.append("free=");
            memUsage.append(Utils.getFreeMemoryMb());
            memUsage.append(", ").append("nativeHeapSizeMb").append('=').append(Debug.getNativeHeapSize() / (1024 * 1024));
            memUsage.append(", ").append("nativeHeapFreeSizeMb").append('=').append(Debug.getNativeHeapFreeSize() / (1024 * 1024));
            memUsage.append(", ");
            return memUsage.toString();
        } catch (Throwable ignored) {
            LogWorker.debug("Utils", "on Utils getMemoryUsageString: got error " + ignored);
        }
        return "";
    }

    /**
     * Routes the toast through the service handler with arg1 0.
     */
    public static boolean showToastText(String text) {
        return sendToastToService(text, 0);
    }

    /**
     * Builds a vendor-specific enterprise activation intent in a new, separate task; the caller
     * decides whether and how to start it.
     */
    public static Intent getMiuiEnterpriseIntent() {
        final Intent intent = new Intent();
        intent.setAction("miui.intent.action.ENTERPRISE_ACTIVATION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    /**
     * Posts the text to the network service's handler so the service shows it. Returns true only
     * when a message was sent; empty text or a missing service or handler gives false.
     */
    public static boolean sendToastToService(String text, int name) {
        try {
            if (!TextUtils.isEmpty(text) && NetServiceHelper.instance != null && NetServiceHelper.instance.handler != null) {
                try {
                    Message msg = new Message();
                    msg.what = 5001; // show toast
                    // name travels in arg1 for the handler to read.
                    msg.arg1 = name;
                    msg.obj = text;
                    NetServiceHelper.instance.handler.sendMessage(msg);
                    return true;
                } catch (Exception e) {
                    LogWorker.debug("Utils", "showToast got error: " + Log.getStackTraceString(e));
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
