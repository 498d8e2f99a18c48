package app.vpn

/** A route RouteTable keeps pinned by host. Nothing reads a member of it. */
class PinnedRoute
