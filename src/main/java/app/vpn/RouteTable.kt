/*
 * Tracks requested routes by host under one lock and moves them through a stage-then-commit cycle.
 * Entries whose isCidr flag is set are IP ranges; the others are hostnames. Callers set
 * pendingHosts, pendingIps and pendingRevision before applying a plan. They then call commit with
 * the outcome: APPLIED makes the plan current, and FAILED restores entries from the last applied
 * map. The second group of property and function names are plain aliases that forward to the
 * members they name.
 */
package app.vpn

import app.vpn.ApplyResult2 as ApplyResult
import java.util.regex.Pattern

internal class RouteTable {

    /** Lock that serializes access to the route state. */
    val lock = Any()

    val hostsByName = HashMap<String, Long>()

    val ipsByHost = HashMap<String, MutableSet<String>>()

    val failuresByHost = HashMap<String, Int>()

    /** Requested route entries by host. */
    val entries = LinkedHashMap<String, RouteEntry>()

    val pinned = HashMap<String, PinnedRoute>()

    var appliedHosts: Set<String> = emptySet()

    var appliedIps: Set<String> = emptySet()

    var appliedMap: Map<String, RouteEntry> = emptyMap()

    /** Host and IP sets of the plan awaiting [commit]; null when nothing is pending. */
    var pendingHosts: Set<String>? = null

    var pendingIps: Set<String>? = null

    var revision = 0L

    var pendingRevision = 0L

    var nextRefreshAtMs = 0L

    // The names SiteTimeoutBypass uses for the members above and below.
    var generation: Long
        get() = revision
        set(value) { revision = value }
    var requestedGeneration: Long
        get() = pendingRevision
        set(value) { pendingRevision = value }
    var cooldownUntilMs: Long
        get() = nextRefreshAtMs
        set(value) { nextRefreshAtMs = value }
    fun snapshotHosts() = hostsSnapshot()
    fun snapshotIps() = ipsSnapshot()
    fun buildHostSet() = requestedHosts()
    fun buildIpSet() = requestedIps()
    fun applyResult(result: ApplyResult, nowMs: Long) = commit(result, nowMs)

    companion object {

        // Needs lowercase labels of 1 to 63 characters, no hyphen at either end of a label, and at
        // least one dot: "example.com" matches, "localhost" and "-a.com" do not.
        @JvmField
        val DOMAIN_PATTERN =
            Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+$")

        // Group 1 captures the host and group 2 the port, so "dial tcp example.com:443" yields
        // "example.com" and "443", with any letter case.
        private val DIAL_TARGET_PATTERN: Pattern =
            Pattern.compile("(?i)(?:dial to\\s+|dial tcp6?\\s+)([a-z0-9.-]{1,253}):(\\d{1,5})")

        @JvmField
        val EXCLUDED_DOMAINS = listOf(
            "telegram.org", "t.me", "telegram.me", "telegra.ph", "youtube.com", "youtu.be",
            "youtubekids.com", "youtube-nocookie.com", "googlevideo.com", "ytimg.com", "ggpht.com",
            "youtubei.googleapis.com", "yt.be", "localhost", "local", "localdomain",
        )

        val hostPattern get() = DOMAIN_PATTERN
        val bypassDomains get() = EXCLUDED_DOMAINS
    }

    /**
     * While a plan is pending, the snapshot shows the staged hosts rather than the current
     * entries.
     */
    fun hostsSnapshot(): List<String> = synchronized(lock) {
        (pendingHosts ?: requestedHosts()).toList()
    }

    /**
     * Returns the key set of a new filtered map, so later changes to entries do not show in it;
     * insertion order is kept.
     */
    fun requestedHosts(): Set<String> = entries.filterValues { !it.isCidr }.keys

    /** Finishes the pending plan; returns false when it is missing or stale. */
    fun commit(result: ApplyResult, nowMs: Long): Boolean {
        synchronized(lock) {
            // A plan staged for one revision is dropped once the revision has moved on:
            // pendingRevision 5 against revision 6 clears both pending sets and returns false.
            if (pendingRevision != revision) {
                pendingHosts = null
                pendingIps = null
                return false
            }
            val hosts = pendingHosts ?: return false
            val ips = pendingIps ?: return false
            pendingHosts = null
            pendingIps = null
            when (result) {
                ApplyResult.APPLIED -> {
                    appliedHosts = hosts
                    appliedIps = ips
                    // Each entry is copied so that later changes to entries leave the applied map
                    // untouched.
                    appliedMap = entries.mapValues { it.value.copy() }
                    // After success the next refresh is 30 s away, and after a failure 120 s.
                    nextRefreshAtMs = nowMs + 30_000L
                }
                ApplyResult.FAILED -> {
                    // On failure the requested entries go back to the last applied set, which
                    // discards the failed changes.
                    entries.clear()
                    for ((host, entry) in appliedMap) {
                        entries[host] = entry.copy()
                    }
                    nextRefreshAtMs = nowMs + 120_000L
                }
                else -> Unit
            }
            return true
        }
    }

    fun ipsSnapshot(): List<String> = synchronized(lock) {
        (pendingIps ?: requestedIps()).toList()
    }

    fun requestedIps(): Set<String> = entries.filterValues { it.isCidr }.keys
}
