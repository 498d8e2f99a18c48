package app.vpn;

import org.jetbrains.annotations.NotNull;

public final class RouteValidator {
    @NotNull
    public final RetryState route;
    @NotNull
    public final VpnConnectAction check;

    public RouteValidator(@NotNull RetryState routeInfo, @NotNull VpnConnectAction function0) {
        this.route = routeInfo;
        this.check = function0;
    }

    /** Valid while the thread is not interrupted, the check is false and the route still matches the current epoch and generation. */
    public final boolean isValid() {
        // Epoch and generation come from two separate reads, so a thread bumping both in between
        // can yield a mixed pair.
        int epoch = VpnState.epoch.get();
        int generation = VpnState.generation.get();
        // The check is invoked on every call, and its result must be a Boolean or the cast fails.
        return !Thread.currentThread().isInterrupted() && !((Boolean) this.check.invoke()).booleanValue() && this.route.count == epoch && this.route.limit == generation;
    }

}
