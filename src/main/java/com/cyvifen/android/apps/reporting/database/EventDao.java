/*
 * Access to the event table: inserting usage events and reading them back as totals, per-hour and
 * per-package breakdowns, pickups and counts, each bounded by a time or cutoff argument.
 */
package com.cyvifen.android.apps.reporting.database;

public interface EventDao {
    void insertEvent(ReportEvent event);

    DailySummary[] getSummaries(long endTime);

    ReportEvent.CategoryHourTotal[] getEventsForDay(long startTime);

    long getTotalDuration(long startTime);

    ReportEvent.PackageLastUsed[] getEventsByCategory(long startTime, int category);

    long getLatestStartTime();

    ReportEvent.DurationPkgHour[] getEventsBefore(long cutoff);

    void deleteBefore(long cutoff);

    ReportEvent.PackageTotal[] getEventCounts(long startTime, int category);

    long countEventsSince(long startTime);

    ReportEvent.DurationPkgHour[] getEventsSince(long startTime);

    ReportEvent.HourTotal[] getHourlyPickups(final long startTime);

    /**
     * ReportingDatabase.hasPickup treats only the value 1 as true.
     */
    int hasPickup(long startTime);
}
