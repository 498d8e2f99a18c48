package app.vpn

/** A physical network as the service keys it: handle, transport and validation. */
data class NetworkIdentity(val key: String, val type: String, val validated: Boolean)
