/*
 * Base for screens that drive the host activity's toolbar: on every resume a fragment pushes its
 * title, subtitle and mode to the activity.
 */
package ru.welsavia.aerostat.ui.common;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.welsavia.aerostat.ui.main.ToolbarModeSwitcher;

public abstract class BaseFragment extends Fragment implements OnBackPressedListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on each resume so the toolbar matches the fragment shown last.
        invalidateToolbarMode();
    }

    protected void invalidateToolbarMode() {
        FragmentActivity activity = getActivity();
        // Hosts not implementing ToolbarModeSwitcher get no toolbar updates.
        if (activity instanceof ToolbarModeSwitcher) {
            ToolbarModeSwitcher toolbarModeSwitcher = (ToolbarModeSwitcher) activity;
            toolbarModeSwitcher.setToolbarTitle(getTitle());
            toolbarModeSwitcher.setToolbarSubtitle(getSubtitle());
            toolbarModeSwitcher.switchToolbarMode(getToolbarMode());
        }
    }

    public abstract int getToolbarMode();

    public abstract String getTitle();

    public String getSubtitle() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Default for every press; subclasses override it.
        return false;
    }
}
