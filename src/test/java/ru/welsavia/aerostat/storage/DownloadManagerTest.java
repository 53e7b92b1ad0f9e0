/*
 * Exercises downloading, cancelling, deleting and the start-up status check for show audio files
 * against a local loopback server, under Robolectric. Each test seeds the show table through the
 * content resolver and launches MainActivity. It then drives the long-press menus and dialogs, and
 * polls the stored row and the download folder until the expected state appears. Saved statuses
 * are read as raw integers: the assertions treat 0 as not saved and 1 as saved, and 2 is the value
 * a show passes through while its file is being fetched. setUp empties the shared download folder
 * and waits for the app's start-up check to end, so that check cannot rewrite rows a test inserts.
 */
package ru.welsavia.aerostat.storage;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import loopback.LoopbackServer;
import ru.welsavia.aerostat.AerostatApplication;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.TestSupport.UriGrants;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.provider.ContentHelper;
import ru.welsavia.aerostat.storage.provider.Contract.ShowReleaseTable;
import ru.welsavia.aerostat.ui.main.MainActivity;
import ru.welsavia.aerostat.ui.settings.SettingsActivity;
import ru.welsavia.aerostat.util.ShowReleaseUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

/**
 * The UriGrants shadow's static GRANTED set outlives a single test, so setUp clears it before each
 * one and only the folder test adds to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UriGrants.class)
public class DownloadManagerTest {

    /**
     * Cast to the app class because the tests call its own methods, getCueFilesDirPath and
     * onCreate.
     */
    private final AerostatApplication app = (AerostatApplication) RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private File folder;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        UriGrants.GRANTED.clear();
        // With this permission the default folder is usable; the folder-choosing test denies it to
        // force the settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // let the start-up check's thread end before adding rows
        waitUntil(() -> app.getDatabasePath("aerostat.db").exists() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("checkAllShowsDownloadStatus")));
        // The server supplies the show list and the audio and cue files; the assertions expect
        // 90000 bytes for show 1's audio.
        server = TestSupport.startServer();
        // DownloadManager keeps the first test's default folder: empty it
        folder = new File(DownloadManager.INSTANCE.getDownloadDirectory().getPath());
        // The folder may not exist yet on the first test, and the loop below deletes only its
        // top-level files.
        folder.mkdirs();
        for (File file : folder.listFiles()) file.delete();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        server.close();
    }

    /**
     * Binds the player service before launching, as every launching test here does, and keeps the
     * controller so a test can pause the activity.
     */
    private void launch() {
        TestSupport.bindPlayerService();
        controller = TestSupport.launch();
        activity = controller.get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fr_recycler_view);
    }

    private ShowRelease show(int number) {
        return ShowReleaseUtils.getShowRelease(number, app);
    }

    private void insert(int number, String url, int status, File saved) {
        ShowRelease show = new ShowRelease(number, "Выпуск " + number, "01.01.2010", "",
                url != null ? url : server.getBaseUrl() + "/music/" + number + ".mp3", server.getBaseUrl() + "/cue/1.cue",
                false, status, 0, saved == null ? null : Uri.fromFile(saved).toString(), 0f);
        app.getContentResolver().insert(ShowReleaseTable.CONTENT_URI, ContentHelper.createShowReleaseContentValues(show));
    }

    /**
     * Each file holds the bytes of its own name, so "4.mp3" is 5 bytes long, far from the sizes a
     * real download leaves.
     */
    private File file(String name) throws IOException {
        return Files.write(new File(folder, name).toPath(), name.getBytes()).toFile();
    }

    /** The saved statuses the show goes through, read as each change is stored. */
    private List<Integer> watchStatus(int number) {
        // The observer below has a null Handler, so onChange runs on whichever thread notifies; a
        // copy-on-write list lets the test thread read it meanwhile.
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        app.getContentResolver().registerContentObserver(ShowReleaseTable.buildShowUri(number), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Reads the row as it is when notified, so each entry is the stored status
                        // at that moment rather than a value carried by the notification.
                        statuses.add(show(number).getSavedStatus());
                    }
                });
        return statuses;
    }

    /** Long-presses the row and picks the menu's second item, checking its title. */
    private void longPressItem(int position, int title) {
        // Rows appear asynchronously, so wait until the wanted position exists before pressing it.
        waitUntil(() -> list().getChildCount() > position);
        list().getChildAt(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Index 1 is the menu's second item; checking its title catches a menu whose order or
        // wording differs from what the test expects.
        assertEquals(app.getString(title), menu.getItems()[1].toString());
        menu.clickOnItem(1);
    }

    private String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadFromTheListSavesTheShowAndItsCue() {
        launch();
        // The server's list gives four rows, newest first, so position 3 is show 1.
        waitUntil(() -> list().getChildCount() == 4);
        List<Integer> statuses = watchStatus(1);
        longPressItem(3, R.string.action_download_title);
        waitUntil(() -> statuses.contains(1));
        // The exact list shows two stored changes for show 1, status 2 then 1, with no other write
        // in between.
        assertEquals(Arrays.asList(2, 1), statuses);
        File saved = new File(folder, "1.mp3");
        assertEquals(90000, saved.length());
        assertEquals(Uri.fromFile(saved).toString(), show(1).getSavedFilePath());
        // The cue file is fetched on its own, so it is waited for after the audio has finished.
        waitUntil(() -> new File(app.getCueFilesDirPath(), "1.cue").length() > 0);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // Port 0 picks a free port and the socket never accepts, so a connection gets no response
        // and the download stays in progress until cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            insert(5, "http://127.0.0.1:" + silent.getLocalPort() + "/5.mp3", 0, null);
            launch();
            longPressItem(0, R.string.action_download_title);
            // The row's status view becomes visible once the download has started, which is when
            // the menu offers cancelling.
            waitUntil(() -> list().getChildAt(0).findViewById(R.id.item_show_subtitle_status).getVisibility() == View.VISIBLE);
            // The same second menu slot now holds the cancel action for a show being downloaded.
            longPressItem(0, R.string.action_cancel_loading_title);
            confirm();
            waitUntil(() -> show(5).getSavedStatus() == 0);
            // After the cancel the status returns to 0 and no file is left behind.
            assertFalse(new File(folder, "5.mp3").exists());
        }
    }

    @Test
    public void deleteRemovesTheSavedFile() throws Exception {
        File saved = file("2.mp3");
        insert(2, null, 1, saved);
        launch();
        longPressItem(0, R.string.action_delete_title);
        // The confirmation message names the file by its bare name, not by its full path.
        assertEquals(app.getString(R.string.delete_show_dialog_msg, "2.mp3"), dialogMessage());
        confirm();
        waitUntil(() -> show(2).getSavedStatus() == 0);
        assertNull(show(2).getSavedFilePath());
        assertFalse(saved.exists());
    }

    @Test
    public void failedDownloadShowsTheServerError() {
        // Show 7 points at the loopback server's /music/7.mp3, for which the test expects the
        // server-error dialog, status 0 and no file.
        insert(7, null, 0, null);
        launch();
        longPressItem(0, R.string.action_download_title);
        waitUntil(() -> dialogMessage().equals(app.getString(R.string.downloading_server_error)));
        waitUntil(() -> show(7).getSavedStatus() == 0);
        assertFalse(new File(folder, "7.mp3").exists());
    }

    @Test
    public void withoutUsableFolderTheChosenFolderIsAskedForThenUsed() {
        // Without the write permission the default folder cannot be used, so a download first
        // sends the user to SettingsActivity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        waitUntil(() -> list().getChildCount() == 4);
        // Opens show 1's detail screen, whose toolbar carries the download action once its menu is
        // built.
        list().getChildAt(3).performClick();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitUntil(() -> toolbar.getMenu().findItem(R.id.action_download) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_download, 0);
        // The settings screen is started for a result, and that result later lets MainActivity go
        // on with the download.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        View warning = settingsActivity.findViewById(R.id.force_choose_download_path_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        ((View) warning.getParent()).performClick();
        Intent chooser = shadowOf(settingsActivity).getNextStartedActivityForResult().intent;
        File chosenFolder = new File(app.getFilesDir(), "chosen");
        chosenFolder.mkdirs(); // as a folder picked in the chooser does, it exists
        Uri chosen = Uri.fromFile(chosenFolder);
        // Marks the chosen folder as granted through the shadow before the chooser's result
        // arrives.
        UriGrants.GRANTED.add(chosen);
        shadowOf(settingsActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(Activity.RESULT_OK, shadowOf(settingsActivity).getResultCode());
        // Getting a folder sets RESULT_OK and finishes the settings screen straight away.
        assertTrue(settingsActivity.isFinishing());

        // Handing the settings result back to MainActivity makes it download show 1 into the
        // chosen folder, not the default one.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        waitUntil(() -> show(1).getSavedStatus() == 1);
        assertEquals(90000, new File(chosen.getPath(), "1.mp3").length());
    }

    @Test
    public void startUpCheckFixesStaleStatuses() throws Exception {
        File found = file("1.mp3");
        insert(1, null, 0, null);
        insert(2, null, 0, null);
        insert(3, null, 1, new File(folder, "3.mp3"));
        insert(4, null, 2, file("4.mp3"));
        File kept = file("5.mp3");
        insert(5, null, 1, kept);
        List<Integer> statuses = watchStatus(4);
        // Calling onCreate again runs the start-up check on the rows inserted above.
        app.onCreate();
        // Waits for the three changes the check makes before reading anything.
        waitUntil(() -> statuses.contains(1) && show(1).getSavedStatus() == 1 && show(3).getSavedStatus() == 0);
        assertEquals(Uri.fromFile(found).toString(), show(1).getSavedFilePath());
        assertEquals(0, show(2).getSavedStatus());
        assertNull(show(3).getSavedFilePath());
        // Show 4 goes through 0 and then 2 before the finished 1.
        assertEquals(Arrays.asList(0, 2, 1), statuses);
        assertEquals(102000, new File(folder, "4.mp3").length());
        assertEquals(Uri.fromFile(kept).toString(), show(5).getSavedFilePath());
    }

    @Test
    public void fetchErrorsShowTheirMessagesWhileMainActivityIsResumed() {
        launch();
        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener();
        Download download = new Download(1, "", "", 9);
        Error[] errors = {Error.UNKNOWN_HOST, Error.NO_STORAGE_SPACE, Error.INVALID_CONTENT_HASH, Error.FETCH_DATABASE_ERROR};
        int[] messages = {R.string.downloading_network_error, R.string.downloading_disk_error,
                R.string.downloading_server_error, R.string.downloading_other_error};
        for (int i = 0; i < errors.length; i++) {
            listener.onError(download, errors[i], null);
            // The dialog is posted to the main looper, so idle it before reading the latest
            // dialog.
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(messages[i]), dialogMessage());
        }
        // Once paused, a further error must not open a new dialog, so the latest dialog stays the
        // same object.
        controller.pause();
        Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        listener.onError(download, Error.UNKNOWN_HOST, null);
        ShadowLooper.idleMainLooper();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
