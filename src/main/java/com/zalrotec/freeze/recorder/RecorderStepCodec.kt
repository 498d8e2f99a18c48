package com.zalrotec.freeze.recorder

/**
 * Pure helpers for reading, encoding and comparing recorded steps.
 *
 * Recorded text is stored as lowercase hex of its UTF-8 bytes (see [encodeText]).
 */
object RecorderStepCodec {
    const val BUILD_MARKER = "20260802-RECORDER-IME-FAIL-CLOSED-V6"

    private const val CLICK_SCROLL_ECHO_WINDOW_MS = 200L
    private const val NAVIGATION_SCROLL_ECHO_WINDOW_MS = 250L

    private val actionPrefixes = listOf("CLICK", "LONG_CLICK", "SWIPE", "INPUT")

    /**
     * Start of the volatile status suffix (received, sent, muted, unread counts, ...)
     * that chat rows append to their accessibility label.
     */
    private val dynamicAccessibilityLabelBoundary = Regex(
        "\\.\\s*(?:получено|отправлено|без уведомлений|черновик|закреплено|прочитано|непрочитано|" +
            "\\d+\\s+нов(?:ое|ых)?\\s+сообщ\\p{L}*|received|sent|muted|draft|pinned|\\d+\\s+unread)\\b",
        RegexOption.IGNORE_CASE
    )

    fun isAutomationStep(step: String): Boolean =
        actionPrefixes.any { step.startsWith(it, ignoreCase = true) }

    /**
     * Returns package/activity for a user-navigation marker (`PKG CLASS`,
     * optionally prefixed with `ACTIVITY|`), or null for actions, waits and URIs.
     */
    fun activityComponent(step: String): Pair<String, String>? {
        val component = step.substringBefore("[DIFF").trim()
        if (component.isBlank() || isAutomationStep(component)) return null
        if (
            component.startsWith("WAIT:", ignoreCase = true) ||
            component.contains("://") ||
            component.startsWith("intent:", ignoreCase = true)
        ) {
            return null
        }
        val payload = if (component.startsWith("ACTIVITY|", ignoreCase = true)) {
            component.substringAfter('|')
        } else {
            component
        }
        val parts = payload.split(' ')
        if (parts.size < 2) return null
        val packageName = parts[0].trim()
        val className = parts[1].trim()
        if (!packageName.contains('.') || !className.contains('.') || '=' in packageName || '=' in className) return null
        return packageName to className
    }

    /**
     * Heuristic IME identification from a concrete component name. Unknown
     * custom keyboards are handled through the additional input method packages
     * of [spuriousInputMethodActivityIndexes].
     */
    fun isLikelyInputMethodActivity(step: String): Boolean {
        val (packageName, className) = activityComponent(step) ?: return false
        val lowerPackage = packageName.lowercase()
        val lowerClass = className.lowercase()
        return lowerPackage.contains("inputmethod") ||
            lowerPackage.contains("keyboard") ||
            lowerPackage.startsWith("com.touchtype.") ||
            lowerPackage.startsWith("com.google.android.inputmethod.") ||
            lowerPackage.startsWith("com.android.inputmethod.") ||
            lowerPackage.startsWith("com.samsung.android.honeyboard") ||
            lowerClass.contains("inputmethod") ||
            lowerClass.contains("softinputwindow") ||
            lowerClass.contains("keyboardservice") ||
            lowerClass.contains("imeservice")
    }

    /**
     * Concrete Android window package from either an automation action or an
     * activity marker.
     */
    fun stepPackage(step: String): String? {
        if (isAutomationStep(step)) {
            return (field(step, "winPkg") ?: field(step, "pkg")).takeUnless { it.isNullOrBlank() }
        }
        return activityComponent(step)?.first
    }

    private fun isSystemOrLauncherPackage(packageName: String): Boolean {
        val lower = packageName.lowercase()
        return lower == "android" ||
            lower == "com.android.systemui" ||
            lower.contains("launcher") ||
            lower.endsWith(".home") ||
            lower == ""
    }

    /**
     * Removes only a symmetric focus sandwich: Telegram -> IME -> Telegram.
     * Context packages, not the IME package alone, distinguish this from a real
     * in-app keyboard transition.
     */
    fun isSpuriousInputMethodActivityBetween(
        previousStep: String?,
        candidateStep: String,
        nextStep: String?,
        additionalInputMethodPackages: Set<String> = emptySet()
    ): Boolean {
        val component = activityComponent(candidateStep) ?: return false
        if (
            !isLikelyInputMethodActivity(candidateStep) &&
            component.first !in additionalInputMethodPackages
        ) return false
        val previousPackage = (stepPackage(previousStep ?: return false))
            ?.takeIf { it.isNotBlank() } ?: return false
        val nextPackage = nextStep?.let { stepPackage(it) }?.takeIf { it.isNotBlank() }
            ?: return false
        return previousPackage == nextPackage &&
            previousPackage != component.first &&
            previousPackage !in additionalInputMethodPackages &&
            !isSystemOrLauncherPackage(previousPackage)
    }

    private fun isInputMethodActivity(
        additionalInputMethodPackages: Set<String>,
        step: String
    ): Boolean {
        val component = activityComponent(step) ?: return false
        return isLikelyInputMethodActivity(step) ||
            component.first in additionalInputMethodPackages
    }

    /** Nearest step from [start] in [direction] that is neither a wait nor an IME activity. */
    private fun surroundingStep(
        steps: List<String>,
        additionalInputMethodPackages: Set<String>,
        start: Int,
        direction: Int
    ): String? {
        var index = start + direction
        while (index in steps.indices) {
            val step = steps[index]
            if (!step.startsWith("WAIT:", ignoreCase = true) &&
                !isInputMethodActivity(additionalInputMethodPackages, step)
            ) return step
            index += direction
        }
        return null
    }

    /**
     * Indexes of IME activity markers that only sit between two steps of the
     * same app, e.g. the alternating `X IME X IME Y` focus noise.
     */
    fun spuriousInputMethodActivityIndexes(
        steps: List<String>,
        additionalInputMethodPackages: Set<String> = emptySet()
    ): Set<Int> {
        val spurious = linkedSetOf<Int>()
        steps.indices.forEach { index ->
            val step = steps[index]
            if (!isInputMethodActivity(additionalInputMethodPackages, step)) return@forEach
            val previous = surroundingStep(
                steps,
                additionalInputMethodPackages,
                index,
                direction = -1
            )
            val next = surroundingStep(
                steps,
                additionalInputMethodPackages,
                index,
                direction = 1
            )
            if (isSpuriousInputMethodActivityBetween(
                    previousStep = previous,
                    candidateStep = step,
                    nextStep = next,
                    additionalInputMethodPackages = additionalInputMethodPackages
                )
            ) {
                spurious += index
            }
        }
        return spurious
    }

    fun hasSemanticLocator(step: String): Boolean =
        listOf("anchorHex", "anchor", "descHex", "desc", "textHex", "text")
            .any { !field(step, it).isNullOrBlank() }

    /** Coordinates are used as a fallback only for steps without a semantic locator. */
    fun allowCoordinateFallback(step: String): Boolean = !hasSemanticLocator(step)

    fun field(step: String, name: String): String? =
        step.split('|')
            .drop(1)
            .firstOrNull { it.startsWith("$name=") }
            ?.removePrefix("$name=")

    /** The hex field decoded when present (null if it is not valid hex), otherwise the legacy plain field. */
    fun decodedField(step: String, hexName: String, legacyName: String): String? {
        val hex = field(step, hexName) ?: return field(step, legacyName)
        return decodeText(hex)
    }

    /**
     * Resolves a HOME, BACK or RECENTS global action, either from an explicit
     * `action=` field or from a click on the system UI navigation buttons.
     */
    fun systemGlobalAction(step: String): String? {
        val explicit = field(step, "action")?.uppercase()
        if (explicit in setOf("HOME", "BACK", "RECENTS")) return explicit

        val packageName = field(step, "winPkg") ?: field(step, "pkg") ?: return null
        if (
            packageName != "com.android.systemui" &&
            packageName != "com.google.android.systemui" &&
            packageName != "android"
        ) return null

        val identifier = field(step, "id")?.lowercase().orEmpty()
        return when {
            identifier.endsWith(":id/home") || identifier.endsWith("/home") -> "HOME"
            identifier.endsWith(":id/back") || identifier.endsWith("/back") -> "BACK"
            identifier.endsWith(":id/recent_apps") ||
                identifier.endsWith("/recent_apps") ||
                identifier.endsWith(":id/recents") ||
                identifier.endsWith("/recents") -> "RECENTS"
            else -> null
        }
    }

    /** True for clicks on system or in-app Back and Up controls. */
    fun isNavigationAction(step: String): Boolean {
        if (
            !step.startsWith("CLICK", ignoreCase = true) &&
            !step.startsWith("LONG_CLICK", ignoreCase = true)
        ) return false
        if (systemGlobalAction(step) != null) return true

        val identifier = field(step, "id")
            ?.substringAfterLast('/')
            ?.substringAfterLast(':')
            ?.lowercase()
            .orEmpty()
        if (
            identifier == "back" ||
            identifier == "button_back" ||
            identifier == "nav_back" ||
            identifier == "navigate_up" ||
            identifier == "toolbar_back" ||
            identifier.endsWith("_button_back") ||
            identifier.endsWith("_nav_back")
        ) return true

        return listOfNotNull(decodedField(step, "descHex", "desc"), decodedField(step, "textHex", "text"))
            .map { it.trim().lowercase() }
            .any { label ->
                label == "назад" ||
                    label == "вернуться" ||
                    label == "наверх" ||
                    label == "подняться на один уровень"
            }
    }

    /**
     * Separates an echo of a click from real user motion: a SWIPE recorded
     * shortly after a click, in the same package and window, on a scroll
     * container, without touch evidence and without movement.
     */
    fun isLikelyClickScrollEcho(
        previousAction: String?,
        scrollStep: String,
        elapsedMs: Long
    ): Boolean {
        if (previousAction == null) return false
        if (
            !previousAction.startsWith("CLICK", ignoreCase = true) &&
            !previousAction.startsWith("LONG_CLICK", ignoreCase = true)
        ) return false
        if (!scrollStep.startsWith("SWIPE", ignoreCase = true)) return false

        // Navigation clicks get a slightly longer echo window.
        val navigationAction = isNavigationAction(previousAction)
        val window = if (navigationAction) NAVIGATION_SCROLL_ECHO_WINDOW_MS else CLICK_SCROLL_ECHO_WINDOW_MS
        if (elapsedMs !in 0L..window) return false
        if (field(scrollStep, "touchEvidence").equals("true", ignoreCase = true)) return false
        if ((field(scrollStep, "srcAction")?.toIntOrNull() ?: 0) != 0) return false
        val deltaX = field(scrollStep, "deltaX")?.toIntOrNull()
        val deltaY = field(scrollStep, "deltaY")?.toIntOrNull()
        if (deltaX != null && deltaY != null && (deltaX != 0 || deltaY != 0)) return false

        val scrollClass = field(scrollStep, "class").orEmpty()
        val scrollId = field(scrollStep, "id").orEmpty()
        val scrollContainer = scrollClass.contains("RecyclerView", ignoreCase = true) ||
            scrollClass.contains("ScrollView", ignoreCase = true) ||
            scrollClass.contains("ListView", ignoreCase = true) ||
            scrollId.contains("recycler", ignoreCase = true) ||
            scrollId.contains("scroll", ignoreCase = true) ||
            scrollId.contains("list", ignoreCase = true)
        if (!scrollContainer) return false

        val previousPackage = (field(previousAction, "winPkg") ?: field(previousAction, "pkg"))
            ?.takeIf { it.isNotBlank() } ?: return false
        val scrollPackage = (field(scrollStep, "winPkg") ?: field(scrollStep, "pkg"))
            ?.takeIf { it.isNotBlank() } ?: return false
        if (previousPackage != scrollPackage) return false
        val previousWindow = field(previousAction, "winId")?.toIntOrNull() ?: return false
        val scrollWindow = field(scrollStep, "winId")?.toIntOrNull() ?: return false
        if (previousWindow != scrollWindow) return false

        // Ordinary in-app buttons additionally require zero-motion evidence;
        // navigation controls do not.
        if (!navigationAction) {
            val zeroMotion = if (deltaX != null && deltaY != null) {
                deltaX == 0 && deltaY == 0
            } else {
                field(scrollStep, "ratio")?.toFloatOrNull() == 0.5f
            }
            if (!zeroMotion) return false
        }
        return true
    }

    /**
     * Scores how well an element's description and text match the recorded
     * labels: exact matches outrank case-insensitive ones, which outrank
     * substring matches.
     */
    fun labelMatchScore(
        wantedDescription: String?,
        wantedText: String?,
        actualDescription: String?,
        actualText: String?
    ): Int {
        var score = 0
        if (!wantedDescription.isNullOrBlank()) {
            score += when {
                actualDescription == wantedDescription -> 500
                actualDescription.equals(wantedDescription, ignoreCase = true) -> 450
                actualText == wantedDescription -> 390
                actualText.equals(wantedDescription, ignoreCase = true) -> 360
                actualDescription?.contains(wantedDescription, ignoreCase = true) == true -> 220
                actualText?.contains(wantedDescription, ignoreCase = true) == true -> 170
                else -> 0
            }
        }
        if (!wantedText.isNullOrBlank()) {
            score += when {
                actualText == wantedText -> 400
                actualText.equals(wantedText, ignoreCase = true) -> 350
                actualDescription == wantedText -> 380
                actualDescription.equals(wantedText, ignoreCase = true) -> 340
                actualText?.contains(wantedText, ignoreCase = true) == true -> 180
                actualDescription?.contains(wantedText, ignoreCase = true) == true -> 160
                else -> 0
            }
        }
        return score
    }

    /** Isolate durable component copy from volatile metadata after dynamic status boundary. */
    fun stableAccessibilityLabel(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val normalized = value.replace("[\\r\\n]+".toRegex(), " ").trim()
        val boundary = dynamicAccessibilityLabelBoundary.find(normalized) ?: return null
        val stable = normalized.substring(0, boundary.range.first)
            .trim()
            .trimEnd('.', ',', '…')
        return stable.takeIf { it.length in 2..96 && stable.any(Char::isLetterOrDigit) }
    }

    /**
     * Derive the durable identity of a Telegram row from its accessibility
     * description, without the chat type prefix. Returns null when the label
     * has no volatile status suffix.
     */
    fun telegramAccessibilityAnchor(value: String?): String? {
        if (value.isNullOrBlank()) return null
        var identity = value.replace("[\\r\\n]+".toRegex(), " ").trim()
        identity = stableAccessibilityLabel(identity) ?: identity
        identity = identity.replaceFirst(
            Regex(
                "^(?:бот|bot|канал|channel|группа|group|чат|chat)\\.\\s+",
                RegexOption.IGNORE_CASE
            ),
            ""
        ).trim().trimEnd('.', ',', '…')
        if (stableAccessibilityLabel(value) == null) return null
        return identity.takeIf {
            it.length in 2..96 && it.any(Char::isLetterOrDigit) &&
                !it.contains(
                    Regex(
                        "^(?:получено|отправлено|без уведомлений|черновик|закреплено|" +
                            "received|sent|muted|draft|pinned|" +
                            "\\d+\\s+нов|\\d+\\s+unread)\\b",
                        RegexOption.IGNORE_CASE
                    )
                )
        }
    }

    /**
     * Scores 800 when the element's description or text yields the wanted
     * anchor, including a plain visible title in `text`, otherwise 0.
     */
    fun telegramAnchorMatchScore(
        wantedAnchor: String?,
        actualDescription: String?,
        actualText: String?
    ): Int {
        if (wantedAnchor.isNullOrBlank()) return 0
        val actualAnchors = listOfNotNull(
            telegramAccessibilityAnchor(actualDescription),
            telegramAccessibilityAnchor(actualText),
            actualText?.trim()?.takeIf { it.length in 2..96 }
        )
        return if (actualAnchors.any { it.equals(wantedAnchor, ignoreCase = true) }) 800 else 0
    }

    /**
     * Direction of a recorded scroll from its deltas, an explicit direction or,
     * when deltas are unreliable, from the change of the visible index range.
     *
     * Returning null is therefore not "no movement": it means the recording
     * provides no objective range basis and the caller must verify the live UI.
     */
    fun scrollDirection(
        deltaX: Int,
        deltaY: Int,
        explicitDirection: String?,
        reliableDeltas: Boolean,
        previousFromIndex: Int?,
        previousToIndex: Int?,
        currentFromIndex: Int,
        currentToIndex: Int
    ): String? {
        return when {
            // Vertical deltas take precedence over horizontal ones.
            deltaY > 0 -> "down"
            deltaY < 0 -> "up"
            deltaX > 0 -> "right"
            deltaX < 0 -> "left"
            explicitDirection.isNullOrBlank().not() -> explicitDirection
            reliableDeltas -> null
            previousFromIndex != null &&
                currentFromIndex >= 0 &&
                currentFromIndex > previousFromIndex -> "down"
            previousFromIndex != null &&
                currentFromIndex >= 0 &&
                currentFromIndex < previousFromIndex -> "up"
            previousToIndex != null &&
                currentToIndex >= 0 &&
                currentToIndex > previousToIndex -> "down"
            previousToIndex != null &&
                currentToIndex >= 0 &&
                currentToIndex < previousToIndex -> "up"
            else -> null
        }
    }

    /**
     * True when the current package differs from the expected one but already
     * matches the next expected package, i.e. the expected window was a
     * transient one that did not show up.
     */
    fun isMissingTransientWindow(
        expectedPackage: String?,
        currentPackage: String?,
        nextExpectedPackage: String?
    ): Boolean =
        expectedPackage.isNullOrBlank().not() &&
            currentPackage.isNullOrBlank().not() &&
            expectedPackage != currentPackage &&
            nextExpectedPackage == currentPackage

    /**
     * Older recordings could store this app's own package as `winPkg` of an
     * action in another package. Re-binds such automation steps to their
     * source `pkg` and drops their `winId`.
     */
    fun normalizeLegacyWindow(step: String, ownPackage: String): String {
        if (!isAutomationStep(step)) return step
        val sourcePackage = field(step, "pkg")?.takeIf { it.isNotBlank() }
        val winPackage = field(step, "winPkg")
        if (sourcePackage == null || sourcePackage == ownPackage || winPackage != ownPackage) {
            return step
        }
        val parts = step.split('|').toMutableList()
        var replacedPackage = false
        val iterator = parts.listIterator()
        while (iterator.hasNext()) {
            val part = iterator.next()
            when {
                part.startsWith("winPkg=") -> {
                    iterator.set("winPkg=$sourcePackage")
                    replacedPackage = true
                }
                part.startsWith("winId=") -> iterator.remove()
            }
        }
        if (!replacedPackage) parts += "winPkg=$sourcePackage"
        return parts.joinToString("|")
    }

    fun expectedWindowPackage(step: String, ownPackage: String): String? =
        normalizeLegacyWindow(step, ownPackage)
            .let { field(it, "winPkg") }
            ?.takeIf { it.isNotBlank() }
            ?: field(step, "pkg")?.takeIf { it.isNotBlank() }

    fun encodeText(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val out = StringBuilder(bytes.size * 2)
        bytes.forEach { byte ->
            val unsigned = byte.toInt() and 0xff
            out.append("0123456789abcdef"[unsigned ushr 4])
            out.append("0123456789abcdef"[unsigned and 0x0f])
        }
        return out.toString()
    }

    fun decodeText(value: String): String? {
        if (value.length % 2 != 0) return null
        val bytes = ByteArray(value.length / 2)
        var index = 0
        var byteIndex = 0
        while (index < value.length) {
            val high = Character.digit(value[index], 16)
            val low = Character.digit(value[index + 1], 16)
            if (high < 0 || low < 0) return null
            bytes[byteIndex++] = ((high shl 4) or low).toByte()
            index += 2
        }
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * End point of a swipe from the start point for the given scroll
     * direction. The finger travels opposite to [direction] by half the width
     * or height times the ratio (clamped to 0.2..1.0), at least 20 px.
     */
    fun swipeEnd(
        direction: String,
        startX: Int,
        startY: Int,
        width: Int,
        height: Int,
        ratio: Float
    ): Pair<Int, Int> {
        val safeRatio = ratio.coerceIn(0.20f, 1.0f)
        val deltaX = (width * safeRatio / 2f).toInt().coerceAtLeast(20)
        val deltaY = (height * safeRatio / 2f).toInt().coerceAtLeast(20)
        return when (direction.lowercase()) {
            "up" -> startX to startY + deltaY
            "down" -> startX to startY - deltaY
            "left" -> startX + deltaX to startY
            "right" -> startX - deltaX to startY
            else -> startX to startY
        }
    }
}
