// Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which no registry here serves:
// an overlay over the activity's window that masks everything but a shape around the target view and shows
// a title, a content text and a dismiss button. The app's AppShowcaseView reads and writes the private fields
// mShape, mXPosition, mYPosition, mContentTextView and mContentBottomMargin by name.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;
import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private Shape mShape;
    private int mXPosition;
    private int mYPosition;
    private TextView mContentTextView;
    private int mContentBottomMargin;

    private final TextView mTitleTextView;
    private final TextView mDismissButton;
    private final LinearLayout mContentBox;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IShowcaseListener> mListeners = new ArrayList<>();
    private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShowcaseConfig mConfig = new ShowcaseConfig();
    private ViewTarget mTarget;
    private int mShapePadding;
    private boolean mDefaultShape;
    private int mGravity;
    private int mDelay;
    private String mSingleUseId;
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;

    public MaterialShowcaseView(Context context) {
        super(context);
        // Only flags and children here: subclasses draw with state set up after this constructor
        setWillNotDraw(false);
        setClickable(true);
        mEraser.setColor(Color.WHITE);
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        mContentBox = new LinearLayout(context);
        mContentBox.setOrientation(LinearLayout.VERTICAL);
        mContentBox.setPadding(padding, padding, padding, padding);
        mTitleTextView = createTextView(context, 20f);
        mContentTextView = createTextView(context, 16f);
        mDismissButton = createTextView(context, 16f);
        mDismissButton.setPadding(0, padding / 2, 0, 0);
        mDismissButton.setOnClickListener(v -> dismiss());
        mContentBox.addView(mTitleTextView);
        mContentBox.addView(mContentTextView);
        LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dismissParams.gravity = Gravity.END;
        mContentBox.addView(mDismissButton, dismissParams);
        addView(mContentBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView createTextView(Context context, float textSize) {
        TextView textView = new TextView(context);
        // Title, content and dismiss text stay white in this stub whatever the ShowcaseConfig
        // holds, unlike the library, which takes those text colours from the config.
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(textSize);
        return textView;
    }

    public void addShowcaseListener(IShowcaseListener listener) {
        mListeners.add(listener);
    }

    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    /** Where the content box goes: Gravity.TOP, Gravity.BOTTOM (mContentBottomMargin above the bottom) or Gravity.CENTER. */
    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /**
     * Shows the showcase over the activity after the delay, unless its single use id was shown already.
     * Returns whether it is going to be shown.
     */
    public boolean show(final Activity activity) {
        if (mSingleUseId != null && prefs(activity).getBoolean(mSingleUseId, false)) {
            return false;
        }
        mHandler.postDelayed(() -> display(activity), mDelay);
        return true;
    }

    private void display(Activity activity) {
        if (activity.isFinishing() || getParent() != null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (mTarget != null) {
            Point point = mTarget.getPoint();
            mXPosition = point.x;
            mYPosition = point.y;
        }
        if (mDefaultShape) {
            mShape = createDefaultShape();
        }

        int gravity = mGravity != 0 ? mGravity
                : (mYPosition < decorView.getHeight() / 2 ? Gravity.BOTTOM : Gravity.TOP);
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) mContentBox.getLayoutParams();
        contentParams.gravity = gravity;
        contentParams.bottomMargin =
                (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? mContentBottomMargin : 0;
        mContentBox.setLayoutParams(contentParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!mConfig.getRenderOverNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                params.bottomMargin = insets.getSystemWindowInsetBottom();
            }
        }
        // In this stub the overlay appears at once, unlike the library, which fades it in by
        // default.
        decorView.addView(this, params);

        if (mSingleUseId != null) {
            prefs(activity).edit().putBoolean(mSingleUseId, true).apply();
        }
        for (IShowcaseListener listener : new ArrayList<>(mListeners)) {
            listener.onShowcaseDisplayed(this);
        }
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        // In this stub the overlay is removed at once, unlike the library, which fades it out by
        // default before removing it.
        parent.removeView(this);
        mBitmap = null;
        mBitmapCanvas = null;
        for (IShowcaseListener listener : new ArrayList<>(mListeners)) {
            listener.onShowcaseDismissed(this);
        }
    }

    private Shape createDefaultShape() {
        Rect bounds = mTarget != null ? mTarget.getBounds() : new Rect();
        bounds.inset(-mShapePadding, -mShapePadding);
        // With no shape set, this stub uses a rectangle around the target's bounds, unlike the
        // library, which defaults to a circle.
        return new RectangleShape(bounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);
        }
        mBitmap.eraseColor(mConfig.getMaskColor());
        if (mShape != null) {
            mShape.draw(mBitmapCanvas, mEraser, mXPosition, mYPosition);
        }
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Forgets every single use id shown so far. */
    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static class Builder {

        // The app's AppShowcaseView.Builder replaces this by name right after construction
        private MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder singleUse(String showcaseID) {
            showcaseView.mSingleUseId = showcaseID;
            return this;
        }

        public Builder setDelay(int delayInMillis) {
            showcaseView.mDelay = delayInMillis;
            return this;
        }

        public Builder setTarget(View target) {
            showcaseView.mTarget = new ViewTarget(target);
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            showcaseView.mTitleTextView.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.mContentTextView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            showcaseView.mDismissButton.setText(dismissText);
            return this;
        }

        public Builder setShapePadding(int padding) {
            showcaseView.mShapePadding = padding;
            return this;
        }

        public Builder setShape(Shape shape) {
            showcaseView.mShape = shape;
            return this;
        }

        public MaterialShowcaseView build() {
            if (showcaseView.mShape == null) {
                showcaseView.mDefaultShape = true;
                showcaseView.mShape = showcaseView.createDefaultShape();
            }
            return showcaseView;
        }
    }
}
