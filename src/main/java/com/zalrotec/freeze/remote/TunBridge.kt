package com.zalrotec.freeze.remote

import com.belvetec.ang.service.TProxyService
import com.zalrotec.freeze.BuildConfig

/** The service's hold on hev-socks5-tunnel, which carries the TUN's packets to the local SOCKS port. */
object TunBridge {
    @JvmField val isTv: Boolean = BuildConfig.IS_TV

    fun loadLibrary(): Boolean = TProxyService.loadLibrary()

    /** Starts tun2socks on the TUN [fd] with the YAML config at [confPath]. */
    fun startService(confPath: String, fd: Int) {
        TProxyService.TProxyStartService(confPath, fd)
    }

    fun stopService() {
        TProxyService.TProxyStopService()
    }
}
