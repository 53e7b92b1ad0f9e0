/*
 * Application class that, when created, stores itself as a static instance and builds the Room
 * database. It then enables the logger only in debug builds, sets up analytics and checks the
 * download status of every show. getInstance returns null until onCreate has run.
 * getCueFilesDirPath creates the cue-file directory inside the app's internal files directory on
 * first call and caches its path.
 */
package ru.welsavia.aerostat;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.room.Room;

import com.google.android.gms.analytics.GoogleAnalytics;

import solletia.hunky.core.HunkyApplication;

import java.io.File;

import ru.welsavia.aerostat.storage.podcast_save_progress.AppDatabase;
import ru.welsavia.aerostat.util.Logger;
import ru.welsavia.aerostat.util.ShowReleaseUtils;

public class AerostatApplication extends HunkyApplication {

    private static final String CUE_DIR = "/cue_files/";

    private static AerostatApplication INSTANCE;
    private String mCueDirPath;
    private AppDatabase appDatabase;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // be loaded by everything that runs afterwards.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set first, so code run by the later steps in onCreate can already reach
        // getInstance.
        INSTANCE = this;
        appDatabase = Room.databaseBuilder(this, AppDatabase.class, "appDatabase").build();
        Logger.setIsEnabled(BuildConfig.DEBUG);
        initGoogleAnalytics();
        // This runs last, after the instance and the database are in place.
        ShowReleaseUtils.checkAllShowsDownloadStatus(this);
    }

    public static AerostatApplication getInstance() {
        return INSTANCE;
    }

    public AppDatabase getAppDatabase() {
        return appDatabase;
    }

    public String getCueFilesDirPath() {
        if (mCueDirPath == null) {
            // The path is the absolute files directory followed by "/cue_files/", for example
            // filesDir/cue_files.
            File file = new File(getFilesDir().getAbsoluteFile() + CUE_DIR);
            if (!file.exists()) {
                // The path is cached after the first call whether or not mkdirs succeeds, so later
                // calls do not check the directory again.
                file.mkdirs();
            }
            mCueDirPath = file.getAbsolutePath();
        }
        return mCueDirPath;
    }

    private void initGoogleAnalytics() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // With dry run off, analytics hits are actually sent.
        analytics.setDryRun(false);
    }

}
