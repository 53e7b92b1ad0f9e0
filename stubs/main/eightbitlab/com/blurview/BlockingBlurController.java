// Stand-in for BlockingBlurController of BlurView (com.eightbitlab:blurview), which no registry here serves:
// draws the root view into a downscaled bitmap the size of the blur view, blurs it and draws it behind the view.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class BlockingBlurController implements BlurController {

    private static final float SCALE_FACTOR = 8f;

    private final View blurView;
    private final ViewGroup rootView;
    private final int overlayColor;
    private final int[] blurViewLocation = new int[2];
    private final int[] rootViewLocation = new int[2];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private BlurAlgorithm blurAlgorithm;
    private float blurRadius = 16f;
    private Drawable frameClearDrawable;
    private boolean hasFixedTransformationMatrix;
    private boolean locationsKnown;
    private Bitmap internalBitmap;
    private Canvas internalCanvas;
    private boolean isDrawingRoot;

    public BlockingBlurController(View blurView, ViewGroup rootView, int overlayColor) {
        this.blurView = blurView;
        this.rootView = rootView;
        this.overlayColor = overlayColor;
    }

    @Override
    public boolean draw(Canvas canvas) {
        // Called again from inside rootView.draw() when the blur view is part of the root
        if (isDrawingRoot || canvas == null) {
            return false;
        }
        if (internalBitmap == null) {
            return true;
        }
        if (!hasFixedTransformationMatrix || !locationsKnown) {
            blurView.getLocationInWindow(blurViewLocation);
            rootView.getLocationInWindow(rootViewLocation);
            locationsKnown = true;
        }
        float scaleX = blurView.getMeasuredWidth() / (float) internalBitmap.getWidth();
        float scaleY = blurView.getMeasuredHeight() / (float) internalBitmap.getHeight();

        // This stub redraws and blurs the root inside every draw call, unlike BlurView, which does
        // that from a pre-draw listener on the root and only paints the last blurred bitmap in
        // draw.
        internalBitmap.eraseColor(Color.TRANSPARENT);
        internalCanvas.save();
        internalCanvas.scale(1f / scaleX, 1f / scaleY);
        // Window coordinates relative to the blur view
        internalCanvas.translate(-blurViewLocation[0], -blurViewLocation[1]);
        if (frameClearDrawable != null) {
            frameClearDrawable.draw(internalCanvas);
        }
        internalCanvas.translate(rootViewLocation[0], rootViewLocation[1]);
        isDrawingRoot = true;
        try {
            rootView.draw(internalCanvas);
        } finally {
            isDrawingRoot = false;
            internalCanvas.restore();
        }

        Bitmap blurred = blurAlgorithm != null ? blurAlgorithm.blur(internalBitmap, blurRadius) : internalBitmap;
        canvas.save();
        canvas.scale(blurView.getMeasuredWidth() / (float) blurred.getWidth(),
                blurView.getMeasuredHeight() / (float) blurred.getHeight());
        canvas.drawBitmap(blurred, 0, 0, paint);
        canvas.restore();
        if (overlayColor != 0) {
            canvas.drawColor(overlayColor);
        }
        return true;
    }

    @Override
    public void updateBlurViewSize() {
        int width = blurView.getMeasuredWidth();
        int height = blurView.getMeasuredHeight();
        locationsKnown = false;
        if (width <= 0 || height <= 0) {
            internalBitmap = null;
            internalCanvas = null;
            return;
        }
        Bitmap.Config config = blurAlgorithm != null ? blurAlgorithm.getSupportedBitmapConfig() : null;
        internalBitmap = Bitmap.createBitmap(
                (int) Math.ceil(width / SCALE_FACTOR),
                (int) Math.ceil(height / SCALE_FACTOR),
                config != null ? config : Bitmap.Config.ARGB_8888);
        internalCanvas = new Canvas(internalBitmap);
    }

    @Override
    public void setFrameClearDrawable(Drawable frameClearDrawable) {
        this.frameClearDrawable = frameClearDrawable;
    }

    @Override
    public void setBlurAlgorithm(BlurAlgorithm algorithm) {
        this.blurAlgorithm = algorithm;
    }

    @Override
    public void setBlurRadius(float radius) {
        this.blurRadius = radius;
    }

    @Override
    public void setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        this.hasFixedTransformationMatrix = hasFixedTransformationMatrix;
    }

    @Override
    public void destroy() {
        if (blurAlgorithm != null) {
            blurAlgorithm.destroy();
        }
    }
}
