package app.vpn

import java.util.function.BiFunction

/** Keeps the existing value unless the incoming one is the -2 sentinel. */
val preferFailureSentinel =
    BiFunction<Long, Long, Long> { old, value -> if (value == -2L) value else old }
