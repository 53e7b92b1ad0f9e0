/*
 * Tests the download folder setting: opening settings from the toolbar, picking a folder through
 * the document-tree chooser, and what the screen, DownloadManager and persisted permissions show
 * afterwards. The UriGrants shadow decides which folder URIs count as granted, from a static set
 * the tests fill.
 */
package ru.welsavia.aerostat.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.TestSupport.UriGrants;
import ru.welsavia.aerostat.storage.DownloadManager;
import ru.welsavia.aerostat.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UriGrants.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // GRANTED is static and shared by every test, so it is emptied first.
        UriGrants.GRANTED.clear();
        TestSupport.bindPlayerService();
        activity = TestSupport.launch().get();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    private TextView openSettings() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        waitUntil(() -> activity.findViewById(R.id.downloadPathText) != null);
        return activity.findViewById(R.id.downloadPathText);
    }

    private void chooseFolder(TextView path, Uri folder) {
        ((View) path.getParent()).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(folder));
    }

    @Test
    public void showsNoFolderThenTheChosenOne() {
        TextView path = openSettings();
        // With no folder chosen and no storage permission, the text says no folder is selected and
        // the forced-choice warning stays hidden.
        assertEquals(app.getString(R.string.settings_download_path_unselected), path.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.force_choose_download_path_warning).getVisibility());

        Uri folder = Uri.fromFile(new File(app.getFilesDir(), "chosen"));
        // Granting the folder through UriGrants first makes it acceptable. After choosing it, the
        // setting shows its path, DownloadManager uses it, and it becomes the first persisted
        // permission.
        UriGrants.GRANTED.add(folder);
        chooseFolder(path, folder);
        assertEquals(folder.getPath(), path.getText().toString());
        assertEquals(folder, DownloadManager.INSTANCE.getDownloadDirectory());
        assertEquals(folder, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void showsTheDefaultFolderAndRefusesAFolderItCannotWrite() {
        // With the storage permission granted, DownloadManager has a default folder before
        // settings open.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String defaultPath = DownloadManager.INSTANCE.getDownloadDirectory().getPath();
        TextView path = openSettings();
        assertEquals(defaultPath, path.getText().toString());

        // This folder is never added to GRANTED, so it is refused. A write-error toast appears and
        // the chooser is started again, while both the text and the download folder keep the
        // default.
        chooseFolder(path, Uri.fromFile(new File(app.getFilesDir(), "read-only")));
        assertEquals(app.getString(R.string.settings_download_path_write_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(defaultPath, path.getText().toString());
        assertEquals(defaultPath, DownloadManager.INSTANCE.getDownloadDirectory().getPath());
    }
}
