/*
 * Extends RecyclerView's fast scroller with a minimum height for the vertical thumb. It sits in
 * the androidx.recyclerview.widget package, which gives it access to the package-private
 * updateScrollPosition and mVerticalThumbHeight of the base class. attach builds an instance from
 * the app's thumb and track drawables and the library's size dimensions. After the base class
 * recomputes the scroll position, the thumb height is raised to the minimum if it came out
 * shorter.
 */
package androidx.recyclerview.widget;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.R;

public class AppFastScroller extends FastScroller{

    /**
     * Lower bound in pixels for mVerticalThumbHeight, applied after each base-class scroll update.
     */
    private final int mMinVerticalThumbHeight;

    public AppFastScroller(RecyclerView rv,
                           StateListDrawable vertThumbDrawable,
                           Drawable vertTrackDrawable,
                           StateListDrawable horizThumbDrawable,
                           Drawable horizTrackDrawable, int defaultWidth, int scrollbarMinimumRange,
                           int margin, int minVerticalThumbHeight) {
        super(rv, vertThumbDrawable, vertTrackDrawable, horizThumbDrawable, horizTrackDrawable, defaultWidth, scrollbarMinimumRange, margin);
        mMinVerticalThumbHeight = minVerticalThumbHeight;
    }

    /**
     * Gives the list a fast scroller whose thumb never gets shorter than the app's minimum.
     */
    public static AppFastScroller attach(RecyclerView rv) {
        Resources res = rv.getResources();
        // The cast throws ClassCastException unless the thumb resource inflates to a
        // StateListDrawable.
        StateListDrawable thumb = (StateListDrawable) ResourcesCompat.getDrawable(res,
                ru.welsavia.aerostat.R.drawable.fastscroll_thumb, null);
        Drawable track = ResourcesCompat.getDrawable(res, ru.welsavia.aerostat.R.drawable.fastscroll_track, null);
        // The same thumb and track drawables serve both the vertical and horizontal bars.
        // getDimensionPixelSize rounds to a whole pixel, while the margin uses
        // getDimensionPixelOffset, which truncates.
        return new AppFastScroller(rv, thumb, track, thumb, track,
                res.getDimensionPixelSize(R.dimen.fastscroll_default_thickness),
                res.getDimensionPixelSize(R.dimen.fastscroll_minimum_range),
                res.getDimensionPixelOffset(R.dimen.fastscroll_margin),
                res.getDimensionPixelSize(ru.welsavia.aerostat.R.dimen.fastscroll_minimum_thumb_height));
    }

    @Override
    void updateScrollPosition(int offsetX, int offsetY) {
        super.updateScrollPosition(offsetX, offsetY);
        // This only ever raises the height. For example, a computed height of 12 px with a minimum
        // of 48 px becomes 48 px, while 60 px is left as it is.
        if (mVerticalThumbHeight<mMinVerticalThumbHeight)
            mVerticalThumbHeight = mMinVerticalThumbHeight;
    }
}
