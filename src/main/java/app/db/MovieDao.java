/*
 * Declares the operations on stored movie records: batch insert, update, a time-window query and
 * deletes by age window or by hash.
 */
package app.db;

import entity.MovieEntity;

import java.util.List;

public interface MovieDao {
    public void insert(final MovieEntity...movies);

    List<MovieEntity> getRecent(long currentTime, int offset);

    void update(final MovieEntity entity);

    void deleteOlderThan(long currentTime, int offset);

    void deleteByHash(String hash);
}
