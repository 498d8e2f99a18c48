/*
 * Runs up to three route fetches on a pool shared by all sessions, under one deadline and one
 * cancel flag. startRoute registers each job in routes and in its api, ru or foreign slot before
 * submitting it. awaitRoute polls its future in short slices, and ensureActive turns cancellation,
 * lost connectivity or an expired deadline into a ProbeException. cancelAll may run on any thread,
 * and finish reads the slots afterwards to choose the outcomes and a final status.
 */
package app.vpn

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/** Общий дедлайн и отмена для до трёх измерений маршрутов, выполняемых параллельно. */
internal class ProbeSession(
    val apiUrl: String,
    val routeA: Int,
    timeoutMs: Long,
    val connectivityCheck: NetworkStateCheck,
    val observer: (String) -> Any?,
) {
    /**
     * A timeoutMs of zero or less is raised to 1 ms, so such a session expires at the first check
     * after a millisecond.
     */
    val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.coerceAtLeast(1))
    val cancelled = AtomicBoolean(false)
    /** Timeout of one route in ms. */
    val attempts: Long get() = routeA.toLong()
    val routes = CopyOnWriteArrayList<UrlFetchJob>()

    @Volatile var apiRoute: UrlFetchJob? = null

    @Volatile var ruRoute: UrlFetchJob? = null

    @Volatile var foreignRoute: UrlFetchJob? = null

    fun startRoute(name: String, key: String): UrlFetchJob {
        ensureActive()
        val route = UrlFetchJob(this, key)
        // The job is registered before the second check and before submission, so a concurrent
        // cancelAll still reaches it; if that check throws, the job stays registered but never
        // runs.
        routes.add(route)
        when (name) {
            "api" -> apiRoute = route
            "ru" -> ruRoute = route
            else -> foreignRoute = route
        }
        ensureActive()
        // With both pool threads busy and both queue slots full, AbortPolicy makes this throw
        // RejectedExecutionException.
        sharedExecutor.execute(route.future)
        return route
    }

    fun awaitRoute(route: UrlFetchJob, cancelCheck: () -> Unit): FetchOutcome {
        // Ждёт короткими интервалами, чтобы между ними проверять отмену и дедлайн.
        while (true) {
            ensureActive()
            try {
                // Waits the smaller of the remaining time and 100 ms, at least 1 ms: with 350 ms
                // left it waits 100, with 40 left it waits 40. A result that arrives after
                // cancellation or expiry is discarded by the check that follows.
                return route.future.get(minOf(remainingMs(), 100L).coerceAtLeast(1L), TimeUnit.MILLISECONDS).also {
                    ensureActive()
                }!!
            } catch (e: TimeoutException) {
                ensureActive()
                cancelCheck.invoke()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw ProbeException(TaskOutcome.CANCELLED)
            } catch (e: CancellationException) {
                // Checked first so that a job cancelled after the session went stale or expired
                // reports STALE or DEADLINE instead of CANCELLED.
                ensureActive()
                throw ProbeException(TaskOutcome.CANCELLED)
            } catch (error: ExecutionException) {
                val cause = error.cause
                // A ProbeException thrown inside the job keeps its outcome; any other failure
                // becomes BUSY.
                if (cause is ProbeException) throw cause
                throw ProbeException(TaskOutcome.BUSY)
            }
        }
    }

    fun cancelAll() {
        cancelled.set(true)
        routes.forEach { route ->
            route.future.cancel(true)
            // getAndSet(null) gives each result to one caller, so a repeated cancelAll cannot
            // disconnect it twice; errors are ignored so later jobs are still cancelled.
            try { route.resultRef.getAndSet(null)?.disconnect() } catch (e: Exception) {}
        }
        // Убирает отменённые задачи из очереди пула.
        sharedExecutor.purge()
    }

    fun ensureActive() {
        // Order matters: cancellation outranks staleness, which outranks the deadline.
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw ProbeException(TaskOutcome.CANCELLED)
        if (!isStillValid()) throw ProbeException(TaskOutcome.STALE)
        if (remainingMs() <= 0) throw ProbeException(TaskOutcome.DEADLINE)
    }

    fun isStillValid(): Boolean =
        try {
            connectivityCheck()
        } catch (e: Exception) {
            false
        }

    /**
     * Rounds up to whole milliseconds, so only a reached deadline gives 0: 1 ns left gives 1, and
     * 1,500,000 ns gives 2.
     */
    fun remainingMs(): Long =
        ((deadlineNanos - System.nanoTime()).coerceAtLeast(0L) + 999_999L) / 1_000_000L

    fun finish(status: TaskOutcome): ProbeResult4 {
        // This local shadows the routeA property. A valid api outcome settles the report alone,
        // turning a DEADLINE or BUSY stop into COMPLETE and passing other statuses through.
        val routeA = apiRoute?.outcome
        if (routeA?.isValidCode() == true) {
            return buildReport(
                routeA = routeA,
                routeB = null,
                routeC = null,
                status = if (status == TaskOutcome.DEADLINE || status == TaskOutcome.BUSY) {
                    TaskOutcome.COMPLETE
                } else {
                    status
                },
            )
        }
        val routeB = ruRoute?.outcome
        // Иностранный результат учитывается только при успешном втором маршруте.
        val routeC = if (routeA != null && routeB?.isValidCode() == true) foreignRoute?.outcome else null
        // DEADLINE or BUSY also becomes COMPLETE when api and ru outcomes exist and ru either
        // failed or was followed by a counted foreign outcome; with ru valid and no foreign
        // outcome yet, DEADLINE stays.
        val actual =
            if (
                routeA != null &&
                routeB != null &&
                (!routeB.isValidCode() || routeC != null) &&
                (status == TaskOutcome.DEADLINE || status == TaskOutcome.BUSY)
            ) {
                TaskOutcome.COMPLETE
            } else {
                status
            }
        return buildReport(routeA, routeB, routeC, actual)
    }

    private fun buildReport(
        routeA: FetchOutcome?,
        routeB: FetchOutcome?,
        routeC: FetchOutcome?,
        status: TaskOutcome,
    ): ProbeResult4 {
        val foreign = foreignRoute
        val snapshot = foreign?.resultRef?.get() as? PhysicalTraceConnection
        val foreignState = snapshot?.stage ?: foreign?.state ?: "not-started"
        val timed = foreignRoute
        // Computed in nanoseconds as totalBytes, or the current System.nanoTime() when totalBytes
        // is not positive, minus bytesDone; a bytesDone of 0 yields 0. Example: bytesDone taken
        // 250 ms ago and totalBytes 0 gives 250.
        val foreignElapsed =
            if (timed == null || timed.bytesDone == 0L) {
                0L
            } else {
                TimeUnit.NANOSECONDS.toMillis((timed.totalBytes.takeIf { it > 0 } ?: System.nanoTime()) - timed.bytesDone)
            }
        return ProbeResult4(routeA, routeB, routeC, status, foreignState, foreignElapsed)
    }

    /**
     * Shared by every session, so concurrent sessions compete for the same two threads and two
     * queue slots.
     */
    companion object {
        // Два потока и очередь на две задачи; простаивающие потоки завершаются.
        val sharedExecutor =
            ThreadPoolExecutor(
                2,
                2,
                15L,
                TimeUnit.SECONDS,
                ArrayBlockingQueue(2),
                NamedThreadFactory(7),
                ThreadPoolExecutor.AbortPolicy(),
            ).apply { allowCoreThreadTimeOut(true) }
    }
}
