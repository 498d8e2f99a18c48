package app.tv.ui

import com.zalrotec.freeze.tv.TvMainActivity

/** Scrolls the screen to its focus target once the pairing QR for [h] is shown (was androidx.activity.q_2 case 15). */
class ScrollToFocusRunnable(private val g: TvMainActivity, private val h: String) : Runnable {
    override fun run() {
        val activity = g
        val screenId = h
        // A stale scroll request is dropped when scrollToken no longer matches screenId or
        // the activity is closing.
        if (activity.scrollToken != screenId || activity.isClosing()) return

        val scrollView = activity.scrollView ?: return
        scrollView.scrollTo(0, 0)

        val target = activity.focusTarget ?: return
        // Jumps to the top first, then scrolls so the target sits 4 dp below the top edge,
        // clamped at 0. For example, target.top of 10 px with dp(4) of 12 gives 0.
        scrollView.smoothScrollTo(
            0, Math.max(0, target.top - activity.dp(4))
        )
    }
}
