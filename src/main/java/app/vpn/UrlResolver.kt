/*
 * Works as a one-argument function that maps a source string to a result, and the constructor used
 * picks the mode. Mode 0 fetches the source and returns parsed VLESS entries, while mode 1 records
 * the source as seen and returns the probe's body, or null.
 */
package app.vpn

import android.net.Network
import kotlin.jvm.internal.Lambda
import kotlin.math.min

// mode 0 fetches and parses a subscription URL, mode 1 probes a single signature URL
class UrlResolver private constructor(
    private val mode: Int,
    private val maxCount: Int,
    private val appContext: android.content.Context,
    private val timeoutMs: Long,
    private val networkSupplier: (() -> Any?)?,
    private val seenUrls: java.util.LinkedHashSet<String>,
    private val strict: Boolean,
    private val listener: Deadline?
) : Lambda<Any?>(1), (Any?) -> Any? {

    /**
     * This parameter order selects mode 1.
     */
    constructor(seenUrls: java.util.LinkedHashSet<String>, maxCount: Int, strict: Boolean, appContext: android.content.Context, timeoutMs: Long, networkSupplier: (() -> Any?)?, listener: Deadline?) : this(1, maxCount, appContext, timeoutMs, networkSupplier, seenUrls, strict, listener)
    /**
     * This parameter order selects mode 0. It shares the same seenUrls set and listener as mode 1.
     */
    constructor(maxCount: Int, appContext: android.content.Context, timeoutMs: Long, networkSupplier: (() -> Any?)?, seenUrls: java.util.LinkedHashSet<String>, strict: Boolean, listener: Deadline?) : this(0, maxCount, appContext, timeoutMs, networkSupplier, seenUrls, strict, listener)

    override fun invoke(value: Any?): Any? {
        val source = value as String
        return when (mode) {
            0 -> {
                // The count is capped at 5000, so a maxCount of 8000 is passed as 5000.
                val payload = WhitelistManager.probeSourceWithNetwork(networkSupplier, seenUrls, strict, appContext, timeoutMs, listener, source, min(maxCount, 5000))
                val body = payload?.body
                if (body == null || !body.startsWith("vless://")) emptyList<Any?>() else WhitelistManager.parseVlessLinks(appContext = appContext, body = body, fallbackUpdatedAt = payload!!.lastModified, userAgent = "", timeoutMs = timeoutMs, sourceUrl = WhitelistManager.describeSourceLabel(source), ttlMs = WhitelistManager.cacheTtl(source))
            }
            else -> {
                // The source is added to the shared set before probing, so it is recorded even
                // when the probe returns null.
                seenUrls.add(source)
                // The supplier's result is cast to Network, so any other non-null type throws.
                WhitelistManager.runProbe(configLine = source, maxCount = maxCount, strict = strict, appContext = appContext, timeoutMs = timeoutMs, sharedBuilder = networkSupplier?.invoke() as Network?, gate = listener)?.body
            }
        }
    }
}
