package app.vpn

/** VPN routing inputs: Russian bypass flag, custom domains and Russian domains. */
internal data class StartRoute(
    val bypassRussia: Boolean,
    val customDomains: ArrayList<String>,
    val ruDomains: List<String>
)
