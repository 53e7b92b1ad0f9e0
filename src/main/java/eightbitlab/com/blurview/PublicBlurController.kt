/*
 * Exposes BlockingBlurController under its own public type: every BlurController member is
 * delegated to one instance built from the same three constructor arguments.
 */
package eightbitlab.com.blurview

import android.view.View
import android.view.ViewGroup

class PublicBlurController(
    blurView: View,
    rootView: ViewGroup,
    overlayColor: Int
) :
    BlurController by BlockingBlurController(blurView, rootView, overlayColor)
