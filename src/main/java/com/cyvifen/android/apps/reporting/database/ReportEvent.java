/*
 * Holds one recorded app-usage event as stored in EVENTS, together with the plain result holders
 * that EventDaoImpl fills from its aggregate queries.
 */
package com.cyvifen.android.apps.reporting.database;

import android.text.TextUtils;

public class ReportEvent {
    /**
     * Package-private, so EventDaoImpl in the same package reads title, category and id directly.
     */
    String packageName;
    String title;
    /**
     * Read by every query as Unix seconds through the 'unixepoch' modifier.
     */
    long startTime;
    long duration;
    int category;
    /**
     * The constructor never sets this, so it stays 0 and the insert turns it into NULL for the
     * database to assign.
     */
    int id;

    public static class HourTotal {
        /**
         * Two-digit local hour string produced by strftime('%H').
         */
        public String hour;
        public long duration;
    }
    public static class PackageTotal {
        public String packageName;
        public long duration;
    }
    public static class PackageLastUsed {
        public String packageName;
        public long startTime;
        public long duration;
    }

    public long getDuration() {
        return duration;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getStartTime() {
        return startTime;
    }

    public ReportEvent(String packageName, String title, long startTime, long duration, int category) {
        this.packageName = packageName;
        this.title = title;
        this.startTime = startTime;
        this.duration = duration;
        this.category = category;
    }

    @Override
    public String toString() {
        return "ReportEvent{" +
                "pkg='" + packageName + '\'' +
                ", title='" + title + '\'' +
                ", startTime=" + startTime +
                ", duration=" + duration +
                '}';
    }

    /**
     * Filled by two queries: getEventsBefore sets category, packageName and hour, while
     * getEventsSince sets title and hour.
     */
    public static class DurationPkgHour {
        public String packageName;
        public String title;
        public long duration;
        public String hour;
        /**
         * Integer so that a NULL category from the query stays null.
         */
        public Integer category;

        @Override
        public String toString() {
            // Package and title parts are left out when null or empty, so getEventsSince rows
            // print only title, hour and duration.
            return "DurationPkgHour{" +
                    (TextUtils.isEmpty(packageName) ? "" : "pkg='" + packageName + '\'' +  ", ") +
                    (TextUtils.isEmpty(title) ? "" : "title='" + title + '\'' +  ", ") +
                    "hour='" + hour + '\'' +
                    ", duration=" + duration +
                    '}';
        }
    }
    public static class CategoryHourTotal {
        public int category;
        public String hour;
        public long duration;
    }
}
