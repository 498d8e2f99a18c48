/*
 * Tracks the hosts and IPs that the config build routes past the VPS, holding them in one
 * RouteTable guarded by its lock. Host lists are normalized into at most six full: rules. Apply
 * outcomes are fed back into the table and logged. An exit-down event clears tracked entries and
 * may ask for a lane reload so the reduced sets go live. snapshotConfig exposes the current sets,
 * and reset wipes everything and bumps the generation.
 */
package app.vpn

import android.content.Context
import android.util.Log
import app.vpn.ApplyResult2 as ApplyResult
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object SiteTimeoutBypass {

    private val state = RouteTable()
    private val started = AtomicBoolean(false)

    internal fun logEvent(message: String) {
        // Newlines are flattened and the text is cut to 180 chars so one event stays on one log
        // line; breadcrumb errors are swallowed.
        val clean = message.replace('\n', ' ').replace('\r', ' ').take(180)
        try {
            BreadcrumbLog.record("site-bypass", clean)
        } catch (e: Exception) {
        }
        Log.i("SiteTimeoutBypass", "APK-SITE-TIMEOUT-DNS-RACE-V1|20261103-APK-WEB-SITES-EXITDOWN-V1 $clean")
    }

    internal fun normalizeHosts(hosts: List<String>): ArrayList<String> {
        val result = ArrayList<String>(minOf(hosts.size, 6))
        for (raw in hosts) {
            var value = raw.trim().lowercase(Locale.ROOT)
            if (value.startsWith("full:")) value = value.substring(5)
            if (value.startsWith("domain:")) value = value.substring(7)
            if (value.startsWith("http://")) value = value.substring(7)
            if (value.startsWith("https://")) value = value.substring(8)
            value = value.substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
                .substringBefore(':')
                .trim('.')
            if (value.isEmpty() || value.length > 253) continue
            // Only dotted host names of 4..253 chars that match the host pattern and are not IPs
            if (value.length < 4 || value.length > 253 || !value.contains('.') ||
                AntiblockUtils.isIp(value) || !RouteTable.hostPattern.matches(value)
            ) continue
            // Drops a host equal to a bypass domain or under one, so a.b.x is skipped when b.x is
            // listed.
            if (RouteTable.bypassDomains.any { value == it || value.endsWith(".$it") }) continue
            if (AntiblockUtils.isIp(value)) continue
            val rule = "full:$value"
            // Duplicates left after normalization are kept once, and the loop stops at six rules,
            // so any hosts after that are ignored.
            if (rule in result) continue
            result.add(rule)
            if (result.size >= 6) break
        }
        return result
    }

    internal fun onApplyResult(result: ApplyResult) {
        // The combined sets before and after are compared so a rollback can name one entry that
        // was removed or restored.
        val old = (state.snapshotHosts() + state.snapshotIps()).toSet()
        // A false return means the table did not take this result, so nothing is logged.
        if (!state.applyResult(result, System.currentTimeMillis())) return
        val next = (state.snapshotHosts() + state.snapshotIps()).toSet()
        when (result) {
            ApplyResult.OK -> logEvent("apply ok hosts=${next.size}")
            ApplyResult.SKIPPED -> logEvent("apply skipped")
            ApplyResult.ROLLBACK -> {
                // Only the first difference is logged, and a removed entry takes precedence over
                // an added one.
                val removed = (old - next).firstOrNull()
                val added = (next - old).firstOrNull()
                when {
                    removed != null -> logEvent("rollback $removed reason=apply-fail")
                    added != null -> logEvent("rollback $added reason=restore-apply-fail")
                    else -> logEvent("rollback reason=apply-fail")
                }
            }
            else -> Unit
        }
    }

    internal fun finish(outcome: ApplyResult) = onApplyResult(outcome)

    /** The IPs and hosts that the next config build sends past the VPS. */
    internal class ConfigSnapshot(val ips: List<String>, val hosts: List<String>)

    internal fun snapshotConfig() = ConfigSnapshot(state.snapshotIps(), state.snapshotHosts())

    internal fun cancel() = reset()

    internal fun reset() {
        synchronized(state.lock) {
            // The generation is bumped so requests recorded under requestedGeneration before this
            // reset can be told apart from later ones.
            state.generation++
            state.entries.clear()
            state.hostsByName.clear()
            state.ipsByHost.clear()
            state.failuresByHost.clear()
            state.pinned.clear()
            state.appliedHosts = emptySet()
            state.appliedIps = emptySet()
            state.appliedMap = emptyMap()
            state.pendingHosts = null
            state.pendingIps = null
            state.cooldownUntilMs = 0L
        }
    }

    internal fun clearOnExitDown(context: Context) {
        // Whether anything was tracked or applied is read before the clear below, which would
        // erase that evidence.
        val hadEntries = synchronized(state.lock) { state.entries.isNotEmpty() }
        val hadWork = hadEntries || synchronized(state.lock) { state.appliedHosts.isNotEmpty() || state.appliedIps.isNotEmpty() }
        // Unlike reset, this leaves the applied and pending sets alone, so the rebuild below can
        // be compared against what is live.
        synchronized(state.lock) {
            state.entries.clear()
            state.hostsByName.clear()
            state.ipsByHost.clear()
            state.failuresByHost.clear()
            state.pinned.clear()
        }
        // If there was nothing to undo or the VPN is not running, entries are cleared without a
        // reload.
        if (!hadWork || !VpnState.running) return
        logEvent("clear reason=exit-down")
        val now = System.currentTimeMillis()
        val take = synchronized(state.lock) {
            // Skips while a reload is already pending or during cooldown, so only one request is
            // in flight at a time.
            if (state.pendingHosts != null || now < state.cooldownUntilMs) {
                return@synchronized false
            }
            val hosts = state.buildHostSet()
            val ips = state.buildIpSet()
            // If the rebuilt sets equal the applied ones, a reload would change nothing.
            if (hosts == state.appliedHosts && ips == state.appliedIps) return@synchronized false
            state.pendingHosts = hosts
            state.pendingIps = ips
            // Tags the pending sets with the current generation so a reset that happens later can
            // be detected.
            state.requestedGeneration = state.generation
            true
        }
        if (!take) return
        val accepted = try {
            RouteManager.requestLaneReload(context, "site-timeout-bypass-exit-down")
        } catch (e: Exception) {
            false
        }
        // A refused or failed reload request is recorded right away as SKIPPED, since no apply
        // result will arrive for it.
        if (!accepted) state.applyResult(ApplyResult.SKIPPED, System.currentTimeMillis())
    }

    internal fun describeStatus(context: Context): String {
        // Shows at most three entries per set, with a dash when a set is empty.
        val lanes = synchronized(state.lock) {
            "dns=${(state.buildHostSet().take(3).joinToString(",")).ifBlank { "—" }} " +
                "proxy=${(state.buildIpSet().take(3).joinToString(",")).ifBlank { "—" }}"
        }
        val enabled = try {
            context.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                .getBoolean("site_timeout_bypass", true)
        } catch (e: Exception) {
            // Unreadable preferences count as enabled, the same as the default for a missing key.
            true
        }
        val active = synchronized(state.lock) { state.entries.size }
        val live = synchronized(state.lock) { state.appliedHosts.size + state.appliedIps.size }
        return "enabled=$enabled active=$active live=$live $lanes"
    }
}
