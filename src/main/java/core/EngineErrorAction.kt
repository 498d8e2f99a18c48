package core

import app.tv.ui.TvUiActions
import com.zalrotec.freeze.tv.TvMainActivity

/** The core failed to load (9: the native library) or to start its runtime (10): the "Ядро не запускается" dialog. */
class EngineErrorAction(
    private val activity: TvMainActivity,
    private val error: Any?,
    private val diagnostics: String,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val text = if (error is Throwable) "${error.javaClass.simpleName}: ${error.message}" else error?.toString() ?: "?"
        TvUiActions(activity, (if (kind == 9) "" else "Go: ") + text + "\n" + diagnostics, 0)()
    }
}
