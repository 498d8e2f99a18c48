package app.vpn

/** The single-flight cache of the update metadata check: StateHolder under the names loadMeta reads. */
typealias UpdateMetaCache = StateHolder

var StateHolder.generation: Long
    get() = version
    set(value) { version = value }

var StateHolder.completed: CompletedEvent?
    get() = listener
    set(value) { listener = value }
