/*
 * Declares path-record operations: batch insert, time-window queries split by whether a short hash
 * is present, and deletes by age or path.
 */
package app.db;

import entries.PathEntity;

import java.util.List;

public interface PathDao {
    public void insert(final PathEntity...path);

    List<PathEntity> getRecentWithHash(long currentTime, int offset);

    List<PathEntity> getRecentWithoutHash(long currentTime, int offset);

    void deleteOlderThan(long currentTime, int offset);

    void deleteByPath(String path);
}
