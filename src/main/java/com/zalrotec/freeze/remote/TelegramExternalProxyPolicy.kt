package com.zalrotec.freeze.remote

/**
 * Decides whether the LAN alias is forced into TUN: it is whenever required,
 * except while an external MTProto proxy is in use.
 */
object TelegramExternalProxyPolicy {
    const val BUILD_MARKER = "APK-TG-MTPROTO-EXTERNAL-KIND-V1"
    const val MTPROTO = "mtproto"
    const val LOCAL_SOCKS = "local_socks"

    /**
     * The kind is compared exactly, so LOCAL_SOCKS or any other value still forces the alias when
     * required.
     */
    fun forceLanAliasIntoTun(
        externalProxy: Boolean,
        externalKind: String,
        lanAliasRequired: Boolean
    ): Boolean = lanAliasRequired &&
        (!externalProxy || externalKind != MTPROTO)
}
