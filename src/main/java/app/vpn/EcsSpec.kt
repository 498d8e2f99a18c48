package app.vpn

/**
 * EDNS client-subnet: the client address as written, its prefix length and the leading address
 * bytes that the prefix covers.
 */
class EcsSpec(val address: String, val prefixLen: Int, val bytes: ByteArray)
