package app.vpn

/** Installed Telegram apps as (package, label). */
class TelegramPackages(val entries: List<Pair<String, String>>)
