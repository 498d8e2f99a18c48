package app.vpn

import android.content.Context
import android.util.Log

/** Gate log and boost flag of the whitelist pool prefetch that the running service starts. */
object WhitelistPrefetch {
    fun log(origin: String, decision: String, sinceLastMs: Long, transport: String, cooldownMs: Long) {
        Log.i("WhitelistPrefetch", "$origin $decision since=$sinceLastMs transport=$transport cooldown=$cooldownMs")
    }

    /** The pool is refreshed sooner while the white-entry hunt needs it. */
    fun isBoosted(ctx: Context): Boolean = AutoFailover.searching
}
