/*
 * Static helpers for show releases. They read and update rows through the content provider, store
 * listening time through an app database DAO, and wrap download, remove and cancel actions in
 * dialogs. Each provider update and DAO insert is queued on one shared worker thread, so writes
 * run off the caller thread in the order they were submitted. The remove and cancel dialogs check
 * the show's saved status when the user confirms, send an analytics event, and then hand the work
 * to DownloadManager.
 */
package ru.welsavia.aerostat.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.welsavia.aerostat.AerostatApplication;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.DownloadManager;
import ru.welsavia.aerostat.storage.podcast_save_progress.PodcastTimeListeningProgress;
import ru.welsavia.aerostat.storage.podcast_save_progress.PodcastTimeListeningProgressDao;
import ru.welsavia.aerostat.storage.provider.ContentHelper;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.main.MainActivity;

public class ShowReleaseUtils {
    /**
     * Keeps the last error dialog so the next call can close it instead of stacking a second one.
     */
    private static Dialog downloadErrorDialog;
    /**
     * One worker thread runs the jobs strictly in submission order. This is why getListeningTime,
     * which waits on this same queue, sees any time written by an earlier setListeningTime.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * Queries on the calling thread and returns null when no row matches the number.
     * Try-with-resources closes the cursor on both paths.
     */
    public static ShowRelease getShowRelease(int number, Context context) {
        try (Cursor cursor = context.getContentResolver().query(Contract.ShowReleaseTable.buildShowUri(number), null, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            return Contract.ShowReleaseTable.getShowInfo(cursor);
        }
    }

    /**
     * Starts a new thread for each call rather than using the shared executor. It walks every row
     * and passes each show to DownloadManager to reconcile its recorded download state.
     */
    public static void checkAllShowsDownloadStatus(final Context context) {
        new Thread(() -> {
            Cursor cursor = context.getContentResolver().query(Contract.ShowReleaseTable.CONTENT_URI, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ShowRelease showRelease = Contract.ShowReleaseTable.getShowInfo(cursor);
                    DownloadManager.INSTANCE.checkAndFixDownloadStatus(showRelease);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }).start();
    }

    public static void setFavorite(final ShowRelease showRelease, boolean newStatus, final Context context) {
        // Returns early when the value is unchanged, so a repeated toggle sends no analytics event
        // and queues no write.
        if (showRelease.isFavorite() == newStatus) return;
        // The object in memory changes at once, while the provider row is only updated when the
        // queued job runs.
        showRelease.setFavorite(newStatus);
        GAHelper.getInstance().sendEventGA(
                context.getString(R.string.ga_category_user_action)
                , context.getString(R.string.ga_event_click)
                , context.getString(newStatus ? R.string.ga_label_add_favorite : R.string.ga_label_remove_favorite)
                , (long) showRelease.getNumber()
                , context);
        // The update is built from the show object when the worker runs the job, so it writes the
        // object's state at that moment.
        executorService.submit(() -> context.getContentResolver().update(Contract.ShowReleaseTable.buildShowUri(showRelease.getNumber()),
                ContentHelper.createFavoriteContentValues(showRelease), null, null));
    }

    /**
     * There is no equality check here, so every call queues a write of the show's current
     * downloading fields.
     */
    public static void updateDownloadingState(final ShowRelease showRelease, final Context context) {
        executorService.submit(() -> context.getContentResolver().update(Contract.ShowReleaseTable.buildShowUri(showRelease.getNumber()),
                ContentHelper.createDownloadingStateValues(showRelease), null, null));
    }

    public static void setListeningProgress(final ShowRelease showRelease, float progress, final Context context) {
        // Uses exact float comparison. For example, 0.5 followed by 0.5 is skipped, but 0.5
        // followed by 0.50001 is written.
        if (showRelease.getListeningProgress() == progress) return;
        showRelease.setListeningProgress(progress);
        executorService.submit(() -> context.getContentResolver().update(Contract.ShowReleaseTable.buildShowUri(showRelease.getNumber()),
                ContentHelper.createListeningProgressContentValues(showRelease), null, null));
    }

    /**
     * Builds a record from the show number and the given int on the caller thread. Only the insert
     * runs on the worker.
     */
    public static void setListeningTime(final ShowRelease showRelease, int progress) {
        PodcastTimeListeningProgressDao podcastTimeListeningProgressDao = AerostatApplication.getInstance().getAppDatabase().podcastTimeListeningProgressDao();
        PodcastTimeListeningProgress podcastTimeListeningProgress = new PodcastTimeListeningProgress(showRelease.getNumber(),progress);
        executorService.submit(() -> podcastTimeListeningProgressDao.insert(podcastTimeListeningProgress));
    }

    public static int getListeningTime(final ShowRelease showRelease) {
        PodcastTimeListeningProgressDao podcastTimeListeningProgressDao = AerostatApplication.getInstance().getAppDatabase().podcastTimeListeningProgressDao();
        // Blocks the caller until all earlier queued jobs and this read have finished on the
        // worker.
        try {
            return executorService.submit(() -> podcastTimeListeningProgressDao.getTimeListeningProgress(showRelease.getNumber())).get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.e("getListeningTime failed", e);
            return 0;
        }
    }

    public static void downloadShowOnDisk(final ShowRelease showRelease, final Activity activity) {
        // Without a usable download directory, only a MainActivity is asked to let the user pick
        // one, and the show is passed along. With any other activity, the call just returns.
        if (!DownloadManager.INSTANCE.isDownloadDirectoryAvailable()) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).forceChooseDownloadDirectory(showRelease);
            }
            return;
        }
        // Only a show that is not saved starts a download. A show that is saved or still
        // downloading gets the toast instead.
        if (showRelease.getSavedStatus() == ShowRelease.STATUS_NOT_SAVED) {
            GAHelper.getInstance().sendEventGA(
                    activity.getString(R.string.ga_category_user_action)
                    , activity.getString(R.string.ga_event_click)
                    , activity.getString(R.string.ga_label_save_on_disk)
                    , (long) showRelease.getNumber()
                    , activity);
            DownloadManager.INSTANCE.downloadShowOnDisk(showRelease);
        } else {
            Toast.makeText(activity, activity.getString(R.string.already_downloading), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showDownloadErrorDialog(Context context, int msgResId) {
        // Closes any earlier error dialog that is still visible, so at most one dialog from this
        // method is on screen.
        if (downloadErrorDialog != null && downloadErrorDialog.isShowing())
            downloadErrorDialog.dismiss();
        downloadErrorDialog = new AlertDialog.Builder(context)
                .setMessage(msgResId)
                .setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void showRemoveDialog(final ShowRelease showRelease, final Context context) {
        // Takes the display name from the saved file path. If that lookup returns null, it falls
        // back to the last path segment of the remote file URL.
        String fileName = FileUtils.getFileName(context, Uri.parse(showRelease.getSavedFilePath()));
        if (fileName == null) {
            fileName = Uri.parse(showRelease.getFileUrl()).getLastPathSegment();
        }
        new AlertDialog.Builder(context).setTitle(R.string.delete_show_dialog_title)
                .setMessage(context.getString(R.string.delete_show_dialog_msg, fileName))
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.delete_show_dialog_positive_bt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removal happens only after the user confirms. The status guard inside decides
                // whether anything is actually deleted.
                removeShowFromDisk(showRelease, context);
                dialog.dismiss();
            }
        }).create().show();
    }

    private static void removeShowFromDisk(final ShowRelease showRelease, final Context context) {
        // The status is checked when the user confirms, not when the dialog opened. A show that is
        // no longer saved by then is left alone and no event is sent.
        if (showRelease.getSavedStatus() == ShowRelease.STATUS_SAVED) {
            GAHelper.getInstance()
                    .sendEventGA(
                            context.getString(R.string.ga_category_user_action)
                            , context.getString(R.string.ga_event_click)
                            , context.getString(R.string.ga_label_remove_from_disk)
                            , (long) showRelease.getNumber()
                            , context);
            DownloadManager.INSTANCE.removeShow(showRelease);
        }
    }

    public static void cancelLoadingDialog(final ShowRelease showRelease, final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.cancel_loading_show_dialog_title)
                .setMessage(context.getString(R.string.cancel_loading_show_dialog_msg, Uri.parse(Uri.decode(showRelease.getSavedFilePath())).getLastPathSegment()))
                .setNegativeButton(R.string.cancel_loading_show_dialog_negative_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.cancel_loading_show_dialog_positive_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel goes through the status guard below, so only a show still
                        // downloading at click time is affected.
                        cancelLoadingProgress(showRelease, context);
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private static void cancelLoadingProgress(final ShowRelease showRelease, final Context context) {
        // If the download has already finished or been removed by the time of the click, this does
        // nothing and sends no analytics event.
        if (showRelease.getSavedStatus() == ShowRelease.STATUS_DOWNLOADING) {
            GAHelper.getInstance()
                    .sendEventGA(
                            context.getString(R.string.ga_category_user_action)
                            , context.getString(R.string.ga_event_click)
                            , context.getString(R.string.ga_label_cancel_loading)
                            , (long) showRelease.getNumber()
                            , context);
            DownloadManager.INSTANCE.cancelDownload(showRelease);
        }
    }
}
