/*
 * Holds one track from a cue sheet, with its title, performer, and start and stop times. Every
 * field is set by the constructor, and only the stop time can be changed afterwards through its
 * setter.
 */
package ru.welsavia.aerostat.api.model;

public class CueTrackData {

    private String title;
    private String performer;
    private long startTime;
    private long stopTime;


    public CueTrackData(String title, String performer, long startTime, long stopTime) {
        this.title = title;
        this.performer = performer;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public String getTitle() {
        return title;
    }

    public String getPerformer() {
        return performer;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

}
