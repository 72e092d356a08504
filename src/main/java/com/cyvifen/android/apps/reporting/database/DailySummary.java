/*
 * Row shape for the DAILY_USAGE table, one duration per day and category, with a nested per-day
 * total that the summary queries read back.
 */
package com.cyvifen.android.apps.reporting.database;

public class DailySummary {
    public String day = "";
    public long duration;
    public int category;

    @Override
    public String toString() {
        return "DailySummary{" +
                "day=" + day +
                ", duration=" + duration +
                ", category=" + category +
                '}';
    }

    public static class DailyTotal {
        public long duration;
        public String day = "";
    }
}
