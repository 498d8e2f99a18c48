package app.vpn

import java.io.IOException

/** A SOCKS5 server refused the request with reply [code]. */
class SocksReplyException(val code: Int) : IOException("SOCKS reply $code")
