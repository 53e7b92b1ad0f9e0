/*
 * Converts a show record read from Firebase into a ShowRelease, and holds two shared string
 * constants naming the table and the show-number field.
 */
package ru.welsavia.aerostat.api.processor;

import ru.welsavia.aerostat.api.model.ShowRelease;

public class FirebaseUtils {

    public static final String TABLE_NAME = "aerostats";
    public static final String NUMBER = "showNumber";

    public static ShowRelease convertFromFirebase(ShowRelease.FromFirebase fromFirebase) {
        // A null show number throws here when unboxed; the last five arguments are fixed
        // constants, not taken from the Firebase record.
        return new ShowRelease(fromFirebase.getShowNumber().intValue(),
                fromFirebase.getShowName(),
                fromFirebase.getShowDate(),
                fromFirebase.getShowDescription(),
                fromFirebase.getMusicURL(),
                fromFirebase.getCueURL(),
                false,
                0,
                0,
                null,
                0f
        );
    }
}
