/*
 * Enumerates three playlist kinds: ALL, FAVORITES and SAVED.
 */
package ru.welsavia.aerostat.storage;

public enum Playlist {
    ALL,
    FAVORITES,
    SAVED
}
