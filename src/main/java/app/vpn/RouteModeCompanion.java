package app.vpn;

/**
 * RouteMode's companion object. No member of it is called, so it holds none.
 */
public final class RouteModeCompanion {
}
