/*
 * Animates a focused view up to the given scale and raises it; on focus loss it returns the view
 * to scale 1 and elevation 0.
 */
package app.tv.ui

import android.view.View
import android.view.animation.DecelerateInterpolator
import com.zalrotec.freeze.tv.TvMainActivity

// Анимация фокуса: при получении фокуса — подъём (elevation dpToPx(10)) и увеличение,
// при потере — возврат.
class FocusScaleListener(
    private val scale: Float,
    private val activity: TvMainActivity,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, z: Boolean) {
        val f = if (z) this.scale else 1f
        val f2 = if (z) activity.dpToPx(10).toFloat() else 0f
        // Cancelling first stops a running animation, so quick focus moves start from the current
        // values.
        view.animate().cancel()
        view.animate().scaleX(f).scaleY(f).z(f2).setDuration(if (z) 140L else 110L)
            .setInterpolator(DecelerateInterpolator()).start()
    }
}
