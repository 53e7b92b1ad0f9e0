/*
 * Represents a show release in two forms. The nested FromFirebase is a read-only record shaped
 * like the Firebase database entries. The outer Serializable ShowRelease adds local state to the
 * release data: a favorite flag, a saved status taken from the STATUS_ constants, a download
 * index, a saved file path and listening progress. Getters expose all of these fields, and setters
 * exist only for the local state.
 */
package ru.welsavia.aerostat.api.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

public class ShowRelease implements Serializable {

    /**
     * IgnoreExtraProperties makes Firebase mapping skip keys that have no matching property,
     * instead of logging a warning.
     */
    @IgnoreExtraProperties
    public static final class FromFirebase {
        private String showName;
        private String showDate;
        private String showDescription;
        private String musicURL;
        private String cueURL;
        /**
         * The show number is a boxed Long, so it is null when the entry has no number.
         */
        private Long showNumber;

        /**
         * The only constructor is private and takes no arguments, so other code cannot create
         * instances with new.
         */
        private FromFirebase() {
        }

        public String getShowName() {
            return showName;
        }

        public String getShowDate() {
            return showDate;
        }

        public String getShowDescription() {
            return showDescription;
        }

        public String getMusicURL() {
            return musicURL;
        }

        public Long getShowNumber() {
            return showNumber;
        }

        public String getCueURL() {
            return cueURL;
        }
    }

    /**
     * These are the values that savedStatus holds.
     */
    public static final int STATUS_NOT_SAVED = 0;
    public static final int STATUS_SAVED = 1;
    public static final int STATUS_DOWNLOADING = 2;

    private int number;
    private String name;
    private String subTitle;
    private String description;
    private String fileUrl;
    private String cueUrl;
    private boolean favorite;
    private int savedStatus;
    private long downloadingIndex;
    private String savedFilePath;
    private float listeningProgress;

    /**
     * The parameter order differs from the order of the assignments. cueUrl is the sixth argument,
     * between fileUrl and favorite.
     */
    public ShowRelease(int number,
                       String name,
                       String subTitle,
                       String description,
                       String fileUrl,
                       String cueUrl,
                       boolean favorite,
                       int savedStatus,
                       long downloadingIndex,
                       String savedFilePath,
                       float listeningProgress) {
        this.number = number;
        this.name = name;
        this.subTitle = subTitle;
        this.description = description;
        this.fileUrl = fileUrl;
        this.favorite = favorite;
        this.savedStatus = savedStatus;
        this.downloadingIndex = downloadingIndex;
        this.savedFilePath = savedFilePath;
        this.cueUrl = cueUrl;
        this.listeningProgress = listeningProgress;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getCueUrl() {
        return cueUrl;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getSavedStatus() {
        return savedStatus;
    }

    public void setSavedStatus(int savedStatus) {
        this.savedStatus = savedStatus;
    }

    public String getSavedFilePath() {
        return savedFilePath;
    }

    public void setSavedFilePath(String savedFilePath) {
        this.savedFilePath = savedFilePath;
    }

    public long getDownloadingIndex() {
        return downloadingIndex;
    }

    public void setDownloadingIndex(long downloadingIndex) {
        this.downloadingIndex = downloadingIndex;
    }

    public float getListeningProgress() {
        return listeningProgress;
    }

    public void setListeningProgress(float listeningProgress) {
        this.listeningProgress = listeningProgress;
    }

    /**
     * A release counts as listened once its progress reaches 0.9. For example, 0.85 gives false
     * and 0.9 gives true.
     */
    public boolean isListened() {
        return listeningProgress >= 0.9f;
    }

}
