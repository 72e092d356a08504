/*
 * Tracks the activity currently on screen (package, class and an optional title), together with
 * its session start and the interactive time added since then, and notifies ScreenChangedListener
 * objects when setActivity changes the package or class. A static map of CacheEntry objects, each
 * living two minutes, is shared by all instances; getCached hides expired entries and purgeExpired
 * removes them. Listeners register themselves in their constructor, either globally or under each
 * package they name, and dispatch calls only those bound to the same OnScreenActivity instance.
 */
package com.cyvifen.android.apps;

import android.os.SystemClock;
import android.text.TextUtils;

import app.log2.LogWorker;
import com.cyvifen.android.apps.reporting.AppsReport;
import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnScreenActivity {

    public String packageName = "";
    public String className = "";
    /**
     * elapsedRealtime of the last setActivity call.
     */
    private long changeTime = 0;
    /**
     * Value of Utils.currentTimeSeconds at the last setActivity or resetSession.
     */
    private long sessionStart = 0;
    /**
     * Sum of addActiveTime amounts since the last setActivity or resetSession.
     */
    private long activeTime = 0;
    private String title = "";

    public static class CacheEntry {
        public String key;
        public long time;

        CacheEntry(String _key) {
            key = _key;
            time = SystemClock.elapsedRealtime();
        }

        /**
         * Entries live 120000 ms of elapsedRealtime; for example, one created at 10000 is expired
         * at any time after 130000.
         */
        boolean isExpired(long currentTime) {
            return currentTime - time > 2 * 60 * 1000;
        }
    }

    final static HashMap cache = new HashMap();

    /**
     * Returns the entry only if it is present and not expired. The raw lookup is also stored in
     * lastFound, so lastFound can hold an expired entry or null even when this returns null.
     */
    public static CacheEntry getCached(String key) {
        try {
            lastFound = (CacheEntry) cache.get(key);
            if ((lastFound == null)
                    || lastFound.isExpired(SystemClock.elapsedRealtime())) {
                return null;
            }
            return lastFound;
        } catch (Exception ex) {

        }
        return null;
    }

    static synchronized void purgeExpired() {
        try {
            // Above 1000 entries the whole map is dropped instead of scanned.
            if (cache.size() > 1000) {
                cache.clear();
                return;
            }
            long currentTime = SystemClock.elapsedRealtime();
            // Keys are collected first and removed afterwards, because removing from a HashMap
            // while iterating its values() would throw ConcurrentModificationException.
            List<String> expired = new ArrayList<String>();
            for (Object _val : cache.values()) {
                CacheEntry val = (CacheEntry) _val;

                if (val.isExpired(currentTime)) {
                    expired.add(val.key);
                }
            }
            for (String key : expired) {
                cache.remove(key);
            }
        } catch (Throwable ex) {

        }
    }

    /**
     * Negative amounts and time while the screen is not interactive are ignored; the screen-lock
     * state is not checked here.
     */
    void addActiveTime(long pTime) {
        try {
            if (pTime < 0)
                return;

            if (AppsDetector.screenInteractive) {
                activeTime += pTime;
            }
        } catch (Throwable ex) {

        }
    }

    /**
     * Uses equals on this object's fields, which start as empty strings rather than null.
     */
    boolean isSameActivity(OnScreenActivity activity2) {
        return packageName.equals(activity2.packageName) && className.equals(activity2.className);
    }

    boolean matches(String pkg, String cls) {
        return packageName.equals(pkg) && className.equals(cls);
    }

    public boolean isSamePackage(String pkg) {
        return packageName.equals(pkg);
    }

    public void copyFrom(OnScreenActivity activity2) {
        setActivity(activity2.packageName, activity2.className, activity2.title);
    }

    public static CacheEntry lastFound;

    /**
     * Saves the previous package and class before overwriting them, so dispatch can compare. The
     * session start and active time restart even when the same activity is set again. The title
     * changes only if the package is in AppsReport's map and the new title is non-empty; otherwise
     * the earlier title is kept, even one from another package.
     */
    public synchronized void setActivity(final String packageName, final String className, String title) {
        final String prevPackage = this.packageName;
        final String prevClass = this.className;
        this.packageName = packageName;
        this.className = className;
        changeTime = SystemClock.elapsedRealtime();
        sessionStart = Utils.currentTimeSeconds();
        activeTime = 0;
        if (AppsReport.isPackageInMap(packageName) && !TextUtils.isEmpty(title))
            this.title = title;

        // Runs inside this synchronized method, so listener callbacks execute while this
        // instance's lock is held.
        ScreenChangedListener.dispatch(this, packageName, prevPackage, className, prevClass);

    }

    public long getActiveTime() {
        return activeTime;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public String getTitle() {
        return title;
    }

    public void resetSession() {
        sessionStart = Utils.currentTimeSeconds();
        activeTime = 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "OnScreenActivity{P:'" + packageName + '\'' + ", C:'" + className + '\'' + (TextUtils.isEmpty(title) ? "" : ", title: '" + title + '\'') + '}';
    }

    /**
     * A subclass receives onChanged for one OnScreenActivity. With no packages it hears every
     * change; otherwise it hears only changes whose previous or new package is one of its
     * packages. changesOnly suppresses calls when just the class changed inside the same package.
     * The registries are static and registration happens in the constructor, so a listener stays
     * referenced until stopListening is called.
     */
    public static abstract class ScreenChangedListener {
        OnScreenActivity activity;
        Set packages;

        public boolean changesOnly;

        static List globalListeners;
        static Map listenersByPackage;
        /**
         * Set by any registration and cleared only when stopListening leaves both registries
         * empty; dispatch does nothing while it is false.
         */
        private static boolean listening;
        /**
         * Reused scratch array holding the previous and new package for dispatch's per-package
         * lookups.
         */
        private static String[] activityPair;

        public ScreenChangedListener(OnScreenActivity _activity, boolean _changesOnly, String... packages) {
            // With no package arguments the set is empty, so the listener registers globally.
            this(_activity, _changesOnly, new HashSet(Arrays.asList(packages)));
        }

        public ScreenChangedListener(OnScreenActivity _activity, boolean _changesOnly, Set packages) {
            if (activityPair == null)
                activityPair = new String[2];

            changesOnly = _changesOnly;
            activity = _activity;
            this.packages = packages;
            if ((packages == null || packages.isEmpty())) {
                if (globalListeners == null)
                    globalListeners = new ArrayList();

                globalListeners.add(this);
            } else {
                if (listenersByPackage == null)
                    listenersByPackage = new HashMap();

                Iterator it = packages.iterator();
                while (it.hasNext()) {
                    String pkg = (String) it.next();
                    if (!listenersByPackage.containsKey(pkg))
                        listenersByPackage.put(pkg, new HashSet());
                    Set listenersSet = (Set) listenersByPackage.get(pkg);
                    if (listenersSet != null)
                        listenersSet.add(this);
                }
            }

            listening = true;
        }

        private boolean isFor(OnScreenActivity _activity) {
            return activity == _activity;
        }

        /**
         * Example: going from com.a/Main to com.a/Settings sets onlyClassChanged, so changesOnly
         * listeners are skipped and only com.a's set is consulted. Going to com.b/Main consults
         * both com.a's and com.b's sets, and the dispatched set stops a listener registered under
         * both from being called twice.
         */
        static void dispatch(OnScreenActivity _activity, String packageName, String prevPackage, String className, String prevClass) {
            try {
                if (!listening)
                    return;

                // No callbacks when neither the package nor the class changed, as when setActivity
                // repeats the current activity.
                if (packageName.equals(prevPackage) && className.equals(prevClass))
                    return;

                boolean onlyClassChanged = packageName.equals(prevPackage) && !className.equals(prevClass);

                if (globalListeners != null) {
                    for (Iterator it = globalListeners.iterator(); it.hasNext(); ) {
                        ScreenChangedListener lss = (ScreenChangedListener) it.next();
                        if (lss.isFor(_activity)
                                && (!lss.changesOnly || !onlyClassChanged))
                            lss.onChanged(packageName, prevPackage, className, prevClass);
                    }
                }

                if (listenersByPackage == null)
                    return;

                Set dispatched = new HashSet();

                int num;
                activityPair[0] = prevPackage;

                // When only the class changed, the old and new package are equal, so one lookup is
                // enough and activityPair[1] is not read.
                if (onlyClassChanged) {
                    num = 1;
                } else {
                    activityPair[1] = packageName;
                    num = 2;
                }

                for (int i = 0; i < num; ++i) {
                    Set listenersSet = (Set) listenersByPackage.get(activityPair[i]);
                    if (listenersSet != null) {
                        for (Iterator it = listenersSet.iterator(); it.hasNext(); ) {
                            ScreenChangedListener lss = (ScreenChangedListener) it.next();
                            if (lss == null || dispatched.contains(lss))
                                continue;

                            if (lss.isFor(_activity)
                                    && (!lss.changesOnly || !onlyClassChanged)) {
                                lss.onChanged(packageName, prevPackage, className, prevClass);
                                dispatched.add(lss);
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                LogWorker.debug("ScreenChangedListener", "onChanged got error: " + ex);
            }
        }

        public abstract void onChanged(String packageName, String prevPackage, String className, String prevClass);

        /**
         * Removes this listener from the global list and from each of its packages' sets, dropping
         * a package's set once it is empty. It then clears listening when no listener remains
         * anywhere.
         */
        public final void stopListening() {
            try {

                if (globalListeners != null)
                    globalListeners.remove(this);

                if (packages != null) {
                    for (Object o : packages) {
                        String entry = (String) o;
                        Set left = (Set) listenersByPackage.get(entry);
                        if (left != null) {
                            left.remove(this);
                        }
                        if (left == null || left.isEmpty())
                            listenersByPackage.remove(entry);
                    }
                }

                if ((listenersByPackage == null || listenersByPackage.isEmpty()) && (globalListeners == null || globalListeners.isEmpty()))
                    listening = false;

            } catch (Exception ex) {
                LogWorker.logImportant("ScreenChangedListener", "stopListening got error: " + ex);
            }
        }
    }

}
