/*
 * Shows a tutorial overlay whose background is a blurred copy of the activity's content, with the
 * highlighted shape left clear. The view serves as its own blur algorithm. The blur controller
 * passes each captured frame to blur(), which runs the wrapped algorithm and then erases the
 * shape, and draw() paints the overlay only when the controller reports success. Private
 * base-class state, such as the shape, position, content view and margin, is reached through field
 * delegates bound by name.
 */
package ru.welsavia.aerostat.ui.common.showcase

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur

import eightbitlab.com.blurview.BlurAlgorithm
import eightbitlab.com.blurview.PublicBlurController

import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.shape.Shape

@SuppressLint("ViewConstructor")
class AppShowcaseView(
    context: Context,
    private val blurAlgorithmImpl: BlurAlgorithm = SupportRenderScriptBlur(context)
) : MaterialShowcaseView(context), BlurAlgorithm {

    /**
     * Read again on every blur() call, so the cutout follows the base view's current shape and
     * position.
     */
    private val shape by ShapeFieldDelegate("mShape")

    private val xPosition by XPositionFieldDelegate("mXPosition")
    private val yPosition by YPositionFieldDelegate("mYPosition")

    private val contentTextView: View by ContentTextViewFieldDelegate("mContentTextView")

    private var contentBottomMargin: Int by ContentBottomMarginFieldDelegate("mContentBottomMargin")

    /**
     * Captures the activity's content root and uses this view as the blur algorithm, so every
     * frame the controller blurs passes through blur() below. The cast requires the context to be
     * an Activity.
     */
    private val blurController =
        PublicBlurController(
            this,
            ((context as Activity).window.decorView.findViewById(android.R.id.content) as ViewGroup),
            0
        ).also {
            it.setFrameClearDrawable(context.window.decorView.background)
            it.setBlurAlgorithm(this)
            it.setBlurRadius(7f)
            it.setHasFixedTransformationMatrix(true)
        }

    /**
     * The listener, config and optional overrides are all set before show(). A null callback is
     * never invoked, and a null config field leaves the base view's value unchanged.
     */
    fun showWithConfig(
        config: AppShowcaseConfig,
        onDisplay: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        addShowcaseListener(
            object : IShowcaseListener {
                override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView?) {
                    onDisplay?.invoke()
                }

                override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView?) {
                    onDismiss?.invoke()
                }
            }
        )
        setConfig(config)

        config.gravity?.let { setGravity(it) }
        config.contentBottomMargin?.let { contentBottomMargin = it }
        config.contentTextAlpha?.let { contentTextView.alpha = it }

        show(context as Activity)
    }

    /**
     * Releases only the wrapped algorithm; the blur controller is released separately in
     * onDetachedFromWindow.
     */
    override fun destroy() = blurAlgorithmImpl.destroy()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        blurController.destroy()
    }

    // Blurs the background and cuts the showcase shape out of the blurred image
    override fun blur(bitmap: Bitmap, blurRadius: Float): Bitmap =
        if (measuredWidth > 0 && measuredHeight > 0) {
            // The blurred frame is stretched to the view's measured size so the shape can be drawn
            // in view coordinates. For example, a 270x480 frame becomes 1080x1920 for a 1080x1920
            // view.
            val blurScaledBitmap = Bitmap.createScaledBitmap(
                blurAlgorithmImpl.blur(bitmap, blurRadius),
                measuredWidth,
                measuredHeight,
                false
            )
            Canvas(blurScaledBitmap).apply {
                Paint().apply {
                    color = Color.WHITE
                    // CLEAR mode makes the pixels under the shape transparent, so the unblurred
                    // screen shows through the highlighted area.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    flags = Paint.ANTI_ALIAS_FLAG
                }.let {
                    shape.draw(this, it, xPosition, yPosition)
                }
            }
            // Scaled back to the input bitmap's dimensions, so the caller receives a frame of the
            // size it passed in, now with the hole cut out.
            Bitmap.createScaledBitmap(blurScaledBitmap, bitmap.width, bitmap.height, false)
        } else {
            // Before the first measure, a 0x0 target would make createScaledBitmap throw, so the
            // frame is returned unblurred.
            bitmap
        }

    override fun draw(canvas: Canvas?) {
        // The overlay itself is drawn only when the controller's draw returns true.
        if (blurController.draw(canvas)) {
            super.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Informs the controller after each size change so its blur area follows the view's new
        // bounds.
        blurController.updateBlurViewSize()
    }

    /**
     * Both capability queries are answered by the wrapped algorithm, since this view adds only the
     * shape cutout on top of it.
     */
    override fun getSupportedBitmapConfig(): Bitmap.Config? =
        blurAlgorithmImpl.supportedBitmapConfig

    override fun canModifyBitmap(): Boolean = blurAlgorithmImpl.canModifyBitmap()

    class Builder(activity: Activity) : MaterialShowcaseView.Builder(activity) {
        private var shadowShowcaseView: AppShowcaseView by ShadowShowcaseViewFieldDelegate("showcaseView")

        init {
            // Replaces the showcase view the base builder configures, so the inherited setters act
            // on an AppShowcaseView.
            shadowShowcaseView = AppShowcaseView(activity)
        }

        // These overrides only narrow the return type, so chained calls keep returning this
        // Builder.
        override fun singleUse(showcaseID: String?): Builder =
            super.singleUse(showcaseID) as Builder

        override fun setDelay(delayInMillis: Int): Builder =
            super.setDelay(delayInMillis) as Builder

        override fun setTarget(target: View?): Builder =
            super.setTarget(target) as Builder

        override fun setTitleText(text: CharSequence?): Builder =
            super.setTitleText(text) as Builder

        override fun setContentText(text: CharSequence?): Builder =
            super.setContentText(text) as Builder

        override fun setDismissText(dismissText: CharSequence?): Builder =
            super.setDismissText(dismissText) as Builder

        override fun setShapePadding(padding: Int): Builder =
            super.setShapePadding(padding) as Builder

        override fun setShape(shape: Shape?): Builder =
            super.setShape(shape) as Builder

        // The cast succeeds only if the base build() returns the instance assigned in init.
        override fun build(): AppShowcaseView = super.build() as AppShowcaseView
    }
}
