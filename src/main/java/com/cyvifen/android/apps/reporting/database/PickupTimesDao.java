/*
 * Declares the pickup-counter operations that PickupTimesDaoImpl runs against PICKUP_TIMES, keyed
 * by date string and hour.
 */
package com.cyvifen.android.apps.reporting.database;

public interface PickupTimesDao {
    public PickupTime[] loadPickupTimes(String date);

    int incrementCount(String date, int hour);

    void insertPickupTime(PickupTime times);

    void deletePickupTimes(String date);

    PickupTime.PickupCount[] getPickupCounts(String date);

}
