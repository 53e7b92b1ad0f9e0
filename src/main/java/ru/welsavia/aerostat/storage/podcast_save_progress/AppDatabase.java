/*
 * Declares a Room database whose only table holds podcast listening progress, at schema version 1,
 * and exposes its DAO.
 */
package ru.welsavia.aerostat.storage.podcast_save_progress;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {PodcastTimeListeningProgress.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract PodcastTimeListeningProgressDao podcastTimeListeningProgressDao();
}
