package app.vpn

/** The result of an update check, as the site check builds it: UpdateInfo. */
typealias UpdateResult = UpdateInfo
