package app.vpn

/** Hook run when a bridge websocket closes; the default does nothing. */
internal fun interface LogTransform {
    operator fun invoke(client: BinaryWebSocketClient)

    companion object {
        val DEFAULT = LogTransform { }
    }
}
