/*
 * Composite key pairing a network with a mode config; two keys are equal only when both parts are
 * equal.
 */
package app.vpn;

import android.net.Network;

public final class NetworkModeKey {
    public final Network network;
    public final ModeConfig mode;

    public NetworkModeKey(Network network, ModeConfig mode) {
        this.network = network;
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof NetworkModeKey) {
                NetworkModeKey other = (NetworkModeKey) o;
                if (network.equals(other.network) && mode.equals(other.mode)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computed as 31 * network hash + mode hash, consistent with equals. Because ModeConfig
        // compares by value, two equal configs built separately give the same key.
        int networkHash = network.hashCode() * 31;
        return mode.hashCode() + networkHash;
    }

    @Override
    public final String toString() {
        return "Key(network=" + network + ", mode=" + mode + ")";
    }
}
