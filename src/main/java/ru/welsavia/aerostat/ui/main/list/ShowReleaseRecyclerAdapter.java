/*
 * Adapts a show-release cursor to a RecyclerView list that holds one row per show plus up to two
 * search-result section labels and a trailing progress footer. Whenever a cursor is set, the
 * numbers of name matches and description matches are derived from it. Every position method
 * shifts adapter positions past the labels in front of them to reach a cursor row. Each show row
 * binds favorite, saved-status and listening-progress views and routes taps to broadcasts or show
 * utilities, with a long-press menu for listened and download actions; the footer is toggled by
 * the adapter's owner.
 */
package ru.welsavia.aerostat.ui.main.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.common.CursorRecyclerAdapter;
import ru.welsavia.aerostat.ui.main.MainActivity;
import ru.welsavia.aerostat.util.ShowReleaseUtils;

public class ShowReleaseRecyclerAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ShowReleaseRecyclerAdapter";

    /**
     * True while the progress footer occupies the last adapter position; getItemCount and
     * getItemViewType both read it.
     */
    private boolean mIsFooterShowing;
    /**
     * Number of cursor rows that match by name, read from the count column of the first row; zero
     * for cursors without that column.
     */
    private int mInNameResultsCount;
    /**
     * The remaining cursor rows, taken as description matches; zero for cursors without the count
     * column.
     */
    private int mInDescriptionResultsCount;

    /**
     * Held weakly so the adapter does not keep the activity reachable; get() yields null once the
     * activity has been collected.
     */
    private WeakReference<Activity> mActivityRef;

    public ShowReleaseRecyclerAdapter(Cursor cursor, Activity activity) {
        super(cursor);
        mActivityRef = new WeakReference<>(activity);
        calculateCountsOfSearchResults(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Counts are updated before the base class takes the cursor, so the position math already
        // matches the new rows.
        calculateCountsOfSearchResults(cursor);
        return super.swapCursor(cursor);
    }

    private void calculateCountsOfSearchResults(Cursor cursor) {
        // A null cursor leaves both counts as they were.
        if(cursor != null) {
            // In cursor in returns from search we have column 'found_in_name_count', which
            // shows number of matches in name. So, number of matches from description will be:
            // allMatchesCount - matchesCountInName.
            // In other cursors we have no 'found_in_name_count' column, so both counts are 0.
            int inNameCountColumn = cursor.getColumnIndex(Contract.ShowReleaseTable.FOUND_IN_NAMES_COUNT);

            if(inNameCountColumn != -1) {
                // moveToFirst is false for an empty cursor, and then there are no name matches.
                if(cursor.moveToFirst()) {
                    mInNameResultsCount = cursor.getInt(inNameCountColumn);
                } else {
                    mInNameResultsCount = 0;
                }

                // Example: five rows with a name count of 2 give 3 description matches.
                mInDescriptionResultsCount = cursor.getCount() - mInNameResultsCount;
            } else {
                mInNameResultsCount = 0;
                mInDescriptionResultsCount = 0;
            }
        }
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        ShowRelease show = Contract.ShowReleaseTable.getShowInfo(cursor);
        ((ViewHolder)holder).bind(show);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With 2 name matches and 3 description matches the layout is: 0 name label, 1-2 name
        // rows, 3 description label, 4-6 description rows; position 4 gets offset 1+1=2 and binds
        // cursor row 2.
        boolean hasLabelFromName = mInNameResultsCount > 0;
        boolean hasLabelFromDescription = mInDescriptionResultsCount > 0;
        int descriptionLabelPosition = getDescriptionsLabelPosition();

        // Labels get their text when they are created and the footer has nothing to bind, so only
        // show rows are passed to the base class with their cursor index.
        if(getItemViewType(position) == R.id.adapter_view_type_item) {
            int offset = (hasLabelFromName ? 1 : 0) +
                    (hasLabelFromDescription && position > descriptionLabelPosition ? 1 : 0);
            int cursorPosition = position - offset;
            super.onBindViewHolder(holder, cursorPosition);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Unknown view types fall through to the show row layout.
        switch(viewType) {
            case R.id.adapter_view_type_item:
            default:
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_show_release, parent, false);
                return new ViewHolder(view);
            case R.id.adapter_view_type_footer:
                View footer = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_progress, parent, false);
                return new ProgressFooterViewHolder(footer);
            // Each label type has a fixed text, so it is set once when the holder is created
            // rather than on every bind.
            case R.id.adapter_view_type_search_label_from_name: {
                    TextView label = (TextView) LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.item_search_label, parent, false);
                    label.setText(parent.getContext().getString(R.string.search_label_from_name));
                    return new LabelViewHolder(label);
                }
            case R.id.adapter_view_type_search_label_from_description: {
                    TextView label = (TextView) LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.item_search_label, parent, false);
                    label.setText(parent.getContext().getString(R.string.search_label_from_description));
                    return new LabelViewHolder(label);
                }
        }
    }

    @Override
    public int getItemViewType(int position) {
        boolean hasLabelFromName = mInNameResultsCount > 0;
        boolean hasLabelFromDescription = mInDescriptionResultsCount > 0;
        int descriptionLabelPosition = getDescriptionsLabelPosition();
        int bottomPosition = getItemCount() - 1;

        // The footer check comes first, so the last position is the footer even when a label rule
        // would also match it.
        if(mIsFooterShowing && position == bottomPosition) {
            return R.id.adapter_view_type_footer;
        } else if(hasLabelFromName && position == 0) {
            return R.id.adapter_view_type_search_label_from_name;
        } else if(hasLabelFromDescription && position == descriptionLabelPosition) {
            return R.id.adapter_view_type_search_label_from_description;
        } else {
            return R.id.adapter_view_type_item;
        }
    }

    /**
     * The description label comes after the name label and all name rows, e.g. at 3 for 2 name
     * matches; with no name matches it is first, at 0.
     */
    private int getDescriptionsLabelPosition() {
        return mInNameResultsCount > 0 ? mInNameResultsCount + 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Example: 5 cursor rows with both labels and the footer shown give 8 positions.
        return super.getItemCount() +
                (mInNameResultsCount > 0 ? 1 : 0) +
                (mInDescriptionResultsCount > 0 ? 1 : 0) +
                (mIsFooterShowing ? 1 : 0);
    }

    /**
     * Maps an adapter position to its show with the same offset rule as onBindViewHolder; labels
     * and the footer give null.
     */
    public ShowRelease getItemByPosition(int position) {
        if(getItemViewType(position) == R.id.adapter_view_type_item) {
            int offset = (mInNameResultsCount > 0 ? 1 : 0) +
                    (mInDescriptionResultsCount > 0 && position > getDescriptionsLabelPosition() ? 1 : 0);
            Cursor cursor = (Cursor) getItem(position - offset);
            return Contract.ShowReleaseTable.getShowInfo(cursor);
        }

        return null;
    }

    public void showProgressFooter() {
        // The position is read before the flag is set, because getItemCount counts the footer once
        // the flag is true; the old count is the new footer's index.
        if(!mIsFooterShowing) {
            int footerPosition = getItemCount();
            mIsFooterShowing = true;
            notifyItemInserted(footerPosition);
        }
    }

    public void hideProgressFooter() {
        // While the flag is still true, the last position is the footer being removed.
        if(mIsFooterShowing) {
            int footerPosition = getItemCount() - 1;
            mIsFooterShowing = false;
            notifyItemRemoved(footerPosition);
        }
    }

    /**
     * Caches the child views of one show row; bind rewires every listener so a recycled row acts
     * on the show it currently displays.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ProgressBar progressBar;
        private TextView subTitle;
        private TextView title;
        private TextView number;
        private ImageView statusDownloading;
        private ImageView favorite;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            progressBar = itemView.findViewById(R.id.item_show_progress);
            title = itemView.findViewById(R.id.item_show_title);
            subTitle = itemView.findViewById(R.id.item_show_subtitle);
            number = itemView.findViewById(R.id.item_show_number);
            favorite = itemView.findViewById(R.id.item_show_fav);
            statusDownloading = itemView.findViewById(R.id.item_show_subtitle_status);
        }

        public void bind(final ShowRelease showRelease) {
            final Context context = rootView.getContext();

            number.setText(showRelease.getNumber() + "");
            title.setText(showRelease.getName());
            subTitle.setText(showRelease.getSubTitle());
            favorite.setImageResource(showRelease.isFavorite() ?
                    R.drawable.ic_star : R.drawable.ic_star_outline);
            // Captured at bind time; the long-press menu uses this value, not a fresh read, to
            // choose its second action.
            final int downloadStatus = showRelease.getSavedStatus();

            // A recycled view may still carry the downloading animation from an earlier row, so it
            // is cleared before the new status is applied.
            statusDownloading.clearAnimation();
            // Saved status: 0 - not saved, 1 - saved, 2 - loading
            switch (downloadStatus) {
                case ShowRelease.STATUS_NOT_SAVED:
                    statusDownloading.setVisibility(View.GONE);
                    break;
                case ShowRelease.STATUS_SAVED:
                    statusDownloading.setVisibility(View.VISIBLE);
                    statusDownloading.setImageResource(R.drawable.tv_file_download);
                    break;
                case ShowRelease.STATUS_DOWNLOADING:
                    statusDownloading.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(context,
                            R.anim.tv_animated_downloading);
                    statusDownloading.setImageResource(R.drawable.tv_downloading);
                    statusDownloading.startAnimation(animation);
                    break;
            }

            // Toggles the favorite flag by writing the negation of the value this row was bound
            // with.
            favorite.setOnClickListener(v -> ShowReleaseUtils.setFavorite(showRelease,
                    !showRelease.isFavorite(), context));

            // The listening fraction is scaled by 100 and truncated, e.g. 0.456 gives 45.
            progressBar.setProgress((int) (showRelease.getListeningProgress() * 100));
            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.playShowBroadcastMessage(context, showRelease);
                }
            });

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.openShowInfoBroadcastMessage(context, showRelease);
                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // The first menu entry toggles the listened state, and its label depends on
                    // the current state.
                    String markTitle = showRelease.isListened() ?
                            v.getResources().getString(R.string.action_unmark_as_listened_title) :
                            v.getResources().getString(R.string.action_mark_as_listened_title);

                    String upDownTitle;
                    // The second entry matches the saved status; a status outside the three known
                    // values throws as soon as the menu is opened.
                    switch (downloadStatus) {
                        case ShowRelease.STATUS_NOT_SAVED:
                            upDownTitle = v.getResources()
                                    .getString(R.string.action_download_title);
                            break;
                        case ShowRelease.STATUS_SAVED:
                            upDownTitle = v.getResources()
                                    .getString(R.string.action_delete_title);
                            break;
                        case ShowRelease.STATUS_DOWNLOADING:
                            upDownTitle = v.getResources()
                                    .getString(R.string.action_cancel_loading_title);
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    CharSequence[] items = {markTitle, upDownTitle};
                    AlertDialog dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Marking a show as unlistened resets its stored listening time to
                                // 0 and sets progress to 0; marking it as listened sets progress
                                // to 1.
                                case 0:
                                    if(showRelease.isListened()) {
                                        ShowReleaseUtils.setListeningTime(showRelease, 0);
                                    }
                                    ShowReleaseUtils.setListeningProgress(showRelease,
                                            showRelease.isListened() ? 0 : 1,
                                            v.getContext());
                                    break;
                                case 1:
                                    // Uses the status captured at bind, so the action matches the
                                    // label that was shown.
                                    switch (downloadStatus) {
                                        case ShowRelease.STATUS_NOT_SAVED:
                                            ShowReleaseUtils.downloadShowOnDisk(showRelease,
                                                    mActivityRef.get());
                                            break;
                                        case ShowRelease.STATUS_SAVED:
                                            ShowReleaseUtils.showRemoveDialog(showRelease,
                                                    v.getContext());
                                            break;
                                        case ShowRelease.STATUS_DOWNLOADING:
                                            ShowReleaseUtils.cancelLoadingDialog(showRelease,
                                                    v.getContext());
                                            break;
                                        default:
                                            throw new IllegalArgumentException();
                                    }
                                    break;
                            }

                        }
                    }).setPositiveButton(R.string.common_cancel, null).create();

                    dialog.show();
                    // Returning true consumes the long press, so the row's normal click does not
                    // also fire.
                    return true;
                }
            });
        }
    }

    /**
     * Holder for the footer row; the inflated progress layout needs no binding.
     */
    private static class ProgressFooterViewHolder extends RecyclerView.ViewHolder {

        public ProgressFooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class LabelViewHolder extends RecyclerView.ViewHolder {

        /**
         * Loaded from the assets on first use and then shared by every label holder.
         */
        private static Typeface sRobotoMedium;

        public LabelViewHolder(TextView v) {
            super(v);

            if(sRobotoMedium == null) {
                sRobotoMedium = Typeface.createFromAsset(v.getContext().getAssets(),
                        "Roboto-Medium.ttf");
            }

            v.setTypeface(sRobotoMedium);
        }
    }
}
