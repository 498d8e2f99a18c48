package app.vpn

/** Title and text of the VPN notification. */
data class NotificationText(val title: String, val text: String)
