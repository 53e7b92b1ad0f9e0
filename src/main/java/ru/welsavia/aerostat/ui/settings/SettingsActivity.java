package ru.welsavia.aerostat.ui.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the settings screen when a download folder has to be chosen before a download;
 * the fragment sets RESULT_OK and finishes it once a usable folder is chosen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putBoolean(SettingsFragment.ARG_FORCE_CHOOSE_DOWNLOAD_DIRECTORY, true);
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
