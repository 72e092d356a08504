/*
 * Holds one PICKUP_TIMES counter row, made of a date string, an hour and a count, while
 * PickupCount carries the per-date totals that getPickupCounts returns.
 */
package com.cyvifen.android.apps.reporting.database;

public class PickupTime {
    public String date;
    public int hour;
    public int count;

    public static class PickupCount {
        public String date;
        public int count;
    }

    @Override
    public String toString() {
        return "PickupsTimesDao{" +
                "date='" + date + '\'' +
                ", hour='" + hour + '\'' +
                ", count=" + count +
                '}';
    }
}
