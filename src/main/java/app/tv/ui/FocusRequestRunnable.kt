package app.tv.ui

import android.widget.Button
import com.zalrotec.freeze.tv.TvMainActivity

// post(){requestFocus()} для фокуса на кнопку после показа. Mode 0 оборачивает requestFocus()
// в try (ошибки игнорируются), mode 1 — без обёртки.
class FocusRequestRunnable : Runnable {
    private val mode: Int
    private val button: Button

    /**
     * Mode 1: an exception from requestFocus is not caught here.
     */
    constructor(button: Button) {
        this.mode = 1
        this.button = button
    }

    // Mode 0: вкладывается TvMainActivity.
    constructor(activity: TvMainActivity, button: Button) {
        this.mode = 0
        this.button = button
    }

    override fun run() {
        when (mode) {
            0 -> {
                // Mode 0: any Throwable from the focus request is dropped silently.
                try {
                    button.requestFocus()
                } catch (e: Throwable) {
                }
            }
            else -> button.requestFocus()
        }
    }
}
