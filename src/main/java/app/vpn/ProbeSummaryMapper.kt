/*
 * Turns a ProbeResult4 into a PhysicalProof verdict with a diagnostic reason string. A cancelled
 * or stale result yields a failed proof at once. Otherwise AntiblockPolicy grades the api, ru and
 * foreign outcomes, a timeout can be re-graded as RU-only, and the reason lists every measured
 * route.
 */
package app.vpn

import android.content.Context

/** Сводит результат физической проверки маршрутов в [PhysicalProof]. */
internal class ProbeSummaryMapper(
    private val session: ProbeSession,
    private val retryOnTimeout: Boolean,
    private val context: Context,
    private val elapsedMs: Int,
) : (Any) -> Any {
    override fun invoke(input: Any): Any {
        // Any other input type throws ClassCastException.
        val result = input as ProbeResult4
        val ru = result.ru
        val api = result.api
        val foreign = result.foreign
        val status = result.status
        // The session is checked again here, so connectivity lost after the probe finished also
        // yields this failed proof.
        if (!session.isStillValid() || status == TaskOutcome.CANCELLED || status == TaskOutcome.STALE) {
            return PhysicalProof(
                ok = false,
                reason = "физическая проверка отменена/устарела [APK-PHYSICAL-PROBE-SINGLE-ROUTE-V3]",
                apiOk = false,
                foreignOk = false,
                ruOnly = false,
                foreignMeasuredDown = false,
                requiresApproval = false,
            )
        }
        val timeout = status == TaskOutcome.DEADLINE || status == TaskOutcome.BUSY
        // True only for a DEADLINE or BUSY stop with retryOnTimeout set, isUsableInternet true and
        // hasUsableNetwork false.
        val slowNeedsRecheck =
            retryOnTimeout &&
                timeout &&
                AntiblockUtils.isUsableInternet(context) &&
                !AntiblockUtils.hasUsableNetwork(context)
        var grade =
            if (status == TaskOutcome.CANCELLED || status == TaskOutcome.STALE) {
                AntiblockPolicy.grade(false, false, false, false)
            } else {
                // The fourth argument tells whether a foreign outcome exists at all, separately
                // from whether its code is valid.
                AntiblockPolicy.grade(
                    api?.isValidCode() == true,
                    ru?.isValidCode() == true,
                    foreign?.isValidCode() == true,
                    foreign != null,
                )
            }
        if (
            !grade.ok &&
                status in setOf(TaskOutcome.DEADLINE, TaskOutcome.BUSY) &&
                slowNeedsRecheck
        ) {
            // Таймаут на пригодной сети считается результатом RU-only, а не отказом.
            grade = PhysicalGrade(true, false, false, true, false)
        }
        val foreignStatus = status
        // Each measured route adds label=code, falling back to its error and then to an empty
        // string; routes with no outcome are left out.
        val parts =
            listOfNotNull(
                if (api != null) "369=${api.code ?: api.error ?: ""}" else null,
                if (ru != null) "yandex=${ru.code ?: ru.error ?: ""}" else null,
                if (foreign != null) "foreign-v4=${foreign.code ?: foreign.error ?: ""}" else null,
            )
        val details = parts.joinToString(", ")
        // requiresApproval is set only for COMPLETE, which finish in ProbeSession also produces
        // from DEADLINE or BUSY once enough routes were measured.
        return PhysicalProof(
            ok = grade.ok,
            reason = buildString {
                // The reason starts with the number of measured routes, for example "2 t=1500ms"
                // for two outcomes and an elapsedMs of 1500.
                append(parts.size)
                append(" t=").append(elapsedMs).append("ms")
                append(" APK-DPI-TIMEOUT-HUNT-V3")
                append(" api=").append(api != null && api.isValidCode())
                append(" ru=").append(ru != null && ru.isValidCode())
                append(" foreign=").append(foreign != null && foreign.isValidCode())
                append(" foreignMeasured=").append(foreign != null)
                append(" foreignState=").append(result.foreignState)
                append(" foreignMs=").append(result.foreignElapsedMs)
                append(" status=").append(foreignStatus).append(" (").append(details).append(") [APK-PHYSICAL-PROBE-SINGLE-ROUTE-V3]")
            },
            apiOk = grade.apiOk,
            foreignOk = grade.foreignOk,
            ruOnly = grade.ruOnly,
            foreignMeasuredDown = grade.foreignMeasuredDown,
            requiresApproval = status == TaskOutcome.COMPLETE,
        )
    }
}
