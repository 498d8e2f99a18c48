/*
 * Mutable per-lane progress record; most fields are volatile for cross-thread reads, and the mode
 * mask is updated under the object's lock.
 */
package app.vpn;

public final class LaneState {
    public final RecoveryOwner spec;
    public final int laneId;
    public volatile int attempts;
    public volatile int modeMask;
    public int retries;
    public volatile long lastTouchMs;
    public volatile long timeoutMs;
    public volatile String state;
    public int tcpPassedPeak;
    public long tcpPassedPeakAtMs;

    public LaneState(RecoveryOwner spec, int laneId) {
        this.spec = spec;
        this.laneId = laneId;
        this.lastTouchMs = spec.getStartedElapsedMs();
        this.timeoutMs = 45_000L;
        this.state = "start";
    }

    /**
     * "CHAIN" sets bit 1 and any other string sets bit 2. OR-ing makes repeats harmless, so CHAIN
     * followed by WHITE_DIRECT gives 3. The method is synchronized because |= on a volatile is not
     * atomic.
     */
    public final synchronized void addMode(String mode) {
        this.modeMask |= mode.equals("CHAIN") ? 1 : 2;
    }
}
