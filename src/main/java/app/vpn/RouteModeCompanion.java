package app.vpn;

/** Reads a route mode back from its persisted key; an unknown key is AUTO. */
public final class RouteModeCompanion {
    public final RouteMode fromPersisted(String persisted) {
        for (RouteMode mode : RouteMode.values()) {
            if (mode.getPersisted().equals(persisted)) return mode;
        }
        return RouteMode.AUTO;
    }
}
