/*
 * Lists show releases from a cursor that a subclass's CursorLoader supplies, and shows a message
 * when that cursor is empty. filterData stores the query and restarts the loader, and
 * getFilterSelection and getSortOrder turn the stored query into SQL for subclasses to use. Each
 * load result goes to the recycler adapter. When a load has exactly one row fewer than before, the
 * adapter is told which position vanished so that one removal is animated.
 */
package ru.welsavia.aerostat.ui.common;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.AppFastScroller;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.math.BigInteger;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.storage.provider.Contract.ShowReleaseTable;
import ru.welsavia.aerostat.ui.main.list.ShowReleaseRecyclerAdapter;
import ru.welsavia.aerostat.util.Logger;

public abstract class AbstractNotLoadableShowsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, FilterableFragment {

    private static final String TAG = "AbstractNotLoadableShowListFragment";

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ShowReleaseRecyclerAdapter mRecyclerAdapter;

    /**
     * Null means no filter; filterData never stores an empty string here.
     */
    private String mCurFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shows_list, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mRecyclerView = v.findViewById(R.id.fr_recycler_view);
        mSwipeRefreshLayout = v.findViewById(R.id.fr_list_swipe_refresh);
        mEmptyView = v.findViewById(R.id.empty_list_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before the loader starts, because onLoadFinished hands its cursor
        // to it.
        initializeSwipeRefreshAndRecyclerView();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStop() {
        // clear any active filter when leaving the screen
        if (mCurFilter != null)
            filterData(null);
        super.onStop();
    }

    protected abstract CursorLoader getCursorLoader();

    /**
     * Matches the filter as a substring of the upper-cased search column, doubling single quotes
     * so they stay inside the SQL literal. A digits-only filter also matches the show number
     * exactly: "012" gives (SHOW_NUMBER=12 OR SHOW_NAME_SEARCH LIKE '%012%').
     */
    protected String getFilterSelection(){
        String selection = null;
        if (mCurFilter != null){
            selection = ShowReleaseTable.SHOW_NAME_SEARCH + " LIKE " + "'%" + mCurFilter.toUpperCase().replace("'", "''") + "%'";
            if (TextUtils.isDigitsOnly(mCurFilter))
                selection = "(" + ShowReleaseTable.SHOW_NUMBER + "=" + new BigInteger(mCurFilter) + " OR " + selection + ")";
        }

        return selection;
    }

    protected String getSortOrder(){
        String order = ShowReleaseTable.SHOW_NUMBER.concat( AerostatPrefs.getSortPlaylist(getContext()) ? " ASC" : " DESC");
        if (mCurFilter != null && TextUtils.isDigitsOnly(mCurFilter)){
            // For a numeric filter the equality expression is true only on the row whose number
            // matches, so sorting it DESC places that row ahead of the others. The other rows keep
            // the base order set by the playlist preference.
            order = ShowReleaseTable.SHOW_NUMBER + "=" + new BigInteger(mCurFilter) + " DESC, " + order;
        }

        return order;
    }

    protected abstract String getEmptyMessage();

    private void initializeSwipeRefreshAndRecyclerView() {
        mSwipeRefreshLayout.setEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerAdapter = new ShowReleaseRecyclerAdapter(null, getActivity());
        mRecyclerView.setAdapter(mRecyclerAdapter);
        AppFastScroller.attach(mRecyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.d(TAG, "onCreateLoader id = " + id);

        // Runs on first init and on each restart from filterData, so the subclass builds a new
        // loader every time.
        return getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.d(TAG, "onLoadFinished data.getCount() = " + data.getCount());

        if (data.getCount() > 0) {
            hideEmptyView();
        } else {
            showEmptyView(getEmptyMessage());
        }

        // The adapter's previous cursor is read before the swap so the old and new results can be
        // compared for a one-row removal.
        swapData(mRecyclerAdapter.getCursor(), data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d(TAG, "onLoaderReset");
        mRecyclerAdapter.swapCursor(null);
    }

    private void swapData(Cursor oldCursor, Cursor newCursor) {
        // Only a drop of exactly one row between two non-null cursors is animated; any other
        // change replaces the cursor outright.
        if (oldCursor == null || newCursor == null || oldCursor.getCount() != newCursor.getCount() + 1) {
            mRecyclerAdapter.swapCursor(newCursor);
        } else {
            boolean isAnimationAppliedToOneItem = false;
            // Finds the first position where the show numbers differ. For example, old numbers
            // 5,4,3 and new numbers 5,3 differ at position 1, which is taken as the removed row.
            for (int i = 0; i < newCursor.getCount(); i++) {
                if (oldCursor.moveToPosition(i) && newCursor.moveToPosition(i)) {
                    ShowRelease oldItem = ShowReleaseTable.getShowInfo(oldCursor);
                    ShowRelease newItem = ShowReleaseTable.getShowInfo(newCursor);

                    if (oldItem.getNumber() != newItem.getNumber()) {
                        animateRemoval(newCursor, i);
                        isAnimationAppliedToOneItem = true;
                        break;
                    }
                }
            }
            // If all the new rows match the old ones, the removed row was the last: old 5,4,3 and
            // new 5,4 give position 2.
            if (!isAnimationAppliedToOneItem) {
                animateRemoval(newCursor, oldCursor.getCount() - 1);
            }
        }
    }

    private void animateRemoval(Cursor newCursor, int removedPosition) {
        mRecyclerAdapter.swapWithRemoveAnimationForOnePosition(newCursor, removedPosition);
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView(String emptyMessage) {
        mEmptyView.setText(emptyMessage);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void filterData(String query) {
        // An empty or null query clears the filter before the loader is restarted.
        mCurFilter = !TextUtils.isEmpty(query) ? query : null;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public String getFilter() {
        return mCurFilter;
    }
}
