/*
 * Plain holder of two ports; it does not override equals or hashCode, so two pairs are equal only
 * if they are the same object.
 */
package app.vpn;

public final class PortPair {
    public final int primary;
    public final int secondary;

    public PortPair(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
