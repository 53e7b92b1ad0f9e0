/*
 * Shows the full list of show releases from the content provider through a CursorLoader with id 0.
 * New releases are requested over the network by a GetNewShowReleasesProcessor run through
 * HunkyManager. The tag of the last started request is kept across state saves, so service
 * callbacks and onStart can tell whether that request is running and drive the swipe-refresh
 * spinner. A fetch starts on pull-to-refresh or when an unfiltered load comes back empty. Setting
 * a filter restarts the loader with a search query, and the adapter splits its results into name
 * and description sections.
 */
package ru.welsavia.aerostat.ui.main.list;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.AppFastScroller;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.math.BigInteger;

import solletia.hunky.core.BaseProcessor;
import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.Report;
import solletia.hunky.core.ServiceCallbackListener;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.api.processor.GetNewShowReleasesProcessor;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.common.BaseFragment;
import ru.welsavia.aerostat.ui.common.FilterableFragment;
import ru.welsavia.aerostat.ui.main.ToolbarModeSwitcher;
import ru.welsavia.aerostat.util.Logger;

public class ShowsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        FilterableFragment {

    private static final String TAG = "ShowsListFragment";
    private static final String STATE_NEW_SHOW_REQUEST_ID = "slf_new_show_req";

    /**
     * Tag of the last network request started here; callbacks from processors with other tags are
     * ignored by comparing against it.
     */
    private String mNewShowRequestTag = "";
    /**
     * Current search text, or null when the list is unfiltered; it is never empty, since
     * filterData turns empty input into null.
     */
    private String mCurFilter;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private View mNetworkErrorIcon;
    private TextView mNetworkErrorText;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ShowReleaseRecyclerAdapter mRecyclerAdapter;

    private ServiceCallbackListener mServiceCallbackListener = new ServiceCallbackListener() {
        @Override
        public boolean onServiceCallback(BaseProcessor processor, Report result) {
            // Returning true marks the callback as handled for this fragment's request; callbacks
            // for other tags return false.
            if(processor.getTag().equals(mNewShowRequestTag)) {
                if (result.isFinished() || result.isCanceled()) {
                    setSwipeRefreshProgressState(false);

                    // With nothing on screen, the failure is shown in place of the list; otherwise
                    // a short toast leaves the existing rows visible.
                    if (result.getStatus() == Report.Status.FAILURE) {
                        Logger.e(TAG, result.getError().getMessage());
                        if (mRecyclerAdapter.getItemCount() == 0) {
                            mNetworkErrorText.setVisibility(View.VISIBLE);
                            mNetworkErrorIcon.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.smth_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mNetworkErrorText.setVisibility(View.GONE);
                        mNetworkErrorIcon.setVisibility(View.GONE);
                    }
                } else if(result.isRunning()) {
                    setSwipeRefreshProgressState(true);
                }

                return true;
            }

            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shows_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.fr_recycler_view);
        mSwipeRefreshLayout = view.findViewById(R.id.fr_list_swipe_refresh);
        mEmptyView = view.findViewById(R.id.empty_list_view);
        mNetworkErrorText = view.findViewById(R.id.network_error_text);
        mNetworkErrorIcon = view.findViewById(R.id.network_error_icon);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views and the adapter must exist before the loader starts, since onLoadFinished
        // writes to them.
        initializeSwipeRefreshAndRecyclerView();

        if(savedInstanceState != null) {
            // Restoring the tag lets the callback and onStart recognize a request that was started
            // before the fragment was recreated.
            mNewShowRequestTag = savedInstanceState.getString(STATE_NEW_SHOW_REQUEST_ID);
        }

        // filterData restarts this same loader id 0.
        getLoaderManager().initLoader(0, null, this);
        // The spinner shows at once; onStart then posts the running state of the tracked request.
        mSwipeRefreshLayout.setRefreshing(true);
    }

    private void initializeSwipeRefreshAndRecyclerView() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doNewShowListRequest(AerostatPrefs.getMaxShowNumber(getActivity(), 1));
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerAdapter = new ShowReleaseRecyclerAdapter(null, getActivity());
        mRecyclerView.setAdapter(mRecyclerAdapter);
        AppFastScroller.attach(mRecyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_NEW_SHOW_REQUEST_ID, mNewShowRequestTag);
    }

    private void setSwipeRefreshProgressState(final boolean showProgress) {
        // Posted through the view, so the change runs on the UI thread whichever thread calls
        // this, and after any earlier posted change.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(showProgress);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        HunkyManager.getInstance().registerServiceCallbackListener(mServiceCallbackListener);
        // Syncs the spinner with the tracked request, in case it started or finished while the
        // fragment was stopped.
        setSwipeRefreshProgressState(
                HunkyManager.getInstance().isRequestRunning(mNewShowRequestTag));
    }

    @Override
    public void onStop() {
        HunkyManager.getInstance().unregisterServiceCallbackListener(mServiceCallbackListener);
        // Leaving the screen drops the search and restarts the loader, so the full list is loaded
        // again.
        if(mCurFilter != null) {
            filterData(null);
        }
        super.onStop();
    }

    private void doNewShowListRequest(int lastSaved) {
        // Skips starting another fetch while the tracked request is still running.
        if(!HunkyManager.getInstance().isRequestRunning(mNewShowRequestTag)) {
            GetNewShowReleasesProcessor processor =
                    new GetNewShowReleasesProcessor(lastSaved);

            // The new processor's tag replaces the old one before the request starts, so callbacks
            // for it are matched.
            mNewShowRequestTag = processor.getTag();
            HunkyManager.getInstance().startRequest(processor);
        }
    }

    private CursorLoader getShowReleaseCursorLoader() {
        String[] projection = null;
        String selection = null;
        // The default order is by show number, ascending or descending according to the saved
        // playlist preference.
        String sortOrder = "show_number" +
                (AerostatPrefs.getSortPlaylist(getContext()) ? " ASC" : " DESC");

        if(mCurFilter != null) {
            // Quotes are doubled so the filter stays inside the SQL string literal
            String filter = mCurFilter.toUpperCase().replace("'", "''");
            String nameSelection = "show_name_srch LIKE '%" + filter + "%'";

            selection = nameSelection + " OR " +
                    "show_description_srch LIKE '%" + filter + "%'";
            // A LIKE expression yields 1 or 0 in SQLite, so ordering by it DESC puts name matches
            // before description-only matches; the adapter relies on this to place its name
            // section first.
            String orderBy = nameSelection + " DESC, " + sortOrder;

            // For a numeric filter such as "12", the exact show number is also selected and
            // ordered first: show_number=12 OR the name LIKE OR the description LIKE, ordered by
            // show_number=12 DESC, then name match, then show number.
            if(TextUtils.isDigitsOnly(mCurFilter)) {
                // BigInteger parses digit strings of any length and drops leading zeros, e.g.
                // "007" becomes 7.
                String firstOrder = "show_number=" + new BigInteger(mCurFilter);

                selection = firstOrder + " OR " + selection;
                orderBy = firstOrder + " DESC, " + orderBy;
            }

            // An explicit column list is needed to add the computed name-match column; unfiltered
            // queries pass null for all columns and lack that column, so the adapter shows no
            // labels.
            projection = new String[] {
                    Contract.ShowReleaseTable._ID,
                    Contract.ShowReleaseTable.SHOW_NUMBER,
                    Contract.ShowReleaseTable.SHOW_NAME,
                    Contract.ShowReleaseTable.SHOW_SUBTITLE,
                    Contract.ShowReleaseTable.SHOW_DESCRIPTION,
                    Contract.ShowReleaseTable.SHOW_FILE_URL,
                    Contract.ShowReleaseTable.SHOW_CUE_URL,
                    Contract.ShowReleaseTable.SHOW_FAVORITE,
                    Contract.ShowReleaseTable.SHOW_SAVED_STATUS,
                    Contract.ShowReleaseTable.SHOW_DOWNLOADING_INDEX,
                    Contract.ShowReleaseTable.SHOW_SAVED_FILE_PATH,
                    Contract.ShowReleaseTable.SHOW_LISTENING_PROGRESS,
                    // Counts number of occurrences in name
                    Contract.ShowReleaseTable.sqlFoundInNamesCount(
                            filter) + " AS " + Contract.ShowReleaseTable.FOUND_IN_NAMES_COUNT
            };

            // _id ASC breaks ties, so rows with equal keys keep a fixed order.
            sortOrder = orderBy + ", _id ASC";
        }

        return new CursorLoader(getActivity(), Contract.ShowReleaseTable.CONTENT_URI,
                projection, selection, null, sortOrder);
    }

    // LoaderCallbacks

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Logger.d(TAG, "onCreateLoader id = " + i);
        return getShowReleaseCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d(TAG, "onLoadFinished data.getCount() = " + cursor.getCount());

        if(cursor.getCount() > 0) {
            hideEmptyView();
        } else {
            showEmptyView(getEmptyMessage());
        }

        mRecyclerAdapter.swapCursor(cursor);

        // When the unfiltered table is empty, a fetch starts with 1; an empty search result never
        // triggers a fetch.
        if(cursor.getCount() == 0 && mCurFilter == null) {
            doNewShowListRequest(1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d(TAG, "onLoaderReset");
        // Drops the adapter's cursor so it no longer refers to the loader's data after the reset.
        mRecyclerAdapter.swapCursor(null);
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView(String message) {
        mEmptyView.setText(message);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private String getEmptyMessage() {
        if(mCurFilter == null) {
            return getString(R.string.empty_msg_main);
        }

        return getString(R.string.empty_msg_search);
    }

    @Override
    public String getTitle() {
        return getString(R.string.all_shows_title);
    }

    @Override
    public void filterData(String filter) {
        // Empty input is stored as null; restarting loader 0 rebuilds the query through
        // onCreateLoader with the new filter.
        mCurFilter = TextUtils.isEmpty(filter) ? null : filter;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public String getFilter() {
        return mCurFilter;
    }

    @Override
    public int getToolbarMode() {
        return ToolbarModeSwitcher.TOOLBAR_MODE_MAIN;
    }
}
