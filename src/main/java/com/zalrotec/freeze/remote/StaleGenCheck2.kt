/*
 * Returns true once TrustedWifiAutoVpn.actionGen no longer equals the captured gen.
 */
package com.zalrotec.freeze.remote

internal class StaleGenCheck2(private val gen: Long) : () -> Boolean {
                override operator fun invoke(): Boolean = TrustedWifiAutoVpn.actionGen.get() != gen
            }
