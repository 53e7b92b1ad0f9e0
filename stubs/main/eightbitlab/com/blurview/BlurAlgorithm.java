// Stand-in for BlurAlgorithm of BlurView (com.eightbitlab:blurview), which no registry here serves:
// the blur step AppShowcaseView implements and BlockingBlurController calls.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {

    /** Blurs the bitmap with the radius, returning the blurred bitmap (the same one if it may be modified). */
    Bitmap blur(Bitmap bitmap, float blurRadius);

    void destroy();

    boolean canModifyBitmap();

    Bitmap.Config getSupportedBitmapConfig();
}
