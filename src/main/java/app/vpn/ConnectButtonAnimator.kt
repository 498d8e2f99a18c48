/*
 * Pushes each animated value into one ConnectButton property picked by mode, then redraws the
 * button or refreshes its glow.
 */
package app.vpn

import android.animation.ValueAnimator
import com.zalrotec.freeze.remote.ConnectButton

class ConnectButtonAnimator(private val button: ConnectButton, private val mode: Int) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // The value is cast per mode, so the animator must yield an Int colour for mode 1 and a
        // Float for every other mode; a mismatch throws ClassCastException.
        val v = animator.animatedValue
        when (mode) {
            0 -> {
                button.pressScale = v as Float
                button.invalidate()
            }

            1 -> {
                button.currentColor = v as Int
                // Gradients depend on the colour and the view size, so they are rebuilt only after
                // layout has given a non-zero width and height.
                if (button.width > 0 && button.height > 0) button.buildGradients(
                    button.width, button.height
                )
                button.invalidate()
            }

            2 -> {
                button.connectProgress = v as Float; button.invalidate()
            }

            3 -> {
                button.glowLevel = v as Float; button.updateGlowAlpha()
            }

            4 -> {
                button.glowLevel = v as Float; button.updateGlowAlpha()
            }

            else -> {
                button.rippleProgress = v as Float; button.invalidate()
            }
        }
    }
}
