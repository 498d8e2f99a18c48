package app.vpn

/** A cached link, as LineMapper's CACHE_ENTRY_URI reads it. */
data class CacheEntry2(val uri: String)
