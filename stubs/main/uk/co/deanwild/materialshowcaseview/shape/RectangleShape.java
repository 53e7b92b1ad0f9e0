// Stand-in for RectangleShape of MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which no registry
// here serves: a rectangle the size of the given bounds, which the app subclasses.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class RectangleShape implements Shape {

    private final int width;
    private final int height;

    public RectangleShape(Rect bounds) {
        width = bounds.width();
        height = bounds.height();
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        canvas.drawRect(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f, paint);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
