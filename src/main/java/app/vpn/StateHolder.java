/*
 * Bundles a lock object, a volatile version number and a listener slot, so code coordinating on
 * shared state can use all three.
 */
package app.vpn;

public final class StateHolder {
    public final Object lock = new Object();
    public volatile long version;
    public CompletedEvent listener;
}
