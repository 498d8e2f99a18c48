package app.vpn

import android.content.Context

/** DNS server host overrides: the smart-DNS bootstrap addresses that the remote pack stored. */
object DnsHostStore {
    fun load(context: Context): Map<String, List<String>> = NovpsRemotePack.getSmartDnsBootstrap(context)
}
