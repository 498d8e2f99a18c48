/*
 * Builds the Russian summary and details lines for the VPN notification from the active route and
 * its settings. format picks a summary per route and a scope of either all traffic or an app
 * count. withHomeAuto can then put a home Wi-Fi line before the details. Server and home names are
 * flattened to one line and capped in length before they are shown.
 */
package com.zalrotec.freeze.remote

object SecureNotificationText {
    enum class Route { DIRECT, BYPASS_SEARCH, CHAIN, EXTERNAL_PROXY }

    data class Copy(val summary: String, val details: String)

    fun format(
        route: Route,
        serverName: String,
        autoEnabled: Boolean,
        forcedBypass: Boolean,
        fullTunnel: Boolean,
        appCount: Int,
        ruDirect: Boolean
    ): Copy {
        val safeServerName = safeServerName(serverName)
        val scope = if (fullTunnel) "Весь трафик" else applicationScope(appCount)
        val russianDirectEnabled = if (ruDirect) "вкл" else "выкл"
        return when (route) {
            Route.CHAIN -> Copy(
                summary = if (autoEnabled && !forcedBypass) {
                    "🟣 Умный обход сработал"
                } else {
                    "🟣 Обход включён"
                },
                details = "Белый вход → $safeServerName · $scope"
            )
            Route.EXTERNAL_PROXY -> Copy(
                summary = "🟠 Внешний прокси включён",
                details = "$scope · без VPS"
            )
            Route.BYPASS_SEARCH -> Copy(
                summary = "🟡 Ищу белый вход · сейчас $safeServerName",
                details = "$scope · РФ напрямую: $russianDirectEnabled"
            )
            Route.DIRECT -> Copy(
                summary = if (autoEnabled && !forcedBypass) {
                    "🟢 Умный режим · $safeServerName"
                } else {
                    "🟢 Обычный режим · $safeServerName"
                },
                details = "$scope · РФ напрямую: $russianDirectEnabled"
            )
        }
    }

    fun withHomeAuto(copy: Copy, homeTitle: String): Copy {
        // Tabs and line breaks become spaces and runs of spaces collapse before the title is cut
        // to 48 characters, so a whitespace-only title leaves the copy unchanged.
        val label = homeTitle
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(48)
        if (label.isEmpty()) return copy
        val homeDetails = "$label · Авто-VPN по домашней Wi\u2011Fi"
        return copy.copy(
            details = if (copy.details.isBlank()) homeDetails else "$homeDetails\n${copy.details}"
        )
    }

    /**
     * Capped at 28 characters; a blank name shows as VPS.
     */
    private fun safeServerName(value: String): String =
        value.replace(Regex("[\\r\\n\\t]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(28)
            .ifBlank { "VPS" }

    private fun applicationScope(rawCount: Int): String {
        // Negative counts show as 0. The numbers 11 to 14 take the many form before the last digit
        // decides, so 21 gives приложение, 22 gives приложения and 112 gives приложений.
        val count = rawCount.coerceAtLeast(0)
        val suffix = when {
            count % 100 in 11..14 -> "приложений"
            count % 10 == 1 -> "приложение"
            count % 10 in 2..4 -> "приложения"
            else -> "приложений"
        }
        return "$count $suffix"
    }
}
