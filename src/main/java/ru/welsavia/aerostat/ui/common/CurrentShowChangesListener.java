package ru.welsavia.aerostat.ui.common;

import ru.welsavia.aerostat.api.model.ShowRelease;

public interface CurrentShowChangesListener {

    /**
     * Called with the show loaded in the player, or null when the player is released.
     */
    void onCurrentShowChange(ShowRelease currentShowRelease);
}
