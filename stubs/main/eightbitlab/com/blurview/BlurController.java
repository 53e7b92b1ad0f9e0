// Stand-in for BlurController of BlurView (com.eightbitlab:blurview), which no registry here serves:
// the calls AppShowcaseView makes through PublicBlurController's delegation.
package eightbitlab.com.blurview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public interface BlurController {

    /**
     * Draws the blurred background of the blur view on the canvas.
     * Returns whether the blur view should draw itself on top.
     */
    boolean draw(Canvas canvas);

    void updateBlurViewSize();

    void setFrameClearDrawable(Drawable frameClearDrawable);

    void setBlurAlgorithm(BlurAlgorithm algorithm);

    void setBlurRadius(float radius);

    void setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix);

    /** Releases the blur algorithm once the blur view is gone. */
    void destroy();
}
