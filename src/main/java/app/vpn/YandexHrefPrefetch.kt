package app.vpn

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference

/** Resolves the reserve (Yandex Disk) download link ahead of time into [href], within 7 s and [deadline]. */
class YandexHrefPrefetch(private val deadline: Long, private val href: AtomicReference<String?>) : Runnable {
    override fun run() {
        try {
            href.set(UpdateChecker.resolveYandexHref(minOf(deadline, SystemClock.elapsedRealtime() + 7000L), false, {}, 0))
            UpdateChecker.logUpdate("prefetch Я.Диск href готов")
        } catch (e: Exception) {
            UpdateChecker.logUpdate("prefetch Я.Диск: " + e.javaClass.simpleName)
        }
    }
}
