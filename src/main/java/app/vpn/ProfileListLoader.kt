/*
 * Defers building the profile list until invoked, then passes the stored settings, server and
 * group lists and fallback settings to VpnState.buildProfileList.
 */
package app.vpn

import kotlin.jvm.internal.Lambda

class ProfileListLoader(
    private val context: android.content.Context,
    private val settings: VlessConfig,
    private val enabled: Boolean,
    private val servers: List<*>,
    private val groups: List<*>,
    private val fallbackSettings: VlessConfig
) : Lambda<Any?>(0), () -> Any? {
    /**
     * Profiles are loaded from the context and a new UtlsFingerprint is created on every call.
     */
    override fun invoke(): Any? = VpnState.buildProfileList(settings, enabled, servers, groups, fallbackSettings, normalizeUrl = VpnState.loadProfiles(context), fetcher = UtlsFingerprint(), context = context)
}
