/*
 * Holds one row of saved progress: an immutable pair of a podcast number, which is the table's
 * primary key, and a progress value. Room fills it through the constructor and reads it back
 * through the getters.
 */
package ru.welsavia.aerostat.storage.podcast_save_progress;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "podcastTimeListeningProgress")
public class PodcastTimeListeningProgress {

    @PrimaryKey
    private final int podcastNumber;
    private final int timeListeningProgress;

    public PodcastTimeListeningProgress(int podcastNumber, int timeListeningProgress) {
        this.podcastNumber = podcastNumber;
        this.timeListeningProgress = timeListeningProgress;
    }

    public int getPodcastNumber() {
        return podcastNumber;
    }

    public int getTimeListeningProgress() {
        return timeListeningProgress;
    }
}
