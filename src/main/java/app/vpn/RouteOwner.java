/*
 * Value tying an Owner route to a transport name and a core generation; equality covers all three,
 * and isUsable checks the route's network key and exit fingerprint and the transport.
 */
package app.vpn;

import org.jetbrains.annotations.NotNull;

public final class RouteOwner {
    @NotNull
    public final Owner route;
    @NotNull
    public final String transport;
    public final int coreGeneration;

    public RouteOwner(@NotNull Owner owner, @NotNull String str, int i) {
        this.route = owner;
        this.transport = str;
        this.coreGeneration = i;
    }

    @NotNull
    public final Owner getRoute() {
        return this.route;
    }

    /** Usable when the route has a network key other than "none", an exit fingerprint and a transport. */
    public final boolean isUsable() {
        // The key is trimmed and compared case-insensitively, so " None " or "NONE" counts as
        // none, and a blank key returns false before the fingerprint is looked at.
        if (!kotlin.text.StringsKt.isBlank(this.route.networkKey) && !kotlin.text.StringsKt.equals(kotlin.text.StringsKt.trim((CharSequence) this.route.networkKey).toString(), "none", true)) {
            return !kotlin.text.StringsKt.isBlank(this.route.exitFingerprint) && !kotlin.text.StringsKt.isBlank(this.transport);
        }
        return false;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteOwner)) {
            return false;
        }
        RouteOwner routeOwner = (RouteOwner) obj;
        return this.route.equals(routeOwner.route) && this.transport.equals(routeOwner.transport) && this.coreGeneration == routeOwner.coreGeneration;
    }

    public int hashCode() {
        // Mixes in the fixed 10818 that toString prints as socksPort; no field holds it, so it
        // never affects equality.
        return (((((this.route.hashCode() * 31) + this.transport.hashCode()) * 31) + 10818) * 31) + Integer.hashCode(this.coreGeneration);
    }

    @NotNull
    public String toString() {
        return "Owner(route=" + this.route + ", transport=" + this.transport + ", socksPort=10818, coreGeneration=" + this.coreGeneration + ')';
    }

}
