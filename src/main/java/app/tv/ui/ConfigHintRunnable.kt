/*
 * Acts on a mode code: mode 0 shows a status saying there is no configuration, and any other mode
 * asks focusTarget for focus, ignoring any throwable this raises.
 */
package app.tv.ui

import com.zalrotec.freeze.tv.TvMainActivity

/** Сообщение об отсутствии конфигурации (режим 0) или возврат фокуса. */
class ConfigHintRunnable(
    val activity: TvMainActivity,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                activity.showStatus("Нет конфигурации — подключите ТВ через приложение/сайт")
            }

            else -> {
                try {
                    activity.focusTarget?.requestFocus()
                } catch (_: Throwable) {
                }
            }
        }
    }
}
