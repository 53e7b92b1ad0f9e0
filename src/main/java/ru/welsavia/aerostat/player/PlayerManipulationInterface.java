/*
 * Declares playback controls for show releases, exposing the current PlayerState and accepting a
 * PodcastPlayerService callback for progress and state updates.
 */
package ru.welsavia.aerostat.player;

import ru.welsavia.aerostat.api.model.ShowRelease;

public interface PlayerManipulationInterface {

    void setProgress(int progress);

    void pauseOrResumePlayer(ShowRelease showRelease);

    /**
     * Two boolean flags accompany the release; implementations decide their effect.
     */
    void openShowRelease(ShowRelease release, boolean isClearBackStack, boolean isClick);

    void discreteForward();

    void discreteRewind();

    PlayerState getCurrentState();

    void setListener(PodcastPlayerService.PodcastPlayerCallback listener);

}
