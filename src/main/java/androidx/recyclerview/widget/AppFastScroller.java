package androidx.recyclerview.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class AppFastScroller extends FastScroller{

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

    @Override
    void updateScrollPosition(int offsetX, int offsetY) {
        super.updateScrollPosition(offsetX, offsetY);
        if (mVerticalThumbHeight<mMinVerticalThumbHeight)
            mVerticalThumbHeight = mMinVerticalThumbHeight;
    }
}
