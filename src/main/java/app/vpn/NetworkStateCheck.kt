/*
 * A reusable check that a network is still the expected one: a null network gives false, otherwise
 * prewarming must be allowed for the transport, the capability held, the extra check passed and
 * the current interface equal to expectedInterface.
 */
package app.vpn

import android.content.Context
import android.net.Network

class NetworkStateCheck(
        private val network: Network?,
        private val transportType: Int,
        private val capability: Int,
        private val extraCheck: () -> Boolean,
        private val context: Context,
        private val expectedInterface: String
) : () -> Boolean {
        /**
         * Evaluation stops at the first false, so the network-state lookup runs only when earlier
         * checks pass.
         */
        override operator fun invoke(): Boolean {
            if (network == null) return false
            return PrewarmController.isPrewarmAllowed(transportType) &&
                    VpnState.hasCapability(capability) &&
                    extraCheck() &&
                    PrewarmController.currentInterface(AntiblockUtils.getNetworkState(context)) == expectedInterface
        }
    }
