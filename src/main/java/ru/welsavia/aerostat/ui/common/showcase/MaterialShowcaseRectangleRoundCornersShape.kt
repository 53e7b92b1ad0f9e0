/*
 * Draws the showcase highlight as a rounded rectangle centred on the given point, grown on each
 * side by its own padding.
 */
package ru.welsavia.aerostat.ui.common.showcase

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

class MaterialShowcaseRectangleRoundCornersShape(
    bounds: Rect,
    private val paddingLeft: Int = 0,
    private val paddingTop: Int = 0,
    private val paddingRight: Int = 0,
    private val paddingBottom: Int = 0,
    private val cornerRadius: Float = 0f
) : RectangleShape(bounds) {

    override fun draw(canvas: Canvas, paint: Paint, x: Int, y: Int) {
        // Half the size is taken in integer math before conversion, so width 101 at x 300 with
        // left padding 8 gives 300 - 50 - 8 = 242.
        val left = (-getWidth() / 2 + x).toFloat() - paddingLeft
        val top = (-getHeight() / 2 + y).toFloat() - paddingTop
        val right = (getWidth() / 2 + x).toFloat() + paddingRight
        val bottom = (getHeight() / 2 + y).toFloat() + paddingBottom

        canvas.drawRoundRect(
            left,
            top,
            right,
            bottom,
            cornerRadius,
            cornerRadius,
            paint
        )
    }
}
