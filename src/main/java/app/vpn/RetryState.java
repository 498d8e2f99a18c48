/*
 * Mutable retry counter with a fixed limit and a dirty flag that starts false.
 */
package app.vpn;

public final class RetryState {
    public boolean dirty;
    public final int limit;
    public int count;

    public RetryState(int count, int limit) {
        this.limit = limit;
        this.count = count;
    }
}
