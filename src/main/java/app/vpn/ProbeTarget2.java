/*
 * Names an HTTPS probe endpoint by host and path. The port is fixed at 443 and is never stored.
 */
package app.vpn;

import androidx.activity.n_2;

public final class ProbeTarget2 {
    public final String host;
    public final String path;

    public ProbeTarget2(String host, String path) {
        this.host = host;
        this.path = path;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProbeTarget2)) {
            return false;
        }
        ProbeTarget2 obj2 = (ProbeTarget2) obj;
        // Calls equals directly on both fields, so host and path must be non-null or this throws.
        return this.host.equals(obj2.host) && this.path.equals(obj2.path);
    }

    public final int hashCode() {
        // The constant 443 is folded into the hash to match the fixed port, but it adds the same
        // amount for every target and does not separate any two of them.
        return Integer.hashCode(443) + n_2.e(this.path, this.host.hashCode() * 31, 31);
    }

    public final String toString() {
        String str = this.host;
        String str2 = this.path;
        // Prints the fixed port alongside the stored fields, e.g. ProbeTarget(host=h, path=/p,
        // port=443).
        return n_2.m("ProbeTarget(host=", str, ", path=", str2, ", port=443)");
    }
}
