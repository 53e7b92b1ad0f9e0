package ru.welsavia.aerostat.storage.provider;

import android.content.ContentValues;

import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.provider.Contract.ShowReleaseTable;

/**
 * Builds column values for the shows table. Each partial builder holds only its own columns, so an
 * update with it leaves every other column as it is.
 */
public class ContentHelper {

    private ContentHelper() {
    }

    public static ContentValues createShowReleaseContentValues(ShowRelease show) {
        ContentValues v = new ContentValues();

        v.put(ShowReleaseTable.SHOW_NUMBER, show.getNumber());
        v.put(ShowReleaseTable.SHOW_NAME, show.getName());
        // Uses the same format the upgrade steps write: number, a space, then the upper-cased
        // name. Name and description must be non-null here.
        v.put(ShowReleaseTable.SHOW_NAME_SEARCH,
                show.getNumber() + " " + show.getName().toUpperCase());
        v.put(ShowReleaseTable.SHOW_SUBTITLE, show.getSubTitle());
        v.put(ShowReleaseTable.SHOW_DESCRIPTION, show.getDescription());
        v.put(ShowReleaseTable.SHOW_DESCRIPTION_SEARCH, show.getDescription().toUpperCase());
        v.put(ShowReleaseTable.SHOW_FILE_URL, show.getFileUrl());
        v.put(ShowReleaseTable.SHOW_CUE_URL, show.getCueUrl());
        // The boolean is stored in SQLite as 1 or 0.
        v.put(ShowReleaseTable.SHOW_FAVORITE, show.isFavorite());
        v.put(ShowReleaseTable.SHOW_SAVED_STATUS, show.getSavedStatus());
        v.put(ShowReleaseTable.SHOW_DOWNLOADING_INDEX, show.getDownloadingIndex());
        v.put(ShowReleaseTable.SHOW_SAVED_FILE_PATH, show.getSavedFilePath());
        v.put(ShowReleaseTable.SHOW_LISTENING_PROGRESS, show.getListeningProgress());
        return v;
    }

    public static ContentValues createFavoriteContentValues(ShowRelease show) {
        ContentValues v = new ContentValues();
        v.put(ShowReleaseTable.SHOW_FAVORITE, show.isFavorite());
        return v;
    }

    public static ContentValues createDownloadingStateValues(ShowRelease show) {
        ContentValues v = new ContentValues();
        v.put(ShowReleaseTable.SHOW_SAVED_STATUS, show.getSavedStatus());
        v.put(ShowReleaseTable.SHOW_DOWNLOADING_INDEX, show.getDownloadingIndex());
        v.put(ShowReleaseTable.SHOW_SAVED_FILE_PATH, show.getSavedFilePath());
        return v;
    }

    public static ContentValues createListeningProgressContentValues(ShowRelease show) {
        ContentValues v = new ContentValues();
        v.put(ShowReleaseTable.SHOW_LISTENING_PROGRESS, show.getListeningProgress());
        return v;
    }
}
