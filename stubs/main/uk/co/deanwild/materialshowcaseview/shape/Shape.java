// Stand-in for Shape of MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which no registry here serves:
// the hole cut out of the showcase mask around the target.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Shape {

    /** Draws the shape centred on x, y. */
    void draw(Canvas canvas, Paint paint, int x, int y);

    int getWidth();

    int getHeight();
}
