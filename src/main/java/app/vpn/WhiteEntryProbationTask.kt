/*
 * Probation for a carrier entry: after an 8 s wait it runs two route probes 6 s apart, then a live
 * probe. Only if all pass and the probation is still current does it save the carrier as last good
 * and reset its failure record. Every stage first rechecks isProbationCurrent with the same key,
 * so a newer probation or network change ends the task silently. A failed probe clears the
 * pendingProbation marker only while it still holds this task's marker, and reports that last-good
 * is unchanged.
 */
package app.vpn

import android.content.Context

class WhiteEntryProbationTask(
    private val context: Context,
    private val carrierUri: String,
    private val networkHandle: Int,
    private val networkKey: String,
    private val routeKind: ChainMode,
    private val token: Int,
    private val marker: PendingCarrierProbation,
    private val probeLabel: String
) : Runnable {

    override fun run() {
        try {
            Thread.sleep(8_000L)
            for (i in 0..1) {
                if (!PrewarmController.isProbationCurrent(context, carrierUri, networkHandle, networkKey, routeKind, token)) {
                    return
                }
                val currentType = AntiblockUtils.getNetworkState(context).type
                // Probe limits are shorter on cellular: 3200/5500 versus 3500/6200 on other
                // network types.
                val direct = if (currentType == "cell") 3_200 else 3_500
                val tls = if (currentType == "cell") 5_500 else 6_200
                if (!PrewarmController.isProbeOk(PrewarmController.probeRoute(currentType, direct, tls), currentType) ||
                    !PrewarmController.isProbationCurrent(context, carrierUri, networkHandle, networkKey, routeKind, token)
                ) {
                    if (PrewarmController.probationToken.get() == token) {
                        // Spins until this marker is cleared or another probation has replaced it;
                        // compareAndSet clears only while the slot still holds this marker.
                        while (!PrewarmController.pendingProbation.compareAndSet(marker, null) && PrewarmController.pendingProbation.get() == marker) {
                        }
                    }
                    PrewarmController.statusListener("Auto: probation white-entry не пройдена; last-good не изменён")
                    return
                }
                if (i == 0) {
                    Thread.sleep(6_000L)
                }
            }
            if (!PrewarmController.isProbationCurrent(context, carrierUri, networkHandle, networkKey, routeKind, token)) {
                return
            }
            // The live probe gets a PromotionCheck built from the same probation key and label.
            val liveCheck = VpnState.runLiveProbe(
                networkHandle,
                carrierUri,
                PromotionCheck(context, carrierUri, networkHandle, networkKey, routeKind, token, probeLabel)
            )
            if (liveCheck == true &&
                PrewarmController.isProbationCurrent(context, carrierUri, networkHandle, networkKey, routeKind, token)
            ) {
                while (!PrewarmController.pendingProbation.compareAndSet(marker, null) && PrewarmController.pendingProbation.get() == marker) {
                }
                PrewarmController.saveLastGood(carrierUri, networkKey, routeKind)
                ParserUtils.resetCarrierFailures(context, carrierUri, 0L, 12)
                ParserUtils.recordRouteSuccess(context, routeKind.name, carrierUri, 0L, null)
                PrewarmController.log("white-entry прошёл live-пробацию 2/2; сохранён как последний рабочий и защищён повторной проверкой на " + PrewarmController.formatDuration(10 * 60_000L))
                BootstrapHelper.refreshVpn(context)
            }
        } catch (ignored: InterruptedException) {
            // Restores the interrupt flag so the owning thread can see the cancellation.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            PrewarmController.statusListener("Auto: probation white-entry отменена: " + e.javaClass.simpleName)
        }
    }
}
