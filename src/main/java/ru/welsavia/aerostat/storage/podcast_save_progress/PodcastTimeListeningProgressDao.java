/*
 * Saves and reads progress rows. insert replaces any row with the same podcast number; for a
 * podcast with no row, the int query gives 0.
 */
package ru.welsavia.aerostat.storage.podcast_save_progress;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public abstract class PodcastTimeListeningProgressDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(PodcastTimeListeningProgress podcastTimeListeningProgress);

    @Query("SELECT timeListeningProgress FROM podcastTimeListeningProgress WHERE podcastNumber = :podcastNumber")
    public abstract int getTimeListeningProgress(int podcastNumber);
}
