package ru.welsavia.aerostat.storage.provider;

import android.content.ContentValues;

import ru.welsavia.aerostat.api.model.ShowRelease;

public class ContentHelper {

    private ContentHelper() {
    }

    public static ContentValues createShowReleaseContentValues(ShowRelease show) {
        ContentValues v = new ContentValues();

        v.put("show_number", show.getNumber());
        v.put("show_name", show.getName());
        v.put("show_name_srch",
                show.getNumber() + " " + show.getName().toUpperCase());
        v.put("show_subtitle", show.getSubTitle());
        v.put("show_description", show.getDescription());
        v.put("show_description_srch", show.getDescription().toUpperCase());
        v.put("show_file_url", show.getFileUrl());
        v.put("show_cue_url", show.getCueUrl());
        v.put("show_favorite", show.isFavorite());
        v.put("show_saved_status", show.getSavedStatus());
        v.put("show_downloading_index", show.getDownloadingIndex());
        v.put("show_saved_file_path", show.getSavedFilePath());
        v.put("show_listening_progress", show.getListeningProgress());
        return v;
    }

    public static ContentValues createFavoriteContentValues(ShowRelease show) {
        ContentValues v = new ContentValues();
        v.put("show_favorite", show.isFavorite());
        return v;
    }

    public static ContentValues createDownloadingStateValues(ShowRelease show) {
        ContentValues v = new ContentValues();
        v.put("show_saved_status", show.getSavedStatus());
        v.put("show_downloading_index", show.getDownloadingIndex());
        v.put("show_saved_file_path", show.getSavedFilePath());
        return v;
    }

    public static ContentValues createListeningProgressContentValues(ShowRelease show) {
        ContentValues v = new ContentValues();
        v.put("show_listening_progress", show.getListeningProgress());
        return v;
    }
}
