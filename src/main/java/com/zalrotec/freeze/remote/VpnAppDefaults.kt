package com.zalrotec.freeze.remote

/**
 * Default VPN app split-tunnel package list and its merge into the user's selection.
 *
 * Merge policy:
 *  - installed defaults not offered before are selected
 *  - defaults already offered are left as the user has them
 */
object VpnAppDefaults {

    const val VERSION = 1

    const val BUILD_MARKER = "20260814-APPS-DEFAULTS-V1"

    /**
     * The order here sets the order of candidates in merge.
     */
    val DEFAULT_PACKAGES: List<String> = listOf(
        // Gemini / Google AI
        "com.google.android.apps.bard",
        "com.google.android.googlequicksearchbox",
        // OpenAI / Anthropic / xAI / DeepSeek
        "com.openai.chatgpt",
        "com.anthropic.claude",
        "ai.x.grok",
        "com.x.ai.grok",
        "com.deepseek.chat",
        // Telegram ecosystem
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.messenger.beta",
        "org.thunderdog.challegram",
        "tw.nekomimi.nekogram",
        "nekox.messenger",
        "org.telegram.plus",
        // Messaging / social
        "com.whatsapp",
        "com.discord",
        "com.instagram.android",
        "com.google.android.youtube",
        // Yandex browser
        "com.yandex.browser",
        // AnyDesk
        "com.anydesk.anydeskandroid",
        // Samsung SmartThings
        "com.samsung.android.oneconnect",
        // OKX / OKEx family
        "com.okinc.okex.gp",
        "com.okx.okx",
        // Rosneft fuel
        "ru.rosneft.azs",
        // Own package; merge skips it when it equals ownPackage.
        "com.zalrotec.freeze",
    )

    data class MergeResult(
        val selected: Set<String>,
        val offered: Set<String>,
        val added: Set<String>,
        val changed: Boolean,
    )

    /**
     * @param installed installed packages
     * @param offered packages already offered in a previous merge
     */
    fun merge(
        selected: Set<String>,
        offered: Set<String>,
        installed: Set<String>,
        ownPackage: String,
    ): MergeResult {
        // Keeps DEFAULT_PACKAGES order and drops empty entries, ownPackage and anything not
        // installed.
        val candidates = LinkedHashSet<String>()
        for (pkg in DEFAULT_PACKAGES) {
            if (pkg.isEmpty() || pkg == ownPackage) continue
            if (pkg in installed) candidates.add(pkg)
        }
        val nextSelected = LinkedHashSet(selected)
        val nextOffered = LinkedHashSet(offered)
        for (pkg in candidates) {
            // A default offered before is never selected again, so a user's deselection survives
            // later merges.
            if (pkg in nextOffered) continue
            nextSelected.add(pkg)
        }
        // With Gemini selected, also select the Google search app when it is installed.
        if ("com.google.android.apps.bard" in nextSelected &&
            "com.google.android.googlequicksearchbox" != ownPackage &&
            "com.google.android.googlequicksearchbox" in installed
        ) {
            // This runs even if the search app was offered earlier and deselected, as long as
            // Gemini stays selected.
            nextSelected.add("com.google.android.googlequicksearchbox")
        }
        // Every installed candidate becomes offered, whether or not it ended up selected.
        nextOffered.addAll(candidates)
        // A selected search app counts as offered.
        if ("com.google.android.googlequicksearchbox" in nextSelected) {
            nextOffered.add("com.google.android.googlequicksearchbox")
        }
        // Selections are only ever added; nothing in selected is removed.
        val added = nextSelected.filterNot { it in selected }.toSet()
        // Growth in offered alone sets changed: a default the user already selected but was never
        // offered adds nothing, yet it still changes offered.
        val changed = added.isNotEmpty() || nextOffered != offered
        return MergeResult(
            selected = nextSelected,
            offered = nextOffered,
            added = added,
            changed = changed,
        )
    }

    const val PREFS_APPLIED_KEY = "defaults_applied_v1"

    const val PREFS_OFFERED_KEY = "defaults_offered_packages_v1"
}
