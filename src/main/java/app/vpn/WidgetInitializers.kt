package app.vpn

/** Initializers of the widget providers' lazily created shared state. */
object WidgetInitializers {
    /** The widgets' route state, created on first use. */
    @JvmField
    val ROUTE_STATE: () -> HashMap<Any, Any> = { HashMap() }
}
