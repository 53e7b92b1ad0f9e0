/*
 * Each call returns a new ExoPlayer, typed only as the Player interface.
 */
package ru.welsavia.aerostat.util;

import android.content.Context;

import ru.welsavia.aerostat.player.ExoPlayer;
import ru.welsavia.aerostat.player.Player;

public class PlayerFactory {
    public static Player getPlayer(Context context) {
        return new ExoPlayer(context);
    }
}
