package app.vpn

/** A login kept on the device so it can be picked again after logout. */
data class SavedAccount(val login: String, val pass: String, val isDev: Boolean)
