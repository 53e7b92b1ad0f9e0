/*
 * Lists the saved shows. It builds a CursorLoader over the show release table, narrows it with the
 * current search filter when one is set, and uses the same filter check to choose the empty-list
 * message.
 */
package ru.welsavia.aerostat.ui.main;

import androidx.loader.content.CursorLoader;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.common.AbstractNotLoadableShowsListFragment;

public class SavedShowsListFragment extends AbstractNotLoadableShowsListFragment {

    @Override
    protected CursorLoader getCursorLoader() {
        String selection = "show_saved_status != 0";
        final String filterSelection = getFilterSelection();

        // The search clause is joined with AND, so a search can only narrow the saved set and
        // never adds unsaved shows.
        if(filterSelection != null) {
            selection += " AND " + filterSelection;
        }

        return new CursorLoader(getActivity(), Contract.ShowReleaseTable.CONTENT_URI,
                null, selection, null, getSortOrder());
    }

    @Override
    protected String getEmptyMessage() {
        // A null filter means no search is active, so the saved-specific empty text is shown.
        if(getFilterSelection() == null) {
            return getString(R.string.empty_msg_saved);
        }

        return getString(R.string.empty_msg_search);
    }

    @Override
    public String getTitle() {
        return getString(R.string.saved_title);
    }

    @Override
    public int getToolbarMode() {
        return ToolbarModeSwitcher.TOOLBAR_MODE_MAIN;
    }
}
