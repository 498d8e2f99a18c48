package app.vpn

/** The route of the last good update check (Hint): the URL and route that answered, when and on which network. */
typealias RouteHint = Hint
