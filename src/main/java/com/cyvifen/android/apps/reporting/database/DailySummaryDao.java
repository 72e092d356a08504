/*
 * Operations on DAILY_USAGE: insert rows, read per-category and per-day sums for a window, and
 * prune old days.
 */
package com.cyvifen.android.apps.reporting.database;

interface DailySummaryDao {
    DailySummary[] getSummaries(long startTime);

    void deleteOlderThan(long endTime);

    void insert(DailySummary summary);

    DailySummary.DailyTotal[] getDailyTotals(long endTime);
}
