/*
 * Promotes a working carrier for a network key and lane kind, and reports whether the promotion
 * still held at the end. PrewarmController.isPromotionCurrent is checked before the carrier is
 * saved, after the save, and after the quarantine is cleared. A stale result after the save
 * records the URI only as last good. The quarantine record under the SOCKS alias then loses its
 * quarantine time while keeping its failure count and last failure time. If the promotion is stale
 * by the final check, the earlier record is put back and persisted.
 */
package app.vpn

import android.content.Context

internal class PromotionCheck(
    private val context: Context,
    private val netKey: String,
    private val uid: Int,
    private val owner: String,
    private val kind: ChainMode,
    private val generation: Int,
    private val socksAlias: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (!PrewarmController.isPromotionCurrent(context, netKey, uid, owner, kind, generation)) return false
        // A null URI from RouteSelector means no carrier was saved, so there is nothing to
        // promote.
        val uri = RouteSelector.saveWorkingCarrier(context, netKey, kind.name, owner)
            ?: return false
        // Another promotion may have won while the carrier was being saved; the URI is still kept
        // as last good.
        if (!PrewarmController.isPromotionCurrent(context, netKey, uid, owner, kind, generation)) {
            RouteSelector.saveLastGood(context, netKey, uri)
            return false
        }
        val appContext = context
        val qmKey = socksAlias
        PrewarmController.ensureQuarantineLoaded(appContext)
        val pq: QuarantineRecord?
        synchronized(PrewarmController.quarantineLock) {
            val prior = PrewarmController.quarantineByAlias[qmKey]
            pq = prior
            // A record whose untilMs is already 0 is left as is and is not persisted again.
            if (prior != null && prior.untilMs != 0L) {
                PrewarmController.quarantineByAlias[qmKey] = QuarantineRecord(0L, prior.failures, prior.lastFailureAtMs)
                PrewarmController.persistQuarantine(appContext)
            }
        }
        // Only this path returns true; the quarantine change stays in place.
        if (PrewarmController.isPromotionCurrent(context, netKey, uid, owner, kind, generation)) return true
        RouteSelector.saveLastGood(context, netKey, uri)
        // Roll back: restore the quarantine record cleared above.
        if (pq != null) {
            synchronized(PrewarmController.quarantineLock) {
                PrewarmController.quarantineByAlias[socksAlias] = pq
                PrewarmController.persistQuarantine(appContext)
            }
        }
        return false
    }
}
